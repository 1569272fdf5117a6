/*
 * Tests drive drawer-menu actions and the settings screen. Values written to the "settings"
 * preferences must reach the map screen after a restart. Other tests cover the chosen language, a
 * compass dialog and spy-point screen fed with built sensor events, the map-type popup, ad removal
 * through `BillingClient.ownedSkusForTests`, and intents for rotation, store and battery settings.
 * Helpers search the view tree by class and text, open the drawer and tap an item, and advance the
 * main looper in small time steps. The owned-SKU map is static and is cleared after every test.
 */
package ru.my1.mytrue.mypoints;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.SphericalUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsExtrasTest extends MapsTestBase {

    @After
    public void unpaid() {
        // The owned-SKU map is static, so a purchase put in by one test would otherwise hide ads
        // in the next.
        BillingClient.ownedSkusForTests.clear();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("settings", 0);
    }

    private static void steps() {
        // Advances the main looper 20 × 50 ms, one second in all, in small steps so delayed posts
        // and drawer animation run in order.
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static <T extends View> T find(View v, Class<T> cls, String text) {
        // Depth-first search that returns the first view of the class whose text, when given,
        // equals the text exactly. The text check casts to `TextView`, so text should only be
        // given with `TextView` classes. Returns null when nothing matches.
        if (cls.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return cls.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls, text);
            if (t != null) return t;
        }
        return null;
    }

    private static void click(View root, String text) {
        find(root, TextView.class, text).performClick();
        idle();
    }

    /** Opens the drawer with the menu button, scrolls to the item showing the text and taps it. */
    private void drawerClick(String text) {
        ((ViewGroup) activity.findViewById(R.id.twMenu).getParent()).getChildAt(0).performClick();
        // Lets the drawer finish opening before its list is read.
        steps();
        ListView list = find(activity.findViewById(R.id.slider_layout), ListView.class, null);
        // `setSelection` scrolls the item into view, and `pos - getFirstVisiblePosition()` then
        // turns the adapter position into the index of the visible child.
        int pos = shadowOf(list).findIndexOfItemContainingText(text);
        list.setSelection(pos);
        steps();
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
        steps();
        // A toast here would mean the item ran into a message instead of its action.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private boolean drawerHas(String text) {
        return shadowOf(find(activity.findViewById(R.id.slider_layout), ListView.class, null)).findIndexOfItemContainingText(text) >= 0;
    }

    private <T extends android.app.Activity> T next(Class<T> cls) {
        // Checks which screen was started, then builds it from that same intent so its extras
        // arrive.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private void restart() {
        // A full pause, stop and destroy followed by `startMap` makes the map screen read the
        // stored preferences again.
        controller.pause().stop().destroy();
        startMap();
    }

    private static SensorManager sensorManager() {
        return (SensorManager) lib.mapsActivity.getSystemService(Context.SENSOR_SERVICE);
    }

    private static void sense(int type, int times, float... values) {
        // Sends the same values `times` times to every registered listener of the default sensor
        // of that type.
        Sensor sensor = sensorManager().getDefaultSensor(type);
        for (int i = 0; i < times; i++)
            shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    /** A flat phone whose top points to the azimuth: gravity, and a field of 20 µT north and 40 µT down. */
    private static void heading(int type, double azimuth, int times) {
        // For azimuth 90 the field is (-20, 0, -40): north lies toward the phone's −x side, so its
        // top faces east.
        double a = Math.toRadians(azimuth);
        sense(type, times, 0, 0, 9.81f);
        sense(Sensor.TYPE_MAGNETIC_FIELD, times, (float) (-20 * Math.sin(a)), (float) (20 * Math.cos(a)), -40);
    }

    @Test
    public void settingsSaveEveryFieldAndMapUsesThemOnNextStart() {
        startMap();
        drawerClick("Settings");
        SettingsActivity settings = next(SettingsActivity.class);
        settings.findViewById(R.id.btColor).performClick();
        ((SeekBar) settings.findViewById(R.id.sbLineWidth)).setProgress(25);
        ((SeekBar) settings.findViewById(R.id.ArrowSize)).setProgress(7);
        ((EditText) settings.findViewById(R.id.edRoadWidth)).setText("30");
        ((EditText) settings.findViewById(R.id.edLengthTextSize)).setText("20");
        ((EditText) settings.findViewById(R.id.edSpeedTextSize)).setText("300");
        // Backup off is stored as -1 in `ENABLE_BACKUP`.
        settings.findViewById(R.id.rbBackupNo).performClick();
        settings.findViewById(R.id.rbMetric).performClick();
        click(settings.getWindow().getDecorView(), "Save");

        // The sizes are limited when saved: 300 is stored as 250, and 20 as 30. The map screen
        // applies the stored sizes at once.
        assertEquals(-1, prefs().getInt("ENABLE_BACKUP", 0));
        assertEquals(30, prefs().getInt("SETTINGS_LENGTH_TEXT_SIZE", 0));
        assertEquals(250, prefs().getInt("SETTINGS_SPEED_TEXT_SIZE", 0));
        assertEquals(250f, activity.twSpeed.getTextSize(), 0.1);
        assertEquals(30f, activity.twl.getTextSize(), 0.1);
        // Saving returns to the map screen.
        assertEquals(MapsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        restart();
        // One colour press before Save gives white after the restart, and metric units show speed
        // in km/h.
        assertEquals(Color.WHITE, activity.SettingsLineColor);
        assertEquals(25, activity.SettingsLineWidth);
        assertEquals(7, activity.SettingArrowSize);
        assertEquals(30, activity.SettingsRoadSize);
        assertEquals("km/h", ((TextView) activity.findViewById(R.id.twSpeedEI)).getText().toString());
    }

    @Test
    public void settingsSaveKeepsUnitsNotTouched() {
        startMap();
        // The units value is 1 from the start, and a Save that never touches the unit buttons
        // keeps it at 1.
        assertEquals(1, prefs().getInt("SETTINGS_UNITS", 0));
        drawerClick("Settings");
        SettingsActivity settings = next(SettingsActivity.class);
        click(settings.getWindow().getDecorView(), "Save");
        assertEquals(1, prefs().getInt("SETTINGS_UNITS", 0));
    }

    @Test
    public void russianChosenInSettingsShowsOnEveryScreenAfterRestart() {
        startMap();
        drawerClick("Settings");
        SettingsActivity settings = next(SettingsActivity.class);
        settings.findViewById(R.id.rbRu).performClick();
        click(settings.getWindow().getDecorView(), "Save");

        restart();
        // After restart the Russian strings appear on the map screen, the drawer, settings, the
        // spy screen, the folder editor and the string arrays.
        assertEquals("Меню", ((TextView) activity.findViewById(R.id.twMenu)).getText().toString());
        drawerClick("Настройки");
        settings = next(SettingsActivity.class);
        assertEquals("Настройки", settings.getTitle().toString());
        assertNotNull(find(settings.getWindow().getDecorView(), TextView.class, "Сохранить"));
        SpyPointActivity spy = Robolectric.buildActivity(SpyPointActivity.class).setup().get();
        assertEquals(spy.getString(R.string.spy_info1), "Наведите крестик на объект и нажмите OK");
        EditFolderActivity folders = Robolectric.buildActivity(EditFolderActivity.class).setup().get();
        assertEquals("Новая", ((TextView) folders.findViewById(R.id.btAddFolder)).getText().toString());
        assertEquals("Место ловли", activity.getResources().getStringArray(R.array.TypePoint)[1]);
    }

    @Test
    @Config(qualifiers = "ru")
    public void languageDefaultFollowsDeviceAndExplicitEnglishWins() {
        startMap();
        // With a Russian device and no stored language, the app follows the device; storing "en"
        // switches it to English after a restart.
        assertEquals("Настройки", activity.getString(R.string.action_settings));
        prefs().edit().putString("LANGUAGE", "en").commit();
        restart();
        assertEquals("Settings", activity.getString(R.string.action_settings));
    }

    @Test
    public void compassShowsHeadingThatFollowsTheSensors() {
        startMap();
        ShadowSensorManager sm = shadowOf(sensorManager());
        // Both sensors must exist before the compass opens so that it can register its listeners.
        sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        drawerClick("Compass");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Half a degree past the bearing shows as whole degrees: 180.5 gives "180° S" and 90.5
        // gives "90° E".
        heading(Sensor.TYPE_ACCELEROMETER, 180.5, 100);
        TextView tv = find(dialog.getWindow().getDecorView(), TextView.class, "180° S");
        assertNotNull(tv);
        heading(Sensor.TYPE_ACCELEROMETER, 90.5, 400);
        assertEquals("90° E", tv.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Closing the dialog with its positive button unregisters all of its sensor listeners.
        assertTrue(sm.getListeners().isEmpty());
    }

    @Test
    public void spyPointSavesCrossingOfTwoBearingsAndBroadcastDrawsHeadingLine() {
        startMap();
        ShadowSensorManager sm = shadowOf(sensorManager());
        sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        sendFix(55.0, 37.0, 5);
        activity.findViewById(R.id.btAddSpyPoint).performClick();
        // first start: the camera is allowed in the dialog that the screen asks with
        ActivityController<SpyPointActivity> sight = Robolectric.buildActivity(SpyPointActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The camera permission is granted only after the first setup. The pause and resume then
        // let the screen attach its `CameraPreview`.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        SpyPointActivity spy = sight.pause().resume().get();
        assertTrue(((ViewGroup) spy.findViewById(R.id.cPreview)).getChildAt(0) instanceof CameraPreview);
        // the sight's heading is truncated to whole degrees: aim half a degree past the bearing
        heading(Sensor.TYPE_GRAVITY, 0.5, 1);
        assertEquals("0", ((TextView) spy.findViewById(R.id.tvHeading)).getText().toString());
        click(spy.getWindow().getDecorView(), "OK");
        // each fixed bearing is drawn on the map from the current position
        Polyline line = map().getPolylines().get(0);
        assertEquals(new LatLng(55.0, 37.0), line.getPoints().get(0));
        assertEquals(0, SphericalUtil.computeHeading(line.getPoints().get(0), line.getPoints().get(1)), 0.5);
        sendFix(55.05, 37.1, 5);
        heading(Sensor.TYPE_GRAVITY, 269.5, 1);
        assertEquals("270", ((TextView) spy.findViewById(R.id.tvHeading)).getText().toString());
        click(spy.getWindow().getDecorView(), "OK");

        // The bearing north from (55.0, 37.0) and the bearing west from (55.05, 37.1) cross at
        // about (55.05, 37.0), where the marker "Spotted0" is placed.
        Marker crossing = map().getMarkers().get(0);
        assertEquals("Spotted0", crossing.getTitle());
        assertEquals(55.05, crossing.getPosition().latitude, 1e-3);
        assertEquals(37.0, crossing.getPosition().longitude, 1e-3);

        // Only the line of the latest bearing stays drawn, and the `spy_point` broadcast removes
        // it.
        assertEquals(1, map().getPolylines().size());
        line = map().getPolylines().get(0);
        assertEquals(new LatLng(55.05, 37.1), line.getPoints().get(0));
        assertEquals(-90, SphericalUtil.computeHeading(line.getPoints().get(0), line.getPoints().get(1)), 0.5);
        sendAction(new Intent().putExtra("action", "spy_point"));
        assertTrue(map().getPolylines().isEmpty());
    }

    @Test
    public void mapKindsAppliedAndRemembered() {
        startMap();
        sendFix(55.75, 37.61, 5);
        String[] kinds = {"Hybrid", "Terrain", "None", "Normal"};
        int[] types = {GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NONE, GoogleMap.MAP_TYPE_NORMAL};
        // Each kind is applied to the map and stored under `SETTINGS_MAP_TYPE`.
        for (int i = 0; i < kinds.length; i++) {
            chooseMapKind(kinds[i]);
            assertEquals(types[i], map().getMapType());
            assertEquals(types[i], prefs().getInt(MapsActivity.SETTINGS_MAP_TYPE, -1));
        }
        assertNull(map().getMapStyle());
        // "Normal night" keeps the normal type and adds a map style.
        chooseMapKind("Normal night");
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map().getMapType());
        assertNotNull(map().getMapStyle());

        restart();
        // After restart the map stays `MAP_TYPE_NONE` until the first fix, which brings back the
        // normal type with the night style.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map().getMapType());
        sendFix(55.75, 37.61, 5);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map().getMapType());
        assertTrue(map().getMapStyle().json.contains("geometry"));
    }

    private void chooseMapKind(String kind) {
        drawerClick("Map type");
        // The popup menu lives in a window of its own, so every window except the activity's decor
        // is searched for a `ListView` whose `MenuItem` title matches the kind.
        for (View v : ((ShadowWindowManagerImpl) shadowOf(activity.getWindowManager())).getViews()) {
            ListView menu = v == activity.getWindow().getDecorView() ? null : find(v, ListView.class, null);
            for (int i = 0; menu != null && i < menu.getCount(); i++) {
                if (kind.equals(String.valueOf(((MenuItem) menu.getItemAtPosition(i)).getTitle()))) {
                    menu.performItemClick(menu.getChildAt(i), i, i);
                    idle();
                    return;
                }
            }
        }
        // Reached when no popup window holds the wanted kind.
        throw new AssertionError("no map kind menu");
    }

    @Test
    public void hidingLocationSearchAppliesRememberedMapKind() {
        // The stored type is hybrid. Tapping the location search applies it before any fix
        // arrives, and the first fix keeps it.
        prefs().edit().putInt(MapsActivity.SETTINGS_MAP_TYPE, GoogleMap.MAP_TYPE_HYBRID).commit();
        startMap();
        activity.findViewById(R.id.tvLocationSearch).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map().getMapType());
        sendFix(55.75, 37.61, 5);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map().getMapType());
    }

    @Test
    public void removeAdsUnpaidKeepsAdsShown() {
        startMap();
        AdView ad = activity.findViewById(R.id.adView);
        // With no owned SKU the ad is shown and requested, and "Remove ads" leaves both the ad and
        // the drawer item in place.
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertNotNull(ad.getLastAdRequest());
        drawerClick("Remove ads");
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(drawerHas("Remove ads"));
    }

    @Test
    public void paidSubscriptionHidesAdsAndIsAcknowledged() {
        // The value false marks the subscription as owned but not yet acknowledged. At start the
        // ad is hidden, no ad request is made, and the drawer offers "Confirm subscription".
        BillingClient.ownedSkusForTests.put("mypoints_premium", false);
        startMap();
        AdView ad = activity.findViewById(R.id.adView);
        assertEquals(View.GONE, ad.getVisibility());
        assertNull(ad.getLastAdRequest());
        assertTrue(drawerHas("Confirm subscription"));
        assertFalse(drawerHas("Remove ads"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog's positive button acknowledges the purchase, setting the value to true, and
        // the confirm item leaves the drawer.
        assertTrue(BillingClient.ownedSkusForTests.get("mypoints_premium"));
        assertFalse(drawerHas("Confirm subscription"));
    }

    @Test
    public void rotateCheckUpdatesAndBatterySettingsSendTheirIntentsAndRecordingAsksNoMore() {
        startMap();
        drawerClick("Rotate screen");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
        drawerClick("Check for updates");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=ru.my1.mytrue.mypoints", store.getDataString());
        drawerClick("Battery optimisation");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // After the battery settings are opened the stored value becomes 2. Starting a recording
        // afterwards starts no further screen.
        assertEquals(2, prefs().getInt(MapsActivity.SETTINGS_IGNORE_BATTERY, 0));
        click(activity.findViewById(R.id.btRec), "REC");
        assertEquals("STOP", ((TextView) activity.findViewById(R.id.btRec)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
