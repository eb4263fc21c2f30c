/*
 * Checks the location engine and its native source against Robolectric's LocationManager and
 * SensorManager shadows. It covers which fixes replace the last one, when start succeeds, and how
 * raw sensor values become a compass heading. The tests idle the main looper after simulating
 * fixes, before asserting. The engine is a singleton that AppTestCase resets after each test.
 */
package com.elbedor.android.lib.common.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elbedor.android.lib.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.concurrent.atomic.AtomicInteger;

public class LocationEngineTest extends AppTestCase {

    /**
     * Builds a fix at longitude 16.37; accuracy is in metres and time in milliseconds.
     */
    private static Location fix(String provider, double lat, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(16.37);
        location.setAccuracy(accuracy);
        location.setTime(time);
        // Elapsed realtime is the fix's offset from now, shifted by 600 s and given in
        // nanoseconds, so fixes keep their relative ages: now gives 6.0e11, now − 180 s gives
        // 4.2e11, and now + 180 s gives 7.8e11.
        location.setElapsedRealtimeNanos((time - System.currentTimeMillis() + 600000) * 1000000L);
        return location;
    }

    @Test
    public void theNativeSourceGoesFromLocatingToAFixAndKeepsTheBetterFix() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are on, so start has a source to listen to.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        final AtomicInteger updates = new AtomicInteger();
        // Counts the engine's "location_update" broadcasts; the receiver goes with the
        // LocalBroadcastManager singleton that AppTestCase drops after the test.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.incrementAndGet();
            }
        }, new IntentFilter("location_update"));

        LocationEngine engine = LocationEngine.getInstance(app());
        assertTrue(engine.start());
        // Right after start, before any fix, the status is locating.
        assertEquals(LocationEngine.STATUS_LOCATING, engine.getStatus());

        long now = System.currentTimeMillis();
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.2, 10, now));
        // Idled so the simulated fix is handled before the status is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationEngine.STATUS_FIX, engine.getStatus());
        // One fix gives one broadcast.
        assertEquals(1, updates.get());

        // much less accurate, from another source, a little newer: kept out
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 48.3, 500, now + 10000));
        // older: kept out
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.4, 5, now - 180000));
        shadowOf(Looper.getMainLooper()).idle();
        // Neither the 500 m fix 10 s newer nor the 5 m fix 180 s older replaced the 10 m fix at
        // 48.2.
        assertEquals(48.2, engine.getLastLocation().getLatitude(), 1e-9);
        // more than two minutes newer: taken whatever its accuracy
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 48.5, 500, now + 180000));
        shadowOf(Looper.getMainLooper()).idle();
        // This fix is 180 s newer than the kept one, so it replaces it despite its 500 m accuracy.
        assertEquals(48.5, engine.getLastLocation().getLatitude(), 1e-9);

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // A GPS provider that exists but is switched off reports available-but-disabled.
        assertTrue(engine.isGpsAvailableButDisabled());
        engine.stop();
        // stop leaves the engine not started.
        assertFalse(engine.isStarted());
    }

    @Test
    public void aProviderWithoutAFixSendsNoneAndEachStartTakesTheProvidersEnabledThen() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getAllProviders()) {
            // Only GPS is enabled; every other provider the manager lists is turned off.
            shadowOf(lm).setProviderEnabled(provider, provider.equals(LocationManager.GPS_PROVIDER));
        }
        final AtomicInteger updates = new AtomicInteger();
        // The source is built directly, with a listener that counts location updates only.
        NativeLocationSource source = new NativeLocationSource(app(), new LocationSource.LocationUpdateListener() {
            public void onLocationUpdate(Location location) {
                updates.incrementAndGet();
            }

            public void onLocationLost() {
            }

            public void onCompassUpdate(float heading) {
            }

            public void onCompassLost() {
            }
        });
        // the GPS has no fix yet
        assertTrue(source.startLocation());
        // Starting succeeds, yet nothing is delivered until a fix arrives.
        assertEquals(0, updates.get());
        source.stopLocation();

        LocationEngine engine = LocationEngine.getInstance(app());
        // With GPS enabled, the engine starts.
        assertTrue(engine.start());
        engine.stop();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // After GPS is disabled, a fresh start fails and leaves the engine stopped, so providers
        // are read anew on each start.
        assertFalse(engine.start());
        assertFalse(engine.isStarted());
    }

    @Test
    public void theCompassTurnsSensorValuesIntoAHeading() {
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are added before the availability check.
        shadowOf(sm).addSensor(accelerometer);
        shadowOf(sm).addSensor(magnetometer);
        // A one-element array, so the anonymous listener can store the heading.
        final float[] heading = new float[1];
        LocationEngine engine = LocationEngine.getInstance(app());
        engine.registerLocationUpdateListener(new LocationEngine.LocationUpdateListener() {
            public void onLocationUpdate(com.elbedor.android.maprenderergl.entities.GeoPoint point, float accuracy) {
            }

            public void onLocationClear() {
            }

            public void onCompassUpdate(float value) {
                heading[0] = value;
            }

            public void onCompassClear() {
            }
        });
        assertTrue(engine.isCompassAvailable());
        // Started so the engine listens to the sensors.
        engine.start();
        // lying flat, the magnetic field pointing east of the device's top: the top faces west
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0, 0, 9.81f}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                .setValues(new float[]{30, 0, -40}).build());
        // 3π/2 radians is 270 degrees, or west, within 0.01; the heading is in radians and wrapped
        // to a positive value rather than −π/2.
        assertEquals(3 * Math.PI / 2, heading[0], 0.01);
    }
}
