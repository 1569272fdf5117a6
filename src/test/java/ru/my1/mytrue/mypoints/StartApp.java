/*
 * Plays Android's part in a first start under Robolectric, whose main looper stays paused: each
 * idle() runs what the step before posted. This order means the permission answer is handled
 * before the fix is sent, and the fix is handled before the window is drawn into the PNG.
 */
package ru.my1.mytrue.mypoints;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start example (not part of the test run): the host's part of starting the app.
 * It launches the map screen, allows location when asked, delivers one fix as the fused provider
 * does, and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, launcher).setup().get();
        // Takes the array from the request the activity made during setup(), so the grant covers
        // whatever the activity asked for.
        String[] asked = shadowOf((Activity) activity).getLastRequestedPermission().requestedPermissions;
        // Granting in the shadow makes later permission checks pass, which calling
        // onRequestPermissionsResult alone would not do.
        shadowOf(activity.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(MapsActivity.PERMISSIONS_REQUEST_LOCATION_START, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location("fused");
        fix.setLatitude(55.7558);
        fix.setLongitude(37.6173);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // The extra key is the one the fused provider uses for a location delivered by broadcast.
        Intent intent = new Intent(MapsActivity.BROADCAST_ACTION).putExtra("com.google.android.location.LOCATION", fix);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The decor view's size comes from the w400dp-h800dp qualifiers once setup() has laid it
        // out; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        File out = new File("target/start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
