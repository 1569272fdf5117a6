/*
 * Turns accelerometer and magnetometer readings into a compass heading for one listener. start
 * registers for both sensors and stop unregisters them. Each event is folded into its own smoothed
 * vector. Whenever the two vectors give a rotation matrix, the azimuth in degrees is passed to the
 * listener.
 */
package ru.my1.mytrue.mypoints;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Azimuth in degrees (0..360) from the accelerometer and the magnetic field, both low-pass filtered.
 */
public class Compass implements SensorEventListener {

    public interface CompassListener {
        void onNewAzimuth(float azimuth);
    }

    /**
     * Weight kept from the old value, so each reading moves the filtered vector 3% of the way:
     * from 0, a reading of 10 gives 0.3.
     */
    private static final float ALPHA = 0.97f;
    private final SensorManager sensorManager;
    private final Sensor gsensor;
    private final Sensor msensor;
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];
    /**
     * Optional; with none set, headings are computed and dropped.
     */
    private CompassListener listener;

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void setListener(CompassListener l) {
        listener = l;
    }

    public void start() {
        sensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events from either sensor update their own vector and then trigger a new heading from
        // both.
        float[] v = event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ? gravity : geomagnetic;
        for (int i = 0; i < 3; i++) {
            v[i] = ALPHA * v[i] + (1 - ALPHA) * event.values[i];
        }
        // getRotationMatrix returns false when the readings give no usable orientation, for
        // example in free fall, and then no azimuth is sent.
        if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            SensorManager.getOrientation(rotation, orientation);
            // getOrientation gives azimuth in radians from -π to π; in degrees, +360 and %360 map
            // -90 to 270 and keep 90 at 90.
            float azimuth = ((float) Math.toDegrees(orientation[0]) + 360) % 360;
            if (listener != null) listener.onNewAzimuth(azimuth);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
