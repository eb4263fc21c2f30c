/*
 * Supplies locations from the Google Play Services fused provider, on top of the inherited compass
 * handling. The constructor throws when the service is unusable and otherwise starts an
 * asynchronous connection. startLocation only records that locating is wanted; the request is made
 * at once if connected, or later in onConnected. Fixes are forwarded unfiltered, and connection
 * suspension or failure is reported as a location loss.
 */
package com.elbedor.android.lib.common.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class PlayServicesLocationSource extends LocationSource implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private GoogleApiClient googleApiClient = null;
    private Location lastLocation;
    private boolean isLocating;

    PlayServicesLocationSource(Context ctx, LocationUpdateListener listener) {
        super(ctx, listener);
        this.lastLocation = null;

        // Exception thrown from the constructor to signal that Play Services are not available
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx) != ConnectionResult.SUCCESS) {
            throw new InitializationException("Could not connect to Play Services");
        }

        this.googleApiClient = new GoogleApiClient.Builder(ctx)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // connect returns before the client is connected; onConnected or onConnectionFailed
        // follows later.
        this.googleApiClient.connect();
    }

    private void registerForUpdates() {
        if(googleApiClient != null && googleApiClient.isConnected()) {
            // Requests high-accuracy updates about every 1000 ms and accepts them as often as
            // every 500 ms.
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(LOCATION_INTERVAL_MS);
            locationRequest.setFastestInterval(LOCATION_INTERVAL_FASTEST_MS);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            // The stored fix is forwarded at once; if it is null and the engine is running, the
            // engine treats it as a loss and stays LOCATING.
            if(this.listener != null) {
                this.listener.onLocationUpdate(this.lastLocation);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if(this.googleApiClient != null && (this.googleApiClient.isConnecting() || this.googleApiClient.isConnected())) {
            this.googleApiClient.disconnect();
        }

        super.finalize();
    }

    private void unregisterFromUpdates() {
        if(googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }

        // During LocationEngine.stop this arrives before the engine sets OFF, so listeners are
        // cleared and LOCATING is announced briefly.
        if(this.listener != null) {
            this.listener.onLocationLost();
        }
    }

    @Override
    boolean startLocation() {
        // Set whether or not the client is connected, so onConnected can register later; true is
        // returned before any request exists.
        this.isLocating = true;
        if(googleApiClient != null && googleApiClient.isConnected()) {
            this.registerForUpdates();
        }
        return true;
    }

    @Override
    boolean stopLocation() {
        this.isLocating = false;
        if(googleApiClient != null && googleApiClient.isConnected()) {
            this.unregisterFromUpdates();
        }
        return true;
    }

    @Override
    Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Google API callbacks
     */

    @Override
    public void onConnected(Bundle bundle) {
        // Read on every connect, even when not locating, so getLastLocation can return a fix
        // before start.
        this.lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        if(this.isLocating) {
            registerForUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Every cause is handled the same way.
        switch(cause) {
            case CAUSE_SERVICE_DISCONNECTED:
            case CAUSE_NETWORK_LOST:
            default:
                if(this.listener != null) {
                    this.listener.onLocationLost();
                }
                break;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if(this.listener != null) {
            this.listener.onLocationLost();
        }
    }

    /**
     * LocationListener callbacks
     */

    @Override
    public void onLocationChanged(Location location) {
        // Unlike the native source, there is no comparison with the previous fix.
        this.lastLocation = location;
        if(this.listener != null) {
            this.listener.onLocationUpdate(this.lastLocation);
        }
    }
}
