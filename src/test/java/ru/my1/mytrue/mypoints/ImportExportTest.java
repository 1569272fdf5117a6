/*
 * Robolectric tests of moving map objects in and out of the app: importing a GPX file picked from
 * the drawer, opening GPX files and map links with the app, rejecting broken files, exporting and
 * re-importing points, the share actions of the point, route and area bars, copying and restoring
 * the database, converting an old points text file, uploading backups and requesting Android
 * backup. Helpers drive the activity started by MapsTestBase. Drawer items are found in the decor
 * view's lists and clicked, started intents are read back from the shadow activity, and picked
 * files are fed in as activity results. Results are checked on the GoogleMap and with SQL against
 * lib.db. Files the app writes for sharing are read back from the external files dir, using the
 * path in the provider Uri.
 */
package ru.my1.mytrue.mypoints;

import android.Manifest;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.maps.model.LatLng;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImportExportTest extends MapsTestBase {
    /**
     * Two waypoints and one track of two points. The first waypoint has elevation, an escaped
     * ampersand in its name, a description, a type and a time. Tests expect the file to give two
     * markers and one polyline.
     */
    static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><metadata><name>Trip</name></metadata>"
            + "<wpt lat=\"55.1\" lon=\"37.1\"><ele>120</ele><name>Tom &amp; Jerry</name><desc>pier</desc><type>1</type>"
            + "<time>2020-01-02T03:04:05Z</time></wpt><wpt lat=\"55.2\" lon=\"37.2\"><name>Lake</name></wpt>"
            + "<trk><name>Walk</name><trkseg><trkpt lat=\"55.3\" lon=\"37.3\"><ele>1</ele></trkpt>"
            + "<trkpt lat=\"55.4\" lon=\"37.4\"/></trkseg></trk></gpx>";
    /**
     * Columns in the order the expected strings use. Time is divided by 1000, so a time stored in
     * milliseconds reads back as Unix seconds: 2020-01-02T03:04:05Z gives 1577934245.
     */
    static final String POINTS = "SELECT name, lat, lng, type, description, time / 1000, altitude FROM Point ORDER BY id";

    // FileProvider keeps its roots in a static map: drop those of an earlier test's files dir
    @Before
    public void forgetProviderRoots() throws Exception {
        // The cache field is private, so reflection opens it. getDeclaredField throws
        // NoSuchFieldException if the field is absent, which fails every test in this class at
        // setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Writes the text as UTF-8 into the app's cache dir and returns a file: Uri, which tests hand
     * to pick() or put in a VIEW intent. A second call with the same name overwrites the file.
     */
    Uri file(String name, String text) throws IOException {
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(text.getBytes("UTF-8"));
        }
        return Uri.fromFile(f);
    }

    // the shared file where the app's FileProvider maps its Uri (closing a provider's stream fails
    // under Robolectric on JDK 17)
    Uri local(Intent share) {
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Fails the test unless the share came from the app's own provider authority, so only that
        // provider's paths are mapped onto the external files dir.
        assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
        return Uri.fromFile(new File(app.getExternalFilesDir(null), uri.getPath()));
    }

    /**
     * Reads the whole stream through lib.CopyStream and decodes it as UTF-8. It is used both for
     * GPX text and for the PNG header check.
     */
    String text(Uri uri) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            lib.CopyStream(in, o);
        }
        return o.toString("UTF-8");
    }

    // clicks the drawer's item with this identifier
    static void drawer(View v, int id) {
        // Recurses depth-first into every child of a ViewGroup. If the view is a ListView, it also
        // scans the adapter items and clicks each IDrawerItem whose identifier matches, passing
        // the position as the row id too.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) drawer(((ViewGroup) v).getChildAt(i), id);
        for (int i = 0; v instanceof ListView && i < ((ListView) v).getCount(); i++)
            if (((ListView) v).getItemAtPosition(i) instanceof IDrawerItem && ((IDrawerItem) ((ListView) v).getItemAtPosition(i)).getIdentifier() == id)
                ((ListView) v).performItemClick(v, i, i);
    }

    void drawer(int id) {
        // Searches from the activity window's decor view, then runs the main looper so the click's
        // work and any started intent are recorded before the caller checks them.
        drawer(activity.getWindow().getDecorView(), id);
        idle();
    }

    void click(int bar, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case. If
        // nothing under the bar matches, get(0) throws IndexOutOfBoundsException.
        activity.findViewById(bar).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    Intent started() {
        // Each call consumes one started intent, so calls must follow the order in which the app
        // started activities. If nothing was started, i is null and getAction throws.
        Intent i = shadowOf(activity).getNextStartedActivity();
        // Shares are wrapped in a chooser, so its inner EXTRA_INTENT is returned. Other intents
        // are returned as they are.
        return Intent.ACTION_CHOOSER.equals(i.getAction()) ? (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
    }

    // the user picks a file in the picker the drawer item opened
    void pick(int drawerItem, Uri uri) {
        drawer(drawerItem);
        Intent picker = started();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The result carries the chosen Uri as its data, the way a content picker returns it, and
        // answers the same request the activity started.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /**
     * Joins the columns of each row with commas and ends each row with a semicolon. For example,
     * two rows of two columns give a,b;c,d;. A SQL NULL comes back from getString as null and is
     * appended as the word null.
     */
    static String rows(String sql) {
        StringBuilder b = new StringBuilder();
        try (Cursor c = lib.db.rawQuery(sql, null)) {
            while (c.moveToNext())
                for (int i = 0; i < c.getColumnCount(); i++) b.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
        }
        return b.toString();
    }

    // the app started again in a new process
    void restart() {
        // Takes the activity through pause, stop and destroy, then closes the shared database.
        // startMap then builds a fresh activity, as a new launch would.
        controller.pause().stop().destroy();
        lib.db.close();
        startMap();
    }

    void seedAndRestart(String... sql) {
        // startMap comes first so lib.db is open for execSQL. The restart then makes a new
        // activity draw the seeded rows at start.
        startMap();
        for (String s : sql) lib.db.execSQL(s);
        restart();
    }

    /**
     * Two points, ids 1 and 2, with Pier at 55.5, 37.5. One track, Walk, with two points. One
     * area, Field, with three corners. Tests refer to these rows by these ids and coordinates.
     */
    static final String[] SEED = {"INSERT INTO Point (lat, lng, name, type, time) VALUES (55.1, 37.1, 'Old', '1', 0), (55.5, 37.5, 'Pier', '2', 0)",
            "INSERT INTO Track (name, color, time) VALUES ('Walk', -65536, 0)",
            "INSERT INTO TrackPoint (idTrack, lat, lng) VALUES (1, 55.3, 37.3), (1, 55.4, 37.4)",
            "INSERT INTO Area (name, color, time) VALUES ('Field', -16711936, 0)",
            "INSERT INTO AreaPoint (idArea, lat, lng) VALUES (1, 55.6, 37.6), (1, 55.61, 37.6), (1, 55.61, 37.62)"};

    @Test
    public void pickedGpxImportsPointsAndRoute() throws IOException {
        startMap();
        pick(R.id.action_import, file("trip.gpx", GPX));
        assertEquals(2, map().getMarkers().size());
        assertEquals(1, map().getPolylines().size());
        // The second point of the first polyline is the track's last trkpt.
        assertEquals(new LatLng(55.4, 37.4), map().getPolylines().get(0).getPoints().get(1));
        // The first row by id is the first waypoint. The entity is decoded to an ampersand, type
        // and description are kept, the time is in seconds and ele became altitude.
        assertEquals("Tom & Jerry,55.1,37.1,1,pier,1577934245,120;", rows(POINTS + " LIMIT 1"));
    }

    @Test
    public void gpxAndPointLinkOpenedWithTheApp() throws IOException {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(file("trip.gpx", GPX), "application/gpx+xml");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/?hl=ru&q=loc:55.7,37.8"));
        // Each of the three intents (a typed GPX view, a map link and a bare file path) must
        // resolve first to MapsActivity. The package prefix is stripped from the class name.
        for (Intent i : new Intent[]{view, link, new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/a.gpx"))})
            assertEquals(".MapsActivity", app.getPackageManager().queryIntentActivities(i, 0).get(0).activityInfo.name.replace(app.getPackageName(), ""));
        // Granted here because this test builds the activity with the VIEW intent instead of
        // calling startMap.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        controller = Robolectric.buildActivity(MapsActivity.class, view).setup();
        idle();
        activity = controller.get();
        assertEquals(2, map().getMarkers().size());
        assertEquals(1, map().getPolylines().size());
        controller.recreate(); // a rotation does not import the file again
        idle();
        activity = controller.get();
        // The link's q=loc:55.7,37.8 adds one point. The empty intent after it must add nothing.
        controller.newIntent(link);
        controller.newIntent(new Intent()); // a return from another screen carries no data
        idle();
        // Three rows after the rotation, the link and the empty intent: two from the file,
        // imported once, and one from the link.
        assertEquals(3, lib.queryInt("SELECT COUNT(*) FROM Point", null));
        // The point from the link has id 3, and its marker sits at the link's coordinates.
        assertEquals(new LatLng(55.7, 37.8), lib.PointMarkers.get("3").getPosition());
    }

    @Test
    public void brokenGpxImportsNothingAndMapShowsOnlySavedObjects() throws IOException {
        seedAndRestart(SEED[0]);
        // a bad number after a good waypoint, and a file cut off inside a tag
        String[] bad = {GPX.replace("lat=\"55.2\"", "lat=\"50,46\""), GPX.substring(0, GPX.indexOf("<trkpt lat=\"55.4\"") + 12)};
        // The second file keeps 12 characters of the last trkpt, through the opening quote of lat,
        // so it ends inside that attribute.
        for (int i = 0; i < bad.length; i++) {
            pick(R.id.action_import, file("bad" + i + ".gpx", bad[i]));
            // Only the seeded rows remain: two points, no track and two markers. A failure after a
            // good waypoint leaves nothing of the file, and the toast names an Exception.
            assertEquals(2, lib.queryInt("SELECT COUNT(*) FROM Point", null));
            assertEquals(0, lib.queryInt("SELECT COUNT(*) FROM Track", null));
            assertEquals(2, map().getMarkers().size());
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Exception"));
        }
    }

    @Test
    public void exportedPointsImportBackTheSame() throws IOException {
        startMap();
        pick(R.id.action_import, file("trip.gpx", GPX));
        // Snapshot of all compared point columns, in id order, taken before the export.
        String before = rows(POINTS);
        drawer(R.id.action_export_points_GPX);
        // The export goes out as a share, and its file is read back from disk.
        Uri gpx = local(started());
        // Emptying Point first means equal rows show that name, coordinates, type, description,
        // time and altitude survive the GPX round trip.
        lib.db.execSQL("DELETE FROM Point");
        pick(R.id.action_import, gpx);
        assertEquals(before, rows(POINTS));
        // Only the two re-imported points have markers.
        assertEquals(2, lib.PointMarkers.size());
    }

    @Test
    public void sharesSendNameAndCoordinates() throws IOException {
        seedAndRestart(SEED);
        // Selects point 2, Pier, so the point bar acts on it.
        map().getOnMarkerClickListener().onMarkerClick(lib.PointMarkers.get("2"));
        click(R.id.BarPoint, "Link");
        // The link share is the name, a newline and a map URL with the point's coordinates.
        assertEquals("Pier\nhttps://maps.google.com/?q=loc:55.5,37.5", started().getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.BarPoint, "QR");
        Intent qr = started();
        assertEquals("image/png", qr.getType());
        // In a PNG file, bytes 1 to 3 are the ASCII letters PNG, and they survive decoding the
        // file as UTF-8.
        assertEquals("PNG", text(local(qr)).substring(1, 4));
        // Opens the additional bar, which holds Share and Navigator.
        activity.findViewById(R.id.btPointAdvanced).performClick();
        click(R.id.BarPointAdditional, "Share");
        assertEquals("Pier\n55.5, 37.5", started().getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.BarPointAdditional, "Navigator");
        // Navigator starts a geo: URI with the coordinates, repeated in the query with the name as
        // its label.
        assertTrue(started().getData().toString().startsWith("geo:55.5,37.5?q=55.5,37.5(Pier)"));
        // Selecting the first polyline and sharing it writes a GPX file with the track name and
        // the seeded trkpt coordinates.
        map().getOnPolylineClickListener().onPolylineClick(map().getPolylines().get(0));
        click(R.id.BarRoute, "Share");
        String route = text(local(started()));
        assertTrue(route.contains("<name>Walk</name>") && route.contains("<trkpt lat=\"55.4\" lon=\"37.4\"/>"));
        // An area share is also GPX, with the area's corners written as trkpt elements, the third
        // corner among them.
        map().getOnPolygonClickListener().onPolygonClick(map().getPolygons().get(0));
        click(R.id.BarArea, "Share");
        String area = text(local(started()));
        assertTrue(area.contains("<name>Field</name>") && area.contains("<trkpt lat=\"55.61\" lon=\"37.62\"/>"));
        drawer(R.id.action_share_app);
        // The app share text ends with an id parameter equal to the package name.
        assertTrue(started().getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + app.getPackageName()));
    }

    @Test
    public void fullCopyRestoresDeletedPoint() throws IOException {
        seedAndRestart(SEED[0]);
        // The copy is taken while both seeded points exist.
        drawer(R.id.action_copy_database);
        Uri zip = local(started());
        map().getOnMarkerClickListener().onMarkerClick(lib.PointMarkers.get("2"));
        click(R.id.BarPoint, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, map().getMarkers().size());
        pick(R.id.action_restore_database, file("wrong.zip", GPX)); // not a copy: nothing changes
        assertEquals(1, lib.queryInt("SELECT COUNT(*) FROM Point", null));
        pick(R.id.action_restore_database, zip);
        // Index 4 of getPointData for the restored id 2 holds the name.
        assertEquals("Pier", lib.getPointData("2")[4]);
        // The restore also redraws the map: both markers are back.
        assertEquals(2, map().getMarkers().size());
    }

    @Test
    public void oldPointsFileConvertedOnce() throws IOException {
        try (FileOutputStream o = new FileOutputStream(new File(app.getFilesDir(), "MyPoints.txt"))) {
            // Three lines: a full one with name, lat, lng, type and description; one with no
            // separators; and one with only three fields and spaces around the latitude.
            o.write("Lake;55.1;37.1;501;deep\nbroken line\nPier; 55.2 ;37.2\n".getBytes("UTF-8"));
        }
        startMap();
        // After the restart there are still two markers, so the file's lines are not added a
        // second time.
        restart();
        assertEquals(2, map().getMarkers().size());
        // The broken line is skipped, the spaces are trimmed, and the short line gets type 0 and
        // an empty description.
        assertEquals("Lake,55.1,37.1,501,deep;Pier,55.2,37.2,0,;", rows("SELECT name, lat, lng, type, description FROM Point"));
    }

    // names of the files in the Drive stand-in's folder, without their <id>_ prefix
    static String sent(File drive) {
        ArrayList<String> names = new ArrayList<>();
        // Drops everything up to and including the first underscore, so 12_Track1_.gpx becomes
        // Track1_.gpx. A name with no underscore stays whole, because indexOf gives -1. Sorting
        // makes the result independent of listing order.
        for (String n : drive.list()) names.add(n.substring(n.indexOf('_') + 1));
        Collections.sort(names);
        return names.toString();
    }

    String backedUp() {
        // The last backed-up point, route and area ids from settings, separated by spaces, each 0
        // when unset. After the seed, two points, one track and one area give 2 1 1.
        return activity.AppSettings.getInt(MapsActivity.SETTINGS_BACKUP_LAST_POINT_ID, 0) + " "
                + activity.AppSettings.getInt(MapsActivity.SETTINGS_BACKUP_ROUTE_ID, 0) + " " + activity.AppSettings.getInt(MapsActivity.SETTINGS_BACKUP_AREA_ID, 0);
    }

    // answers the sign-in screen; waits until the uploads (background threads) are recorded
    void signIn(String expected) throws InterruptedException {
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.getAction());
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        // Polls up to 100 times, 50 ms apart (about 5 s), running the main looper each round so
        // results posted from the upload threads are applied. The final assert reports a timeout
        // as a mismatch.
        for (int i = 0; i < 100 && !backedUp().equals(expected); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        assertEquals(expected, backedUp());
    }

    @Test
    public void backupSendsNewObjectsOnce() throws Exception {
        File drive = new File(app.getCacheDir(), "drive");
        drive.mkdirs();
        // sent() lists this folder, which is named through a system property. The finally block
        // clears the property so later tests run without it.
        System.setProperty("drive.standin.dir", drive.getPath());
        try {
            seedAndRestart(SEED);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            signIn("2 1 1");
            // One file for all points, plus one each for the track and the area.
            assertEquals("[AllPoints.gpx, Area1_.gpx, Track1_.gpx]", sent(drive));
            restart();
            // With nothing new, a later start asks for no sign-in.
            assertNull(shadowOf(activity).getNextStartedActivity());
            lib.db.execSQL("INSERT INTO Point (lat, lng, name, type, time) VALUES (55.9, 37.9, 'New', '1', 0)");
            restart();
            signIn("3 1 1"); // the points file is replaced in place
            assertEquals("[AllPoints.gpx, Area1_.gpx, Track1_.gpx]", sent(drive));
            // The points file id kept in settings names its file in the folder, and that same file
            // now holds the new point.
            String id = activity.AppSettings.getString(MapsActivity.SETTINGS_BACKUP_FILE_ID, "");
            assertTrue(text(Uri.fromFile(new File(drive, id + "_AllPoints.gpx"))).contains("<name>New</name>"));
        } finally {
            System.clearProperty("drive.standin.dir");
        }
    }

    @Test
    public void savedSettingsRequestAndroidBackup() {
        startMap();
        // The manifest names BackupAgent as the application's backup agent.
        assertEquals(BackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
        drawer(R.id.action_settings);
        // The settings screen is built from the intent the drawer item started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started()).setup().get();
        ArrayList<View> save = new ArrayList<>();
        settings.getWindow().getDecorView().findViewsWithText(save, settings.getString(R.string.save), View.FIND_VIEWS_WITH_TEXT);
        save.get(0).performClick();
        // Saving settings must have marked the data as changed for Android backup.
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());
    }
}
