/*
 * Turns accelerometer and magnetometer readings into a smoothed compass heading in degrees and
 * reports it to one listener. Each sensor event stores the latest vector of its kind and rebuilds
 * the rotation matrix from both vectors. It then takes the azimuth, feeds it to a circular mean
 * over the last filterSize readings and decides whether to notify. A notification needs both more
 * than minIntervalMillis since the last one and a change of at least minChangeDegrees; the
 * defaults are 10 readings, 0.5 degrees and 500 ms. start and stop register and unregister this
 * object with the sensor service.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Fetches heading using magnetometer and accelerometer. And filters the readings to provide
 * smooth heading. And applies configurable thresholds
 */
class HeadingSensor implements SensorEventListener
{
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Sensor magnetometer;
    private final double minChangeDegrees;
    private final double minIntervalMillis;

    private float[] gravityValues;
    private float[] geomagneticValues;

    private float[] rotationMatrix;
    private float[] inclinationMatrix;

    private double heading = Double.NaN;

    private float[] orientationValues;
    private double smoothedHeading = Double.NaN;
    private CircularMeanFilter headingFilter;
    private double lastNotifiedHeading = Double.NaN;
    private long lastNotifyTime = -1;
    private HeadingListener listener;
    private Context context;

    public HeadingSensor(Context context)
    {
        this(context, 10, 0.5, 500);
    }

    public HeadingSensor(Context context, int filterSize, double minChangeDegrees, int minIntervalMillis)
    {
        // Only the application context is kept, so holding this sensor does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
        sensorManager = (SensorManager)this.context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        gravityValues = new float[3];
        geomagneticValues = new float[3];

        rotationMatrix = new float[9];
        inclinationMatrix = new float[9];
        orientationValues = new float[3];

        this.minChangeDegrees = minChangeDegrees;
        this.minIntervalMillis = minIntervalMillis;

        // filterSize must be at least 1, because the filter's first add writes buffer[0].
        this.headingFilter = new CircularMeanFilter(filterSize);
    }

    public void setListener(HeadingListener listener)
    {
        this.listener = listener;
    }

    //Runtime location permission required check
    public void start()
    {
        // On API 23 and above, if neither fine nor coarse location permission is granted, nothing
        // is registered and no headings ever arrive, with no error or callback for that case.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop()
    {
        sensorManager.unregisterListener(this, accelerometer);
        sensorManager.unregisterListener(this, magnetometer);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // not handled
    }

    private void notifyIfChanged()
    {
        if (!Double.isNaN(heading))
        {
            smoothedHeading = heading;
            // lastNotifyTime starts at -1, so the first reading always meets the interval test,
            // and a NaN lastNotifiedHeading lets it pass the change test. The difference is taken
            // without wrapping, so moving from 179 to -179 degrees counts as a 358 degree change.
            if ((System.currentTimeMillis() - lastNotifyTime) > minIntervalMillis &&
                    (Double.isNaN(lastNotifiedHeading) || Math.abs(lastNotifiedHeading - smoothedHeading) >= minChangeDegrees))
            {
                lastNotifiedHeading = smoothedHeading;
                if (listener != null)
                    listener.onHeadingChanged(lastNotifiedHeading);

                lastNotifyTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent)
    {
        switch(sensorEvent.sensor.getType())
        {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(sensorEvent.values, 0, gravityValues, 0, 3);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(sensorEvent.values, 0, geomagneticValues, 0, 3);
                break;
        }

        // Until both sensors have reported, one vector is still all zeros and getRotationMatrix
        // returns false, so heading stays NaN and nothing is sent.
        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravityValues, geomagneticValues))
        {
            SensorManager.getOrientation(rotationMatrix, orientationValues);
            // orientationValues[0] is the azimuth in radians. The mean comes from atan2 in the
            // range -pi to pi, so heading lies between -180 and 180 degrees.
            headingFilter.add(orientationValues[0]);
            heading = Math.toDegrees(headingFilter.getMean());
        }
        // Runs on every event, including those where the matrix could not be built; in that case
        // the previous heading is checked again.
        notifyIfChanged();
    }

    private static class CircularMeanFilter
    {
        private int index, size;
        private boolean filled;
        private double mean = Double.NaN;
        private double[] buffer;

        /**
         * Initializes a new CircularMeanFilter.
         *
         * @param size the mean window
         */
        public CircularMeanFilter(int size)
        {
            this.size = size;
            index = 0;
            buffer = new double[size];
        }

        private void recomputeMean()
        {
            // index already points past the newest value
            int count = filled ? size : index;

            // Before the buffer wraps, only the first index slots hold readings, so after two adds
            // to a size-10 filter count is 2. A single reading is returned as it is.
            if (count == 1)
            {
                mean = buffer[0];
            }
            else
            {
                double sumSin = 0;
                double sumCos = 0;

                for (int i = 0; i < count; i++)
                {
                    // radians
                    double angle = buffer[i];
                    // Angles are averaged as unit vectors so that readings either side of north do
                    // not cancel. For example, 350 and 10 degrees give a sine sum near 0 and a
                    // cosine sum near 1.97, so the mean is 0 degrees, not the 180 a plain average
                    // would give.
                    sumSin += Math.sin(angle);
                    sumCos += Math.cos(angle);
                }

                // Find the arc tan of the two sums for the mean (in radians).
                mean = Math.atan2(sumSin, sumCos);
            }
        }

        /**
         * Adds a new value to the filter (oldest value replaced).
         *
         * @param value the new value in radians
         */
        public void add(double value)
        {
            buffer[index] = value;

            // index always names the slot for the next reading. Once it wraps, the filter counts
            // as filled and the oldest reading is overwritten next.
            if (index == size - 1)
            {
                index = 0;
                filled = true;
            }
            else
            {
                index++;
            }

            // We completely recompute the mean (this can be done much more
            // efficiently, but in this case it hardly matters).
            recomputeMean();
        }

        /**
         * Returns the filtered (smoothed) value.
         *
         * @return the smoothed value in radians
         */
        public double getMean()
        {
            return mean;
        }
    }

    /**
     * Interface for listening to heading changes.
     */
    interface HeadingListener
    {
        /**
         * Receives the smoothed heading in degrees, between -180 and 180.
         */
        void onHeadingChanged(double heading);
    }
}
