/*
 * Stand-in for the Facebook Android SDK's session object, which can't be had here (sign-in
 * service). authorize completes at once with a token made on this machine; the feed dialog
 * completes and logs the parameters it was given.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class Facebook {

    public static final String TOKEN = "access_token";

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String mAppId;
    private String mAccessToken;

    public Facebook(String appId) {
        mAppId = appId;
    }

    /**
     * The activity and the permissions asked for are ignored.
     */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        mAccessToken = UUID.randomUUID().toString();
        Bundle values = new Bundle();
        values.putString(TOKEN, mAccessToken);
        listener.onComplete(values);
    }

    /**
     * Empty, since authorize has already finished; the SDK's version completes the sign-in result
     * passed back to the activity.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public void dialog(Activity activity, String action, Bundle parameters, DialogListener listener) {
        if (mAccessToken == null) {
            listener.onError(new DialogError("Not authorized", -1, action));
            return;
        }
        Log.i("Facebook", "app " + mAppId + " " + action + ": " + parameters);
        Bundle values = new Bundle();
        values.putString("post_id", mAppId + "_" + System.currentTimeMillis());
        listener.onComplete(values);
    }
}
