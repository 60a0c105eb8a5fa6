package com.google.android.gms.location;

import android.location.Location;

/**
 * Part of the stand-in for Google Play services' location client (see GoogleApiClient).
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
