/*
 * Reads a Facebook application id from the launching intent's EXTRA_TITLE extra, signs the user in
 * with Facebook and, once sign-in succeeds, opens a feed dialog filled from other intent extras.
 * onCreate builds the shared mFacebook object and starts authorize(). onActivityResult hands
 * activity results back to that object so a sign-in that ran in another activity can finish. The
 * sign-in listener's onComplete is the only path to displayFeedDialog, and every error, cancel or
 * feed-dialog outcome calls finish(), so the activity lasts for one share.
 */
package com.brivalor.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;
import com.brivalor.util.StringUtil;

public class ShareFacebookActivity extends Activity
{
    private static final String TAG = ShareFacebookActivity.class.getSimpleName();

    private Facebook mFacebook;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The launching intent must carry an extras bundle; the id is read before it is checked,
        // so the Facebook object is built even from a null id.
        String applicationId = getIntent().getExtras().getString(Intent.EXTRA_TITLE);
        mFacebook = new Facebook(applicationId);

        // A null or empty id is reported through Assert.fail.
        if (applicationId == null || StringUtil.isEmpty(applicationId))
            Assert.fail("Set the facebook application Id in the Application Config File.");

        authorize();
    }


    /**
     * Forwards each result to authorizeCallback so the Facebook object can complete a sign-in that
     * returned through this activity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "Facebook SSO callback (onActivityResult)");
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }


    private void authorize()
    {
        // The empty array asks for no extra permissions beyond basic sign-in.
        mFacebook.authorize(this, new String[] {}, new Facebook.DialogListener() {
            @Override
            public void onComplete(Bundle values)
            {
                // The token is only logged; the Facebook object is what the following dialog call
                // uses.
                String token = values.getString(Facebook.TOKEN);
                Log.d(TAG, "Facebook authentification succeeded. Token: " + token);
                displayFeedDialog();
            }

            @Override
            public void onFacebookError(FacebookError e)
            {
                Log.e(TAG, "Facebook request failed. Cause: " + e.getMessage());
                finish();
            }

            @Override
            public void onError(DialogError e)
            {
                Log.e(TAG, "Facebook authentification failed. Cause: " + e.getMessage());
                finish();
            }

            @Override
            public void onCancel()
            {
                Log.d(TAG, "Facebook authentification cancelled.");
                finish();
            }
        });
    }


    private void displayFeedDialog()
    {
        Bundle intentExtras = getIntent().getExtras();
        Bundle params = new Bundle();
        String extra;

        // The description is added only when EXTRA_TEXT is present.
        extra = intentExtras.getString(Intent.EXTRA_TEXT);
        if (extra != null)
            params.putString("description", intentExtras.getString(Intent.EXTRA_TEXT));

        // The name is put even when EXTRA_SUBJECT is absent, in which case the value is null.
        params.putString("name", intentExtras.getString(Intent.EXTRA_SUBJECT));

        extra = intentExtras.getString(Intent.EXTRA_SHORTCUT_NAME);
        if (extra != null)
            if (extra.startsWith("http"))
                params.putString("link", intentExtras.getString(Intent.EXTRA_SHORTCUT_NAME));

        // The picture follows the same "http" prefix rule as the link.
        extra = intentExtras.getString(Intent.EXTRA_SHORTCUT_ICON);
        if (extra != null)
            if (extra.startsWith("http"))
                params.putString("picture", intentExtras.getString(Intent.EXTRA_SHORTCUT_ICON));

        Log.d(TAG, "Displaying Facebook Feed dialog. Parameters: " + params.toString());

        // Every outcome of the feed dialog, success included, closes the activity.
        mFacebook.dialog(this, "feed", params, new Facebook.DialogListener() {
            @Override
            public void onComplete(Bundle values)
            {
                Log.d(TAG, "Facebook dialog succeeded.");
                finish();
            }

            @Override
            public void onFacebookError(FacebookError e)
            {
                Log.e(TAG, "Facebook dialog failed. Cause: " + e.getMessage());
                finish();
            }

            @Override
            public void onError(DialogError e)
            {
                Log.e(TAG, "Facebook dialog failed. Cause: " + e.getMessage());
                finish();
            }

            @Override
            public void onCancel()
            {
                Log.d(TAG, "Facebook dialog cancelled.");
                finish();
            }
        });
    }
}
