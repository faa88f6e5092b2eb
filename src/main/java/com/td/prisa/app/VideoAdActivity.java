/*
 * Plays a video ad described by an ad Bundle and sends its tracking URIs in the background.
 * onCreate takes the ad Bundle from the intent extras, or from saved state on recreation, and
 * picks the first MP4 entry through getVideoAdMediaBundle. It fires the impression URIs only on
 * first creation, then starts the VideoView, or finishes at once when there is no MP4 URI. The
 * position is captured in onPause, saved in onSaveInstanceState and restored by seeking in
 * onResume. The activity closes on completion, on error or on click-through, and ignores Back;
 * each tracking URI gets one GET on its own AsyncTask.
 */
package com.td.prisa.app;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.VideoView;

import com.td.prisa.R;
import com.brivalor.util.Assert;
import com.brivalor.util.MimeType;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Activity that plays a video ad.
 */
public class VideoAdActivity extends Activity implements MediaPlayer.OnCompletionListener,
                                                         MediaPlayer.OnErrorListener,
                                                         MediaPlayer.OnPreparedListener {

    /**
     * Key of the nested bundle inside the ad bundle that holds the media list and the
     * click-through and click-tracking URIs.
     */
    private static final String KEY_LINEAR_AD_BUNDLE = "LinearAdBundle";
    /**
     * Same key is used for the launching intent's extras and for saved instance state.
     */
    private static final String KEY_AD_BUNDLE = "AdBundle";
    /**
     * Saved-state key for the playback position in milliseconds.
     */
    private static final String KEY_POSITION = "Position";
    private static final String TAG = VideoAdActivity.class.getSimpleName();
    /**
     * Stays null when the intent carries no ad bundle; then no video URI is found and onCreate
     * finishes.
     */
    private Bundle mAdBundle;
    private View mLoadingView;
    /**
     * Zero means start from the beginning, and onResume then skips the seek.
     */
    private int mRestorePosition;
    private VideoView mVideoView;


    /**
     * Get the Bundle that contains information about the video media to use.
     *
     * @param adBundle An ad bundle.
     * @return The result.
     */
    public static Bundle getVideoAdMediaBundle(Bundle adBundle) {
        // Null input yields null, so onCreate can pass mAdBundle without checking it.
        if (adBundle == null)
            return null;

        Bundle linearAdBundle = adBundle.getBundle(KEY_LINEAR_AD_BUNDLE);
        if (linearAdBundle != null) {
            ArrayList<Bundle> mediaBundleList = linearAdBundle.getParcelableArrayList("MediaBundleArrayList");
            // Find the first video MP4
            if (mediaBundleList != null && mediaBundleList.size() != 0) {
                // Scans in list order and returns the first MP4 entry, e.g. [WebM, MP4 A, MP4 B]
                // gives MP4 A; other types are skipped.
                for (Bundle mediaBundle : mediaBundleList) {
                    MimeType mimeType = (MimeType) mediaBundle.getSerializable("MimeType");
                    if (mimeType == MimeType.VIDEO_MP4)
                        return mediaBundle;
                }
            }
        }

        // Reached when there is no linear bundle, the media list is missing or empty, or no entry
        // is MP4.
        return null;
    }


    // //////////////////////////////////////////////////////////////
    // Activity Methods
    // //////////////////////////////////////////////////////////////


    /**
     * Tracks a tracking URL in Background.
     *
     * @param uri The Tracking URL. This can be null.
     */
    public static void trackUri(Uri uri) {
        // Null URIs are dropped here, so callers pass bundle values unchecked; each non-null URI
        // gets its own new task.
        if (uri != null) {
            TrackingUriTask task = new TrackingUriTask();
            task.execute(uri);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The layout must supply the videoView, because onResume and onPause use mVideoView
        // without a null check.
        setContentView(R.layout.prisaapp_video_ad);
        mLoadingView = findViewById(android.R.id.progress);
        mVideoView = (VideoView) findViewById(R.id.videoView);

        // Get the ad data
        if (savedInstanceState == null) {
            // First creation: ad data comes from the intent, and the position stays 0.
            Bundle extras = getIntent().getExtras();
            if (extras != null)
                mAdBundle = extras.getBundle(KEY_AD_BUNDLE);
        }
        else {
            // Recreation ignores the intent and takes the bundle and position stored by
            // onSaveInstanceState.
            mAdBundle = savedInstanceState.getBundle(KEY_AD_BUNDLE);
            mRestorePosition = savedInstanceState.getInt(KEY_POSITION);
        }

        // Click through button
        View clickThroughButton = findViewById(R.id.button_click_through);
        if (clickThroughButton != null)
            clickThroughButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mAdBundle != null) {
                        Bundle linearAdBundle = mAdBundle.getBundle(KEY_LINEAR_AD_BUNDLE);
                        if (linearAdBundle != null) {

                            // Track the click
                            Uri clickTrackingUri = linearAdBundle.getParcelable("VideoClickTrackingUri");
                            // The click is tracked even when there is no click-through URI to
                            // open.
                            if (clickTrackingUri != null)
                                VideoAdActivity.trackUri(clickTrackingUri);

                            // Open the click through URL
                            Uri clickThroughUri = linearAdBundle.getParcelable("VideoClickThroughUri");
                            // The activity finishes only when a click-through URI exists;
                            // otherwise the ad keeps playing.
                            if (clickThroughUri != null) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, clickThroughUri);
                                startActivity(browserIntent);
                                // Finishing means the ad does not resume when the user returns
                                // from the browser.
                                finish();
                            }
                        }
                    }
                }
            });

        // Skip ad button (For debugging only)
        View skipAdButton = findViewById(R.id.button_debug_skip);
        if (skipAdButton != null) {
            // The button is hidden here, so its finish listener can act only if the view is made
            // visible.
            skipAdButton.setVisibility(View.GONE);
            skipAdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // Video URI
        Uri videoUri = null;
        // getVideoAdMediaBundle handles a null mAdBundle and yields null.
        Bundle mediaBundle = getVideoAdMediaBundle(mAdBundle);
        if (mediaBundle != null) {
            videoUri = mediaBundle.getParcelable("MediaUri");
        }

        if (videoUri == null) {
            // No playable MP4: the activity closes without sending impression tracking.
            finish();
        }
        else {
            // Tracking (once per viewing: not again when recreated from saved state)
            if (savedInstanceState == null)
                notifyImpressionConfirmation();

            // Init/Play the video
            Log.i(TAG, "Set Video URI: " + videoUri);
            mVideoView.setKeepScreenOn(true);
            // Prepared hides the loading view; completion and error both finish the activity.
            mVideoView.setOnCompletionListener(this);
            mVideoView.setOnErrorListener(this);
            mVideoView.setOnPreparedListener(this);
            mVideoView.setVideoURI(videoUri);
            mVideoView.requestFocus();
            mVideoView.start();
        }
    }


    /**
     * Back is ignored, so the ad ends only by completion, error or click-through.
     */
    @Override
    public void onBackPressed() {
        // Do nothing.
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Hides the loading view once media is ready; onPause shows it again.
        setLoading(false);
    }


    @Override
    protected void onResume() {
        // Seeks only when not already playing and a nonzero position was captured, e.g. 12500 ms
        // resumes 12.5 s in.
        if (!mVideoView.isPlaying()) {
            if (mRestorePosition != 0)
                mVideoView.seekTo(mRestorePosition);

            mVideoView.start();
        }

        super.onResume();
    }


    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion;
        // finish happens here instead.
        Log.e(TAG, "Video error what/extra: " + what + "/" + extra);
        finish();
        return true;
    }


    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        finish();
    }


    @Override
    protected void onPause() {
        // Pause the video
        mVideoView.pause();
        // Read after pausing so the stored value is the stopping point that onResume and
        // onSaveInstanceState use.
        mRestorePosition = mVideoView.getCurrentPosition();
        // The loading view stays visible until the next onPrepared.
        setLoading(true);

        super.onPause();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Storing the bundle lets recreation skip the intent and skip resending impressions.
        outState.putParcelable(KEY_AD_BUNDLE, mAdBundle);
        outState.putInt(KEY_POSITION, mRestorePosition);
    }


    @Override
    public void onDestroy() {
        // Clean up
        if (mVideoView != null) {
            // Stops and releases the player before listeners are cleared and the view reference is
            // dropped.
            mVideoView.stopPlayback();
            mVideoView.setOnClickListener(null);
            mVideoView.setOnCompletionListener(null);
            mVideoView.setOnErrorListener(null);
            mVideoView.setOnPreparedListener(null);
            mVideoView = null;
        }

        mLoadingView = null;

        super.onDestroy();
    }


    // //////////////////////////////////////////////////////////////
    // Private Methods
    // //////////////////////////////////////////////////////////////


    private void setLoading(boolean isLoading) {
        // The visibility checks keep repeated calls from replaying the fade animation.
        if (mLoadingView != null) {
            if (isLoading) {
                if (mLoadingView.getVisibility() != View.VISIBLE) {
                    mLoadingView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
                    mLoadingView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (mLoadingView.getVisibility() != View.GONE) {
                    mLoadingView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                    mLoadingView.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Notify that the ad has been seen.
     */
    private void notifyImpressionConfirmation() {
        // Sends each impression bundle's TrackingUri; bundles without one are skipped by
        // trackUri's null check.
        if (mAdBundle != null) {
            ArrayList<Bundle> adImpressionList = mAdBundle.getParcelableArrayList("AdImpressionBundleArrayList");
            if (adImpressionList != null && !adImpressionList.isEmpty()) {
                for (Bundle adImpressionBundle : adImpressionList) {
                    Uri trackingUri = adImpressionBundle.getParcelable("TrackingUri");
                    trackUri(trackingUri);
                }
            }
        }
    }


    /**
     * Static nested class, so it holds no reference to the activity and can outlive it.
     */
    private static class TrackingUriTask extends AsyncTask<Uri, Void, Void> {


        @Override
        protected Void doInBackground(Uri... params) {
            // Only the first parameter is used; trackUri always passes exactly one URI.
            downloadUrl(params[0].toString());
            return null;
        }


        private void downloadUrl(String urlString) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                // Timeouts are in milliseconds: 10 s for reading, 15 s for connecting.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                // Get the response
                int responseCode = conn.getResponseCode();
                // Only the response code is read and logged; the body is never consumed.
                Log.d(TAG, "Tracking response: " + responseCode);
            }
            catch (IOException e) {
                // Covers malformed URLs from new URL as well as connection and read failures.
                Assert.fail(e);
            }
            finally {
                if (conn != null) {
                    // Disconnects in every outcome, including after an exception.
                    conn.disconnect();
                }
            }
        }
    }
}
