/*
 * Checks that what the map screen shows survives a restart. Each test starts the activity, writes
 * database rows or settings, destroys the activity, starts it again, and then inspects the new
 * map's shapes, camera or selection.
 */
package ru.my1.mytrue.mypoints;

import android.content.SharedPreferences;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends MapsTestBase {
    @Test
    public void startDrawsSavedPointRouteAndArea() {
        startMap();
        lib.db.execSQL("INSERT INTO Point (lat, lng, name, type, time) VALUES (55.75, 37.61, 'Lake', '1', 0)");
        lib.db.execSQL("INSERT INTO Track (name, color, time) VALUES ('River', -16776961, 0)");
        lib.db.execSQL("INSERT INTO TrackPoint (idTrack, lat, lng) VALUES (1, 55.70, 37.50), (1, 55.71, 37.52)");
        lib.db.execSQL("INSERT INTO Area (name, color, time) VALUES ('Field', -16711936, 0)");
        lib.db.execSQL("INSERT INTO AreaPoint (idArea, lat, lng) VALUES (1, 55.6, 37.4), (1, 55.61, 37.4), (1, 55.61, 37.42)");
        // The next startMap() builds a new activity, whose map has to be filled again from the
        // stored rows.
        controller.pause().stop().destroy();

        startMap();
        // The inserts give one marker, one line of two points and one area of three points,
        // matching the two TrackPoint rows and three AreaPoint rows.
        assertEquals(1, map().getMarkers().size());
        assertEquals("Lake", map().getMarkers().get(0).getTitle());
        assertEquals(1, map().getPolylines().size());
        assertEquals(2, map().getPolylines().get(0).getPoints().size());
        assertEquals(1, map().getPolygons().size());
        assertEquals(3, map().getPolygons().get(0).getPoints().size());
    }

    @Test
    public void firstRunAppliesCountryDefaultsAndNextStartRestoresCamera() {
        startMap();
        SharedPreferences settings = app.getSharedPreferences(MapsActivity.SETTINGS, 0);
        // getInt's fallback of 0 makes the units check fail if the first run never wrote that key.
        assertEquals("501;502;503;505;506;1;2;3;3001;3002;3003;3013;3014;3015;5000;6000;", settings.getString("TYPES", ""));
        assertEquals(1, settings.getInt(MapsActivity.SETTINGS_UNITS, 0));
        // Zoom 12 lies inside the 2..21 range the camera keeps, so it is stored unchanged and can
        // be compared after the restart.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.5, 30.25), 12));
        controller.pause().stop().destroy();

        startMap();
        assertEquals(50.5, map().getCameraPosition().target.latitude, 1e-4);
        assertEquals(30.25, map().getCameraPosition().target.longitude, 1e-4);
        assertEquals(12, map().getCameraPosition().zoom, 1e-4);
    }

    @Test
    public void pointHiddenByFolderFilterIsSelectedOnTheNewMapAfterRestart() {
        startMap();
        lib.db.execSQL("INSERT INTO Point (lat, lng, name, type, time) VALUES (55.75, 37.61, 'Lake', '1', 0), (55.76, 37.62, 'Pier', '1', 0)");
        lib.db.execSQL("INSERT INTO PointFolder (idPoint, idFolder) VALUES (1, 7)");
        controller.pause().stop().destroy();
        startMap();
        controller.pause().stop().destroy();
        // apply() updates the settings in memory at once, so the next start already sees the
        // folder filter "7;".
        app.getSharedPreferences(MapsActivity.SETTINGS, 0).edit().putString(MapsActivity.FILTER_FOLDERS, "7;").apply();

        startMap();
        // Under the filter only one of the two points has a marker. After SelectPoint("2"), the
        // selected marker must be on this map and titled Pier.
        assertEquals(1, map().getMarkers().size());
        lib.SelectPoint("2");
        assertEquals(true, map().getMarkers().contains(activity.SelectedMarker));
        assertEquals("Pier", activity.SelectedMarker.getTitle());
    }
}
