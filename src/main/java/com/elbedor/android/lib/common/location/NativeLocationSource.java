package com.elbedor.android.lib.common.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Listens to every enabled LocationManager provider and forwards only the fixes isBetterLocation
 * accepts.
 */
public class NativeLocationSource extends LocationSource implements LocationListener {

    /**
     * 120000 ms.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private LocationManager locationManager;
    private Set<String> enabledProviders;
    private Location lastLocation = null;

    NativeLocationSource(Context ctx, LocationUpdateListener listener) {
        super(ctx, listener);

        this.locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        this.enabledProviders = new HashSet<String>();
    }

    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null) {
            // An invalid location is never better than a valid one, or than none
            return false;
        }

        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if(isSignificantlyNewer) {
            // A new location is more than two minutes newer than the current one => this is likely better
            return true;
        }
        else if (isSignificantlyOlder) {
            // An old location is more than two minutes older than the current one
            return false;
        }



        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;


        // Check if the old and new location is from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Determine location quality using a combination of timeDelta, accuracy and source
        return isMoreAccurate || (isNewer && !isLessAccurate) ||
                (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
    }

    private boolean isSameProvider(String provider1, String provider2) {
        // Null-safe comparison; two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    private void setLastLocation(Location location) {
        if(this.isBetterLocation(location, this.lastLocation)) {
            this.lastLocation = location;
            if(this.listener != null) {
                this.listener.onLocationUpdate(this.lastLocation);
            }
        }
    }

    @Override
    boolean startLocation() {
        boolean result = false;

        if(this.locationManager != null) {
            List<String> providerNames = this.locationManager.getAllProviders();
            for(String providerName : providerNames) {
                if(this.locationManager.isProviderEnabled(providerName)) {

                    this.enabledProviders.add(providerName);
                    this.locationManager.requestLocationUpdates(
                            providerName,
                            LOCATION_INTERVAL_FASTEST_MS,
                            LOCATION_MIN_CHANGE_DISTANCE,
                            this);

                    // Seeds from each provider's cached fix; the filter keeps whichever is best.
                    this.setLastLocation(this.locationManager.getLastKnownLocation(providerName));
                }
            }

            // Succeeds when at least one enabled provider was registered.
            result = this.enabledProviders.size() > 0;
        }

        return result;
    }

    @Override
    boolean stopLocation() {
        boolean result = false;
        if(this.locationManager != null) {
            // Removes the registrations for every provider that used this listener; the next
            // start registers the providers enabled then.
            this.locationManager.removeUpdates(this);
            this.enabledProviders.clear();
            result = true;
        }

        return result;
    }

    @Override
    Location getLastLocation() {
        return this.lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.setLastLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        // The guard keeps a provider already in the set from being registered again.
        if(!this.enabledProviders.contains(provider)) {
            this.enabledProviders.add(provider);

            this.locationManager.requestLocationUpdates(
                    provider,
                    LOCATION_INTERVAL_FASTEST_MS,
                    LOCATION_MIN_CHANGE_DISTANCE,
                    this);

        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if(this.enabledProviders.contains(provider)) {
            this.enabledProviders.remove(provider);
            // Loss is reported only when the last enabled provider goes away.
            if (this.enabledProviders.size() == 0) {
                if(this.listener != null) {
                    this.listener.onLocationLost();
                }
            }
        }
    }
}
