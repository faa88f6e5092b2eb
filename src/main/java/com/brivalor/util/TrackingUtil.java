/*
 * Helpers for tracking requests: an install-wide random id kept in private shared preferences, and
 * the device's last known network location added as query parameters.
 */
package com.brivalor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import java.util.UUID;

public final class TrackingUtil {

    private static final String PREFS_NAME = "TrackingUtil";
    private static final String PREF_LSID_UUID = "LsidUuid";

    private TrackingUtil() {
    }

    /** One id made on first use and kept for the install. */
    public static synchronized String getLsidUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(PREF_LSID_UUID, null);
        // On the first call nothing is stored, so a random UUID is made and stored. synchronized
        // keeps two threads from each making and storing a different id.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes before it returns, so any later call reads the same id.
            prefs.edit().putString(PREF_LSID_UUID, uuid).commit();
        }
        return uuid;
    }

    /** Appends lat and long of the last known network location, when there is one. */
    public static void appendLocationParams(Context context, Uri.Builder uriBuilder) {
        Location location = null;
        // Without location permission the call throws SecurityException, and a missing provider
        // throws IllegalArgumentException. Either is logged and leaves location null, so no
        // parameters are added.
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(PREFS_NAME, "No location: " + e);
        }
        if (location != null) {
            // The parameters are named "lat" and "long"; each value is Double's string form, for
            // example -33.4489.
            uriBuilder.appendQueryParameter("lat", String.valueOf(location.getLatitude()));
            uriBuilder.appendQueryParameter("long", String.valueOf(location.getLongitude()));
        }
    }
}
