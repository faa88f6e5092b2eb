/*
 * Runs the app start-up as a chain of steps driven by a Handler: show a splash, bind the download
 * service, parse the app config, then pick and set the first station. Each step posts message 0
 * when it is done, which runs the next step, and a failed step posts message 2, which shows an
 * error dialog that finishes the activity. After loading, the activity holds the station list, the
 * active station and an active widget index that is reset on each station change. The active
 * station id is saved to preferences on pause and restored at the next start. Subclasses supply
 * the config Uri, the first-station handling and widget selection.
 */
package com.brivalor.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.brivalor.media.StationPlayer;
import com.brivalor.net.DownloadServiceHelper;
import com.brivalor.parser.AppConfigParser;
import com.brivalor.parser.Parser;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;
import com.brivalor.util.StringUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Subclasses implement getAppConfig, onFirstStationSet and setActiveWidgetFromIdx; onCreate must
 * have built the loading handler and the player before any loading step or station change runs.
 */
public abstract class MainActivity extends FragmentActivity implements StationPlayer.OnStationChangedListener
{
    //---------------------------------------------------------------------------------------------
    // Exposed properties
    //---------------------------------------------------------------------------------------------
    protected final String TAG = this.getClass().getSimpleName();

    // Views
    protected FrameLayout mLoadingFrame;

    // Station list
    private Bundle mEmptyStationBundle;
    /**
     * Active station, replaced only by setActiveStation and compared by reference there; null
     * until the first-station step runs.
     */
    private Bundle mStationBundle;
    /**
     * Filled from the parser on a successful config parse; while it is null, getStationCount
     * returns 0 and station lookups return null.
     */
    private ArrayList<Bundle> mStationBundleList;

    // Activity state info
    private boolean mFirstStationChange = true;
    /**
     * Index into the active station's WidgetList, with -1 meaning no widget chosen;
     * setActiveStation resets it to -1 on every station change.
     */
    protected int mActiveWidgetIdx = -1;

    //---------------------------------------------------------------------------------------------
    // Internal properties
    //---------------------------------------------------------------------------------------------

    private Locale mLocale;
    /**
     * Created in onCreate and released and nulled in onDestroy, which is why each use checks for
     * null.
     */
    private StationPlayer mStationPlayer;

    /**
     * Non-null only while loading runs; it is nulled after the last step, so later notify calls
     * are ignored.
     */
    private Handler mAppLoadingHandler;
    /**
     * Application section of the parsed config; null until the parse succeeds.
     */
    private Bundle mApplicationBundle;

    // Callbacks
    private ArrayList<OnStationListChangedListener> mOnStationListChangedListeners;
    /**
     * Listener lists are created on the first add and cleared and nulled in onDestroy, so each use
     * checks for null.
     */
    private ArrayList<OnStationChangedListener> mOnStationChangedListeners;
    private ArrayList<OnWidgetChangedListener> mOnWidgetChangedListeners;

    //---------------------------------------------------------------------------------------------
    // Activity loading steps
    //---------------------------------------------------------------------------------------------

    /** Override this to customized the splash screen step. */
    protected Runnable createAppLoadingStepSplash() {
        // Each call builds a new step with its own SplashFragment.
        return new Runnable() {
            @Override
            public void run() {
                // Create the splash screen
                Bundle args = new Bundle();
                // The splash layout is handed to the fragment through its arguments under the key
                // ViewId.
                args.putInt("ViewId", R.layout.widgetlib_splash);
                SplashFragment fragment = new SplashFragment();
                fragment.setArguments(args);

                // Transaction
                try {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    // The splash goes into the loading frame, which is where removeSplashFragment
                    // later looks for it by the frame id.
                    ft.replace(mLoadingFrame.getId(), fragment, fragment.getClass().getName());
                    ft.commit();
                }
                catch (IllegalStateException e) {
                    // Ignore the transaction failure
                }
                // Loading continues even when the commit threw, so a rejected splash does not
                // stall start-up.
                notifyAppLoadingStepSuccessContinue();
            }
        };
    }

    /**
     * Continues only from onServiceConnected, so loading waits here until the service connects.
     */
    private Runnable mAppLoadingStepStartDownloadService = new Runnable() {
        @Override
        public void run() {
            DownloadServiceHelper.bindDownloadService(MainActivity.this, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    notifyAppLoadingStepSuccessContinue();
                }
                @Override
                public void onServiceDisconnected(ComponentName name) {}
            });
        }
    };

    private Runnable mAppLoadingStepParseAppConfig = new Runnable() {
        @Override
        public void run() {
            // A new parser for each run; it is released in its own callback once the results are
            // read.
            final AppConfigParser appConfigParser = new AppConfigParser(MainActivity.this);
            appConfigParser.setUri(getAppConfigUri());
            appConfigParser.addParserListener(new Parser.ParserListener() {
                @Override
                public void onParserPostExecute(Parser parser, Parser.ParseResult parseResult) {
                    // The parse finishes asynchronously and may arrive after the activity started
                    // finishing. In that case the results are not stored and no step message is
                    // sent; the parser is released either way.
                    if (!isFinishing()) {
                        // The callback must belong to the parser created above.
                        Assert.assertSame(parser, appConfigParser);
                        if (parseResult == Parser.ParseResult.SUCCESS) {
                            // The station list, application bundle and empty station are all
                            // replaced together, and only on a successful parse.
                            mStationBundleList = appConfigParser.getStationBundleList();
                            mApplicationBundle = appConfigParser.getApplicationBundle();
                            mEmptyStationBundle = appConfigParser.getEmptyStationBundle();
                            if (mApplicationBundle != null) {
                                // An optional language code in the app config switches the
                                // activity locale through setLocale.
                                String appLanguage = mApplicationBundle.getString("Language_ISO639-1");
                                if (appLanguage != null) {
                                    setLocale(appLanguage);
                                }
                            }
                            // Passes the app config to the player so it has it before any station
                            // is set.
                            if (mStationPlayer != null) {
                                mStationPlayer.setAppConfig(mApplicationBundle);
                            }
                            notifyAppLoadingStepSuccessContinue();
                        }
                        else {
                            // The parse result's string id goes into message 2 and is shown in the
                            // error dialog.
                            notifyAppLoadingStepFailed(parseResult.getStringResId());
                        }
                    }
                    // Released only after the getters above have read their bundles, and on every
                    // path, including when the activity is finishing.
                    appConfigParser.release();
                }
            });
            // Returns at once; loading resumes from onParserPostExecute.
            appConfigParser.parseAsync();
        }
    };

    /**
     * Last loading step; it needs the station list, so it runs after the config parse step.
     */
    private Runnable mAppLoadingStepLoadFirstStation = new Runnable() {
        @Override
        public void run() {
            // The splash is removed before the station is set, so the loading frame is free again.
            removeSplashFragment();

            Bundle firstStation = getFirstStationBundle();
            // Copies the AutoStart flag from the launching intent onto the chosen bundle before
            // the player receives that bundle in setActiveStation.
            addStationExtra(getIntent(), firstStation);
            // As the first station change, this calls onFirstStationSet instead of notifying
            // listeners.
            setActiveStation(firstStation);
            // This continue makes the handler reach its final branch, which ends loading.
            notifyAppLoadingStepSuccessContinue();
        }

        /**
         * @return The only station if there is just one, otherwise the station from the intent,
         * the saved station or the empty station.
         */
        private Bundle getFirstStationBundle() {
            Bundle stationBundle;
            // The config must hold at least one station.
            Assert.assertTrue("No station found in the config file.", (getStationCount() != 0));

            // With exactly one station, the intent and the saved id are ignored.
            if (getStationCount() == 1) {
                stationBundle = mStationBundleList.get(0);
            }
            else {
                // Try with a station included in the Intent
                stationBundle = getExtraStation(getIntent());
                if (stationBundle == null) {
                    // Try with the saved station Id
                    stationBundle = getSavedStationBundle();
                    // Use an empty station
                    if (stationBundle == null) {
                        // Example: an intent with an Id that matches no station and no saved id
                        // both give null, so the empty station is used.
                        stationBundle = mEmptyStationBundle;
                    }
                }
            }
            return stationBundle;
        }

        /** Removes the splash screen fragment. */
        private void removeSplashFragment()
        {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // Finds whatever fragment currently occupies the loading frame.
                Fragment previousFragment = fragmentManager.findFragmentById(mLoadingFrame.getId());
                // Nothing to remove when the splash transaction was rejected.
                if (previousFragment == null) {
                    return;
                }
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(previousFragment);
                ft.commit();
            }
            catch (IllegalStateException e){
                // Ignore the transaction failure
            }
        }
    };

    //---------------------------------------------------------------------------------------------
    // Activity events
    //---------------------------------------------------------------------------------------------

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routes the volume keys to the music stream and turns off HTTP keep-alive before anything
        // else starts.
        setGlobalProperties();

        // Create the station player
        mStationPlayer = new StationPlayer(this);

        // Create a frame to be used by the loading screens.
        mLoadingFrame = new FrameLayout(this);
        // The frame gets a fixed id because the fragment transactions and findFragmentById address
        // it by id; no other view in the layout may use this id.
        mLoadingFrame.setId(45341);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // During loading the frame is the whole content view.
        setContentView(mLoadingFrame, layoutParams);

        // List the UI "loading" steps that will be executed.
        final ArrayList<Runnable> appLoadingSteps = new ArrayList<Runnable>();
        // Steps run in list order, so the station list is parsed before the first-station step
        // reads it.
        appLoadingSteps.add(createAppLoadingStepSplash());
        appLoadingSteps.add(mAppLoadingStepStartDownloadService);
        appLoadingSteps.add(mAppLoadingStepParseAppConfig);
        appLoadingSteps.add(mAppLoadingStepLoadFirstStation);

        // Define the messages handled when the UIHandler is called
        Handler.Callback appLoadingCallback = new Handler.Callback() {
            // Index of the next step to run; it lives in the callback, so it persists across
            // messages.
            private int mStepIdx = 0;
            @Override
            public boolean handleMessage(Message msg) {
                // Message codes: 0 runs the next step, 1 finishes the activity, 2 shows an error
                // dialog whose arg1 is a string resource id.
                switch ( msg.what ) {
                    case 0: // Step success, continue
                        // Trace with four steps: the message from onCreate runs step 0 and sets
                        // the index to 1, and so on; after step 3 continues, the index is 4, which
                        // equals the size, so the else branch ends loading.
                        if (mStepIdx < appLoadingSteps.size()) {
                            Runnable nextStep = appLoadingSteps.get(mStepIdx);
                            mStepIdx++;
                            // Posting instead of calling run directly makes each step run in a
                            // later turn of the looper, after handleMessage has returned.
                            mAppLoadingHandler.post(nextStep);
                        }
                        else {
                            // Final step!
                            mAppLoadingHandler = null;
                            // With the handler nulled and the list cleared, any later notify call
                            // is a no-op.
                            appLoadingSteps.clear();
                        }
                        break;

                    case 1: // Exit the app
                        finish();
                        break;

                    case 2: // Error dialog
                        // The dialog cannot be cancelled, so OK, which finishes the activity, is
                        // the only way out.
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.setTitle(R.string.utilLib_error);

                        // Fallback text used when arg1 is not a valid string resource.
                        String msgStr = getResources().getString(R.string.utilLib_error_unknown);
                        try {
                            msgStr = getResources().getString(msg.arg1);
                        }
                        catch (Resources.NotFoundException e) {
                            Log.w(TAG, "Unknown app loading error string with id: " + msg.arg1);
                        }

                        dialogBuilder.setMessage(msgStr);
                        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        });

                        dialogBuilder.show();
                        break;
                }
                // Every message is marked handled, including codes not listed in the switch.
                return true;
            }
        };

        // Built on the thread running onCreate, so every step runs on the UI thread.
        mAppLoadingHandler = new Handler(appLoadingCallback);
        // Starts the chain with the first step.
        notifyAppLoadingStepSuccessContinue();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Extra station (change the current station if an Id is included in the extras)
        Bundle stationBundle = getExtraStation(intent);
        if (stationBundle != null) {
            // The AutoStart flag is copied before the switch, so the player sees it with the new
            // bundle.
            addStationExtra(intent, stationBundle);
            setActiveStation(stationBundle);
            // A new station has no active widget: show its widget 0, as at start. A station list
            // on screen has already shown it, and the same station keeps its widget.
            if (mActiveWidgetIdx == -1) {
                setActiveWidgetFromIdx(0);
            }
        }
    }

    //=============================================================================================
    // Activity events
    //=============================================================================================

    @Override
    protected void onDestroy() {

        // Unbind the download service.
        DownloadServiceHelper.unbindDownloadService(this);

        // Release the StationPlayer
        if (mStationPlayer != null) {
            // The player is released before the listener lists are dropped and before
            // super.onDestroy.
            mStationPlayer.release();
            mStationPlayer = null;
        }

        // Release the listeners lists.
        if (mOnStationChangedListeners != null) {
            mOnStationChangedListeners.clear();
            mOnStationChangedListeners = null;
        }

        if (mOnStationListChangedListeners != null) {
            mOnStationListChangedListeners.clear();
            mOnStationListChangedListeners = null;
        }

        if (mOnWidgetChangedListeners != null) {
            mOnWidgetChangedListeners.clear();
            mOnWidgetChangedListeners = null;
        }

        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (mStationPlayer != null) {
            // Tells the player the app is back in the foreground each time the activity resumes.
            mStationPlayer.onApplicationForeground();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saves the active station id on every pause, so the next launch can restore it through
        // getSavedStationBundle.
        saveActiveStation();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the chosen locale each time the window regains focus.
        if (hasFocus) {
            updateLocale();
        }
    }

    /**
     * Intercept and handle the Back and Menu keys.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        FragmentManager fm = getSupportFragmentManager();

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first closes a visible main menu.
                MainMenuWidget mainMenuWidget = MainMenuWidget.getMainMenuWidget(fm);
                if (mainMenuWidget != null && mainMenuWidget.isVisible()) {
                    try {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.hide(mainMenuWidget);
                        ft.commit();
                    }
                    catch (IllegalStateException e) {
                    }
                    // The key is consumed even if the hide commit threw.
                    return true;
                }
                else if (mStationPlayer != null && fm.getBackStackEntryCount() == 0) {
                    // Main activity
                    switch (mStationPlayer.getState()) {
                        case BUFFERING:
                        case CONNECTING:
                        case STARTED:
                            // Keep running in background.
                            moveTaskToBack(true);
                            return true;
                    }
                }
                break;

            case KeyEvent.KEYCODE_MENU:
                mainMenuWidget = MainMenuWidget.getMainMenuWidget(fm);
                if(mainMenuWidget != null) {
                    // Menu toggles the main menu when one exists; otherwise the key goes to the
                    // default handling.
                    mainMenuWidget.toggleMainMenuVisibility(this);
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    //=============================================================================================
    // Callbacks
    //=============================================================================================

    @Override
    public void onStationChanged(StationPlayer stationPlayer, Bundle stationBundle) {
        // Does nothing further while the activity is finishing.
        if (isFinishing()) {
            return;
        }
    }


    /** Called when the current station has changed. */
    public void onStationChanged(MainActivity activity, Bundle stationBundle){}


    //=============================================================================================
    // Internal tools
    //=============================================================================================

    protected void notifyAppLoadingStepSuccessContinue() {
        // The guard makes calls after loading ends, or while the activity is finishing, do
        // nothing.
        if (!isFinishing() && (mAppLoadingHandler != null)) {
            mAppLoadingHandler.sendEmptyMessage(0);
        }
    }

    protected void notifyAppLoadingStepFailed(int msgStringId) {
        if (!isFinishing() && (mAppLoadingHandler != null)) {
            // Builds a message with what set to 2 and arg1 set to the string id, as the error
            // branch of the handler expects.
            Message msg = mAppLoadingHandler.obtainMessage(2, msgStringId, 0);
            mAppLoadingHandler.sendMessage(msg);
        }
    }


    //=============================================================================================
    // App config
    //=============================================================================================

    /** @return The Uri of the app config file. */
    public Uri getAppConfigUri() {
        // Asks the subclass for the config Uri with offlineMode set to false.
        return getAppConfig(false);
    }

    public Bundle getApplicationBundle() {
        return mApplicationBundle;
    }

    //=============================================================================================
    // Custom setting
    //=============================================================================================

    private void setGlobalProperties() {
        // Use the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Disable HTTP Keep Alive.
        System.setProperty("http.keepAlive", "false");
    }


    public void setLocale(String localeStr) {
        // Only a change of language code rebuilds the locale; example: with the locale already fr,
        // setLocale("fr") does nothing, while setLocale("en") creates a new Locale and applies it.
        if (localeStr != null && (mLocale == null || !mLocale.getLanguage().equals(localeStr))) {
            mLocale = new Locale(localeStr);
            updateLocale();
        }
    }

    private void updateLocale() {
        if (mLocale != null) {
            // Writes the locale into the base context's resource configuration, so resources
            // loaded afterwards use that language.
            Configuration config = getBaseContext().getResources().getConfiguration();
            config.locale = mLocale;
            getBaseContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    //=============================================================================================
    // Radio stations
    //=============================================================================================

    public StationPlayer getStationPlayer() {
        return mStationPlayer;
    }


    public int getStationCount() {
        // Null-safe, so it returns 0 before the config is parsed.
        return mStationBundleList == null ? 0 : mStationBundleList.size();
    }


    public boolean isSingleStation() {
        return (getStationCount() == 1);
    }


    public ArrayList<Bundle> getStationBundleList() {
        return mStationBundleList;
    }


    public Bundle getStationBundleFromStationId(String stationId) {
        // Returns null for a null or empty id or before the list exists; the scan is linear, and
        // the first bundle with a matching Id wins.
        if (mStationBundleList != null && stationId != null && !StringUtil.isEmpty(stationId)) {
            for (Bundle bundle : mStationBundleList) {
                if (bundle.getString("Id").equals(stationId)) {
                    return bundle;
                }
            }
        }
        return null;
    }


    public Bundle getActiveStationBundle() {
        return mStationBundle;
    }


    public void setActiveStation(Bundle stationBundle) {
        // The check compares references, so a different bundle with equal contents still counts as
        // a change, and setting the same bundle again does nothing.
        if (mStationBundle != stationBundle) {
            mStationBundle = stationBundle;

            if (mStationPlayer != null) {
                // The player loads the station asynchronously; this method returns before loading
                // finishes.
                mStationPlayer.setStationAsync(stationBundle);
            }

            // Each station change drops the active widget; callers choose a widget afterwards.
            mActiveWidgetIdx = -1;

            // The first station change goes only to onFirstStationSet, and later changes go to
            // notifyStationChanged.
            if (mFirstStationChange) {
                mFirstStationChange = false;
                onFirstStationSet(stationBundle);
            }
            else {
                notifyStationChanged(stationBundle);
            }
        }
    }


    /**
     * @return The station bundle saved by a previous app execution, null if none was found.
     */
    private Bundle getSavedStationBundle() {
        // The preferences file is named after the concrete subclass (TAG uses getClass()), so
        // renaming the subclass loses the saved station.
        // Returns null when no station id was saved or the saved id no longer matches a configured
        // station.
        Bundle savedStationBundle = null;
        // Reads the id stored under LastStationId by saveActiveStation.
        String savedStationId = getSharedPreferences(TAG, Context.MODE_PRIVATE).getString("LastStationId", null);
        if (savedStationId != null) {
            savedStationBundle = getStationBundleFromStationId(savedStationId);
        }
        return savedStationBundle;
    }

    private void saveActiveStation() {
        if (mStationBundle != null) {
            // Only the station id is stored; the bundle is rebuilt from the config on the next
            // start.
            String id = mStationBundle.getString("Id");
            SharedPreferences settings = getSharedPreferences(TAG, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("LastStationId", id);
            // commit writes synchronously and reports whether the write succeeded.
            boolean success = editor.commit();
            Assert.assertTrue(success);
        }
    }


    //=============================================================================================
    // OnStationChangedListener
    //=============================================================================================

    /** Kept in mOnStationListChangedListeners, which onDestroy clears. */
    public static interface OnStationListChangedListener {
    }


    /**
     * Receives every station change after the first one.
     */
    public static interface OnStationChangedListener {
        public void onStationChanged(MainActivity activity, Bundle stationBundle);
    }


    public void addOnStationChangedListener(OnStationChangedListener listener) {
        if (mOnStationChangedListeners == null) {
            mOnStationChangedListeners = new ArrayList<OnStationChangedListener>();
        }

        // A listener that is already registered (by equals) is not added twice.
        if (!mOnStationChangedListeners.contains(listener)) {
            mOnStationChangedListeners.add(listener);
        }
    }

    public void removeOnStationChangedListener(OnStationChangedListener listener) {
        if (mOnStationChangedListeners != null) {
            mOnStationChangedListeners.remove(listener);
        }
    }


    private void notifyStationChanged(Bundle stationBundle) {
        if (isFinishing()) {
            return;
        }

        // The activity's own hook runs before the registered listeners.
        onStationChanged(MainActivity.this, stationBundle);

        if (mOnStationChangedListeners != null) {
            // Iterates over a copy, so a listener that adds or removes listeners during dispatch
            // does not change this loop.
            ArrayList<OnStationChangedListener> listenersCopy = (ArrayList<OnStationChangedListener>)mOnStationChangedListeners.clone();
            int numListeners = listenersCopy.size();
            for(int i=0; i<numListeners; i++) {
                listenersCopy.get(i).onStationChanged(this, stationBundle);
            }
        }
    }


    //=============================================================================================
    // OnWidgetChangedListener
    //=============================================================================================

    public static interface OnWidgetChangedListener {
        public void onWidgetChanged(MainActivity activity, Bundle widgetBundle);
    }


    public void addOnWidgetChangedListener(OnWidgetChangedListener listener) {
        if (mOnWidgetChangedListeners == null) {
            mOnWidgetChangedListeners = new ArrayList<OnWidgetChangedListener>();
        }

        if (!mOnWidgetChangedListeners.contains(listener)) {
            mOnWidgetChangedListeners.add(listener);
        }
    }


    public void removeOnWidgetChangedListener(OnWidgetChangedListener listener) {
        if (mOnWidgetChangedListeners != null) {
            mOnWidgetChangedListeners.remove(listener);
        }
    }


    protected void notifyWidgetChanged(Bundle widgetBundle) {
        // Nothing is sent while the activity is finishing or when no listener has been added.
        if (mOnWidgetChangedListeners == null || isFinishing()) {
            return;
        }

        // Dispatches over a copy, as notifyStationChanged does.
        ArrayList<OnWidgetChangedListener> listenersCopy = (ArrayList<OnWidgetChangedListener>)mOnWidgetChangedListeners.clone();
        int numListeners = listenersCopy.size();
        for(int i=0; i<numListeners; i++) {
            listenersCopy.get(i).onWidgetChanged(this, widgetBundle);
        }
    }


    //=============================================================================================
    // Widgets
    //=============================================================================================

    public ArrayList<Bundle> getWidgetBundleList() {
        Bundle stationBundle = getActiveStationBundle();
        // The widgets of a station are stored under WidgetList; the result is null when no station
        // is active.
        return (stationBundle == null) ? null : stationBundle.<Bundle>getParcelableArrayList("WidgetList");
    }


    public Bundle getActiveWidgetBundle() {
        ArrayList<Bundle> widgetBundleList = getWidgetBundleList();
        // Example: with three widgets, an index of -1 or 3 gives null, and 0 through 2 give that
        // widget.
        return (widgetBundleList == null || mActiveWidgetIdx < 0 || mActiveWidgetIdx >= widgetBundleList.size()) ?
                null : widgetBundleList.get(mActiveWidgetIdx);
    }


    public int getActiveWidgetIdx() {
        return mActiveWidgetIdx;
    }


    public static Widget createWidgetFragment(Context context, Bundle widgetBundle) {
        if (widgetBundle != null) {
            try {
                String className = widgetBundle.getString("Class");
                // The fragment class is named by the Class entry, and the widget bundle becomes
                // the fragment's arguments.
                return (Widget) Fragment.instantiate(context, className, widgetBundle);
            }
            catch (Fragment.InstantiationException e) {
                // Instantiation failures are reported through Assert.fail.
                Assert.fail(e);
            }
        }
        return null;
    }


    //=============================================================================================
    // Intent "Extra"
    //=============================================================================================

    private Bundle getExtraStation(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Try with a station Id included in the Intent
            String alarmStationId = extras.getString("Id");

            // An Id that matches no configured station is treated like no Id.
            if (alarmStationId != null) {
                Bundle stationBundle = getStationBundleFromStationId(alarmStationId);
                if (stationBundle != null) {
                    return stationBundle;
                }
            }
        }
        return null;
    }

    /**
     * Transfer specific intent extra (e.g. the auto start flag) to a station bundle.
     */
    private void addStationExtra(Intent intent, Bundle stationBundle) {
        Bundle extras = intent.getExtras();
        if (extras != null && stationBundle != null) {
            // A missing flag reads as false, and only true is copied, so an intent never clears an
            // AutoStart already set on the bundle.
            boolean intentRequestedAutoStart = extras.getBoolean("AutoStart");
            if (intentRequestedAutoStart) {
                stationBundle.putBoolean("AutoStart", intentRequestedAutoStart);
            }
        }
    }


    //=============================================================================================
    // Abstract methods
    //=============================================================================================

    /** @return The Uri of the app config file. */
    abstract protected Uri getAppConfig(boolean offlineMode);

    /** Called when loading is done and the first station is set. */
    abstract protected void onFirstStationSet(Bundle stationBundle);

    /** Set the active widget from its index in the array. */
    public abstract void setActiveWidgetFromIdx(int widgetIdx);

}
