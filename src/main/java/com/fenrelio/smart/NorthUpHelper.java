package com.fenrelio.smart;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Checks the compass while the map turns with the user's heading. Once started, the first
 * accuracy report of the magnetic sensor is passed on: true when the compass needs calibrating
 * (accuracy below medium), false otherwise.
 */
final class NorthUpHelper implements SensorEventListener {

    interface Callback {
        void onNorthUpChanged(boolean calibrationNeeded);
    }

    private final SensorManager sensorManager;
    private final Callback callback;
    private boolean started = false;

    NorthUpHelper(Context context, Callback callback) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.callback = callback;
    }

    /**
     * Heading needs both a magnetic field sensor and an accelerometer.
     */
    static boolean isSupported(Context context) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return manager != null
                && manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
                && manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    void start() {
        if (started || sensorManager == null) {
            return;
        }

        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensor != null) {
            started = true;
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    void stop() {
        if (started) {
            started = false;
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (started) {
            callback.onNorthUpChanged(accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        }
    }
}
