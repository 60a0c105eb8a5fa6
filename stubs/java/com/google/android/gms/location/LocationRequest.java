package com.google.android.gms.location;

/**
 * Part of the stand-in for Google Play services' location client (see GoogleApiClient): how
 * often updates are wanted.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * The priority is dropped, whereas Play services' request keeps it.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }
}
