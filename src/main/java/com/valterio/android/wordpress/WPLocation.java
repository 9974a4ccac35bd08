/*
 * Wraps Android's LocationManager to get a fix either once, through getLocation, or continuously,
 * through startLocationTracking, and reports fixes and failures to an optional WPLocationDelegate.
 * Both paths register the same listener built in the constructor. That listener writes each new
 * fix into the static currentLocation before notifying the delegate, so every instance shares the
 * latest fix. stopLocationTracking removes the listener, and it does so only after one of the
 * start methods has set locationManager.
 */
package com.valterio.android.wordpress;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

public class WPLocation {

    /**
     * Set by getLocation or startLocationTracking; it stays null until one of them runs.
     */
    LocationManager locationManager;
    LocationListener locationListener;
    WPLocationDelegate locationDelegate;

    public WPLocation(WPLocationDelegate locationDelegate) {
        this.locationDelegate = locationDelegate;
        this.locationListener = new LocationListener() {

            // A disabled provider ends tracking and is reported to the delegate as a failure.
            @Override
            public void onProviderDisabled(String provider) {
                stopLocationTracking();
                Log.d("WPLocation", "Location failed (provider was disabled), will call delegate...");
                if (WPLocation.this.locationDelegate != null) {
                    WPLocation.this.locationDelegate.onLocationFail();
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onLocationChanged(Location location) {
                currentLocation = location;
                Log.d("WPLocation", "Location changed, will call delegate...");
                if (WPLocation.this.locationDelegate != null) {
                    WPLocation.this.locationDelegate.onLocationUpdate(currentLocation);
                }
            }

            // Only OUT_OF_SERVICE stops tracking. Unlike a disabled provider, it does not notify
            // the delegate, and other status values are ignored.
            @Override
            public void onStatusChanged(String provider, int status,
                                        Bundle extras) {
                if (status == LocationProvider.OUT_OF_SERVICE) {
                    stopLocationTracking();
                }
            }
        };
    }

    /**
     * Prefers the network provider: its updates are registered and its last known fix is stored
     * first, and GPS is tried only while currentLocation is still null. Because currentLocation is
     * static, a fix from an earlier call or callback also skips GPS. When no provider is enabled
     * or an exception is caught, the previously stored value is returned unchanged.
     */
    public Location getLocation(Context context) {
        try {
            Location location = null;
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            boolean isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            boolean isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled
            } else {
                // Static, so once true it stays true for all instances; nothing here resets it.
                this.canGetLocation = true;
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    // A minimum time of 0 and a minimum distance of 0 ask for every update the
                    // provider produces, until stopLocationTracking removes the listener.
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            0,
                            0, locationListener);
                    Log.d("WPLocation", "Network Enabled");
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        currentLocation = location;
                    }
                }
                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled) {
                    if (currentLocation == null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                0,
                                0, locationListener);
                        Log.d("WPLocation", "GPS Enabled");
                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            currentLocation = location;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentLocation;
    }

    /**
     * Picks the best enabled provider for fine accuracy (cost allowed, altitude and bearing not
     * needed). It then seeds currentLocation with that provider's last known fix and registers for
     * continuous updates. If no provider qualifies, the delegate gets onLocationFail immediately.
     */
    public void startLocationTracking(Context context) {
        Log.d("WPLocation", "Will START tracking location...");
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);

        // No enabled provider gives null, which counts as a failure too.
        String bestProvider = locationManager.getBestProvider(criteria, true);
        if (bestProvider != null && locationManager.isProviderEnabled(bestProvider)) {
            // Seeds the shared fix before the first callback arrives; this may set it to null when
            // the provider has no last known fix.
            currentLocation = locationManager.getLastKnownLocation(bestProvider);
            locationManager.requestLocationUpdates(bestProvider, 0, 0, locationListener);
        } else {
            Log.d("WPLocation", "Location failed (provider is disabled), will call delegate...");
            if (locationDelegate != null) {
                locationDelegate.onLocationFail();
            }
        }
    }

    /**
     * The listener also calls this when its provider is lost. Before either start method has run,
     * locationManager is null and this only logs.
     */
    public void stopLocationTracking() {
        Log.d("WPLocation", "Will STOP tracking location...");
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Static fields shared by all instances and readable without one; currentLocation holds the
     * most recent fix from any path.
     */
    static public boolean canGetLocation = false;
    static public Location  currentLocation = null;

}
