/*
 * Turns Android sensor events into accelerometer and heading reports for the BeaconReporter
 * returned by LocationStore. Callers choose sensors with the three setters and then call start,
 * which registers this listener for each enabled sensor. stop unregisters those sensors one by
 * one, while unregisterAll drops every registration this listener has. onSensorChanged ignores
 * events while the reporter is not running. Otherwise it routes each event by sensor type:
 * accelerometer samples are forwarded and kept as gravity, magnetometer readings are combined with
 * that gravity into a compass heading, and the two rotation-vector types give compass and gyro
 * headings.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

final class OrientationSensor implements SensorEventListener {
    private static final String TAG = OrientationSensor.class.getSimpleName();
    /**
     * Looked up by the first register call and then reused; the unregister helpers depend on it
     * being set whenever their sensor field is non-null.
     */
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor headingSensor;
    /**
     * Holds the game-rotation-vector sensor, not a raw gyroscope.
     */
    private Sensor gyroscope;

    // rotation vector
    private float[] rotationVectorMatrix = new float[16]; // rotation matrix from rotation vector
    private float[] rotationVectorOrientation = new float[9]; // orientation angles from rotation vector

    // gyroscope
    private float[] gyroRotation = new float[16];
    private float[] gyroOrientation = new float[9];

    private float[] rotationMatrix = new float[16];
    private float[] inclinationMatrix = new float[16];
    private float[] headingOrientation = new float[3];

    /**
     * Last accelerometer sample. It stays null until one arrives, and while it is null the
     * magnetic-field branch computes no heading.
     */
    private float[] gravity = null;

    private boolean accelEnabled = false;
    private boolean headingEnabled = false;
    private boolean gyroEnabled = false;

    private void unregisterAccelerometer() {
        if (accelerometer != null) {
            sensorManager.unregisterListener(this, accelerometer);
        }
    }

    private void registerAccelerometer(Context context) {
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Listen for updates every 100 ms
        if (accelerometer == null ||
                !sensorManager.registerListener(this, accelerometer, 100000)) {
            // Not supported, warn:
            Logger.log("[ PHONE ]", "Accelerometer sensor not present");
        }
    }

    private void registerHeading(Context context) {
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        headingSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Prefers the fused rotation vector and falls back to the magnetometer only if that sensor
        // is absent or refuses registration. Magnetometer readings give a heading only after
        // accelerometer samples have supplied gravity, so this fallback also needs the
        // accelerometer enabled.
        if (headingSensor == null ||
                !sensorManager.registerListener(this, headingSensor, SensorManager.SENSOR_DELAY_UI)) {
            sensorManager.unregisterListener(this, headingSensor);
            headingSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (headingSensor == null ||
                    !sensorManager.registerListener(this, headingSensor, SensorManager.SENSOR_DELAY_UI)) {
                Logger.log("[ PHONE ]", "No heading sensor present");
            }
        }
    }

    private void registerGyroscope(Context context) {
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (gyroscope == null ||
                !sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_UI)) {
            // Not supported, warn:
            Logger.log("[ PHONE ]", "No gyroscope sensor present");
        }
    }

    /**
     * Sensor fields that start left null are skipped, so stop before any start does nothing.
     */
    void stop() {
        unregisterAccelerometer();
        unregisterHeading();
        unregisterGyroscope();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        final BeaconReporter reporter = LocationStore.getReporter();
        if (reporter.isRunning()) {
            switch (event.sensor.getType()) {

                // Called whenever accelerometer changes
                case Sensor.TYPE_ACCELEROMETER:
                    // Cloned so that gravity keeps this sample even if the event's values array is
                    // reused later.
                    gravity = event.values.clone();
                    reporter.sendAccelerometer(gravity);
                    break;

                // Called when magnetic field changes
                case Sensor.TYPE_MAGNETIC_FIELD:
                    // Readings with low or unreliable magnetometer accuracy are skipped.
                    // getRotationMatrix returns false when it cannot build a matrix, and in that
                    // case no heading is sent.
                    if (gravity != null && event.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE &&
                            event.accuracy != SensorManager.SENSOR_STATUS_ACCURACY_LOW &&
                            SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, event.values)) {
                        // Got rotation matrix updating orientation angles
                        SensorManager.getOrientation(rotationMatrix, headingOrientation);
                        // Distribute to renderer
                        reporter.addCompassHeading((int) Math.toDegrees(headingOrientation[0]));
                    }
                    break;

                // Gyroscope events are ignored
                case Sensor.TYPE_GYROSCOPE:
                    break;

                // When gyroscope changes
                case Sensor.TYPE_GAME_ROTATION_VECTOR:
                    // Same with gyroscope event
                    RotationMath.getRotationMatrixFromVector(gyroRotation, event.values);
                    // Remaps the device axes, with the Y axis taking the Z role, before the
                    // azimuth is read; this is the remap used for a device held upright.
                    SensorManager.remapCoordinateSystem(gyroRotation,
                            SensorManager.AXIS_X, SensorManager.AXIS_Z,
                            gyroRotation);
                    SensorManager.getOrientation(gyroRotation, gyroOrientation);
                    // The azimuth is in radians, within -π..π. For example, 1.0 rad becomes 57.29
                    // degrees, the cast truncates it to 57, and the gyro heading is sent negated
                    // as -57.
                    reporter.addGyroHeading(-(int) Math.toDegrees(gyroOrientation[0]));
                    break;

                case Sensor.TYPE_ROTATION_VECTOR:
                    RotationMath.getRotationMatrixFromVector(rotationVectorMatrix, event.values);
                    SensorManager.remapCoordinateSystem(rotationVectorMatrix,
                            SensorManager.AXIS_X, SensorManager.AXIS_Z,
                            rotationVectorMatrix);
                    SensorManager.getOrientation(rotationVectorMatrix, rotationVectorOrientation);
                    // Uses the same remap as the game rotation vector, but the result is reported
                    // as a compass heading and is not negated.
                    reporter.addCompassHeading((int) Math.toDegrees(rotationVectorOrientation[0]));
                    break;

                default:
                    // Some other event
                    Log.w(TAG, "Internal error: Unexpected sensor event " + event);
                    break;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    void unregisterAll(Context context) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Looks up a SensorManager from the context and removes this listener from all sensors at
        // once, whether or not the sensorManager field was ever set.
        sensors.unregisterListener(this);
    }

    /**
     * The enable flags are read only here, so a setter takes effect at the next start.
     */
    void start(Context context) {
        if (accelEnabled) {
            registerAccelerometer(context);
        }
        if (headingEnabled) {
            registerHeading(context);
        }
        if (gyroEnabled) {
            registerGyroscope(context);
        }
    }

    void setHeadingEnabled(boolean headingEnabled) {
        this.headingEnabled = headingEnabled;
    }

    private void unregisterHeading() {
        if (headingSensor != null) {
            sensorManager.unregisterListener(this, headingSensor);
        }
    }

    private void unregisterGyroscope() {
        if (gyroscope != null) {
            sensorManager.unregisterListener(this, gyroscope);
        }
    }

    void setAccelEnabled(boolean accelEnabled) {
        this.accelEnabled = accelEnabled;
    }

    void setGyroEnabled(boolean gyroEnabled) {
        this.gyroEnabled = gyroEnabled;
    }
}
