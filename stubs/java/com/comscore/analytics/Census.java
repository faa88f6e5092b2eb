/*
 * Stand-in for the comScore analytics library, which can't be had here: notifyStart logs the start
 * event it would send.
 */
package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

public class Census {

    private static final Census INSTANCE = new Census();

    public static Census getInstance() {
        return INSTANCE;
    }

    /**
     * publisherSecret is ignored; only the customer ID and package name reach the log.
     */
    public void notifyStart(Context context, String customerId, String publisherSecret) {
        Log.i("Census", "start: customer " + customerId + ", app " + context.getPackageName());
    }
}
