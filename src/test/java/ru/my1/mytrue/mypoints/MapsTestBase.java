/*
 * Base for the app's Robolectric tests. Before each test it clears lib's and MapsActivity's static
 * state, and after each test it closes the shared database. Subclasses call startMap first and
 * then act through the controller and activity fields. idle() drains the main looper so posted
 * work is done before assertions. sendFix and sendAction deliver broadcasts on the app's action.
 */
package ru.my1.mytrue.mypoints;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.GoogleMap;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MapsActivity as the launcher does, with location allowed, and resets lib's static state
 * between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MapsTestBase {
    protected Application app;
    protected ActivityController<MapsActivity> controller;
    protected MapsActivity activity;

    @Before
    public void resetState() {
        app = RuntimeEnvironment.getApplication();
        // These lib fields are static and outlive each test, so one test's database, ruler points
        // or route would otherwise show up in the next.
        lib.db = null;
        lib.FilterFolders.clear();
        lib.RoutePoints.clear();
        lib.RulerPoints.clear();
        lib.RulerMarkers.clear();
        lib.TrackIdCurrent = null;
        lib.PrevTrackLocation = null;
        lib.SearchPointId = 0;
        lib.EditPointId = "";
        // A static of MapsActivity, reset for the same reason.
        MapsActivity.LastPointId = 0;
    }

    @After
    public void closeDb() {
        // A test may never have opened the database, hence the null check.
        if (lib.db != null) lib.db.close();
        lib.db = null;
    }

    protected MapsActivity startMap() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MapsActivity.class, launcher).setup();
        idle();
        activity = controller.get();
        return activity;
    }

    protected GoogleMap map() {
        return activity.mMap;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fix as the fused provider delivers it. */
    protected void sendFix(double lat, double lng, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // setPackage limits delivery to this app's receivers. The Location goes under the extra
        // key the receiver reads.
        Intent fix = new Intent(MapsActivity.BROADCAST_ACTION).setPackage(app.getPackageName());
        fix.putExtra("com.google.android.location.LOCATION", location);
        app.sendBroadcast(fix);
        idle();
    }

    /** A message as the app's other screens send it. */
    protected void sendAction(Intent message) {
        // The action is set on the caller's own intent, which is changed in place, and unlike
        // sendFix no package is set.
        app.sendBroadcast(message.setAction(MapsActivity.BROADCAST_ACTION));
        idle();
    }
}
