/*
 * Finds a distant point by taking its bearing from two places: the camera preview is used as a
 * sight while gravity and magnetic sensors give a live compass heading. Each press of OK turns the
 * current map location and heading into a far point 10 km away along that heading and broadcasts
 * the heading to EditActivity. The first press stores the pair; the second intersects the two
 * sight lines with InterceptionPoint, saves the crossing as a new point named from the row count
 * of the Point table, and returns to the map. onPause unregisters sensors and frees the camera,
 * and onResume restores both.
 */
package ru.my1.mytrue.mypoints;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

public class SpyPointActivity extends AppCompatActivity implements SensorEventListener{

    private LinearLayout cameraPreview;
    private CameraPreview mPreview;
    private Camera mCamera;
    private Context myContext;

    private TextView tvHeading;
    private TextView tvInfo1;
    private TextView tvInfo2;

    /**
     * Degrees in 0..359, written by onSensorChanged on every sensor event and read by onbtOkClick
     * when the user fixes a direction.
     */
    private int heading;

    // Gravity for accelerometer data
    private Sensor sensorGravity;

    // magnetic field data
    private Sensor sensorMagneticField;

    private SensorManager sensorManager;
    // for orientation calculation
    private double xM;
    /**
     * Latest magnetic field vector; x/y/zA below hold the latest gravity vector. Each sensor
     * updates only its own triple.
     */
    private double yM;
    private double zM;

    private double xA;
    private double yA;
    private double zA;

    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    public static Bitmap bitmap;

    /**
     * The far point and observer location of the first sighting (_min) and the second (_max);
     * FarLatLng_min being null means no sighting yet.
     */
    LatLng FarLatLng_min = null;
    LatLng FarLatLng_max = null;
    LatLng CurrentLatLng_min = null;
    LatLng CurrentLatLng_max = null;

    /**
     * Starts at 0; after any zoom press it stays within 1..10 and is used directly as the preview
     * scale factor.
     */
    int zoom_level = 0;

    private boolean cameraFront = false;

    private ArrayList<LatLng> Locations = new ArrayList<LatLng>();
    private List<Integer> Heading = new ArrayList<Integer>();

    private Camera.PictureCallback mPicture;
    private int heading_min = 361;
    private int heading_max = -1;

    /**
     * Intersects the line through o1 and p1 with the line through o2 and p2. Latitude is treated
     * as x and longitude as y on a flat plane, and each line is y = k*x + m. Equal latitudes
     * within a pair, or parallel lines (k1 == k2), give no crossing: the result is null.
     */
    public static LatLng InterceptionPoint(LatLng o1, LatLng p1, LatLng o2, LatLng p2) {

        double k1;
        double m1;

        double k2;
        double m2;

        double xr;
        double yr;

        double xo1 = o1.latitude;
        double yo1 = o1.longitude;
        double xp1 = p1.latitude;
        double yp1 = p1.longitude;
        double xo2 = o2.latitude;
        double yo2 = o2.longitude;
        double xp2 = p2.latitude;
        double yp2 = p2.longitude;


        // Worked example: o1 (0,0), p1 (1,1) give k1 = 1, m1 = 0; o2 (0,2), p2 (1,1) give k2 = -1,
        // m2 = 2; then xr = 2/2 = 1 and yr = 1*1 + 0 = 1, the point (1,1). A zero divisor gives
        // Infinity or NaN, caught below.
        k1 = (yp1-yo1)/(xp1-xo1);
        m1 = (xp1*yo1-xo1*yp1)/(xp1-xo1);

        k2 = (yp2-yo2)/(xp2-xo2);
        m2 = (xp2*yo2-xo2*yp2)/(xp2-xo2);

        xr = (m2-m1)/(k1-k2);
        yr = k1*(m2-m1)/(k1-k2)+m1;
        if (Double.isNaN(xr) || Double.isNaN(yr) || Double.isInfinite(xr) || Double.isInfinite(yr)) return null;

        return new LatLng(xr, yr);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spy_point);

        tvHeading = findViewById(R.id.tvHeading);
        tvInfo1 = findViewById(R.id.tvInfo1);
        tvInfo2 = findViewById(R.id.tvInfo2);

        // initialize your android device sensor capabilities
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        sensorGravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if(sensorGravity == null){
            Toast.makeText(this, "Gravity sensor is not available.",
                    Toast.LENGTH_LONG).show();
            finish();
        }

        sensorMagneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if(sensorMagneticField == null){
            Toast.makeText(this, "Magnetic sensor is not available.",
                    Toast.LENGTH_LONG).show();
            finish();
        }

        // Without camera permission only the request is made here; onResume opens the camera
        // whenever mCamera is null.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Request the permission only when no explanation is expected
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            }

        } else {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            myContext = this;

            mCamera = Camera.open();
            // Rotates the preview by 90 degrees for a portrait screen; the same is done whenever
            // onResume reopens the camera.
            mCamera.setDisplayOrientation(90);

            addPreview();
            mCamera.startPreview();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregister listener
        sensorManager.unregisterListener(this);
        // Releasing sets mCamera to null, which is what makes onResume open the camera again.
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {

            // used to restore your sensor event listener and your camera preview
            sensorManager.registerListener(this, sensorGravity, SensorManager.SENSOR_DELAY_FASTEST);
            // Both sensors report to this one listener, so onSensorChanged tells them apart by
            // sensor type.
            sensorManager.registerListener(this, sensorMagneticField, SensorManager.SENSOR_DELAY_FASTEST);

            if (mCamera == null) {
                mCamera = Camera.open();
                mCamera.setDisplayOrientation(90);
                mPicture = getPictureCallback();
                // A preview view is added only once, so the layout does not get a second preview
                // after pause and resume.
                if (mPreview == null) addPreview();
                mPreview.refreshCamera(mCamera);
            }
        } catch (Exception ex) {
            lib.msg(ex);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not in use
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // get the angle around the z-axis rotated
        try {
            if (event.sensor.getType() == Sensor.TYPE_GRAVITY){
                xA = event.values[0];
                yA = event.values[1];
                zA = event.values[2];
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
                xM = event.values[0];
                yM = event.values[1];
                zM = event.values[2];
            }
            // Pitch and roll come from the gravity vector and are used to tilt-compensate the
            // magnetic reading.
            double pitchOrientation = Math.atan2(-xA,Math.sqrt(yA*yA+zA*zA));
            double rollOrientation = Math.atan2(yA, zA);

            double cosRoll = Math.cos(rollOrientation);
            double sinRoll = Math.sin(rollOrientation);
            double cosPitch = Math.cos(pitchOrientation);
            double sinPitch = Math.sin(pitchOrientation);
            // tilt-compensated magnetic field components
            double XH = yM * cosRoll - (float) zM * sinRoll;
            double YH = xM * cosPitch + (float) yM * sinRoll * sinPitch + (float) zM * cosRoll * sinPitch;
            heading = (int) (57.29577951 * Math.atan2(XH, YH)) - 90;

            // Brings the heading into 0..359: for example atan2 giving -170 degrees yields -260,
            // and adding 360 gives 100.
            while (heading >= 360) {heading = heading - 360;}
            while (heading < 0) {heading = heading + 360;}

            if (heading==360) {heading = 0;}

            tvHeading.setText(String.valueOf(heading));

        } catch (Exception ex) {
            lib.msg(ex);
        }
    }

    public void btZoomInClick(View v) {
        try {
            zoom_level = zoom_level + 1;
            if (zoom_level > 10) zoom_level = 10;

            // Zoom enlarges the preview view itself, not the camera; the first press from 0 sets
            // scale 1.
            mPreview.setScaleX(zoom_level);
            mPreview.setScaleY(zoom_level);
        } catch (Exception ignored) {
        }
    }

    public void btZoomOutClick(View v) {
        try {
            zoom_level = zoom_level - 1;
            if (zoom_level < 1) zoom_level = 1;

            mPreview.setScaleX(zoom_level);
            mPreview.setScaleY(zoom_level);
        } catch (Exception ignored) {
        }
    }

    // Координаты текущей точки
    public void onbtOkClick(View v) {
        try {
            // Needs a known map location; without one the press does nothing, not even the beep.
            if (lib.mapsActivity.CurrentLocation == null) return;
            double latitude = lib.mapsActivity.CurrentLocation.getLatitude();
            double longitude = lib.mapsActivity.CurrentLocation.getLongitude();
            LatLng CurrentLatLng = new LatLng(latitude, longitude);

            // computeOffsetOrigin returns the start point from which going 10000 m on heading+180
            // reaches the current spot, that is the point 10 km from here along the heading.
            LatLng FarLatLng = SphericalUtil.computeOffsetOrigin(CurrentLatLng, 10000, heading + 180);

            Locations.add(FarLatLng);
            Heading.add(heading);
            // Tells EditActivity the fixed heading by broadcast action; this happens on every
            // press, before the two-sighting logic.
            Intent intent = new Intent("ru.my1.mytrue.mypoints.EditActivity");
            intent.putExtra("action", "spy_point");
            intent.putExtra("heading", heading);
            getApplicationContext().sendBroadcast(intent);

            // First press records the sighting and swaps the hint texts; the second press computes
            // the crossing and leaves the screen.
            if (FarLatLng_min == null) {
                FarLatLng_min = FarLatLng;
                CurrentLatLng_min = CurrentLatLng;

                tvInfo1.setVisibility(View.INVISIBLE);
                tvInfo2.setVisibility(View.VISIBLE);
            } else {
                if (FarLatLng_max == null) {

                    FarLatLng_max = FarLatLng;
                    CurrentLatLng_max = CurrentLatLng;

                    // Определяем точку пересечения FarLatLng_min и FarLatLng_max
                    LatLng InterceptionPoint = null;
                    try {
                        // Each sight line runs from the observer location through its far point.
                        InterceptionPoint = InterceptionPoint(CurrentLatLng_min, FarLatLng_min, CurrentLatLng, FarLatLng);

                    } catch (Exception ex) {
                        lib.msg(ex);
                    }
                    if (InterceptionPoint != null) {
                        String NewName = lib.mapsActivity.getString(R.string.detected_far);

                        // Предлагаем использовать следующий номер точки в качестве имени
                        String cmd = "SELECT COUNT(*) FROM Point ";
                        Cursor query = lib.db.rawQuery(cmd, null);
                        if (query.moveToFirst()) {
                            NewName = NewName + query.getString(0);
                        }
                        query.close();
                        // сохраняем новую точку ...
                        lib.SetPoint(InterceptionPoint, "0", NewName, "0", "0", "", "", "");
                    } else {
                        // Сообщение го неудаче
                        lib.Beep(ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE, 1000);
                    }
                    onBackPressed();
                }
            }
            // Оповещение о фиксации нового направления
            lib.Beep(ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE, 100);
        } catch (Exception ex) {
            lib.msg(ex);
        }
    }

    // Create our Preview view and add it to the layout.
    private void addPreview() {
        cameraPreview = findViewById(R.id.cPreview);
        // The preview is built for whichever camera mCamera holds at this moment, so the camera
        // must be opened first.
        mPreview = new CameraPreview(this, mCamera);
        cameraPreview.addView(mPreview);
    }

    /**
     * Release Camera.
     */
    private void releaseCamera(){
        // stop and release camera
        if (mCamera != null){
            mCamera.stopPreview();
            // The preview callback is cleared before release so no frame is delivered to a
            // released camera.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    private Camera.PictureCallback getPictureCallback(){
        // The returned callback ignores any picture taken.
        return new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
            }
        };
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, lib.Language));
    }

    @Override
    public void onBackPressed() {
        // Возвращаемся на карту
        Intent intent = new Intent(this, MapsActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses the running map instance and removes this screen above
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
