/*
 * Builds the Bundle of share settings from the activity's application bundle. It holds fixed ARGB
 * menu colors, the Bitly login and key, the image URI as a string and the Facebook app id. When
 * ShareAppNameSuffix is "country", it also adds an app name that ends with the active station's
 * localized country name.
 */
package com.td.prisa.app;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import com.td.prisa.PrisaUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.ResourcesUtil;
import com.brivalor.widget.MainActivity;

public abstract class ShareBundleUtil {
    public static Bundle createShareBundle(final MainActivity activity) {
        Bundle shareBundle = new Bundle();

        // Each failure branch reports through Assert.fail; if that returns, the empty bundle is
        // returned.
        if (activity == null) {
            Assert.fail("createShareBundle() with null activity");

        } else {
            Bundle appBundle = activity.getApplicationBundle();
            if (appBundle == null) {
                Assert.fail("createShareBundle() with null appBundle");

            } else {

                // Main Menu Colors
                shareBundle.putInt("TitleBackgroundColor", 0xffd6d6d5);
                shareBundle.putInt("TitleLabelColor", 0xff444444);
                shareBundle.putInt("ListBackgroundColor", 0xfff4f4f2);
                shareBundle.putInt("ListItemBackgroundColor", 0xffe6e6e3);
                shareBundle.putInt("ListItemLabelTextColor", 0xff444444);
                shareBundle.putInt("ListItemFocusBgColor", Color.LTGRAY);

                // Social Network
                shareBundle.putString("BitlyLogin", appBundle.getString("ShareBitlyUser"));
                shareBundle.putString("BitlyApiKey", appBundle.getString("ShareBitlyKey"));

                // Read as a Uri parcelable but passed on as a string; when it is absent, the key
                // is left out.
                Uri imageUri = appBundle.getParcelable("ImageUri");
                if (imageUri != null) {
                    shareBundle.putString("ImageUri", imageUri.toString());
                }

                // Facebook
                shareBundle.putString("FacebookAppId", appBundle.getString("FacebookAppId"));

                // Application name
                final String shareAppNameSuffixType = appBundle.getString("ShareAppNameSuffix");
                // Only "country", in any letter case, adds AppName; null or any other value leaves
                // it out.
                if (shareAppNameSuffixType != null && shareAppNameSuffixType.equalsIgnoreCase("country")) {
                    Bundle activeStationBundle = activity.getActiveStationBundle();
                    // Without an active station, no AppName is set even when the suffix type is
                    // "country".
                    if (activeStationBundle != null) {
                        String countryCode = activeStationBundle.getString("Country_ISO3166-2");
                        // Built from the application name, a space and the localized name of the
                        // station's country code.
                        String appNameSuffix = ResourcesUtil.getApplicationName(activity) + " " + PrisaUtil.getLocalisedCountryName(activity, countryCode);
                        shareBundle.putString("AppName", appNameSuffix);
                    }
                }
            }
        }

        return shareBundle;
    }
}
