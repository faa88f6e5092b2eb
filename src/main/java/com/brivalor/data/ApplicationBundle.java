/*
 * Fills an application Bundle in place with default values for each key it lacks, then normalizes
 * its language code through LocaleUtil. Values already present are never overwritten, except the
 * language string.
 */
package com.brivalor.data;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.util.LocaleUtil;

/**
 * @hide
 */
public abstract class ApplicationBundle {
    /**
     * A null bundle throws a NullPointerException at the first containsKey call.
     */
    public static void normalize(Context context, Bundle applicationBundle) {
        /*
         * Default facebook application ID
         */
        if (!applicationBundle.containsKey("FacebookAppId")) {
            applicationBundle.putString("FacebookAppId", "YOUR_FACEBOOK_APP_ID");
        }

        /*
         * Default support email
         */
        if (!applicationBundle.containsKey("SupportEmail")) {
            applicationBundle.putString("SupportEmail", "support@vendor.example");
        }

        /*
         * Default application image uri
         */
        if (!applicationBundle.containsKey("ImageUri")) {
            final String IMAGE_URI = "http://apps.vendor.example/android/config/app/res/appicon.png";
            // Stored as a parsed Uri Parcelable, not a String, so callers must read it with
            // getParcelable.
            applicationBundle.putParcelable("ImageUri", Uri.parse(IMAGE_URI));
        }

        /*
         * Default livestream provisioning URL
         */
        if (!applicationBundle.containsKey("ProvisioningUri")) {
            final String URI = "http://player.vendor.example/api/livestream";
            applicationBundle.putParcelable("ProvisioningUri", Uri.parse(URI));
        }

        /*
         * Normalize language code
         */
        String language = applicationBundle.getString("Language_ISO639-1");
        // When the language key is missing, no default is supplied.
        if (language != null) {
            language = LocaleUtil.NormalizeLanguage(language);
            // A null result keeps the original code rather than erasing it.
            if (language != null) {
                applicationBundle.putString("Language_ISO639-1", language);
            }
        }
    }
}
