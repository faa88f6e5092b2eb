/*
 * Runs a bound and started Android service that plays one audio stream at a time through
 * android.media.MediaPlayer. A client binds, then calls play() with a Bundle; doStart() requests
 * audio focus, goes to the foreground with a notification, holds a Wi-Fi lock, adds tracking query
 * parameters to the stream URI and, for FLV containers, routes the URI through a local streaming
 * proxy. The player's lifecycle is tracked in mAndroidPlayerState, and each change is turned into
 * the library's MediaPlayer.State events for registered listeners. Audio focus changes (or phone
 * calls before Android 2.2) duck, mute, release or restart playback, and mStartRequested records
 * whether a restart is wanted.
 */
package com.brivalor.media;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.brivalor.data.MediaStreamBundle;
import com.brivalor.net.streaming.proxy.Proxy;
import com.brivalor.net.streaming.proxy.ProxyFactory;
import com.brivalor.net.streaming.proxy.decoder.StreamContainerDecoder;
import com.brivalor.net.streaming.proxy.server.http.HttpServer;
import com.brivalor.net.streaming.proxy.server.rtsp.RtspServer;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;
import com.brivalor.util.TrackingUtil;
import com.brivalor.widget.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Random;

final public class StreamingPlayerService extends Service implements android.media.MediaPlayer.OnCompletionListener, android.media.MediaPlayer.OnErrorListener, android.media.MediaPlayer.OnInfoListener, android.media.MediaPlayer.OnPreparedListener, StreamContainerDecoder.MetaDataDecodedListener {

    private static final String TAG = StreamingPlayerService.class.getSimpleName();

    /**
     * Chosen once when the class loads, from a random seeded with the load time, so every
     * notification posted or updated by this service instance shares the same id and replaces the
     * previous one.
     */
    private static final int NOTIFICATION_ID = new Random((new Date()).getTime()).nextInt();

    // Listeners
    // Handler | Post a runnable to the main thread
    Handler mUiThreadHandler;

    /**
     * Receives the library-level states mapped in onAndroidMediaPlayerStateChanged, such as
     * CONNECTING, BUFFERING, STARTED, STOPPING, STOPPED and ERROR.
     */
    public interface OnStateChangedListener {
        void onStateChanged(MediaPlayer.State newState);
    }

    /**
     * Called on the thread of mUiThreadHandler with metadata the stream decoder extracted; source
     * is this service.
     */
    public interface OnMetaDataReceivedListener {
        void onMetaDataReceived(StreamingPlayerService source, Map<String, Object> metaData);
    }

    // Notification
    private NotificationManager  mNotificationManager;
    /**
     * Stays null when onCreate finds no launch intent; every notification method checks for null
     * and then does nothing.
     */
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * Opens the app's launch activity when the user taps the playback notification.
     */
    private PendingIntent mBringToFrontPendingIntent;

    // AudioManager
    private AudioManager         mAudioManager;

    // State
    private  ArrayList<OnStateChangedListener> mOnStateChangedListeners = new ArrayList<OnStateChangedListener>();
    /**
     * Created lazily by addOnMetaDataReceivedListener, so it is null until the first listener
     * registers.
     */
    private ArrayList<OnMetaDataReceivedListener> mOnMetaDataReceivedListener;
    /**
     * Non-null only between doStart creating a player and doRelease or onError releasing it.
     */
    private android.media.MediaPlayer mAndroidPlayer = null;
    /**
     * Last recorded lifecycle state; doStart only proceeds from ERROR, IDLE or RELEASED, so a
     * second play() while preparing or playing is logged and ignored.
     */
    private AndroidPlayerState mAndroidPlayerState = AndroidPlayerState.IDLE;
    /**
     * Replaced by createWifiLock on each start; released fully in doRelease and onError.
     */
    private WifiManager.WifiLock mWifiLock;
    /**
     * True from play() until stop() or onDestroy; focus regain, call end and
     * onApplicationForeground restart playback only while it is set.
     */
    private boolean mStartRequested = false;

    // Audio Focus
    private Object  mAudioFocusListener;
    /**
     * Null until onCreate sets INITIALIZATION or UNSUPPORTED; it then drives both focus requests
     * and the volume chosen in updateVolume.
     */
    private AudioFocus mAudioFocus;

    // Used for Android versions < 2.2
    private PhoneStateListener mPhoneStateListener;

    // Media info once start is called
    private Bundle mMediaStreamBundle;

    // Streaming proxy (Some containers need a proxy to work properly)
    private Proxy mStreamingProxy;

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();


    /**
     * Lets a client in the same process bind and call the service's public methods directly on the
     * returned instance.
     */
    public class LocalBinder extends Binder {
        public StreamingPlayerService getService() {
            return StreamingPlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Created in onCreate, which runs on the main thread, so this handler posts decoder
        // metadata callbacks to that thread.
        mUiThreadHandler = new Handler();

        // Get the intent that brings the application to front
        final PackageManager pm = getPackageManager();
        // Returning here skips notification, audio focus and phone listener setup entirely.
        if ((pm == null) || (getApplicationContext() == null))
            return;
        final Intent bringToFrontIntent = pm.getLaunchIntentForPackage(getPackageName());
        if (bringToFrontIntent != null) {
            bringToFrontIntent.setAction(Intent.ACTION_MAIN);
            // FLAG_UPDATE_CURRENT reuses any matching pending intent and refreshes its extras
            // instead of creating a second one.
            mBringToFrontPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, bringToFrontIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Setup our notification
            mNotificationBuilder = new NotificationCompat.Builder(this);
            mNotificationBuilder.setContentTitle(getAppName());
            mNotificationBuilder.setContentIntent(mBringToFrontPendingIntent);
            mNotificationBuilder.setSmallIcon(R.drawable.medialib_ic_status_playing);

            // Monitor audio focus if possible (Audio focus is not supported in Android < 2.2)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                // INITIALIZATION means focus has not been requested yet, so tryToGetAudioFocus
                // will ask for it on the first start.
                mAudioFocus = AudioFocus.INITIALIZATION;
                initAudioFocusListener();
            }
            else {
                // Used for Android versions < 2.2
                mAudioFocus = AudioFocus.UNSUPPORTED;

                // Substitutes for audio focus: a ringing or answered call releases the player, and
                // the return to idle restarts it if a start is still requested.
                mPhoneStateListener = new PhoneStateListener() {

                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                        switch (state) {
                            case TelephonyManager.CALL_STATE_RINGING:
                            case TelephonyManager.CALL_STATE_OFFHOOK:
                                doRelease();
                                break;
                            case TelephonyManager.CALL_STATE_IDLE:
                                if (mStartRequested)
                                    doStart();
                                break;
                        }
                    }
                };

                // Unregistered with LISTEN_NONE in onDestroy.
                final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    /**
     * Used when focus comes back or the app returns to the foreground. If the player is still
     * playing (focus was only muted or ducked), it restores the notification text and full volume;
     * otherwise the player was released and doStart builds a new one.
     */
    private void doResume() {
        // Check the player state (Play was probably requested by was waiting for focus)
        if (mStartRequested) {
            // Continue a resume that was waiting for focus.
            if ((mAndroidPlayer != null) && mAndroidPlayer.isPlaying()) {
                doNotification(R.string.mediaLib_playerState_started);
                updateVolume();
            }
            else {
                // Start not done yet
                doStart();
            }
        }
    }

    /**
     * Built only on Android 2.2 or later; stored as Object so the field type does not reference
     * the newer listener class on older releases.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private void initAudioFocusListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // Transient losses keep the player running at reduced or zero volume, while a
            // permanent loss releases it but leaves mStartRequested set so a later gain or
            // foreground event can restart.
            mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            Log.i(TAG, "onAudioFocusChange: AUDIOFOCUS_GAIN");
                            mAudioFocus = AudioFocus.FOCUS;
                            doResume();
                            break;

                        // Ducking: updateVolume sets 0.1 on both channels, so playback stays
                        // audible underneath the other app.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            Log.i(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                            mAudioFocus = AudioFocus.LOW_VOLUME;
                            updateVolume();
                            break;

                        // Volume drops to 0.0 but the stream keeps playing, which lets
                        // AUDIOFOCUS_GAIN resume instantly through doResume.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            Log.i(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT");
                            mAudioFocus = AudioFocus.MUTE;
                            doNotification(R.string.mediaLib_playerState_paused);
                            updateVolume();
                            break;

                        // FOCUS_LOST also blocks doStart until a new focus request is granted.
                        case AudioManager.AUDIOFOCUS_LOSS:
                            Log.i(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS");
                            mAudioFocus = AudioFocus.FOCUS_LOST;
                            doNotification(R.string.mediaLib_playerState_paused);
                            doRelease();
                            break;
                    }
                }
            };
        }
    }

    /**
     * Every bind gets the same LocalBinder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /*
     * We want this service to continue running until it is explicitly stopped, so return sticky.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion,
     * which would otherwise restart the stream.
     */
    public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "onError - what: " + what + " extra: " + extra);
        // A bound client keeps the service alive after stopSelf, so the errored player and the
        // Wi-Fi lock are released here; a new play() makes new ones.
        mp.release();
        mAndroidPlayer = null;
        if (mWifiLock != null) {
            while (mWifiLock.isHeld())
                mWifiLock.release();
        }
        // Switches the recorded state to ERROR, which lets a later doStart begin again, and sends
        // ERROR to state listeners.
        onAndroidMediaPlayerStateChanged(AndroidPlayerState.ERROR);
        stopSelf();
        return true;
    }

    @Override
    public void onDestroy() {
        // Focus is abandoned before release so the focus listener cannot react to this service's
        // own teardown.
        giveUpAudioFocus();
        doRelease();
        mStartRequested = false;
        // Removes the foreground notification; cancelAll then clears any notification posted later
        // through notify.
        stopForeground(true);
        mNotificationManager.cancelAll();
        mAudioFocusListener = null;
        if (mPhoneStateListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        super.onDestroy();
    }

    /**
     * The lock keeps Wi-Fi running at full power while the screen is off. An
     * UnsupportedOperationException is only logged and playback continues without a lock; any
     * other exception goes to Assert.fail.
     */
    private void createWifiLock(){
        try {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "tritonWifiLock");
            mWifiLock.acquire();
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, "Acquire Wifi lock exception: " + e);
        }
        catch (Exception e) {
            Assert.fail(e);
        }
    }

    /**
     * Starts a new player only from ERROR, IDLE or RELEASED. It requires mMediaStreamBundle with a
     * "MediaUri" parcelable, and ends with the player preparing asynchronously; onPrepared then
     * actually starts playback.
     */
    private void doStart() {
        if ((mAndroidPlayerState == AndroidPlayerState.ERROR) ||
            (mAndroidPlayerState == AndroidPlayerState.IDLE) ||
            (mAndroidPlayerState == AndroidPlayerState.RELEASED)) {
            try {
                if (mMediaStreamBundle == null) {
                    Assert.fail();
                } else {
                    // A denied first request leaves mAudioFocus at INITIALIZATION, which does not
                    // block the start; only FOCUS_LOST does.
                    tryToGetAudioFocus();
                    if (mAudioFocus != AudioFocus.FOCUS_LOST) {
                        // Drops any earlier foreground notification before posting the new
                        // buffering one.
                        stopForeground(true);
                        setUpAsForeground();

                        // Acquire the wifi lock
                        createWifiLock();

                        Uri uri = mMediaStreamBundle.getParcelable("MediaUri");
                        if (uri == null) {
                            Assert.fail();
                        } else {

                            Uri.Builder uriBuilder = uri.buildUpon();

                            String uuid = TrackingUtil.getLsidUuid(this);
                            uriBuilder.appendQueryParameter("uuid", uuid);
                            uriBuilder.appendQueryParameter("banners", "300x50,320x50");
                            TrackingUtil.appendLocationParams(this, uriBuilder);
                            String uriStr = uriBuilder.build().toString();


                            Log.d(TAG, "Starting stream: " + uriStr);

                            // Start streaming proxy
                            if (isUsingStreamingProxy()) {
                                createStreamingProxy();
                                // The proxy returns a local address for the player to read from
                                // instead of the remote one, or null when it cannot start.
                                uriStr = mStreamingProxy.startAsync(uriStr);
                            }

                            // On this path the recorded player state stays unchanged; listeners
                            // get ERROR directly.
                            if (uriStr == null) {
                                Log.e(TAG, "doStart - failed so start streaming proxy");
                                notifyOnStateChangedListeners(MediaPlayer.State.ERROR);
                            } else {
                                // Start stream
                                mAndroidPlayer = new android.media.MediaPlayer();
                                // Set before setDataSource and prepareAsync, as MediaPlayer
                                // requires for the stream type.
                                mAndroidPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                mAndroidPlayer.setOnCompletionListener(this);
                                mAndroidPlayer.setOnErrorListener(this);
                                mAndroidPlayer.setOnPreparedListener(this);
                                mAndroidPlayer.setOnInfoListener(this);
                                // Keeps the CPU awake during playback.
                                mAndroidPlayer.setWakeMode(getApplicationContext(), android.os.PowerManager.PARTIAL_WAKE_LOCK);
                                mAndroidPlayer.setDataSource(uriStr);
                                // Asynchronous so connecting to the network stream does not block
                                // the calling thread; completion arrives in onPrepared.
                                mAndroidPlayer.prepareAsync();
                                // The two transitions send CONNECTING and then BUFFERING to state
                                // listeners.
                                onAndroidMediaPlayerStateChanged(AndroidPlayerState.INITIALIZED);
                                onAndroidMediaPlayerStateChanged(AndroidPlayerState.PREPARING);
                            }
                        }
                    }
                }
            }
            catch(IOException e) {
                Assert.fail(e);
            }
            catch(IllegalStateException e) {
                Assert.fail(e);
            }
        } else {
            Log.w(TAG, "doStart() called in state: " + androidMediaPlayerStateToString(mAndroidPlayerState));
        }
    }

    /**
     * Undoes doStart: drops all holds on the Wi-Fi lock, releases the player, stops the proxy and
     * records RELEASED. Because state changes are deduplicated, calling it repeatedly sends
     * STOPPING and STOPPED only once.
     */
    private void doRelease() {
        // A lock can be acquired more than once, so it is released until no hold remains.
        if(mWifiLock != null) {
            while(mWifiLock.isHeld())
                mWifiLock.release();
        }
        if (mAndroidPlayer != null) {
            // release() is valid in every state, also while the player is still preparing.
            mAndroidPlayer.release();
            mAndroidPlayer = null;
        }

        if(mStreamingProxy != null)
            mStreamingProxy.stop();

        // Listeners receive STOPPING and then STOPPED.
        onAndroidMediaPlayerStateChanged(AndroidPlayerState.RELEASED);
    }

    /**
     * Release then start turns a finished stream into a reconnect with the same bundle; doStart
     * accepts the RELEASED state that doRelease just set.
     */
    public void onCompletion(android.media.MediaPlayer player) {
        doRelease();
        // Play the stream again.
        doStart();
    }

    /**
     * Ignores a callback that arrives after doRelease has cleared mAndroidPlayer.
     */
    public void onPrepared(android.media.MediaPlayer player) {
        if (mAndroidPlayer != null) {
            Assert.assertNotNull(mAndroidPlayer);
            onAndroidMediaPlayerStateChanged(AndroidPlayerState.PREPARED);
            // Applies the current focus volume before start, so a ducked or muted state is
            // honoured from the first sample.
            updateVolume();
            mAndroidPlayer.start();

            doNotification(R.string.mediaLib_playerState_started);
            onAndroidMediaPlayerStateChanged(AndroidPlayerState.STARTED);

            // Tells the proxy that audio output has begun.
            if(isUsingStreamingProxy())
                mStreamingProxy.audioPlaybackDidStart();

        }
    }

    /**
     * Info events are only logged; returning true marks them handled.
     */
    public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "onInfo what=" + what + ", extra=" + extra);
        return true;
    }

    @SuppressLint("NewApi")
    private void tryToGetAudioFocus() {

        // Skips the request when focus is already held or cannot be requested on this Android
        // version.
        if (mAudioFocus == AudioFocus.FOCUS || mAudioFocus == AudioFocus.UNSUPPORTED)
            return;

        // Requests long-term focus on the music stream; the answer to the request only updates
        // mAudioFocus when granted.
        int result = mAudioManager.requestAudioFocus((AudioManager.OnAudioFocusChangeListener) mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocus = AudioFocus.FOCUS;
        }
    }

    /**
     * Abandons only focus that is actually held, so stop() and onDestroy can call it at any time.
     */
    @SuppressLint("NewApi")
    private void giveUpAudioFocus() {
        if (mAudioFocus == AudioFocus.FOCUS) {
            int result = mAudioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) mAudioFocusListener);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = AudioFocus.FOCUS_LOST;
            }
        }
    }

    /**
     * Maps the focus state to a linear volume: LOW_VOLUME gives 0.1, MUTE gives 0.0, and every
     * other state gives 1.0, applied equally to left and right.
     */
    private void updateVolume() {

        if (mAndroidPlayer != null) {
            // 0.0 to 1.0 the value is linear here.
            float volume;

            switch (mAudioFocus) {
                case LOW_VOLUME:
                    volume = 0.1f;
                    break;
                case MUTE:
                    volume = 0.0f;
                    break;
                default:
                    volume = 1.0f;
                    break;
            }

            mAndroidPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Records the new state and translates it into listener events. A repeated state returns
     * early, so listeners see each transition once; PREPARED, IDLE and STOPPED change the record
     * without sending anything.
     */
    private void onAndroidMediaPlayerStateChanged(AndroidPlayerState newState) {

        // Notify listeners only of a state changed.
        if (mAndroidPlayerState == newState)
            return;

        // Save the state
        mAndroidPlayerState = newState;

        Log.i(TAG, "Android MediaPlayer state changed: " + androidMediaPlayerStateToString(newState));

        switch (newState) {
            case IDLE:
                break;
            case INITIALIZED:
                notifyOnStateChangedListeners(MediaPlayer.State.CONNECTING);
                break;
            case STARTED:
                notifyOnStateChangedListeners(MediaPlayer.State.STARTED);
                break;
            // Two events are sent in order, so a listener sees the stop begin and finish.
            case RELEASED:
                notifyOnStateChangedListeners(MediaPlayer.State.STOPPING);
                notifyOnStateChangedListeners(MediaPlayer.State.STOPPED);
                break;
            case ERROR:
                notifyOnStateChangedListeners(MediaPlayer.State.ERROR);
                break;
            case PREPARING:
                notifyOnStateChangedListeners(MediaPlayer.State.BUFFERING);
                break;
            case PREPARED:
                break;
            case STOPPED:
                break;
            default:
                Assert.fail("Unknown android MediaPlayer state: " + newState);
        }
    }

    /**
     * Produces log text only; RELEASED is printed as "End", the name of that state in
     * MediaPlayer's lifecycle.
     */
    private final static String androidMediaPlayerStateToString(AndroidPlayerState state) {
        String stateStr;

        switch (state) {
            case IDLE:
                stateStr = "Idle";
                break;
            case INITIALIZED:
                stateStr = "Initialized";
                break;
            case PREPARING:
                stateStr = "Preparing";
                break;
            case PREPARED:
                stateStr = "Prepared";
                break;
            case STARTED:
                stateStr = "Started";
                break;
            case STOPPED:
                stateStr = "Stopped";
                break;
            case ERROR:
                stateStr = "Error";
                break;
            case RELEASED:
                stateStr = "End";
                break;
            default:
                stateStr = "Unknown";
                break;
        }
        return stateStr;
    }

    /**
     * Reads the label resource from the application info, the name shown for the app.
     */
    private String getAppName() {
        return getResources().getString(getApplicationInfo().labelRes);
    }

    /**
     * Posts the buffering message and makes the service a foreground service so Android is less
     * likely to kill it during playback.
     */
    private void setUpAsForeground() {
        updateNotificationMsg(R.string.mediaLib_playerState_buffering);
        if (mNotificationBuilder != null)
            startForeground(NOTIFICATION_ID, mNotificationBuilder.getNotification());
    }

    /**
     * Updates the text and posts the notification again under the same id.
     */
    private void doNotification(int resourceMsg) {
        updateNotificationMsg(resourceMsg);
        if(mNotificationBuilder != null)
            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.getNotification());
    }

    /**
     * Update notification text.
     *
     * @param resourceMsg string resource of the message to show
     */
    private void updateNotificationMsg(int resourceMsg) {

        final String notificationStr = getResources().getString(resourceMsg);

        if (mNotificationBuilder != null) {

            mNotificationBuilder.setContentText(notificationStr);
            mNotificationBuilder.setTicker(notificationStr);
            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.getNotification());
        }
    }

    /**
     * Stores the bundle and the start request before checking it, so a restart from focus or call
     * handling reuses this bundle.
     */
    public void play(Bundle mediaStreamBundle) {

        mStartRequested = true;
		mMediaStreamBundle = mediaStreamBundle;

        Assert.assertNotNull(mediaStreamBundle);
        Assert.assertNotNull(mediaStreamBundle.getParcelable("MediaUri"));

        Log.i(TAG, "PlayerService play: " + mediaStreamBundle);

        doStart();
    }

    /**
     * Clearing mStartRequested first stops focus regain, call end and foreground events from
     * restarting playback.
     */
    public void stop() {
        mStartRequested = false;
        giveUpAudioFocus();
        doRelease();
        stopForeground(true);
    }

    /**
     * Restarts playback only if a start is still requested, for example after a permanent focus
     * loss.
     */
    public void onApplicationForeground() {
        doResume();
    }

    /**
     * No duplicate check: a listener added twice receives each event twice.
     */
    public void addOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListeners.add(listener);
    }

    public void removeOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListeners.remove(listener);
    }

    /**
     * Iterates from the last index down, so listeners run in reverse order of registration and a
     * listener removing itself during the callback does not cause another to be skipped.
     */
    private void notifyOnStateChangedListeners(MediaPlayer.State newState) {
        // Use an indexed for instead of "for ... in" to avoid ConcurrentModificationException
        // if the collection is changed during the iteration.
        for (int i=mOnStateChangedListeners.size()-1 ; i >= 0 ; i--) {
            mOnStateChangedListeners.get(i).onStateChanged(newState);
        }
    }

    /**
     * Creates the list on first use and ignores a listener that is already registered.
     */
    public void addOnMetaDataReceivedListener(OnMetaDataReceivedListener listener) {

        if (mOnMetaDataReceivedListener == null)
            mOnMetaDataReceivedListener = new ArrayList<OnMetaDataReceivedListener>();

        if (!mOnMetaDataReceivedListener.contains(listener))
            mOnMetaDataReceivedListener.add(listener);
    }

    public void removeOnMetaDataReceivedListener(OnMetaDataReceivedListener listener) {
        if (mOnMetaDataReceivedListener != null) {
            mOnMetaDataReceivedListener.remove(listener);
        }
    }

    /**
     * The shallow copy fixes the set of listeners for this event; listeners added or removed
     * during the loop take effect from the next one.
     */
    private void notifyOnMetaDataReceived(StreamingPlayerService source, Map<String, Object> metaData) {

        // Iterate over a copy to avoid ConcurrentModificationException
        // if the collection is changed during the iteration.
        if (mOnMetaDataReceivedListener != null) {

            ArrayList<OnMetaDataReceivedListener> listenersCopy = (ArrayList<OnMetaDataReceivedListener>) mOnMetaDataReceivedListener.clone();

            int numListeners = listenersCopy.size();
            for (int i = 0; i < numListeners; i++) {
                listenersCopy.get(i).onMetaDataReceived(source, metaData);
            }
        }
    }

    /**
     * Chooses the proxy from the bundle's media type and keeps an existing proxy when its server
     * type already matches. Other media types go to Assert.fail.
     */
    void createStreamingProxy() {

        // Create a proper proxy
        switch (MediaStreamBundle.getMediaType(mMediaStreamBundle)) {

            // AAC is served to the player over RTSP using the MPEG4-GENERIC payload.
            case AAC:
                if ((mStreamingProxy == null) || !(mStreamingProxy.getServer() instanceof RtspServer))
                    mStreamingProxy = ProxyFactory.createRtspProxy(ProxyFactory.ClientType.FLV_IV, ProxyFactory.RtspServerType.MPEG4_GENERIC, this);
                break;

            // MP3 is served to the player as raw data over HTTP.
            case MP3:
                if ((mStreamingProxy == null) || !(mStreamingProxy.getServer() instanceof HttpServer))
                    mStreamingProxy = ProxyFactory.createHttpProxy(ProxyFactory.ClientType.FLV_IV, ProxyFactory.HttpServerType.RAW, this);
                break;

            default:
                Assert.fail("Unsupported media format.");
        }

        // Set user agent
        String userAgent = mMediaStreamBundle.getString("UserAgent");
        // A "UserAgent" entry in the bundle is passed to the proxy's client for its outgoing
        // requests.
        if (userAgent != null)
            mStreamingProxy.getClient().setUserAgent(userAgent);

        // Disable the proxy log
        com.brivalor.net.streaming.proxy.utils.Log.setEnabled(false);

    }

    /**
     * Only FLV containers go through the proxy; all other containers are passed straight to
     * MediaPlayer.
     */
    boolean isUsingStreamingProxy() {
        return MediaStreamBundle.getContainerType(mMediaStreamBundle) == MediaStreamBundle.ContainerType.FLV;
    }

    /**
     * Decoder callbacks arrive on the decoder's own thread, so delivery to listeners is posted to
     * mUiThreadHandler.
     */
    @Override
    public void onMetaDataDecoded(final Map<String, Object> metaData) {

        // Run on UI Thread
        Runnable runnable = new Runnable() {
            public void run() {
                notifyOnMetaDataReceived(StreamingPlayerService.this, metaData);
            }
        };

        mUiThreadHandler.post(runnable);
    }

    /**
     * Audio focus states: UNSUPPORTED is used before Android 2.2, MUTE and LOW_VOLUME follow
     * transient losses, and FOCUS_LOST follows a permanent loss or an abandon.
     */
    private enum AudioFocus {INITIALIZATION, UNSUPPORTED, FOCUS_LOST, MUTE, LOW_VOLUME, FOCUS}

    /**
     * Mirrors MediaPlayer's lifecycle states as this service records them; RELEASED corresponds to
     * its End state.
     */
    private enum AndroidPlayerState {RELEASED, ERROR, IDLE, INITIALIZED, PLAYBACK_COMPLETED, PREPARED, PREPARING, STARTED, STOPPED}

}
