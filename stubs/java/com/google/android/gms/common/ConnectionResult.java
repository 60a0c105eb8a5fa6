package com.google.android.gms.common;

/**
 * Part of the stand-in for Google Play services' location client (see GoogleApiClient): why a
 * connection failed. The stand-in's connection does not fail.
 */
public class ConnectionResult {
}
