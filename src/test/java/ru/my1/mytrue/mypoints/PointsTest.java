/*
 * Robolectric tests of adding, showing, editing, sharing, typing and deleting points. Points
 * arrive in three ways: through the add buttons and EditActivity, whose saved fields and ticked
 * folders are checked in the Point, PointFolder and Folder tables; through a long press confirmed
 * on the aim overlay; and as rows inserted straight into lib.db and drawn with lib.DrawPoints. The
 * UI is driven by finding views by their exact text, by building the next screen from the intent
 * read back from the shadow activity, and by broadcasting fixes with a set accuracy, altitude and
 * time. Assertions compare SQL rows, printed as Java list strings, with the GoogleMap's markers,
 * polylines and info panel.
 */
package ru.my1.mytrue.mypoints;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PointsTest extends MapsTestBase {
    ActivityController<EditActivity> editor;

    static View withText(View v, String text) {
        // Depth-first search for the first TextView, buttons included, whose whole text equals the
        // string, case-sensitive. It returns null when nothing matches, so click() then throws
        // NullPointerException.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void click(Activity a, int parent, String text) {
        withText(a.findViewById(parent), text).performClick();
        idle();
    }

    EditActivity edit() {
        // Pops the next started intent, checks that it targets EditActivity and builds that screen
        // from it. The controller stays in editor so a test can drive the editor's lifecycle
        // later.
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), i.getComponent().getClassName());
        editor = Robolectric.buildActivity(EditActivity.class, i).setup();
        return editor.get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static List<String> spinner(EditActivity e) {
        List<String> codes = new ArrayList<>();
        // Type codes in spinner order, so indexOf a code gives the position to select. A code that
        // is absent gives -1.
        for (int i = 0; i < e.spTypePoint.getCount(); i++) codes.add((String) e.spTypePoint.getItemAtPosition(i));
        return codes;
    }

    static String row(String sql) {
        Cursor c = lib.db.rawQuery(sql, null);
        List<String> r = new ArrayList<>();
        while (c.moveToNext()) for (int i = 0; i < c.getColumnCount(); i++) r.add(c.getString(i));
        c.close();
        return r.toString();
    }

    String point(String name, String type, double lat) {
        // Every inserted point has longitude 37.6 and time 0.
        lib.db.execSQL("INSERT INTO Point (lat, lng, name, type, time) VALUES (?, 37.6, ?, ?, 0)", new Object[]{lat, name, type});
        // The id is taken from lib.lastId and returned as the string key of lib.PointMarkers.
        // Redrawing all points makes the new marker tappable at once.
        String id = String.valueOf(lib.lastId());
        lib.DrawPoints();
        return id;
    }

    static String folder(String name) {
        // Adds a folder with sort 1 and returns its id as a string.
        lib.db.execSQL("INSERT INTO Folder (name, sort) VALUES (?, 1)", new Object[]{name});
        return String.valueOf(lib.lastId());
    }

    static void tick(EditActivity e, String folder) {
        e.findViewById(R.id.btFolders).performClick();
        ListView lv = e.findViewById(R.id.lvFolders);
        // The list's tag holds the folder ids in row order, so indexOf gives the row to click. The
        // click toggles that folder's tick.
        int pos = ((List<?>) lv.getTag()).indexOf(folder);
        lv.performItemClick(null, pos, pos);
    }

    Marker tap(String id) {
        Marker m = lib.PointMarkers.get(id);
        // Clicks through the map's marker listener, as a user tap would, and then runs the looper.
        map().getOnMarkerClickListener().onMarkerClick(m);
        idle();
        return m;
    }

    void fix(double lat, double lng) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(6);
        l.setAltitude(120);
        l.setTime(1700000000000L);
        // Unlike sendFix, no package is set, and accuracy 6, altitude 120 and a fixed time are
        // given so the saved row can be compared exactly.
        app.sendBroadcast(new Intent(MapsActivity.BROADCAST_ACTION).putExtra("com.google.android.location.LOCATION", l));
        idle();
    }

    @Test
    public void addAtFixSavesTypedFieldsFoldersAndDrawsMarker() {
        startMap();
        fix(55.75, 37.61);
        String lakes = folder("Lakes");
        activity.findViewById(R.id.btAdd).performClick();
        activity.findViewById(R.id.btAddPoint).performClick();
        EditActivity e = edit();
        type(e, R.id.editText, "Pike bay");
        type(e, R.id.editDescription, "reeds");
        e.spTypePoint.setSelection(spinner(e).indexOf("501"));
        tick(e, lakes);
        click(e, android.R.id.content, "Save");

        // Everything typed is saved, along with the fix's accuracy, altitude and time, and
        // favorite is 0.
        assertEquals("[55.75, 37.61, Pike bay, 501, reeds, 6, 120, 1700000000000, 0]",
                row("SELECT lat, lng, name, type, description, accuracy, altitude, time, favorite FROM Point"));
        // The point is linked to Lakes and to the next folder id, which the save created. The next
        // assert shows that folder is a month folder named after the current year and month.
        assertEquals("[" + lakes + ", " + (Integer.parseInt(lakes) + 1) + "]", row("SELECT idFolder FROM PointFolder ORDER BY idFolder"));
        assertEquals("[" + new SimpleDateFormat("yyyy-MM").format(new Date()) + ", month]", row("SELECT name, special_ind FROM Folder WHERE id > " + lakes));
        Marker m = map().getMarkers().get(0);
        assertEquals(1, map().getMarkers().size());
        assertEquals("Pike bay", m.getTitle());
        // The marker icon is the drawable for type 501.
        assertEquals(R.drawable.type501, m.getIcon().resourceId);
    }

    @Test
    public void longPressAimOkAddsPointAtSpot() {
        startMap();
        map().getOnMapLongClickListener().onMapLongClick(new LatLng(55.8, 37.7));
        idle();
        // OK on the aim overlay clears the overlay and opens the editor at the pressed spot.
        activity.aim.view.findViewById(R.id.btAimOk).performClick();
        assertNull(activity.aim.view);
        EditActivity e = edit();
        type(e, R.id.editText, "Reef");
        e.spTypePoint.setSelection(spinner(e).indexOf("3"));
        click(e, android.R.id.content, "Save");
        // Rounded to 4 places, the coordinates match the pressed spot, and accuracy stays null for
        // a point placed by hand.
        assertEquals("[Reef, 3, 55.8, 37.7, null]", row("SELECT name, type, round(lat, 4), round(lng, 4), accuracy FROM Point"));
        assertEquals("Reef", map().getMarkers().get(0).getTitle());
    }

    @Test
    public void tapOrListSelectShowsInfoTypeLabelAndGuideLine() {
        startMap();
        fix(55.0, 37.6);
        String id = point("Lake", "501", 55.01);
        // The select_marker message carries the point id and selects the point without a tap.
        sendAction(new Intent().putExtra("action", "select_marker").putExtra("id", id));
        assertTrue(activity.InfoText.getText().toString().startsWith("Lake\nParking\n55.01, 37.6"));
        // A map click elsewhere hides the info panel.
        map().getOnMapClickListener().onMapClick(new LatLng(1, 1));
        assertEquals(View.GONE, activity.InfoPanel.getVisibility());

        Marker m = tap(id);
        assertEquals(View.VISIBLE, activity.InfoPanel.getVisibility());
        assertTrue(activity.InfoText.getText().toString().startsWith("Lake\nParking\n"));
        View w = map().getInfoWindowAdapter().getInfoWindow(m);
        // The info window shows the type's label and the name in their own views.
        assertEquals("Parking", ((TextView) w.findViewById(R.id.Point_type)).getText().toString());
        assertEquals("Lake", ((TextView) w.findViewById(R.id.Point_name)).getText().toString());
        // The guide line runs from the last fix to the point.
        assertEquals(Arrays.asList(new LatLng(55.0, 37.6), new LatLng(55.01, 37.6)), activity.line.getPoints());
        // 0.01 degrees of latitude is about 1.1 km, which reads 0.7 mi in first-run units.
        assertEquals("0.7 mi", activity.twl.getText() + " " + activity.twlEI.getText());
    }

    @Test
    public void editChangesOnlyThatRowAndItsFolders() {
        startMap();
        String a = point("A", "1", 55.0), b = point("B", "2", 55.1);
        String f = folder("F");
        // Both points share folder f, so ticking it in A's editor must drop only A's link.
        lib.db.execSQL("INSERT INTO PointFolder (idPoint, idFolder) VALUES (?, ?), (?, ?)", new Object[]{a, f, b, f});
        tap(a);
        click(activity, R.id.BarPoint, "Edit");
        EditActivity e = edit();
        assertEquals("A", ((EditText) e.findViewById(R.id.editText)).getText().toString());
        assertEquals("1", spinner(e).get(e.spTypePoint.getSelectedItemPosition()));
        type(e, R.id.editText, "A2");
        type(e, R.id.editDescription, "new");
        e.spTypePoint.setSelection(spinner(e).indexOf("502"));
        tick(e, f);
        click(e, android.R.id.content, "Save");

        // Only A changes. B keeps its name, type and null description, the row count is unchanged,
        // and A's marker is renamed in place.
        assertEquals("[A2, 502, new]", row("SELECT name, type, description FROM Point WHERE id = " + a));
        assertEquals("[B, 2, null]", row("SELECT name, type, description FROM Point WHERE id = " + b));
        assertEquals(2, lib.queryInt("SELECT COUNT(*) FROM Point", null));
        assertEquals("[" + b + "]", row("SELECT group_concat(idPoint) FROM PointFolder"));
        assertEquals("A2", lib.PointMarkers.get(a).getTitle());
        assertEquals(2, map().getMarkers().size());
    }

    @Test
    public void coordinatesShowShareAndEditAsSaved() {
        startMap();
        // Six decimal places, so any rounding on display, share or save would show.
        lib.db.execSQL("INSERT INTO Point (lat, lng, name, type, time) VALUES (1.283412, 103.860731, 'Quay', '1', 0)");
        String id = String.valueOf(lib.lastId());
        lib.DrawPoints();
        tap(id);
        assertTrue(activity.InfoText.getText().toString().contains("\n1.283412, 103.860731\n"));
        activity.findViewById(R.id.btPointAdvanced).performClick();
        click(activity, R.id.BarPointAdditional, "Share");
        // The share is wrapped in a chooser, and its inner intent holds the text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Quay\n1.283412, 103.860731", share.getStringExtra(Intent.EXTRA_TEXT));
        click(activity, R.id.BarPoint, "Edit");
        EditActivity e = edit();
        type(e, R.id.editText, "Quay 2");
        click(e, android.R.id.content, "Save");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast after the save is addressed to this package.
        assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage());
        // Each comparison gives 1 only if the stored coordinate still equals the original exactly.
        assertEquals("[Quay 2, 1, 1]", row("SELECT name, lat = 1.283412, lng = 103.860731 FROM Point"));
    }

    @Test
    public void oneRowPerSaveAfterTheMapIsRotatedOrStartedAgain() {
        startMap();
        // A rotation, then a full teardown and a second start, before a single save.
        controller.recreate();
        controller.pause().stop().destroy();
        startMap();
        sendFix(55.7, 37.5, 9);
        activity.findViewById(R.id.btAdd).performClick();
        activity.findViewById(R.id.btAddPoint).performClick();
        click(edit(), android.R.id.content, "Save");
        // Exactly one row and one marker after one save.
        assertEquals(1, lib.queryInt("SELECT COUNT(*) FROM Point", null));
        assertEquals(1, map().getMarkers().size());
    }

    static RecyclerView types(EditActivity e) {
        // The + button must start TypesActivity and nothing else, which the null second
        // getNextStartedActivity checks. The types list is then built from that intent.
        click(e, android.R.id.content, "+");
        Intent i = shadowOf(e).getNextStartedActivity();
        assertEquals(TypesActivity.class.getName(), i.getComponent().getClassName());
        assertNull(shadowOf(e).getNextStartedActivity());
        return Robolectric.buildActivity(TypesActivity.class, i).setup().get().findViewById(R.id.list);
    }

    static CheckBox tickOf(RecyclerView list, String code) {
        // The checkbox in the same row as the text equal to the code.
        return ((View) withText(list, code).getParent()).findViewById(R.id.cb_type);
    }

    /**
     * The tall screen lets the RecyclerView bind enough rows for withText to reach the later
     * codes.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void tickedTypesAreTheSpinnerTypesPlusOwnType() {
        startMap();
        // A point whose own type, 3010, the spinner must keep even when it is unticked.
        tap(point("Start", "3010", 55.0));
        click(activity, R.id.BarPoint, "Edit");
        EditActivity e = edit();
        RecyclerView list = types(e);
        // Clicks toggle the ticks. The asserts below show that 2 ends unticked and 1001 ticked.
        tickOf(list, "2").performClick();
        tickOf(list, "1001").performClick();
        // OK leads back to EditActivity.
        click((Activity) list.getContext(), android.R.id.content, "OK");
        assertEquals(EditActivity.class.getName(), shadowOf((Activity) list.getContext()).getNextStartedActivity().getComponent().getClassName());
        // Takes the editor through the lifecycle of returning from the types screen before its
        // spinner is read.
        editor.pause().stop().restart().resume();

        list = types(e);
        // The spinner must list 0 first, then each ticked code in TypePointIndex order, plus 3010
        // whether ticked or not.
        List<String> expected = new ArrayList<>(Arrays.asList("0"));
        for (String code : lib.TypePointIndex)
            if (!code.equals("0") && (tickOf(list, code).isChecked() || code.equals("3010"))) expected.add(code);
        assertFalse(expected.contains("2"));
        assertTrue(expected.contains("1001"));
        assertEquals(expected, spinner(e));
    }

    @Test
    public void deleteRemovesRowLinksReportsAndMarker() throws Exception {
        startMap();
        String a = point("A", "1", 55.0), b = point("B", "1", 55.1);
        // An empty photo file, named in A's report, which the delete must remove.
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "1_1.jpg");
        assertTrue(photo.createNewFile());
        lib.db.execSQL("INSERT INTO PointFolder (idPoint, idFolder) VALUES (?, 7), (?, 7)", new Object[]{a, b});
        // One report per point. B's report names a photo that has no file.
        String ra = lib.AddReport(a, "1", 1, "a"), rb = lib.AddReport(b, "1", 1, "b");
        lib.AddReportPhoto(ra, photo.getName());
        lib.AddReportPhoto(rb, "2_2.jpg");
        tap(a);
        click(activity, R.id.BarPoint, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Only B's rows survive in Point, PointFolder, Report and ReportPhoto, A's photo file is
        // gone, one marker remains and the info panel is hidden.
        assertEquals("[" + b + "]", row("SELECT group_concat(id) FROM Point"));
        assertEquals("[" + b + "]", row("SELECT group_concat(idPoint) FROM PointFolder"));
        assertEquals("[" + b + "]", row("SELECT group_concat(id_parent) FROM Report"));
        assertEquals("[" + rb + "]", row("SELECT group_concat(id_report) FROM ReportPhoto"));
        assertFalse(photo.exists());
        assertEquals(1, map().getMarkers().size());
        assertEquals("B", map().getMarkers().get(0).getTitle());
        assertEquals(View.GONE, activity.InfoPanel.getVisibility());
    }

    @Test
    public void starTogglesFavourite() {
        startMap();
        String a = point("A", "1", 55.0);
        tap(a);
        ImageButton star = activity.findViewById(R.id.btFavoritePoint);
        star.performClick();
        assertEquals(1, lib.queryInt("SELECT favorite FROM Point", null));
        // Tapping again reloads the panel, which must then show the filled star.
        tap(a);
        assertEquals(R.drawable.baseline_star_white_36, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        // A second click clears the flag and shows the outline star.
        assertEquals(0, lib.queryInt("SELECT favorite FROM Point", null));
        assertEquals(R.drawable.baseline_star_border_white_36, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void addWithoutFixSavesNothingAndFixWithoutAltitudeStoresNone() {
        startMap();
        activity.findViewById(R.id.btAdd).performClick();
        activity.findViewById(R.id.btAddPoint).performClick();
        EditActivity e = edit();
        // With no fix yet, the latitude field is empty.
        assertEquals("", ((EditText) e.findViewById(R.id.editLat)).getText().toString());
        click(e, android.R.id.content, "Save");
        // Saving without coordinates starts nothing and writes no row.
        assertNull(shadowOf(e).getNextStartedActivity());
        assertEquals(0, lib.queryInt("SELECT COUNT(*) FROM Point", null));

        sendFix(55.7, 37.5, 9);
        activity.findViewById(R.id.btAdd).performClick();
        activity.findViewById(R.id.btAddPoint).performClick();
        e = edit();
        // sendFix sets no altitude on its Location, so the altitude view is hidden and the column
        // is saved as null.
        assertEquals(View.GONE, e.findViewById(R.id.twAlt).getVisibility());
        click(e, android.R.id.content, "Save");
        // The accuracy 9 comes from the fix.
        assertEquals("[55.7, 9, null]", row("SELECT lat, accuracy, altitude FROM Point"));
    }
}
