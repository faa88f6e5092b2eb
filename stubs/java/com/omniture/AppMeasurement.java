/*
 * Stand-in for the Omniture (Adobe) AppMeasurement analytics library, which can't be had here.
 * It holds the variables the app sets and logs what a page view or link event would send.
 */
package com.omniture;

import android.app.Application;
import android.util.Log;

import java.lang.reflect.Field;

public class AppMeasurement {

    private static final String TAG = "AppMeasurement";

    public boolean debugTracking;
    public String account, trackingServer, currencyCode, channel, visitorID, pageName, events, hier1;
    public String prop1, prop2, prop10, prop11, prop12, prop13, prop14, prop15, prop16, prop17, prop18,
            prop19, prop20, prop21, prop22, prop23, prop24, prop25, prop26, prop27, prop28, prop29, prop30,
            prop31, prop32, prop33, prop34, prop35, prop36, prop37, prop38, prop39;
    public String eVar5, eVar6, eVar10, eVar11, eVar12, eVar13, eVar14, eVar15, eVar16, eVar17, eVar18,
            eVar19, eVar20, eVar21, eVar22, eVar23, eVar24, eVar25, eVar26, eVar27, eVar28, eVar29, eVar30,
            eVar31, eVar32, eVar33, eVar34, eVar35, eVar36, eVar37, eVar38, eVar62;

    /**
     * The application is not kept, and debugTracking is never read, so setting it changes nothing
     * in this stub.
     */
    public AppMeasurement(Application application) {
    }

    /** Page view: logs every variable that is set. */
    public void track() {
        Log.i(TAG, "track " + variables());
    }

    /** Link event of the given type ("o": custom link). */
    public void trackLink(String url, String type, String name) {
        Log.i(TAG, "trackLink " + type + " " + name + " " + url + " " + variables());
    }

    private String variables() {
        StringBuilder sent = new StringBuilder();
        for (Field field : AppMeasurement.class.getFields()) {
            try {
                Object value = field.get(this);
                if (value instanceof String) {
                    sent.append(field.getName()).append('=').append(value).append(' ');
                }
            } catch (IllegalAccessException e) {
                Log.w(TAG, e);
            }
        }
        return sent.toString().trim();
    }
}
