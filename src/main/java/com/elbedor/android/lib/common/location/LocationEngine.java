/*
 * Keeps one app-wide location state. It picks a location source, turns the source's raw fixes and
 * compass headings into a status (off, locating, fix), and passes them to registered listeners and
 * to local broadcasts. Data enters through the LocationSource.LocationUpdateListener callbacks at
 * the bottom and goes through setLastLocation and setLastHeading. Those methods update
 * lastLocation, lastHeading and status, then notify. start and stop drive the source and set the
 * status, and a fix reaches listeners only while the status is STATUS_FIX.
 * getPreviouslyCreatedInstance returns null until getInstance has run once.
 */
package com.elbedor.android.lib.common.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.elbedor.android.lib.Const;
import com.elbedor.android.maprenderergl.entities.GeoPoint;

import java.util.HashSet;
import java.util.List;

public class LocationEngine implements LocationSource.LocationUpdateListener {
    /**
     * The status values are ordered, and isStarted depends on OFF being the lowest, so both
     * LOCATING and FIX count as started.
     */
    public static final int STATUS_OFF = 0;
    public static final int STATUS_LOCATING = 1;
    public static final int STATUS_FIX = 2;

    /**
     * Application context, so the shared engine does not keep an Activity alive.
     */
    private Context ctx;
    /**
     * Null when neither source could be built; then start, stop and isCompassAvailable all return
     * false.
     */
    private LocationSource locationSource;
    private LocationManager locationManager;
    private LocalBroadcastManager localBroadcastManager;

    private int status = STATUS_OFF;
    private HashSet<LocationUpdateListener> updateListeners = new HashSet<LocationUpdateListener>();
    private HashSet<LocationStatusListener> statusListeners = new HashSet<LocationStatusListener>();
    /**
     * Replaced only by a non-null fix; a loss or stop notifies listeners but leaves this value for
     * getLastLocation.
     */
    Location lastLocation = null;
    Float lastHeading = null;

    private static LocationEngine instance = null;
    /**
     * Lazily creates the shared engine; the context of the first call is used and later arguments
     * are ignored.
     */
    public static LocationEngine getInstance(Context context) {
        if(instance == null) {
            instance = new LocationEngine(context);
        }
        return instance;
    }

    public static LocationEngine getPreviouslyCreatedInstance() {
        return instance;
    }

    private LocationEngine(Context context) {
        // ctx must be set before getLocationSource runs, because both sources are built with it.
        this.ctx = context.getApplicationContext();
        this.locationSource = getLocationSource();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this.ctx);
        this.locationManager  = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationUpdateListener(LocationUpdateListener updateListener) {
        this.updateListeners.add(updateListener);
    }

    public void unregisterLocationUpdateListener(LocationUpdateListener updateListener) {
        this.updateListeners.remove(updateListener);
    }

    public void registerLocationStatusListener(LocationStatusListener statusListener) {
        this.statusListeners.add(statusListener);
    }

    public void unregisterLocationStatusListener(LocationStatusListener statusListener) {
        this.statusListeners.remove(statusListener);
    }

    public int getStatus() {
        return this.status;
    }

    public boolean start() {
        boolean result = this.locationSource != null ? this.locationSource.start() : false;
        if(result) {
            // Status goes to LOCATING first so that setLastLocation below can promote it: a fix
            // 3000 ms old moves it straight to FIX, while no recent fix clears listeners and
            // leaves it LOCATING.
            setStatus(STATUS_LOCATING);
            // Only reuse a last known location that is at most 5 seconds old
            setLastLocation(getRecentLocation(5000L));
        }

        return result;
    }

    public boolean stop() {
        boolean result = this.locationSource != null ? this.locationSource.stop() : false;
        if(result) {
            // Listeners drop the location and heading before status listeners hear OFF.
            for(LocationUpdateListener updateListener : this.updateListeners) {
                updateListener.onLocationClear();
                updateListener.onCompassClear();
            }

            setStatus(STATUS_OFF);
        }

        return result;
    }

    public boolean isStarted() {
        return  this.status > STATUS_OFF;
    }

    public Location getLastLocation() {
        // Falls back to the source's copy, which can hold a fix the engine was never sent, such as
        // one read on connect before start.
        return this.lastLocation != null ? this.lastLocation : (this.locationSource != null ?
                this.locationSource.getLastLocation() : null);
    }

    public Location getRecentLocation(long maxDelta) {
        Location result = this.getLastLocation();
        // Compares against the wall clock: with maxDelta 5000, a fix 3000 ms old is returned and
        // one 6000 ms old gives null.
        result = result == null ? null :
                System.currentTimeMillis() - result.getTime() > maxDelta ? null : result;
        return result;
    }

    public Float getLastHeading() {
        return this.lastHeading;
    }

    public boolean isGpsAvailableButDisabled() {
        // True only when a GPS provider exists and is switched off; no location manager or no GPS
        // provider gives false.
        boolean result = false;
        if(this.locationManager != null){
            List<String> providers = locationManager.getAllProviders();
            boolean gpsAvailable = false;
            for(String providerName : providers) {
                if(LocationManager.GPS_PROVIDER.equals(providerName)) {
                    gpsAvailable = true;
                    break;
                }
            }

            if(gpsAvailable && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                result = true;
            }
        }

        return result;
    }

    public boolean isCompassAvailable() {
        return this.locationSource != null ? this.locationSource.isCompassAvailable() : false;
    }

    private void sendLocationUpdate() {
        if(this.lastLocation != null && this.status == STATUS_FIX) {
            GeoPoint p = new GeoPoint(this.lastLocation.getLatitude(), this.lastLocation.getLongitude());
            float accuracy = this.lastLocation.getAccuracy();

            for(LocationUpdateListener updateListener : this.updateListeners) {
                updateListener.onLocationUpdate(p, accuracy);
            }

            // The broadcast carries no extras; receivers read the position through
            // getLastLocation.
            this.localBroadcastManager.sendBroadcast(new Intent(Const.BROADCAST_LOCATION_UPDATE));
        }
    }

    private void sendCompassUpdate() {
        for(LocationUpdateListener updateListener : this.updateListeners) {
            // Only reached from setLastHeading with a non-null heading, so unboxing lastHeading
            // here cannot meet null.
            updateListener.onCompassUpdate(this.lastHeading);
        }

        this.localBroadcastManager.sendBroadcast(new Intent(Const.BROADCAST_COMPASS_UPDATE));
    }

    private LocationSource getLocationSource(){
        LocationSource source = null;

        // Play Services is tried first and its constructor throws when the service is unusable;
        // any exception falls through to the LocationManager source, and if both fail the result
        // is null.
        try {
            source = new PlayServicesLocationSource(ctx, this);
        } catch (Exception e) {}

        if(source==null) {
            try {
                source = new NativeLocationSource(ctx, this);
            } catch (Exception e) {}
        }

        return source;
    }

    private void setStatus(int status) {
        // Notifies even when the value is unchanged, so each loss re-announces LOCATING even if
        // the engine is already locating.
        this.status = status;

        for(LocationStatusListener statusListener : this.statusListeners) {
            statusListener.onLocationStatusChanged(this.status);
        }

        this.localBroadcastManager.sendBroadcast(new Intent(Const.BROADCAST_LOCATION_STATUS_UPDATE));
    }

    private void setLastLocation(Location location) {
        // A null location counts as a loss: while running, listeners are cleared and status falls
        // back to LOCATING, also from FIX.
        if(location == null) {
            if(this.status != STATUS_OFF) {
                for(LocationUpdateListener updateListener : this.updateListeners) {
                    updateListener.onLocationClear();
                    updateListener.onCompassClear();
                }

                setStatus(STATUS_LOCATING);
            }
        }
        else {
            this.lastLocation = location;
            // Only LOCATING is promoted; a fix that arrives while OFF is stored, and
            // sendLocationUpdate then sends nothing because status is not FIX.
            if(this.status == STATUS_LOCATING){
                this.setStatus(STATUS_FIX);
            }

            sendLocationUpdate();
        }
    }

    private void clearLastLocation() {
        this.setLastLocation(null);
    }

    private void setLastHeading(Float heading) {
        this.lastHeading = heading;
        // Clearing the heading tells listeners but sends no broadcast, unlike an update.
        if(this.lastHeading == null) {
            for(LocationUpdateListener updateListener : this.updateListeners) {
                updateListener.onCompassClear();
            }
        }
        else {
            sendCompassUpdate();
        }
    }

    private void clearLastHeading() {
        this.setLastHeading(null);
    }

    @Override
    public void onLocationUpdate(Location location) {
        this.setLastLocation(location);
    }

    @Override
    public void onLocationLost() {
        // The heading is cleared first, then the location clear notifies listeners and resets
        // status to LOCATING.
        clearLastHeading();
        clearLastLocation();
    }

    @Override
    public void onCompassUpdate(float heading) {
        this.setLastHeading(heading);
    }

    @Override
    public void onCompassLost() {
        clearLastHeading();
    }

    /**
     * Positions arrive as a GeoPoint plus accuracy rather than the raw Location, and headings
     * arrive in radians within [0, 2π).
     */
    public interface LocationUpdateListener {
        void onLocationUpdate(GeoPoint point, float accuracy);
        void onLocationClear();
        void onCompassUpdate(float heading);
        void onCompassClear();
    }

    /**
     * Receives a STATUS_ value on every setStatus call.
     */
    public interface LocationStatusListener {
        void onLocationStatusChanged(int status);
    }
}
