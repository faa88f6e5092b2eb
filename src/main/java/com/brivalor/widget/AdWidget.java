/*
 * Shows a companion banner ad in a WebView inside a widget, choosing between the ad attached to
 * the current station and an ad reported by the station player. AdWidget passes lifecycle and
 * player callbacks to a nested WebViewClient. That client holds the station ad, the player ad and
 * the iframe companion currently loaded, and shares them with its touch, key and page callbacks
 * under its own lock. A player ad is shown while one is set; when it is cleared or has no usable
 * iframe, loading falls back to the station ad. A tap or center key press arms a flag so the next
 * navigation opens in an external browser and the ad URL is then reloaded.
 */
package com.brivalor.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.brivalor.data.vast.CompanionAdBundle;
import com.brivalor.media.StationPlayer;
import com.brivalor.util.Assert;
import com.brivalor.util.ResourcesUtil;

import java.util.ArrayList;

public class AdWidget extends Widget implements StationPlayer.OnNowPlayingEventReceivedListener, StationPlayer.OnStationChangedListener {

    private BroadcastReceiver mStationPlayerBroadcastReceiver;
    /**
     * Holds all ad state; null before onCreateView and after onDestroyView, which is why most
     * methods test it first.
     */
    private CustomWebViewClient mWebViewClient;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        WebView webView = (WebView) view.findViewById(R.id.widgetLib_ad_webView);

        // On API 11 and above the subclass is used, which also watches sub-resource requests for
        // tap-triggered navigation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebViewClient = new CustomWebViewClientV11(webView, getTag());
        } else {
            mWebViewClient = new CustomWebViewClient(webView, getTag());
        }

        return view;
    }


    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The station ad is set first so it is known before it is loaded, and before it is needed
        // as the fallback for a restored player ad.
        updateStationAdBundle(getMainActivity().getActiveStationBundle());

        if (savedInstanceState == null) {
            // Start loading the station AD then wait on the Player for up-to-date information
            mWebViewClient.loadStationAd();
        }
        else {
            // Restore the player ad saved in onSaveInstanceState
            Bundle initAdBundle = savedInstanceState.getBundle("AdBundle");
            // A non-null restored bundle loads its iframe and falls back to the station ad if it
            // has none.
            setPlayerAdBundle(initAdBundle);
        }

        StationPlayer stationPlayer = getStationPlayer();
        stationPlayer.addOnNowPlayingEventReceivedListener(this);
        stationPlayer.addOnStationChangedListener(this);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the player ad is saved; the station ad is read again from the active station on
        // restore.
        outState.putBundle("AdBundle", getPlayerAdBundle());
    }


    /**
     * getStationPlayer can return null here once the activity is gone, so the listener removal is
     * guarded; the client is destroyed before the superclass tears down the view.
     */
    public void onDestroyView() {

        if (mStationPlayerBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationPlayerBroadcastReceiver);
            mStationPlayerBroadcastReceiver = null;
        }

        StationPlayer stationPlayer = getStationPlayer();

        if (stationPlayer != null) {
            stationPlayer.removeOnNowPlayingEventReceivedListener(this);
            stationPlayer.removeOnStationChangedListener(this);
        }

        if (mWebViewClient != null) {
            mWebViewClient.destroy();
            mWebViewClient = null;
        }

        super.onDestroyView();
    }


    protected int getMainLayoutResId() {
        return R.layout.widgetlib_ad;
    }


    public int getDefaultLabelResId() {
        return 0; // Disable the default visual label
    }


    /**
     * A station switch loads the new station ad at once, even over a player ad; the stored player
     * ad stays until the next now-playing event replaces it.
     */
    public void onStationChanged(StationPlayer player, Bundle stationBundle) {
        if (mWebViewClient != null) {
            updateStationAdBundle(stationBundle);
            mWebViewClient.loadStationAd();
        }
    }


    /**
     * Any event other than AD clears the player ad, which makes loadPlayerAd fall back to the
     * station ad when a player ad was set.
     */
    public void onNowPlayingEventReceived(StationPlayer player, StationPlayer.NowPlayingEventType eventType, Bundle eventBundle) {
        if (eventType == StationPlayer.NowPlayingEventType.AD)
            setPlayerAdBundle(eventBundle);
        else
            setPlayerAdBundle(null);
    }


    private StationPlayer getStationPlayer() {

        StationPlayer stationPlayer = null;
        MainActivity mainActivity = getMainActivity();

        if (mainActivity != null) {
            stationPlayer = mainActivity.getStationPlayer();
        }
        return stationPlayer;
    }


    public Bundle getStationAdBundle() {
        return mWebViewClient == null ? null : mWebViewClient.getStationAdBundle();
    }


    private void updateStationAdBundle(Bundle stationBundle) {
        if (mWebViewClient != null) {
            // The station's ad is nested under the same "AdBundle" key that onSaveInstanceState
            // uses for the player ad.
            Bundle stationAdBundle = stationBundle == null ? null : stationBundle.getBundle("AdBundle");
            mWebViewClient.setStationAdBundle(stationAdBundle);
        }
    }


    public Bundle getPlayerAdBundle() {
        return mWebViewClient == null ? null : mWebViewClient.getPlayerAdBundle();
    }


    private void setPlayerAdBundle(Bundle adBundle) {

        if (mWebViewClient != null) {
            mWebViewClient.loadPlayerAd(adBundle);
        }
    }


    /**
     * Keeps the first IFRAME companion sized 320x50 dp, else the last one sized 300x50; other
     * sizes and types are ignored and null is returned when none match. Example: [300x50, 728x90,
     * 320x50] gives the 320x50 entry; [300x50 A, 300x50 B] gives B.
     */
    private static Bundle getBestIFrameAdBundle(Bundle adBundle) {

        Bundle bestIFrameAdBundle = null;

        if (adBundle != null) {
            ArrayList<Bundle> companionAdBundleList = adBundle.getParcelableArrayList("CompanionAdBundleArrayList");

            if (companionAdBundleList != null && !companionAdBundleList.isEmpty()) {
                for (Bundle companionAd : companionAdBundleList) {
                    CompanionAdBundle.CompanionAdType adType = (CompanionAdBundle.CompanionAdType)companionAd.getSerializable("CompanionAdType");

                    if (adType == CompanionAdBundle.CompanionAdType.IFRAME) {
                        int densityWidth = companionAd.getInt("DensityWidth");
                        int densityHeight = companionAd.getInt("DensityHeight");

                        if (320 == densityWidth && 50 == densityHeight) {
                            bestIFrameAdBundle = companionAd;
                            break;
                        } else if (300 == densityWidth && 50 == densityHeight) {
                            bestIFrameAdBundle = companionAd;
                        }
                    }
                } // for (Bundle companionAd
            } // if (companionAdBundleList
        } // if (adBundle

        return bestIFrameAdBundle;
    }


    private static boolean isValidUri(Uri uri) {
        // Only a scheme is required, so a relative path such as "ads/banner" fails.
        return uri != null && uri.getScheme() != null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class CustomWebViewClientV11 extends CustomWebViewClient {

        CustomWebViewClientV11(WebView webView, String tag) {
            super(webView, tag);
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }


        /**
         * This sees every resource request, including those the page starts itself, so a pending
         * tap also sends such URLs to the browser; returning null lets the WebView load the
         * resource normally.
         */
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {

            // Locks the client because this runs off the UI thread while taps and loads change the
            // same flag on it.
            synchronized (this) {
                if (mWebViewClicked)
                    launchBrowser(webView, url);
            }

            return null;
        }
    }

    private static class CustomWebViewClient extends WebViewClient implements View.OnTouchListener {

        WebView mWebView;
        Bundle mStationAdBundle;
        Bundle mPlayerAdBundle;
        /**
         * The companion currently loaded; compared by reference to skip reloading the same bundle,
         * and read for sizing.
         */
        Bundle mIFrameAdBundle;
        /**
         * Set by a tap or center key; cleared when a URL is launched or a new iframe starts
         * loading.
         */
        boolean mWebViewClicked;
        /**
         * Set by a page error or a failed station load; while set, updateSizeAndVisibility hides
         * the view.
         */
        boolean mErrorReceived;
        private final String mTag;

        @SuppressLint({"SetJavaScriptEnabled", "InlinedApi"})
        CustomWebViewClient(WebView webView, String tag) {

            mTag = tag;
            Assert.assertNotNull(webView);
            mWebView = webView;
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            mWebView.setVerticalScrollBarEnabled(false);
            // The client is both the WebViewClient and the touch listener, so page and input
            // callbacks share one state and one lock.
            mWebView.setWebViewClient(this);
            mWebView.setOnTouchListener(this);

            WebSettings webViewSettings = mWebView.getSettings();
            webViewSettings.setSupportMultipleWindows(false);
            webViewSettings.setJavaScriptEnabled(true);
        }


        /**
         * Empties the WebView's parent before destroying the WebView, then nulls the reference,
         * which the load and sizing paths check so later calls do nothing.
         */
        public synchronized void destroy() {
            if (mWebView != null) {
                ((ViewGroup)mWebView.getParent()).removeAllViews();
                mWebView.destroy();
                mWebView = null;
            }
        }

        /**
         * Down and up return false so the WebView still gets the tap and the ad page's own click
         * handling runs.
         */
        public synchronized boolean onTouch(View view, MotionEvent event) {
            boolean consumed = false;

            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Remember the tap so the next navigation opens in the external browser
                    mWebViewClicked = true;
                    break;

                case MotionEvent.ACTION_UP:
                    break;

                default:
                    // Consume other events (e.g. moves) so the ad can't be scrolled
                    consumed = true;
                    break;
            }

            return consumed;
        }


        /**
         * Returning true keeps every other key from the WebView; only the center key is treated as
         * a click and passed on.
         */
        public synchronized boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {

            boolean consumed = true;

            // Click Event
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                mWebViewClicked = true;
                consumed = false;
            }

            return consumed;
        }


        /**
         * Returning true stops the WebView from navigating; without a prior tap, false lets the
         * page's own redirects load inside it.
         */
        public synchronized boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Launch the browser if the UI has been tapped

            if (mWebViewClicked) {
                launchBrowser(webView, url);
                return true;
            }

            return false;
        }


        public synchronized void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            mErrorReceived = true;
            Log.w(getTag(), "Error (" + failingUrl + "): " + description);
        }


        /**
         * Size and visibility are applied only once a page finishes, so an error reported during
         * the load hides the view at this point.
         */
        public synchronized void onPageFinished(WebView webView, String url) {
            Log.d(getTag(), "Ad finished loading: " + url);
            updateSizeAndVisibility();
        }


        public synchronized Bundle getStationAdBundle() {
            return mStationAdBundle;
        }


        public synchronized void setStationAdBundle(Bundle adBundle) {
            mStationAdBundle = adBundle;
        }


        /**
         * When the station ad is missing or unusable, the error flag and null iframe make
         * updateSizeAndVisibility hide the WebView at once instead of waiting for a page event.
         */
        public void loadStationAd() {
            if (!loadAd(mStationAdBundle)) {
                // Error
                mErrorReceived = true;
                mIFrameAdBundle = null;
                updateSizeAndVisibility();
            }
        }


        public synchronized Bundle getPlayerAdBundle() {
            return mPlayerAdBundle;
        }


        /**
         * The comparison is by reference: passing the stored bundle again does nothing, and
         * passing null after a player ad clears it and falls back.
         */
        public synchronized void loadPlayerAd(Bundle adBundle) {
            if (mPlayerAdBundle != adBundle) {
                mPlayerAdBundle = adBundle;
                if (!loadAd(mPlayerAdBundle))  {
                    // No player ad bundle or we couldn't load its iFrame
                    loadStationAd(); // Fallback to the StationAd
                }
            }
        }


        /**
         * Clearing the current iframe first keeps loadIFrameAdBundle's same-bundle check from
         * skipping the reload.
         */
        public boolean reloadAd() {
            // Reload URL
            Bundle iFrameAdBundle = mIFrameAdBundle;
            mIFrameAdBundle = null;
            return loadIFrameAdBundle(iFrameAdBundle);
        }


        /**
         * The flag is cleared first, under the lock, so one tap launches one URL even if several
         * requests follow; ACTION_VIEW lets the system choose the app for the URL.
         */
        protected synchronized void launchBrowser(WebView webView, String externalUriStr) {
            mWebViewClicked = false;

            Uri externalUri = Uri.parse(externalUriStr);
            Log.d(getTag(), "Launching ad in external browser: " + externalUri.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, externalUri);
            webView.getContext().startActivity(intent);
            // Reloads the ad's own URL so the WebView shows the ad again instead of the page the
            // tap navigated to. Posted to the UI thread: shouldInterceptRequest runs off it.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    reloadAd();
                }
            });
        }


        private String getTag() {
            return mTag;
        }


        /**
         * Hides the view on error, with no iframe, or when either stored size is zero; otherwise
         * converts the dp size and centres the view, replacing the layout params only when width
         * or height differs.
         */
        private void updateSizeAndVisibility() {

            if (mWebView != null) {
                if (mErrorReceived || mIFrameAdBundle == null) {
                    mWebView.setVisibility(View.GONE);
                } else {
                    int densityWidth = mIFrameAdBundle.getInt("DensityWidth");
                    int densityHeight = mIFrameAdBundle.getInt("DensityHeight");

                    // We need the HxW (otherwise we might end up adding a WebView with a weird size)
                    if (densityWidth == 0 || densityHeight == 0) {
                        mWebView.setVisibility(View.GONE);
                    }
                    else {
                        ViewGroup.LayoutParams lp = mWebView.getLayoutParams();
                        int width = ResourcesUtil.densityPixelsToPixels(mWebView.getContext(), densityWidth);
                        int height = ResourcesUtil.densityPixelsToPixels(mWebView.getContext(), densityHeight);

                        if (width != lp.width || height != lp.height) {
                            mWebView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
                        }

                        mWebView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }


        /**
         * A null bundle fails at once; otherwise the result is whatever loading the best iframe
         * companion returns.
         */
        private boolean loadAd(Bundle adBundle) {

            if (adBundle == null)
                return false;

            Bundle bestIFrameAdBundle = getBestIFrameAdBundle(adBundle);
            return loadIFrameAdBundle(bestIFrameAdBundle);
        }


        /**
         * Returns true without reloading when the given bundle is already the current one, and
         * false for a missing WebView or a URI without a scheme.
         */
        private boolean loadIFrameAdBundle(Bundle iFrameAdBundle) {

            if (mIFrameAdBundle != iFrameAdBundle) {
                if (iFrameAdBundle != null && mWebView != null) {
                    Uri uri = iFrameAdBundle.getParcelable("Uri");

                    if (!isValidUri(uri))
                        return false;


                    Log.d(getTag(), "Loading ad iFrame: " + uri);

                    // A fresh load clears both flags so a tap made on the previous ad cannot send
                    // the new ad's redirects to the browser, and an old error cannot hide the new
                    // page.
                    mWebViewClicked = false;
                    mErrorReceived = false;
                    mIFrameAdBundle = iFrameAdBundle;
                    mWebView.loadUrl(uri.toString());
                } else {
                    return false;
                }
            }

            return true;
        }
    }
}
