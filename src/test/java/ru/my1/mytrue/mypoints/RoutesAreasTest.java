/*
 * Tests drive the map screen through its buttons and map listeners to record, draw, edit,
 * favourite and delete routes and areas. After each step they check the database tables, the `lib`
 * state and the shapes on the map. Every action goes through `click`, which idles the main looper
 * before the next assertion runs. `ok` moves the camera under the aim and presses OK to add one
 * vertex. `drawRoute` and `drawArea` build known shapes tagged "1" and select them, and each test
 * calls `startMap` before using them.
 */
package ru.my1.mytrue.mypoints;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.SphericalUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RoutesAreasTest extends MapsTestBase {
    /**
     * Each tap is followed by `idle()`, so work posted to the main looper has finished before the
     * next assertion reads state.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    // pans the map under the aim, then OK
    private void ok(double lat, double lng) {
        map().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
        click(R.id.btAimOk);
    }

    /**
     * Returns the first column of the first row as a string, so counts and flags are compared as
     * "0" or "1".
     */
    private String sql(String query) {
        return DatabaseUtils.stringForQuery(lib.db, query, null);
    }

    /**
     * Only latitudes are compared, within 1e-7, and the two lists must have equal length;
     * longitudes are not checked.
     */
    private static void near(double[] lats, List<LatLng> points) {
        assertEquals(lats.length, points.size());
        for (int i = 0; i < lats.length; i++) assertEquals(lats[i], points.get(i).latitude, 1e-7);
    }

    /**
     * `String.valueOf` turns a null tag into "null", so untagged lines never match a numeric id;
     * returns null when no line matches.
     */
    private Polyline line(String id) {
        for (Polyline p : map().getPolylines()) if (id.equals(String.valueOf(p.getTag()))) return p;
        return null;
    }

    private Polygon polygon(String id) {
        for (Polygon p : map().getPolygons()) if (id.equals(String.valueOf(p.getTag()))) return p;
        return null;
    }

    /**
     * Three vertices one step apart in latitude along longitude 37, then Save, then a tap on
     * polyline "1", the id the first saved track gets in these tests.
     */
    private void drawRoute() {
        click(R.id.btAdd);
        click(R.id.btAddRoute);
        ok(55.0, 37.0);
        ok(55.001, 37.0);
        ok(55.002, 37.0);
        click(R.id.btAimSave);
        map().getOnPolylineClickListener().onPolylineClick(line("1"));
    }

    /**
     * The first Save comes after only two vertices, and the aim view is still present afterwards.
     * A third vertex and a second Save finish the triangle (55.0, 37.0), (55.001, 37.0), (55.001,
     * 37.001), which is then selected.
     */
    private void drawArea() {
        click(R.id.btAdd);
        click(R.id.btAddArea);
        ok(55.0, 37.0);
        ok(55.001, 37.0);
        click(R.id.btAimSave);
        assertNotNull(activity.aim.view);
        ok(55.001, 37.001);
        click(R.id.btAimSave);
        map().getOnPolygonClickListener().onPolygonClick(polygon("1"));
    }

    private String info() {
        return ((TextView) activity.findViewById(R.id.info_text)).getText().toString();
    }

    /**
     * Gives the drawable resource the star button was built from, so a filled star can be told
     * from a bordered one.
     */
    private int star(int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Presses the positive button of the newest dialog, such as the delete confirmation, then
     * idles.
     */
    private void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // The edit screen: new name, description "Pike", next colour (blue), month folder off, "Fishing" on.
    private void editScreen(Class<? extends android.app.Activity> screen, String name) {
        // The folder must exist before the edit screen is built, so that the folder list shows it
        // at position 1.
        lib.db.execSQL("INSERT INTO Folder (name, sort) VALUES ('Fishing', 1)");
        // The edit screen is built from the intent the map screen started, so it receives that
        // screen's extras.
        android.app.Activity e = Robolectric.buildActivity(screen, shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) e.findViewById(R.id.editText)).setText(name);
        ((EditText) e.findViewById(R.id.editDescription)).setText("Pike");
        // A single press moves to the next colour, which the callers expect to be `Color.BLUE`.
        e.findViewById(R.id.btColor).performClick();
        ListView folders = e.findViewById(R.id.lvFolders);
        folders.performItemClick(null, 0, 0);
        folders.performItemClick(null, 1, 1);
        e.findViewById(R.id.btSave).performClick();
        idle();
    }

    @Test
    public void trackRecordedInBackgroundBecomesRoute() {
        startMap();
        click(R.id.btAdd);
        click(R.id.btRec);
        click(R.id.btAdd);
        click(R.id.btRec);
        assertEquals("0", sql("SELECT COUNT(*) FROM Track"));

        click(R.id.btAdd);
        click(R.id.btRec);
        assertEquals("STOP", ((Button) activity.findViewById(R.id.btRec)).getText().toString());
        // Pausing the activity starts `ServiceGPS` with a foreground notification, and the fixes
        // are then sent while the service is running.
        controller.pause();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ServiceGPS.class.getName(), service.getComponent().getClassName());
        ServiceGPS gps = Robolectric.buildService(ServiceGPS.class, service).create().get();
        assertNotNull(shadowOf(gps).getLastForegroundNotification());
        sendFix(55.0, 37.0, 10);
        sendFix(55.00002, 37.0, 10);
        // The second fix, about 2 m from the first (0.00002° of latitude), is absent from the
        // stored track. So is this fix, which differs from the next one only in its third
        // argument. Only 55.0 and 55.001 remain.
        sendFix(55.001, 37.0, 60);
        sendFix(55.001, 37.0, 10);
        controller.resume();
        click(R.id.btAdd);
        click(R.id.btRec);
        // Stopping clears the id of the current track.
        assertNull(lib.TrackIdCurrent);
        String id = sql("SELECT id FROM Track");
        near(new double[]{55.0, 55.001}, lib.getTrackPoints(id));
        near(new double[]{55.0, 55.001}, line(id).getPoints());
    }

    @Test
    public void routeDrawnWithAimIsStoredAndTapShowsEndsAndInfo() {
        startMap();
        drawRoute();
        assertEquals("1", sql("SELECT COUNT(*) FROM Track"));
        near(new double[]{55.0, 55.001, 55.002}, lib.getTrackPoints("1"));
        assertEquals(55.0, activity.Start.getPosition().latitude, 1e-7);
        assertEquals(55.002, activity.Finish.getPosition().latitude, 1e-7);
        assertTrue(map().getMarkers().containsAll(Arrays.asList(activity.Start, activity.Finish)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.BarRoute).getVisibility());
        assertTrue(info().startsWith(sql("SELECT name FROM Track")));

        // A tap on empty map clears the selection and removes the Start marker. The `select_route`
        // action selects the route again, restoring the markers and the bar.
        map().getOnMapClickListener().onMapClick(new LatLng(50, 30));
        assertNull(activity.Start);
        sendAction(new Intent().putExtra("action", "select_route").putExtra("id", "1"));
        assertEquals(55.002, activity.Finish.getPosition().latitude, 1e-7);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.BarRoute).getVisibility());
    }

    @Test
    public void routeEditScreenSavesNameColourDescriptionFolders() {
        startMap();
        drawRoute();
        click(R.id.btEditRoute);
        editScreen(EditRouteActivity.class, "River");
        // Name, colour and description are joined into one string. `group_concat` then shows that
        // only the Fishing folder links to the route; the month folder has no row.
        assertEquals("River " + Color.BLUE + " Pike", sql("SELECT name || ' ' || color || ' ' || description FROM Track"));
        assertEquals(sql("SELECT id FROM Folder WHERE name = 'Fishing'"), sql("SELECT group_concat(idFolder) FROM RouteFolder"));
        assertEquals(Color.BLUE, line("1").getColor());
        assertTrue(info().startsWith("River\n"));
    }

    @Test
    public void routeVerticesAddDragDeleteSaveRewritesThem() {
        startMap();
        drawRoute();
        click(R.id.btEditRoutePoints);
        // Entering vertex editing hides the route line while markers stand in for its points.
        assertFalse(line("1").isVisible());
        ok(55.0015, 37.0);
        Marker first = lib.RulerMarkers.get(0);
        first.setPosition(new LatLng(54.999, 37.0));
        map().getOnMarkerDragListener().onMarkerDrag(first);
        map().getOnMarkerClickListener().onMarkerClick(lib.RulerMarkers.get(1));
        click(R.id.btAimDelete);
        Marker last = lib.RulerMarkers.get(lib.RulerMarkers.size() - 1);
        last.setPosition(new LatLng(55.003, 37.0));
        map().getOnMarkerDragListener().onMarkerDrag(last);
        click(R.id.btAimSave);
        // The expected list follows if the added vertex lands between 55.001 and 55.002. Dragging
        // marker 0 gives 54.999, deleting marker 1 drops 55.001, and dragging the last marker
        // gives 55.003.
        double[] expected = {54.999, 55.0015, 55.003};
        near(expected, lib.getTrackPoints("1"));
        near(expected, line("1").getPoints());
        // Saving removes the vertex markers and closes the aim.
        assertTrue(lib.RulerMarkers.isEmpty());
        assertNull(activity.aim.view);
    }

    @Test
    public void routeStarTogglesFavouriteAndDeleteRemovesAll() {
        startMap();
        drawRoute();
        click(R.id.btFavoriteRoute);
        // Each press flips `favorite` between 1 and 0 and swaps the star drawable to match.
        assertEquals("1", sql("SELECT favorite FROM Track"));
        assertEquals(R.drawable.baseline_star_white_36, star(R.id.btFavoriteRoute));
        click(R.id.btFavoriteRoute);
        assertEquals("0", sql("SELECT favorite FROM Track"));
        assertEquals(R.drawable.baseline_star_border_white_36, star(R.id.btFavoriteRoute));

        click(R.id.btDeleteRoute);
        confirm();
        // The sum is 0 only if the track, its points and its folder links are all deleted. The
        // line, the Start and Finish markers and the bar go with them.
        assertEquals("0", sql("SELECT (SELECT COUNT(*) FROM Track) + (SELECT COUNT(*) FROM TrackPoint) + (SELECT COUNT(*) FROM RouteFolder)"));
        assertTrue(map().getPolylines().isEmpty());
        assertTrue(map().getMarkers().isEmpty());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.BarRoute).getVisibility());
    }

    @Test
    public void rulerShowsLengthLabelUntilEnded() {
        startMap();
        click(R.id.btAdd);
        click(R.id.btRuler);
        ok(55.0, 37.0);
        ok(55.001, 37.0);
        ok(55.001, 37.001);
        // Three points: 111 m north, then east. The computed length must agree with
        // `SphericalUtil` within 1 m, and the label marker sits on the last point.
        float length = lib.RouteLength(lib.RulerPoints);
        assertEquals(SphericalUtil.computeLength(lib.RulerPoints), length, 1);
        assertTrue(map().getMarkers().contains(lib.RulerMarker));
        assertEquals(37.001, lib.RulerMarker.getPosition().longitude, 1e-7);
        String label = String.format("%.1f", length) + activity.getString(R.string.metre);
        // The label icon is 35 pixels wide per character of the length text, formatted with one
        // decimal place plus the metre string.
        assertEquals(label.length() * 35, lib.RulerMarker.getIcon().bitmap.getWidth());

        // After Cancel, opening the ruler again shows neither the old label nor the old line.
        click(R.id.btAimCancel);
        click(R.id.btAdd);
        click(R.id.btRuler);
        assertFalse(map().getMarkers().contains(lib.RulerMarker));
        assertTrue(map().getPolylines().isEmpty());
    }

    @Test
    public void areaDrawnWithAimIsPolygonAndTapShowsInfo() {
        startMap();
        drawArea();
        near(new double[]{55.0, 55.001, 55.001}, lib.getAreaPoints("1"));
        assertEquals(3, polygon("1").getPoints().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.BarArea).getVisibility());
        assertTrue(info().startsWith(sql("SELECT name FROM Area")));
        map().getOnMapClickListener().onMapClick(new LatLng(50, 30));
        // A deselected area is drawn with stroke width 8, and selecting it through the
        // `select_area` action raises the width to 24.
        assertEquals(8, polygon("1").getStrokeWidth(), 0);
        sendAction(new Intent().putExtra("action", "select_area").putExtra("id", "1"));
        assertEquals(24, polygon("1").getStrokeWidth(), 0);
    }

    @Test
    public void areaEditScreenSavesNameColourDescriptionFolders() {
        startMap();
        drawArea();
        click(R.id.btEditArea);
        editScreen(EditAreaActivity.class, "Bay");
        assertEquals("Bay " + Color.BLUE + " Pike", sql("SELECT name || ' ' || color || ' ' || description FROM Area"));
        assertEquals(sql("SELECT id FROM Folder WHERE name = 'Fishing'"), sql("SELECT group_concat(idFolder) FROM AreaFolder"));
        // For areas the chosen colour shows as the polygon's stroke colour.
        assertEquals(Color.BLUE, polygon("1").getStrokeColor());
        assertTrue(info().startsWith("Bay\n"));
    }

    @Test
    public void areaVerticesSaveRewritesAndCancelRestores() {
        startMap();
        drawArea();
        click(R.id.btEditAreaPoints);
        // The aim at 55.0005 lands between the first two vertices, so marker 3 is the former
        // (55.001, 37.001). Dragging it to 55.002 gives the saved latitudes.
        ok(55.0005, 37.0);
        Marker m = lib.RulerMarkers.get(3);
        m.setPosition(new LatLng(55.002, 37.001));
        map().getOnMarkerDragListener().onMarkerDrag(m);
        click(R.id.btAimSave);
        double[] saved = {55.0, 55.0005, 55.001, 55.002};
        near(saved, lib.getAreaPoints("1"));
        near(saved, polygon("1").getPoints());

        map().getOnPolygonClickListener().onPolygonClick(polygon("1"));
        click(R.id.btEditAreaPoints);
        // Deleting a vertex and then pressing Cancel must leave the stored points unchanged. It
        // must also leave exactly one polygon that is shown and clickable again.
        map().getOnMarkerClickListener().onMarkerClick(lib.RulerMarkers.get(0));
        click(R.id.btAimDelete);
        click(R.id.btAimCancel);
        near(saved, lib.getAreaPoints("1"));
        assertEquals(1, map().getPolygons().size());
        assertTrue(polygon("1").isVisible() && polygon("1").isClickable());
        near(saved, polygon("1").getPoints());
    }

    @Test
    public void areaStarTogglesFavouriteAndDeleteRemovesAll() {
        startMap();
        drawArea();
        click(R.id.btFavoriteArea);
        assertEquals("1", sql("SELECT favorite FROM Area"));
        assertEquals(R.drawable.baseline_star_white_36, star(R.id.btFavoriteArea));
        // The favourite state survives deselecting and reselecting: the star is still filled after
        // the tap on the polygon.
        map().getOnMapClickListener().onMapClick(new LatLng(50, 30));
        map().getOnPolygonClickListener().onPolygonClick(polygon("1"));
        assertEquals(R.drawable.baseline_star_white_36, star(R.id.btFavoriteArea));
        click(R.id.btFavoriteArea);
        assertEquals("0", sql("SELECT favorite FROM Area"));

        click(R.id.btDeleteArea);
        confirm();
        // The sum is 0 only if the area, its points and its folder links are all deleted.
        assertEquals("0", sql("SELECT (SELECT COUNT(*) FROM Area) + (SELECT COUNT(*) FROM AreaPoint) + (SELECT COUNT(*) FROM AreaFolder)"));
        assertTrue(map().getPolygons().isEmpty());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.BarArea).getVisibility());
    }
}
