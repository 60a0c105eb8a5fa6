/*
 * Static helpers the screens share: a connectivity test, a check-and-request for the camera
 * screen's permissions, reverse geocoding to one address line, and reformatting of the server's
 * timestamp for display. None of them keeps state between calls. The permission helper only starts
 * the request, and its request code is what routes the user's answer back to the asking activity.
 */
package com.valnerex.lifecam.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Constant {

    /**
     * The key the app sends to the weather API.
     */
    public static final String TAG_APP_ID = "lifecam-weather-key";

    /**
     * Authentication's own request code, so that a grant lands in its onRequestPermissionsResult
     * and the flow runs on to the camera screen.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    /**
     * False both when there is no active network and when one exists but is not yet connected, for
     * example while it is still connecting.
     */
    public static boolean isDeviceOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when the camera screen's permissions are all granted. Otherwise the missing ones are
     * requested from the activity and false is returned.
     */
    public static boolean checkAndRequestPermissions(Context context) {
        List<String> listPermissionsNeeded = new ArrayList<>();
        // The list is rebuilt on every call, so only permissions still missing are asked for. If
        // CAMERA is already granted and the other two are not, the dialog lists just those two.
        for (String permission : new String[]{Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(permission);
            }
        }
        if (listPermissionsNeeded.isEmpty()) {
            return true;
        }
        // The cast requires an Activity; any other Context throws ClassCastException. The grant or
        // denial arrives later in the activity's onRequestPermissionsResult, never as this
        // method's return value.
        ActivityCompat.requestPermissions((Activity) context,
                listPermissionsNeeded.toArray(new String[0]), REQUEST_ID_MULTIPLE_PERMISSIONS);
        return false;
    }

    /**
     * The address line of the geocoder's first result, or "" when it has none.
     */
    public static String getAddressFromLocation(Context context, double latitude, double longitude) {
        // Locale.getDefault makes the address line come back in the device's language.
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            // At most one result is asked for. A geocoder IOException falls through to the same
            // empty string as an empty result, so callers cannot tell a failure from no address.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Turns the server's "yyyy-MM-dd HH:mm:ss" into "<date>-<time>", e.g.
     * "Tue, 15 Dec 2026-11:34 PM", with no other hyphen. Text of another form is returned as it is.
     */
    public static String getDate(String serverTime) {
        try {
            // Seconds are dropped and the 24-hour hour becomes a 12-hour one with AM or PM.
            // Locale.ENGLISH keeps day and month names in English whatever the device's language.
            // parse reads from the start of the text and ignores anything after the pattern, so a
            // trailing fraction of a second still formats.
            return new SimpleDateFormat("EEE, dd MMM yyyy-hh:mm a", Locale.ENGLISH)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(serverTime));
        } catch (ParseException e) {
            return serverTime;
        }
    }
}
