package com.brivalor.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.brivalor.util.Assert;
import com.brivalor.util.LocaleUtil;
import com.brivalor.util.StringUtil;

public abstract class StationBundle {
    /**
     * @hide
     */
    public static String getLocalizedString(Bundle stationBundle, String key) {
        String value;

        if (key.equals("Country_ISO3166-2")) {
            final String COUNTRY_CODE = stationBundle.getString("Country_ISO3166-2");
            value = LocaleUtil.getLocalizedCountry(COUNTRY_CODE);
        } else if (key.equals("Language_ISO639-1")) {
            final String ISO639_1 = stationBundle.getString("Language_ISO639-1");
            value = LocaleUtil.getLocalizedLanguage(ISO639_1);
        } else {
            value = stationBundle.getString(key);
        }

        return value;
    }


    /**
     * Station identity is the "Id" string alone, so bundles with the same Id are equal whatever
     * else they hold.
     */
    public static boolean equals(Bundle a, Bundle b) {
        boolean equal;

        if (a == b) {
            equal = true;
        } else if (a == null || b == null) {
            // If one bundle is null, the two bundles are necessarily
            // not equal since the first case handles the case where they're both null.
            equal = false;
        } else {
            final String ID_A = a.getString("Id");
            final String ID_B = b.getString("Id");
            equal = StringUtil.equals(ID_A, ID_B);
        }

        return equal;
    }


    /**
     * Removes the provisioning data from a station bundle.
     *
     * @param stationBundle Station bundle to clear.
     */
    @SuppressWarnings("unused")
    public static void clearProvisioning(Bundle stationBundle) {
        if (stationBundle != null) {
            stationBundle.remove("StreamUriList");
        }
    }


    /**
     * Each station id gets its own private preferences file, so id "ABC" uses "STATION_ABC". A
     * null or empty id returns null without asserting. Null arguments call Assert.fail.
     */
    private static SharedPreferences getSharedPreferences(Context context, Bundle stationBundle) {
        SharedPreferences prefs = null;

        if (context != null && stationBundle != null) {
            final String STATION_ID = stationBundle.getString("Id");
            if (!StringUtil.isNullOrEmpty(STATION_ID)) {
                final String PREFS_NAME = "STATION_" + STATION_ID;
                prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            }
        } else {
            Assert.fail();
        }

        return prefs;

    }


    /**
     * Set or remove a station from the favorites.
     *
     * @param context       Application context.
     * @param stationBundle Station to add or remove from the favorites.
     * @param enabled       Enabled state.
     * @hide
     */
    public static void setFavoriteEnabled(Context context, Bundle stationBundle, boolean enabled) {
        if (context != null && stationBundle != null) {
            // Update only when the state changes
            final boolean FAVORITE = stationBundle.getBoolean("Favorite");
            // An absent "Favorite" reads as false. When the state is unchanged, both the bundle
            // and the preferences are left alone.
            if (FAVORITE != enabled) {
                stationBundle.putBoolean("Favorite", enabled);

                // Update the user preferences (none exist for a station without id)
                final SharedPreferences PREFS = getSharedPreferences(context, stationBundle);
                if (PREFS != null) {
                    SharedPreferences.Editor editor = PREFS.edit();
                    editor.putBoolean("Favorite", enabled);
                    // commit writes synchronously, so the value is on disk when this returns.
                    editor.commit();
                }
            }
        } else {
            Assert.fail();
        }
    }


    /**
     * @hide
     */
    public static void normalize(Context context, Bundle stationBundle) {
        // Order matters here. The Id must be settled before the Name fallback and before the
        // preferences lookup, because the preferences file is keyed by Id.
        if (context != null && stationBundle != null) {
            /*
             * Ensure that that station has an id
             */
            String id = stationBundle.getString("Id");
            if (StringUtil.isNullOrEmpty(id)) {
                final String CALLSIGN = stationBundle.getString("Callsign");
                id = callsignToId(CALLSIGN);
                stationBundle.putString("Id", id);
            }

            /*
             * Ensure that the station has a name
             */
            final String NAME = stationBundle.getString("Name");
            if (StringUtil.isNullOrEmpty(NAME)) {
                // The Name falls back to the id, which is still null when the bundle has neither
                // Id nor Callsign.
                stationBundle.putString("Name", id);
            }

            /*
             * Copy the user preference for this station
             */
            final SharedPreferences PREFS = getSharedPreferences(context, stationBundle);
            if (PREFS != null) {
                // A stored preference replaces any "Favorite" already in the bundle. With nothing
                // stored, it becomes false.
                final boolean FAVORITE = PREFS.getBoolean("Favorite", false);
                stationBundle.putBoolean("Favorite", FAVORITE);
            }

            /*
             * Normalize country code
             */
            String countryCode = stationBundle.getString("Country_ISO3166-2");
            if (countryCode != null) {
                countryCode = LocaleUtil.NormalizeCountryCode(countryCode);
                if (countryCode != null) {
                    stationBundle.putString("Country_ISO3166-2", countryCode);
                }
            }

            /*
             * Normalize language code
             */
            String language = stationBundle.getString("Language_ISO639-1");
            if (language != null) {
                language = LocaleUtil.NormalizeLanguage(language);
                if (language != null) {
                    stationBundle.putString("Language_ISO639-1", language);
                }
            }

        } else {
            Assert.fail();
        }
    }


    /**
     * Strips one trailing codec suffix, then one trailing underscore. "WXYZ_AAC" becomes "WXYZ".
     * "WXYZAAC_" only loses the underscore, because the suffix is not at the end. A null callsign
     * gives a null id.
     */
    private static String callsignToId(final String callsign) {
        String stationId = null;

        if (callsign != null) {
            stationId = callsign;
            stationId = stationId.replaceAll("(AAC|V2AAC|AACV2|MP3|DROID)$", "");
            stationId = stationId.replaceAll("[_]$", "");
        }

        return stationId;
    }
}
