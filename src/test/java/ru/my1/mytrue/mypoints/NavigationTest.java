/*
 * Robolectric tests of live navigation on the map. Location fixes sent as broadcasts update the
 * accuracy and speed read-outs and the camera. The follow button cycles through centring, compass
 * rotation and off. Navigating to a point or along a route shows the distance, speaks turn hints
 * and stops cleanly. Timers are aged by subtracting from the activity's timestamps instead of
 * waiting, and speech is read from the text-to-speech shadow. Expected units depend on the first
 * run: imperial under en_US unless a run date is already saved.
 */
package ru.my1.mytrue.mypoints;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends MapsTestBase {
    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** As if ms had passed since the speed, speech and turn-hint timers were set. */
    private void later(long ms) {
        // Moving the three timestamps into the past makes the next fix see ms more elapsed on each
        // of them.
        activity.LastSpeedTime -= ms;
        activity.LastSpeechTime -= ms;
        activity.LastSpeechAddTurn -= ms;
    }

    private String spoken() {
        return shadowOf(activity.tts).getLastSpokenText();
    }

    @Test
    public void fixesShowAccuracyAndSpeedFirstFixMovesCameraAndSetsMapType() {
        // Saved before the start so the map applies it at launch.
        app.getSharedPreferences(MapsActivity.SETTINGS, 0).edit().putInt(MapsActivity.SETTINGS_MAP_TYPE, GoogleMap.MAP_TYPE_HYBRID).commit();
        startMap();
        sendFix(55.75, 37.61, 5);
        TextView accuracy = text(R.id.tw_accuracy);
        assertEquals("5m", accuracy.getText().toString());
        assertEquals(0xFF006400, accuracy.getCurrentTextColor());
        // The first fix centres the camera at zoom 14.
        assertEquals(new LatLng(55.75, 37.61), map().getCameraPosition().target);
        assertEquals(14, map().getCameraPosition().zoom, 0);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map().getMapType());
        // The first fix also plays a tone, which the shadow records.
        assertEquals(91, ShadowToneGenerator.getPlayedTones().get(0).type());

        later(10000);
        // 10 s later, a fix about 100 m north with 30 m accuracy.
        sendFix(55.7509, 37.61, 30);
        assertEquals(0xFF660000, accuracy.getCurrentTextColor());
        later(360000);
        // Six minutes later, 0.009 degrees north of the first fix. The 60 m accuracy turns the
        // background red.
        sendFix(55.7599, 37.61, 60);
        assertEquals(Color.RED, ((ColorDrawable) accuracy.getBackground()).getColor());
        // 1 km in 6 min, in the first run's units for en_US
        assertEquals("6", text(R.id.twSpeed).getText().toString());
        assertEquals("mph", text(R.id.twSpeedEI).getText().toString());
        // Later fixes leave the camera at the first fix while following is off.
        assertEquals(new LatLng(55.75, 37.61), map().getCameraPosition().target);
    }

    @Test
    public void followModesCentreThenTurnWithCompassThenNone() {
        startMap();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are registered with the shadow manager so compass mode has readings to turn
        // with.
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(magnetic);
        sendFix(55.75, 37.61, 5);
        // First press: the camera follows each fix.
        click(R.id.btMapAutoMove);
        sendFix(55.76, 37.62, 5);
        assertEquals(new LatLng(55.76, 37.62), map().getCameraPosition().target);

        // Second press: the camera turns with the compass heading.
        click(R.id.btMapAutoMove);
        // lying flat, the magnetic north to the left: the phone points east
        for (int i = 0; i < 10; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0, 0, 9.81f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{-30, 0, -40}).build());
        }
        idle();
        assertEquals(90, map().getCameraPosition().bearing, 1);

        // Third press turns following off and unregisters the sensor listeners, so the next fix
        // leaves the camera where it was.
        click(R.id.btMapAutoMove);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        sendFix(55.77, 37.63, 5);
        assertEquals(new LatLng(55.76, 37.62), map().getCameraPosition().target);
    }

    @Test
    public void navigateToPointDistanceFallsTurnHintArrivalAndStop() {
        startMap();
        // A point of type 5 at 55.76, 37.61, 0.01 degrees north of the first fix.
        lib.SetPoint(new LatLng(55.76, 37.61), "1", "Lake", "5", "0", "", "", "");
        // The last marker is the one just set.
        Marker lake = map().getMarkers().get(map().getMarkers().size() - 1);
        sendFix(55.75, 37.61, 5);
        map().getOnMarkerClickListener().onMarkerClick(lake);
        click(R.id.btNavigate);
        // 0.01 degrees of latitude is about 1.1 km, shown as 0.7 mi.
        assertEquals("0.7", text(R.id.twl).getText().toString());
        assertEquals("mi", text(R.id.twlEI).getText().toString());

        later(16000);
        // Moving 0.01 degrees east puts the target to the north-west, about 1.27 km or 0.8 mi
        // away. Heading east, that is a left turn.
        sendFix(55.75, 37.62, 5);
        assertEquals("0.8", text(R.id.twl).getText().toString());
        assertEquals("Turn left 0.8 mi", spoken());
        // heading away at once: the next hint waits 15 s
        activity.LastSpeechTime -= 6000;
        // With speech aged only 6 s, the spoken text is the distance alone, with a leading space.
        sendFix(55.749, 37.621, 5);
        assertEquals(" 0.9", spoken());
        later(16000);
        // After another 16 s, moving south-east away from a target that lies north gives a
        // turn-back hint.
        sendFix(55.748, 37.622, 5);
        assertEquals("Turn back 1.0", spoken());

        // Pausing the map starts ServiceGPS, which holds a foreground notification once created.
        controller.pause();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ServiceGPS.class.getName(), service.getComponent().getClassName());
        ServiceGPS gps = Robolectric.buildService(ServiceGPS.class, service).create().get();
        assertNotNull(shadowOf(gps).getLastForegroundNotification());
        // the fixes go to this app alone
        assertEquals(app.getPackageName(), shadowOf(gps.locationReceiverPendingIntent).getSavedIntent().getPackage());
        assertEquals(app.getPackageName(), shadowOf(activity.locationReceiverPendingIntent).getSavedIntent().getPackage());
        controller.resume();
        // At 55.759 the target is 0.001 degrees, about 111 m or 365 ft, away, so short distances
        // switch to feet.
        sendFix(55.759, 37.61, 5);
        assertEquals("365", text(R.id.twl).getText().toString());
        assertEquals("ft", text(R.id.twlEI).getText().toString());

        click(R.id.sw_sound);
        // The switch stores SETTINGS_SOUND_OFF as false. The default of true would make this
        // assert fail if nothing were stored.
        assertFalse(app.getSharedPreferences(MapsActivity.SETTINGS, 0).getBoolean(MapsActivity.SETTINGS_SOUND_OFF, true));
        int tones = ShadowToneGenerator.getPlayedTones().size();
        // At 55.7599 the point is about 11 m away. Arrival vibrates for 500 ms and adds no tone.
        sendFix(55.7599, 37.61, 5);
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size());

        // Kept so the test can check that stopping removes this guide line from the map.
        Polyline line = activity.line;
        click(R.id.btNavigate);
        // Stopping clears the static Navigate flag and hides the distance.
        assertFalse(MapsActivity.Navigate);
        assertFalse(map().getPolylines().contains(line));
        assertEquals(View.INVISIBLE, text(R.id.twl).getVisibility());
    }

    @Test
    public void routeNavigationAimsFarthestReachableVertexAndReverse() {
        // not a first run, so the units stay metric
        app.getSharedPreferences(MapsActivity.SETTINGS, 0).edit().putString(MapsActivity.SETTINGS_DATE_RUN, "2024-01-01").commit();
        startMap();
        // A route going east along 55.75 in two steps of 0.005 degrees, then north to 55.76.
        int id = lib.AddTrack("River", Color.BLUE, "", new ArrayList<>(Arrays.asList(new LatLng(55.75, 37.60),
                new LatLng(55.75, 37.605), new LatLng(55.75, 37.61), new LatLng(55.76, 37.61))));
        Polyline river = lib.DrawRoute(String.valueOf(id));
        // The fix is on the second vertex.
        sendFix(55.75, 37.605, 5);
        map().getOnPolylineClickListener().onPolylineClick(river);
        assertEquals(37.61, activity.TargetLng, 1e-9);
        // The distance follows the route: 0.005 degrees east is about 0.3 km, then 0.01 north is
        // about 1.1 km, giving 1.4.
        assertEquals("1.4", text(R.id.twl).getText().toString());
        click(R.id.btReverseRouteNavigate);
        // Reversed, the target is the route's start. The second press restores the original
        // direction.
        assertEquals(37.60, activity.TargetLng, 1e-9);
        click(R.id.btReverseRouteNavigate);

        click(R.id.btNavigate);
        assertTrue(MapsActivity.NavigateRoute);
        sendFix(55.7501, 37.6099, 5);
        // From near the third vertex, the target becomes the route's end, 1.1 km north.
        assertEquals(55.76, activity.TargetLat, 1e-9);
        assertEquals("1.1", text(R.id.twl).getText().toString());
        // getting onto the road gives a hint at once
        assertEquals("Turn left 1.1 km", spoken());
        // off the road: back to the nearest vertex
        sendFix(55.752, 37.62, 5);
        // From 0.01 degrees east of the route, the third vertex at 55.75, 37.61 is nearest (about
        // 0.66 km, against 1.09 km for the end), so the target goes back to it.
        assertEquals(37.61, activity.TargetLng, 1e-9);
        assertEquals(55.75, activity.TargetLat, 1e-9);
    }
}
