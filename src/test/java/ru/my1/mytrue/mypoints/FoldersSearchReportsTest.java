/*
 * Drives the map screen and the screens it opens under Robolectric: the folder panel, folder
 * editor, filter screen, point list, search bar and reports with photos. Helpers walk the view
 * tree to find and click views, build list rows straight from adapters, and pull the wanted
 * screen's intent from the queue of started activities so it can be built with its extras. Results
 * are read back as drawn shape counts, row texts or first-column SQL results from lib.db. Most
 * tests begin with startWithObjects, which seeds two folders, a track, an area and two points
 * before redrawing. openReports keeps reusing the activity field once it is set.
 */
package ru.my1.mytrue.mypoints;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11-15: the folder panel, EditFolderActivity, FilterActivity, ListPointsActivity, search, and reports with photos. */
public class FoldersSearchReportsTest extends MapsTestBase {

    /**
     * Depth-first, pre-order search: a view is tested before its children, and children are tested
     * in index order. Non-groups fail the loop's instanceof check and end at once. Returns null
     * when nothing in the subtree matches.
     */
    static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), p);
            if (r != null) return r;
        }
        return null;
    }

    /** Clicks the view showing this text (buttons without an id). */
    static void click(Activity a, String text) {
        // Matches the whole text exactly and case-sensitively; buttons match because they are
        // TextViews. With several matches the first in tree order is clicked, and with none find
        // returns null and the call throws NullPointerException.
        find(a.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())).performClick();
        idle();
    }

    /** Opens the drawer with the menu button and taps the item with this identifier in its list. */
    void drawer(int identifier) {
        // The menu button is found by its "≡" label, since it has no id.
        click(activity, "≡");
        // The drawer list is taken as the first ListView that is not the folder panel's.
        ListView lv = (ListView) find(activity.getWindow().getDecorView(), v -> v instanceof ListView && v.getId() != R.id.lvFolders);
        // Every item whose identifier matches is tapped, not just the first.
        for (int i = 0; i < lv.getCount(); i++)
            if (((IDrawerItem) lv.getItemAtPosition(i)).getIdentifier() == identifier) tap(lv, i);
    }

    /** The next started screen of this class, skipping the returns to the map. */
    static Intent started(Activity from, Class<?> cls) {
        // Consumes the queue: non-matching intents, such as returns to the map, are discarded for
        // good. The loop ends with an AssertionError naming the class once the queue is empty.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
            if (cls.getName().equals(i.getComponent().getClassName())) return i;
        throw new AssertionError(cls);
    }

    <T extends Activity> T next(Class<T> cls) {
        // Building from the started intent passes its extras to the new screen; setup runs it
        // through create, start and resume.
        return Robolectric.buildActivity(cls, started(activity, cls)).setup().get();
    }

    static void tap(ListView lv, int position) {
        // A fresh row view is made with no recycled view, and the position doubles as the row id.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        idle();
    }

    /** The texts of this view in the list's rows, joined by commas; taps the row at index tap. */
    static String rows(ListView lv, int id, int tap) {
        // Reads every adapter row, not only the laid-out ones. A tap of -1 taps nothing.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            s.append(i > 0 ? "," : "").append(((TextView) row.findViewById(id)).getText());
            // performClick on the row reaches only the row's own listener, not the list's
            // item-click listener.
            if (i == tap) row.performClick();
        }
        // Idling after the loop lets the tap's posted work run only after every text has been
        // read.
        idle();
        return s.toString();
    }

    /** Clicks the button and OK in the question it asks. */
    static void confirm(Activity a, int button) {
        // The question must be the latest dialog shown, or the cast or the button lookup fails.
        a.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Collects column 0 of each row, each followed by ";". For example, rows Lakes and Forest give
     * "Lakes;Forest;", and no rows give "".
     */
    static String query(String sql) {
        StringBuilder s = new StringBuilder();
        try (Cursor c = lib.db.rawQuery(sql, null)) {
            while (c.moveToNext()) s.append(c.getString(0)).append(";");
        }
        return s.toString();
    }

    void folders() {
        // The tests press it before and after changing the panel's choices.
        activity.findViewById(R.id.btFolders).performClick();
    }

    String drawn() {
        // Counts as "markers,polylines,polygons". For example, "1,0,0" is one marker and no track
        // or area.
        return map().getMarkers().size() + "," + map().getPolylines().size() + "," + map().getPolygons().size();
    }

    static void point(String name, double lat, String type) {
        // Longitude is fixed at 37.61 and time at 0. Latitude, name and type are bound arguments.
        lib.db.execSQL("INSERT INTO Point (lat, lng, name, type, time) VALUES (?, 37.61, ?, ?, 0)", new Object[]{lat, name, type});
    }

    void startWithObjects() {
        // Seeds Lakes and Rivers as folders 1 and 2. The track and area are linked to Rivers, and
        // point 1 to Lakes.
        startMap();
        for (String q : new String[]{"Folder (name) VALUES ('Lakes'), ('Rivers')", "PointFolder VALUES (1, 1)",
                "Track (name, color) VALUES ('River', -16776961)", "TrackPoint (idTrack, lat, lng) VALUES (1, 55.7, 37.5), (1, 55.71, 37.52)",
                "RouteFolder VALUES (1, 2)", "Area (name, color) VALUES ('Field', -16711936)", "AreaFolder VALUES (1, 2)",
                "AreaPoint (idArea, lat, lng) VALUES (1, 55.6, 37.4), (1, 55.61, 37.4), (1, 55.61, 37.42)"})
            lib.db.execSQL("INSERT INTO " + q);
        // Lake is inserted first, so it is point 1, the one in folder Lakes; Pond is in no folder.
        point("Lake", 55.75, "1");
        point("Pond", 55.7, "2");
        // Redraws so the seeded rows appear on the map.
        lib.RedrawMap();
    }

    @Test
    public void folderPanelFiltersByFolderAndTypeAndSurvivesRestart() {
        // Row 0 (Lakes) leaves only its point. Swapping to Rivers with points unchecked leaves
        // only the track and area. After a restart with the in-memory filter emptied, the same
        // view must come back from saved settings.
        startWithObjects();
        folders();
        ListView lv = activity.findViewById(R.id.lvFolders);
        tap(lv, 0);
        folders();
        assertEquals("1,0,0", drawn());
        assertEquals("Lake", map().getMarkers().get(0).getTitle());

        folders();
        tap(lv, 0);
        tap(lv, 1);
        activity.findViewById(R.id.cbPoints).performClick();
        folders();
        assertEquals("0,1,1", drawn());

        // Clearing lib.FilterFolders before startMap makes the checks below depend on what was
        // stored, not what was kept in memory.
        controller.pause().stop().destroy();
        lib.FilterFolders = new ArrayList<>();
        startMap();
        assertEquals("0,1,1", drawn());
        assertFalse(activity.cbPoints.isChecked());
        folders();
        assertTrue(((ListView) activity.findViewById(R.id.lvFolders)).isItemChecked(1));
    }

    void saveFolder(EditFolderActivity edit, int row, String name) {
        // A negative row saves a new folder; otherwise that row's folder is picked first and
        // renamed.
        if (row >= 0) ((ListView) edit.findViewById(R.id.lvFolders)).getChildAt(row).performClick();
        ((EditText) edit.findViewById(R.id.etFolderName)).setText(name);
        edit.findViewById(R.id.btSaveFolder).performClick();
    }

    @Test
    public void editFolderAddsRenamesAndDeletesWithLinks() {
        // Adds Forest as folder 3, then renames Rivers (row 1) to Lakes, so two folders share a
        // name.
        startWithObjects();
        folders();
        activity.findViewById(R.id.btFolderEdit).performClick();
        saveFolder(next(EditFolderActivity.class), -1, "Forest");
        // two folders of one name: the second row is the second folder
        saveFolder(Robolectric.buildActivity(EditFolderActivity.class).setup().get(), 1, "Lakes");
        assertEquals("Lakes;Lakes;Forest;", query("SELECT name FROM Folder ORDER BY id"));

        // Stores folder 2 as the only filtered folder, so deleting it must also empty the saved
        // filter.
        lib.SaveStringSettings(MapsActivity.FILTER_FOLDERS, "2;");
        EditFolderActivity edit = Robolectric.buildActivity(EditFolderActivity.class).setup().get();
        ((ListView) edit.findViewById(R.id.lvFolders)).getChildAt(1).performClick();
        // Deletes folder 2. Its route and area links go too, leaving only the point's link to
        // folder 1.
        confirm(edit, R.id.btDeleteFolder);
        assertEquals("Lakes;Forest;", query("SELECT name FROM Folder ORDER BY id"));
        assertEquals("1;", query("SELECT idFolder FROM PointFolder UNION ALL SELECT idFolder FROM RouteFolder UNION ALL SELECT idFolder FROM AreaFolder"));
        assertEquals("", activity.AppSettings.getString(MapsActivity.FILTER_FOLDERS, null));
    }

    @Test
    public void filterScreenApplyRedrawsTheMap() {
        startWithObjects();
        drawer(R.id.action_filter);
        FilterActivity filter = next(FilterActivity.class);
        // Hiding routes takes the polyline off and leaves both markers and the polygon, giving
        // "2,0,1".
        filter.findViewById(R.id.cbShowRoutes).performClick();
        click(filter, filter.getString(R.string.OK));
        assertEquals("2,0,1", drawn());
    }

    @Test
    public void listSortsPointsAndTapSelectsOnTheMap() {
        startWithObjects();
        // Bay sits 0.00094° north of the fix and Lake 0.0001°. At about 111 km per degree these
        // give 105 m and 11 m, and Pond, 0.0501° away, gives 6 km.
        point("Bay", 55.75104, "3");
        sendFix(55.7501, 37.61, 5);
        drawer(R.id.action_list_points);
        ListPointsActivity list = next(ListPointsActivity.class);
        ListView lv = list.findViewById(R.id.lvPoints);
        // measured from every saved digit (55.751 would give 100 m)
        assertEquals("11 m,105 m,6 km", rows(lv, R.id.tvValue, -1));
        // The start order is by distance. Each of three sort presses gives the next order in the
        // assertion, and on the last pass row 2 (Lake, point 1) is tapped.
        String orders = rows(lv, R.id.tvText, -1);
        for (int i = 0; i < 3; i++) {
            list.findViewById(R.id.btSort).performClick();
            orders += " " + rows(lv, R.id.tvText, i == 2 ? 2 : -1);
        }
        assertEquals("Lake,Bay,Pond Lake,Pond,Bay Bay,Lake,Pond Bay,Pond,Lake", orders);
        assertEquals(1, activity.SelectedMarker.getTag());

        // The routes and areas lists are checked the same way: tapping row 0 selects object 1 on
        // the map.
        list.findViewById(R.id.btRoutes).performClick();
        assertEquals("River", rows(list.findViewById(R.id.lvRoutes), R.id.tvNameRoute, 0));
        assertEquals(1, activity.SelectedRoute.getTag());
        list.findViewById(R.id.btAreas).performClick();
        assertEquals("Field", rows(list.findViewById(R.id.lvAreas), R.id.tvNameArea, 0));
        assertEquals(1, activity.SelectedArea.getTag());
    }

    /** The platform Geocoder answering the app's blocking call with what the test gives it. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Returned as-is for any name and limit; it stays null until a test sets it.
         */
        static List<Address> places;

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return places;
        }
    }

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void searchGoesOnToTheNextMatchAndFindsPlaces() {
        startWithObjects();
        // Adds a second point containing "e", so searching must step past the first match.
        point("Lake two", 55.9, "1");
        drawer(R.id.action_searsh);
        assertEquals(View.VISIBLE, activity.BarSearch.getVisibility());
        activity.twSearch.setText("E");
        String found = "";
        // With "E", the matches come in the order Lake, Lake two, River, Field; Pond has no "e".
        // The fifth press wraps back to Lake, and the first line of the info text is the found
        // name.
        for (int i = 0; i < 5; i++) {
            click(activity, "Find");
            found += activity.InfoText.getText().toString().split("\n")[0] + ";";
        }
        assertEquals("Lake;Lake two;River;Field;Lake;", found);

        // With the map switch on, the search goes to the geocoder, and its first place becomes
        // FindMarker.
        Address place = new Address(Locale.US);
        place.setLatitude(48.85);
        place.setLongitude(2.35);
        PlaceGeocoder.places = Collections.singletonList(place);
        ((Switch) activity.findViewById(R.id.sw_find_on_map)).setChecked(true);
        activity.twSearch.setText("Paris");
        click(activity, "Find");
        assertEquals(48.85, activity.FindMarker.getPosition().latitude, 1e-9);
    }

    // ---------------- job 15: reports with photos, opened with the point bar's Photo button

    EditReportActivity openReports(int previous) {
        // Only the first call in a test starts the map, adds one point and selects its marker,
        // which shows the bar holding the Photo button. Later calls reuse that screen.
        if (activity == null) {
            startMap();
            point("Lake", 55.75, "1");
            lib.RedrawMap();
            map().getOnMarkerClickListener().onMarkerClick(map().getMarkers().get(0));
        }
        click(activity, "Photo");
        EditReportActivity r = Robolectric.buildActivity(EditReportActivity.class, started(activity, EditReportActivity.class)).setup().get();
        while (previous-- > 0) r.findViewById(R.id.btPrevions).performClick();
        return r;
    }

    /** Clicks Previous or Next and gives the report's text and date. */
    static String step(Activity a, int button) {
        a.findViewById(button).performClick();
        // Answers as "info date".
        return ((EditText) a.findViewById(R.id.editInfo)).getText() + " " + ((EditText) a.findViewById(R.id.editTextDateTime)).getText();
    }

    static void save(EditReportActivity r, String date, String info) {
        ((EditText) r.findViewById(R.id.editTextDateTime)).setText(date);
        ((EditText) r.findViewById(R.id.editInfo)).setText(info);
        // The save button is found by its label.
        click(r, r.getString(R.string.save));
    }

    @Test
    public void reportsAreAddedSteppedInTimeOrderAndEdited() throws Exception {
        EditReportActivity r = openReports(0);
        // another point's report at the same time as this point's newest
        lib.AddReport("2", "1", new SimpleDateFormat("HH:mm dd.MM.yyyy").parse("11:00 01.02.2024").getTime(), "other");
        save(r, "10:00 01.02.2024", "first");
        save(openReports(0), "09:00 01.02.2024", "earlier");
        save(openReports(0), "11:00 01.02.2024", "latest");
        r = openReports(0);
        // Stepping back from the new report goes newest first: latest, first, earlier. Next
        // returns to first, so that report is edited, not added.
        String seen = step(r, R.id.btPrevions) + ";" + step(r, R.id.btPrevions) + ";" + step(r, R.id.btPrevions) + ";" + step(r, R.id.btNext);
        assertEquals("latest 11:00 01.02.2024;first 10:00 01.02.2024;earlier 09:00 01.02.2024;first 10:00 01.02.2024", seen);
        save(r, "10:30 01.02.2024", "first, edited");
        // Ids keep insertion order, so the edit replaces first in place.
        assertEquals("other;first, edited;earlier;latest;", query("SELECT info FROM Report ORDER BY id"));

        r = openReports(0);
        // An unparsable date turns the field's background to the asserted color, and the report
        // count stays at 4.
        save(r, "tomorrow", "bad");
        assertEquals(0xFFFF0000, ((ColorDrawable) r.findViewById(R.id.editTextDateTime).getBackground()).getColor());
        assertEquals("4;", query("SELECT COUNT(*) FROM Report"));
    }

    static byte[] jpeg() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // An 8×6 bitmap compressed as JPEG gives a small, non-empty image file.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, b);
        return b.toByteArray();
    }

    @Test
    public void photoTakenOrAttachedIsStoredShownAndDeleted() throws Exception {
        // Registers an activity for the capture action with the default category so the app's
        // camera intent resolves.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Shoot");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        File pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        EditReportActivity r = openReports(0);
        r.findViewById(R.id.bt_photo).performClick();
        Intent shot = shadowOf(r).getNextStartedActivityForResult().intent;
        Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera's part: writes the image under the file name the output URI ends with.
        Files.write(new File(pictures, out.getLastPathSegment()).toPath(), jpeg());
        shadowOf(r).receiveResult(shot, Activity.RESULT_OK, null);
        r.findViewById(R.id.iv_thumbnail).performClick();
        // Tapping the thumbnail opens the shot's own URI.
        assertEquals(out, shadowOf(r).getNextStartedActivity().getData());
        save(r, "10:00 01.02.2024", "shot");

        r = openReports(0);
        r.findViewById(R.id.bt_attach).performClick();
        Intent pick = shadowOf(r).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked content URI is served from memory, and the app copies it into the pictures
        // folder.
        shadowOf(r.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        shadowOf(r).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        save(r, "11:00 01.02.2024", "attached");
        assertEquals("1_1.jpg;1_2.jpg;", query("SELECT file_name FROM ReportPhoto"));
        assertTrue(new File(pictures, "1_1.jpg").length() > 0 && new File(pictures, "1_2.jpg").length() > 0);

        // One step back lands on the newest report, attached, which has the second photo.
        r = openReports(1);
        View thumbnail = r.findViewById(R.id.iv_thumbnail);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        thumbnail.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(r).getNextStartedActivity().getAction());
        confirm(r, R.id.bt_delete_photo);
        assertEquals(View.INVISIBLE, thumbnail.getVisibility());
        assertEquals("1_1.jpg;", query("SELECT file_name FROM ReportPhoto"));
        assertFalse(new File(pictures, "1_2.jpg").exists());
        // Deletes attached, then opens and deletes shot, whose photo file must go with it.
        confirm(r, R.id.bt_delete);
        confirm(openReports(1), R.id.bt_delete);
        assertFalse(new File(pictures, "1_1.jpg").exists());
        assertEquals("0;0;", query("SELECT COUNT(*) FROM Report UNION ALL SELECT COUNT(*) FROM ReportPhoto"));

        // a cancelled shot, and a shot left behind on another report, store no photo
        r = openReports(0);
        r.findViewById(R.id.bt_photo).performClick();
        // A cancelled shot stores no photo, but the report is still saved.
        shadowOf(r).receiveResult(shadowOf(r).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        save(r, "12:00 01.02.2024", "cancelled");
        r = openReports(0);
        r.findViewById(R.id.bt_photo).performClick();
        // An OK result with no file written, then a step back to the earlier report, which is
        // re-saved. That leaves one report and no photos.
        shadowOf(r).receiveResult(shadowOf(r).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        r.findViewById(R.id.btPrevions).performClick();
        save(r, "12:00 01.02.2024", "cancelled");
        assertEquals("1;0;", query("SELECT COUNT(*) FROM Report UNION ALL SELECT COUNT(*) FROM ReportPhoto"));
    }
}
