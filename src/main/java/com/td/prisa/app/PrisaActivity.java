package com.td.prisa.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.comscore.analytics.Census;
import com.prisadigital.realmedia.adlib.AdView;
import com.prisadigital.realmedia.adlib.InterstitialAd;
import com.td.prisa.R;
import com.brivalor.media.MediaPlayer;
import com.brivalor.util.Assert;
import com.brivalor.widget.MainActivity;
import com.brivalor.widget.MenuActivity;

/**
 * Base activity: starts ComScore, confirms exit on Back, swaps the ad banner per widget and owns
 * the Omniture handler.
 */
public abstract class PrisaActivity extends MenuActivity {
    private FrameLayout mAdFrameLayout;
    private OmnitureHandler mOmnitureHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize ComScore analytics
        Resources resources = getResources();
        // ComScore starts only when the comscore_enabled resource is true.
        if (resources.getBoolean(R.bool.comscore_enabled)) {
            String customerId = resources.getString(R.string.comscore_customer_id);
            String publisherSecret = resources.getString(R.string.comscore_publisher_secret);
            Census.getInstance().notifyStart(getApplicationContext(), customerId, publisherSecret);
        }
    }

    @Override
    protected void onDestroy() {
        if (mOmnitureHandler != null) {
            // The handler is released here. A later getOmnitureHandler call would create a new
            // one.
            mOmnitureHandler.release();
        }

        if (mWidgetListener != null) {
            // Removes the listener that onFirstStationSet registered.
            removeOnWidgetChangedListener(mWidgetListener);
        }
        super.onDestroy();
    }

    @Override
    protected int getWidgetContainerId() {
        return R.id.frameLayout_widget_container;
    }

    @Override
    protected Uri getAppConfig(boolean debugMode) {
        // debugMode does not change the result; the same configured URI is returned either way.
        String appConfigUri = getResources().getString(R.string.app_appconfig_uri);

        return Uri.parse(appConfigUri);
    }


    /**
     * Needed to exit the application when a 'Back' button is clicked.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean keyHandled = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Ask for confirmation before exiting if there is no back stack, no open menu and no
                // station playing.
                FragmentManager fm = getSupportFragmentManager();
                Fragment mainMenu = fm.findFragmentById(R.id.widgetLib_mainMenu_fragment);
                MediaPlayer.State playerState = getStationPlayer() == null ? null : getStationPlayer().getState();
                boolean playing = playerState == MediaPlayer.State.CONNECTING
                        || playerState == MediaPlayer.State.BUFFERING || playerState == MediaPlayer.State.STARTED;
                // With back-stack entries, such as the podcast list shown by PodcastsWidget, an open
                // menu, which it hides, or a station playing, which it keeps playing in the
                // background, Back is left to super.onKeyDown.
                if (fm.getBackStackEntryCount() == 0 && (mainMenu == null || !mainMenu.isVisible()) && !playing) {
                    showExitConfirmationDialog();
                    keyHandled = true;
                }
                break;
        }

        if (!keyHandled) {
            keyHandled = super.onKeyDown(keyCode, event);
        }
        return keyHandled;
    }


    @Override
    protected void onFirstStationSet(Bundle locationStation) {
        // Setup the widget change listener
        addOnWidgetChangedListener(mWidgetListener);

        // Load the main layout and hide the menu and player controls
        loadMainLayout();

        // Activate the first widget
        setActiveWidgetFromIdx(0);
    }


    /**
     * Show a confirmation dialog before exiting.
     */
    private void showExitConfirmationDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        final Resources r = getResources();

        dialogBuilder.setMessage(r.getString(R.string.common_popup_exit_app));
        dialogBuilder.setPositiveButton(r.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button finishes the activity. The negative button has no
                // listener and just dismisses.
                finish();
            }
        });

        dialogBuilder.setNegativeButton(r.getString(android.R.string.no), null);
        dialogBuilder.show();
    }


    // Listener called when a widget is selected
    private final MainActivity.OnWidgetChangedListener mWidgetListener = new MainActivity.OnWidgetChangedListener() {
        @Override
        public void onWidgetChanged(MainActivity sender, Bundle newWidgetBundle) {
            // Update the ad if the widget provides an ad key
            final String adKey = (newWidgetBundle == null) ? null : newWidgetBundle.getString("AdKey");
            updateAdBanner(adKey);
        }
    };

    /**
     * Get the OmnitureHandler. The instance is created if it
     * doesn't exist yet.
     */
    public OmnitureHandler getOmnitureHandler() {
        // Created on first use; fragments reach it through getActivity().
        if (mOmnitureHandler == null) {
            mOmnitureHandler = new OmnitureHandler(PrisaActivity.this);
        }

        return mOmnitureHandler;
    }


    /**
     * Replace the regular main layout by the one used by the PRISA application.
     */
    private void loadMainLayout() {
        setContentView(R.layout.prisaapp_main);

        // Get the fragments
        final FragmentManager fm = getSupportFragmentManager();
        mAdFrameLayout = (FrameLayout)findViewById(R.id.frameLayout_ad);

        final Fragment mainMenuFragment = fm.findFragmentById(R.id.widgetLib_mainMenu_fragment);
        final Fragment playerControlsFragment = fm.findFragmentById(R.id.widgetLib_playerControls_fragment);

        // Hide the player controls and main menu
        try {
            final FragmentTransaction ft = fm.beginTransaction();
            // If either fragment is missing or the commit throws, the assertion fails and the
            // layout stays as loaded.
            ft.hide(playerControlsFragment);
            ft.hide(mainMenuFragment);
            ft.commit();
        }
        catch (Exception e) {
            Assert.fail(e);
        }
    }


    /**
     * Load an interstitial ad and replace the ad banner.
     */
    private void updateAdBanner(String adKey) {
        // mAdFrameLayout is null until loadMainLayout runs, so ad keys arriving earlier are
        // ignored.
        if ((mAdFrameLayout != null) && (adKey != null)) {
            InterstitialAd interstitialAd = new InterstitialAd(this, adKey);
            interstitialAd.loadAd();

            // Old banner views are removed so only the newest banner is shown.
            mAdFrameLayout.removeAllViews();

            final AdView adView = new AdView(this, 0, adKey);
            mAdFrameLayout.addView(adView);
        }
    }

}
