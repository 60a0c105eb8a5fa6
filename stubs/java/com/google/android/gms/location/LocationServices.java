package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Part of the stand-in for Google Play services' location client (see GoogleApiClient): the
 * fused location API hands on to Android's GPS provider.
 */
public class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    @SuppressLint("MissingPermission")
    public static class FusedLocationProviderApi {

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                           final LocationListener listener) {
            android.location.LocationListener gpsListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            client.addLocationListener(gpsListener);
            // Updates always arrive on the main looper, where Play services calls back on the
            // calling thread's looper, and only the GPS provider is asked, whatever the priority.
            client.getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    request.interval, 0, gpsListener, Looper.getMainLooper());
        }

        public Location getLastLocation(GoogleApiClient client) {
            return client.getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
    }
}
