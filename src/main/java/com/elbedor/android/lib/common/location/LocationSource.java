/*
 * Forms the shared base for location sources. Subclasses supply startLocation, stopLocation and
 * getLastLocation, while this class builds and runs a compass from the accelerometer and
 * magnetometer. start and stop wrap both parts and handle the compass first. Sensor readings are
 * low-pass filtered, combined into a rotation matrix remapped to the current display rotation,
 * turned into an azimuth in [0, 2π) and smoothed by a rolling circular average. The result reaches
 * the consumer through LocationUpdateListener, which LocationEngine implements.
 */
package com.elbedor.android.lib.common.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.Surface;
import android.view.WindowManager;

import java.util.LinkedList;
import java.util.Queue;

abstract class LocationSource implements SensorEventListener {

    /**
     * Callbacks from a source to its consumer; headings are in radians within [0, 2π).
     */
    protected interface LocationUpdateListener {
        void onLocationUpdate(Location location);
        void onLocationLost();
        void onCompassUpdate(float heading);
        void onCompassLost();
    }

    /**
     * Unchecked, so subclass constructors can throw it without declaring it; LocationEngine
     * catches it as a plain Exception and tries the next source.
     */
    protected class InitializationException extends RuntimeException {
        public InitializationException() {
            super();
        }

        public InitializationException(String detailMessage) {
            super(detailMessage);
        }

        public InitializationException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public InitializationException(Throwable throwable) {
            super(throwable);
        }
    }

    public static final int LOCATION_INTERVAL_MS = 1000; // The interval at which updates should ideally be transmitted
    public static final int LOCATION_MIN_CHANGE_DISTANCE = 0; // The minimum distance by which the location must change for
                                                              // an update to be transmitted
    public static final int LOCATION_INTERVAL_FASTEST_MS = 500; // The fastest interval at which updates should be transmitted
    /**
     * Headings are averaged over the last 20 samples.
     */
    public static final int COMPASS_SMOOTHING_NUM_SAMPLES = 20;
    /**
     * Each new reading moves the filtered value half way towards it.
     */
    public static final float COMPASS_SMOOTHING_LOWPASS_FACTOR = 0.5f;

    public static final int SENSOR_DELAY = SensorManager.SENSOR_DELAY_GAME;

    Context ctx;
    LocationUpdateListener listener;

    private SensorManager sensorManager;
    private WindowManager windowManager;
    private Sensor magnetometer;
    private Sensor accelerometer;
    private RollingAngleAverage angleAverager;
    /**
     * Latest filtered accelerometer and magnetometer vectors; each stays null until its sensor
     * first reports, and a heading needs both.
     */
    float[] gravity;
    float[] geomag;
    boolean compassAvailable;

    abstract boolean startLocation();
    abstract boolean stopLocation();
    abstract Location getLastLocation();
    LocationSource(Context ctx, LocationUpdateListener listener) {
        this.sensorManager = null;
        this.windowManager = null;
        this.magnetometer = null;
        this.accelerometer = null;
        this.angleAverager = null;
        this.gravity = null;
        this.geomag = null;
        this.ctx = ctx;
        this.listener = listener;


        // Initialize compass variables
        this.sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
        this.windowManager = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
        if(this.sensorManager != null) {

            this.magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // A heading needs both sensors, so having only one is treated as having neither.
            if (this.magnetometer == null || this.accelerometer == null) {
                this.magnetometer = null;
                this.accelerometer = null;
            }

            this.angleAverager = new RollingAngleAverage(COMPASS_SMOOTHING_NUM_SAMPLES);

        }
        // The window manager is also required, because onSensorChanged reads the display rotation
        // from it.
        this.compassAvailable = this.sensorManager != null && this.windowManager != null && this.magnetometer != null && this.accelerometer != null;
    }

    boolean startCompass() {
        boolean result = false;
        if (this.sensorManager != null && this.magnetometer != null && this.accelerometer != null) {
            // && short-circuits, so if the magnetometer cannot be registered the accelerometer is
            // not tried, and the unregister below drops whatever part did register.
            result = sensorManager.registerListener(this, this.magnetometer, SENSOR_DELAY)
                    && sensorManager.registerListener(this, this.accelerometer, SENSOR_DELAY);
            if(!result) {
                sensorManager.unregisterListener(this);
            }
        }

        return result;
    }

    boolean stopCompass() {
        boolean result = false;
        if (this.sensorManager != null) {
            this.sensorManager.unregisterListener(this);
            result = true;
        }

        // The listener is told the compass is lost even when no sensor manager existed.
        if(this.listener != null) {
            this.listener.onCompassLost();
        }

        return result;
    }

    private float[] lowPass(float[] input, float[] previous) {
        // The first reading (previous null) is returned as is; after that, previous is moved in
        // place by half the gap (previous 10 and input 20 give 15) and that same array is
        // returned.
        if(previous != null) {
            for(int i = 0; i < input.length; i++) {
                previous[i] = previous[i] + COMPASS_SMOOTHING_LOWPASS_FACTOR * (input[i] - previous[i]);
            }

            input = previous;
        }

        return input;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch(event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // The clone gives the filter its own array, since on the first reading lowPass
                // keeps the input array itself as the running value.
                this.gravity = lowPass(event.values.clone(), this.gravity);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                this.geomag = lowPass(event.values.clone(), this.geomag);
                break;
        }

        if(this.gravity != null && this.geomag != null) {
            int displayRot = this.windowManager.getDefaultDisplay().getRotation();
            int remapX;
            int remapY;

            // Axes are remapped so the azimuth is measured from the top of the screen as it is
            // currently turned; at ROTATION_90 the device Y axis serves as the new X, and an
            // unknown rotation is treated as 0.
            switch(displayRot) {
                case Surface.ROTATION_90:
                    remapX = SensorManager.AXIS_Y;
                    remapY = SensorManager.AXIS_MINUS_X;
                    break;
                case Surface.ROTATION_180:
                    remapX = SensorManager.AXIS_MINUS_X;
                    remapY = SensorManager.AXIS_MINUS_Y;
                    break;
                case Surface.ROTATION_270:
                    remapX = SensorManager.AXIS_MINUS_Y;
                    remapY = SensorManager.AXIS_X;
                    break;
                case Surface.ROTATION_0:
                default:
                    remapX = SensorManager.AXIS_X;
                    remapY = SensorManager.AXIS_Y;
            }

            float[] rotMat = new float[16];
            float[] remappedRotMat = new float[16];

            // When either call fails, no heading is reported for this event.
            boolean success =
                    SensorManager.getRotationMatrix(rotMat, null, this.gravity, this.geomag) &&
                    SensorManager.remapCoordinateSystem(rotMat, remapX, remapY, remappedRotMat);

            if(success) {
                float[] orientVals = new float[3];
                SensorManager.getOrientation(remappedRotMat, orientVals);
                // take the 0th azimuthal angle
                float heading = orientVals[0];

                // convert to purely positive 0/2pi (360 degree) angles:
                while(heading < 0) {
                    heading += (2 * Math.PI);
                }

                if(this.listener != null) {
                    // The smoothed heading is sent, not the raw one; angleAverager is set here
                    // because sensors only register when sensorManager exists, which is also when
                    // it is built.
                    this.listener.onCompassUpdate(this.angleAverager.addSample(heading));
                }

            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // This is not relevant
    }
    public boolean isCompassAvailable() {
        return this.compassAvailable;
    }

    /**
     * The compass starts first and counts as started when absent; startLocation runs even if the
     * compass failed, and the result is true only when both parts succeed.
     */
    boolean start() {
        boolean startCompassResult = true;

        if(this.compassAvailable) {
            startCompassResult = this.startCompass();
        }

        boolean startLocationResult = this.startLocation();
        return startLocationResult
                && startCompassResult;
    }

    boolean stop() {
        boolean stopCompassResult = true;

        if(this.compassAvailable) {
            stopCompassResult = this.stopCompass();
        }

        // stopLocation runs whatever the compass result was.
        return this.stopLocation() && stopCompassResult;
    }

    /**
     * Averages angles through their sines and cosines so values on either side of the 0/2π seam
     * combine correctly: 6.2 and 0.1 rad average to about 0.01, not 3.15.
     */
    private class RollingAngleAverage {
        private int maxSamples;
        private Queue<Float> samples;
        private float avgSin;
        private float avgCos;
        /**
         * Running sums over the queued samples; each sample is subtracted again when it leaves the
         * window.
         */
        private float sumSin;
        private float sumCos;

        private RollingAngleAverage(int maxSamples) {
            this.maxSamples = maxSamples;
            this.samples = new LinkedList<Float>();
            this.avgCos = this.avgSin = this.sumCos = this.sumSin = 0;
        }

        private float addSample(float angle) {
            this.samples.add(angle);

            this.sumSin += (float) Math.sin(angle);
            this.sumCos += (float) Math.cos(angle);

            // Drops the oldest samples until at most maxSamples remain; with one add per call,
            // this removes at most one.
            while(this.samples.size() > maxSamples) {
                float removed = this.samples.poll();
                this.sumSin -= (float) Math.sin(removed);
                this.sumCos -= (float) Math.cos(removed);
            }

            // numSamples is at least 1 here because a sample was just added.
            int numSamples = samples.size();
            this.avgSin = this.sumSin / numSamples;
            this.avgCos = this.sumCos / numSamples;

            // atan2 gives [-π, π], shifted into [0, 2π); samples all at 0.5 rad give 0.5.
            return (float)((Math.PI * 2 + Math.atan2(avgSin, avgCos)) % (Math.PI * 2));
        }
    }

}
