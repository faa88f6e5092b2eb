/*
 * Stand-in for the ad library's interstitial, which can't be had here: loadAd logs the request.
 */
package com.prisadigital.realmedia.adlib;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private final String mAdKey;

    /**
     * context is ignored, and no ad is ever shown.
     */
    public InterstitialAd(Context context, String adKey) {
        mAdKey = adKey;
    }

    public void loadAd() {
        Log.i("InterstitialAd", "loadAd " + mAdKey);
    }
}
