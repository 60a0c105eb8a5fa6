package com.valnerex.lifecam;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder: every Geocoder answers with the address set here. Robolectric's own
 * shadow answers per instance, and the app makes a new Geocoder for each fix.
 */
@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {

    /**
     * Static, so a value set by one test stays in place for later tests until something sets it
     * again.
     */
    public static String address = "";

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address result = new Address(Locale.getDefault());
        result.setAddressLine(0, address);
        return Collections.singletonList(result);
    }
}
