/*
 * Plays one station through an inner StreamingPlayer. A station bundle is set, a provisioning
 * parse fills in its stream data, and only after that does startAsync hand a stream URI to the
 * inner player. The inner player's state callbacks are mapped onto this player's own state, and
 * the last requested action (PLAY or STOP) decides whether to restart, stop at once, or hide
 * in-between states. Stream errors start a retry loop that steps through the URI list and backs
 * off exponentially after each full pass. Stream metadata is decoded and passed to now-playing
 * listeners as ad or track events.
 */
package com.brivalor.media;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.brivalor.data.MediaStreamBundle;
import com.brivalor.data.StationBundle;
import com.brivalor.parser.Parser;
import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Random;

public final class StationPlayer extends MediaPlayer implements MediaPlayer.OnMediaPlayerStateChangedListener, MediaPlayer.OnMetaDataReceivedListener, MetaDataDecoder.MetaDataDecoderListener, Parser.ParserListener {
    /**
     * Index into the station's StreamUriList of the server to try; it moves forward modulo the
     * list size on each failure and goes back to zero by reset().
     */
    private int mUrlIdx = 0;
    private boolean mProvisioningCompleted;
    /**
     * First backoff delay for each instance, randomized to 1000–4000 ms: nextInt(4) gives 0–3,
     * plus one, times 1000.
     */
    private final int INIT_RECONNECTION_TIMEOUT_MS;
    private final int RECONNECTION_DELAY_BETWEEN_SERVERS_MS = 2 * 1000;
    /**
     * Backoff ceiling: once the doubled delay is above it, retrying ends with RECONNECTION_TIMOUT;
     * static and non-final, so all instances share it.
     */
    public static int MAX_RECONNECTION_TIMEOUT_MS = 60 * 1000;
    /**
     * Delay used at the end of each full pass over the server list; doubled after each such pass,
     * and set back to the initial value on STARTED and by reset().
     */
    private int mReconnectionTimeoutMs;
    /**
     * Set by startAsync and cleared by stopAsync and reset(); ERROR leads to reconnection only
     * while this is true.
     */
    private volatile boolean mReconnectionEnabled = false;
    private Bundle mStationBundle;
    /**
     * Station waiting to replace mStationBundle once the inner player reports STOPPED; if
     * setStationAsync is called again, the latest call wins.
     */
    private Bundle mNextStationBundle;
    private StreamingPlayer mStreamingPlayer;
    private ProvisioningParser mProvisioningParser;
    private MetaDataDecoder mMetaDataDecoder;
    /**
     * Pending user request that the state handler reads to decide whether to show, hide, restart
     * or stop; set back to NONE once STARTED or STOPPED settles it.
     */
    private RequestedAction mRequestedAction = RequestedAction.NONE;
    private Bundle mAppConfig;
    private NowPlayingEventType mCurrentNowPlayingType;
    private Bundle mCurrentNowPlayingBundle;
    protected ArrayList<OnNowPlayingEventReceivedListener> mOnNowPlayingEventReceivedListeners;
    protected ArrayList<OnStationChangedListener> mOnStationChangedListeners;

    /**
     * Created without a Looper argument, so it binds to the looper of the constructing thread, and
     * the reconnect runnable runs on that thread.
     */
    private final Handler mUiHandler;
    /**
     * Posted with a delay by reconnectNextUrl, and cancelled by release, stopAsync and
     * initNewStation.
     */
    Runnable mReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            doStart();
        }
    };

    public enum NowPlayingEventType {
        UNKNOWN,
        AD,
        TRACK
    }

    private enum RequestedAction {
        NONE,
        PLAY,
        STOP
    }

    public StationPlayer(Context context) {
        super(context);

        this.reset();
        // Seeded with the current time; for example, nextInt returning 2 gives 3000 ms.
        INIT_RECONNECTION_TIMEOUT_MS = (1 + new Random(new Date().getTime()).nextInt(4)) * 1000;

        mUiHandler = new Handler();

        mStreamingPlayer = new StreamingPlayer(context);
        mStreamingPlayer.addOnMediaPlayerStateChangedListener(this);
        mStreamingPlayer.addOnMetaDataReceivedListener(this);

        mProvisioningParser = new ProvisioningParser();
        mProvisioningParser.addParserListener(this);

        mMetaDataDecoder = new MetaDataDecoder(context, this);
    }

    public void release() {
        mUiHandler.removeCallbacks(mReconnectRunnable);
        mStreamingPlayer.removeOnMetaDataReceivedListener(this);
        mStreamingPlayer.removeOnMediaPlayerStateChangedListener(this);
        mStreamingPlayer.release();

        if (mProvisioningParser != null) {
            mProvisioningParser.removeParserListener(this);
            mProvisioningParser.cancel();
        }

        if (mMetaDataDecoder != null) {
            mMetaDataDecoder.release();
            mMetaDataDecoder = null;
        }
    }

    /**
     * Requires completed provisioning. PLAY is recorded whenever the state is not STARTED, even
     * when the start itself is ignored (for example while STOPPING), so the STOPPED handler can
     * restart afterwards.
     */
    public void startAsync() {
        if (!mProvisioningCompleted) {
            Log.v(TAG, "Play ignored due to provisioning being incomplete");
            return;
        }

        State state = getState();
        if (state != State.STARTED) {
            mReconnectionEnabled = true;
            mRequestedAction = RequestedAction.PLAY;

            // Only these idle states begin a connection; in any other state only the request is
            // recorded.
            if (state == State.ERROR || state == State.STOPPED || state == State.SUSPENDED) {
                // Connect
                setState(State.CONNECTING);
                this.doStart();
            } else {
                Log.v(TAG, "Play ignored due to state " + getState());
            }
        }
    }

    /**
     * Clearing mReconnectionEnabled first means an ERROR that arrives during the stop ends in an
     * error state rather than a retry.
     */
    public void stopAsync() {
        State state = getState();
        if (state != State.STOPPED) {
            mReconnectionEnabled = false;
            mRequestedAction = RequestedAction.STOP;

            // A reconnection still waiting after a stream error (the inner player is in ERROR) is
            // cancelled and the stop done now. In any other non-stopped state, only the request is
            // recorded and the state handler finishes the stop.
            if (state == State.STARTED) {
                // Disconnect
                mStreamingPlayer.stopAsync();
            } else if (state == State.CONNECTING && mStreamingPlayer.getState() == State.ERROR) {
                mUiHandler.removeCallbacks(mReconnectRunnable);
                mStreamingPlayer.stopAsync();
            }
        }
    }

    public void onApplicationForeground() {
        mStreamingPlayer.onApplicationForeground();
    }

    /**
     * Only a successful parse while a station is set completes provisioning; after a failure
     * mProvisioningCompleted stays false, so startAsync keeps ignoring play requests.
     */
    @Override
    public void onParserPostExecute(Parser parser, Parser.ParseResult result) {
        // If provisioning success
        if (result == Parser.ParseResult.SUCCESS && mStationBundle != null) {
            Assert.assertSame(parser, mProvisioningParser);

            // Copy the parser output bundle to the station info bundle
            Bundle provisioningBundle = mProvisioningParser.getStationBundle();
            Assert.assertNotNull(provisioningBundle);
            // Bundle.putAll overwrites keys of the same name; doStart and getUri read the merged
            // station bundle afterwards.
            mStationBundle.putAll(provisioningBundle);

            mProvisioningCompleted = true;

            // Auto-start
            if (isAutoStartEnabled()) {
                startAsync();
            }

            // Notify provisioning completed and player ready to receive the play command
            notifyStationChanged();
        }
    }

    /**
     * Maps each inner-player state to this player's state. The second setState argument decides
     * whether the change is announced, so states that contradict a pending request stay silent.
     */
    @Override
    public void onMediaPlayerStateChanged(MediaPlayer mediaPlayer, State previousState, State newState) {
        Assert.assertEquals(mStreamingPlayer, mediaPlayer);

        switch (newState) {
            case CONNECTING:
            case BUFFERING:
                // While a stop is pending, connecting and buffering are tracked but not announced.
                setState(newState, mRequestedAction != RequestedAction.STOP);
                break;

            case STARTED:
                // A working connection makes the next failure start again from the initial backoff
                // delay.
                this.resetConnectionTimeout();

                if (mRequestedAction == RequestedAction.STOP) {
                    // A stop was requested while starting: stop right away
                    setState(newState, false);
                    stopAsync();
                } else {
                    setState(newState);
                    mRequestedAction = RequestedAction.NONE;
                }
                break;

            case STOPPING:
            case SUSPENDED:
                // Stopping and suspension are hidden while a PLAY is pending, because a restart
                // follows.
                setState(newState, mRequestedAction != RequestedAction.PLAY);
                break;

            case STOPPED:
                // In the case a new station has been requested, process it now
                if (mNextStationBundle != null) {
                    // The switch comes before the restart check, so a restart below sees the new
                    // station bundle and its provisioning flag.
                    this.initNewStation();
                }

                // Auto-reconnect when the stream is stopped even if the connection is working.
                if (mRequestedAction == RequestedAction.PLAY) {
                    // Don't notify this state
                    setState(newState, false);
                    startAsync();
                } else {
                    // A final stop clears now-playing data, so the getters then return null and
                    // UNKNOWN.
                    mCurrentNowPlayingBundle = null;
                    mCurrentNowPlayingType = NowPlayingEventType.UNKNOWN;
                    setState(newState);
                    mRequestedAction = RequestedAction.NONE;
                }
                break;

            case ERROR:
                // Only a failure of an active stream is retried; an error from any other state, or
                // after stopAsync, is reported with the inner player's error code.
                boolean reconnectionPossible = (previousState == State.BUFFERING ||
                                                previousState == State.CONNECTING ||
                                                previousState == State.STARTED);

                if (reconnectionPossible && mReconnectionEnabled) {
                    this.reconnectNextUrl();
                } else {
                    Error error = (mStreamingPlayer == null) ? Error.NO_STATION_SERVER : mStreamingPlayer.getErrorCode();
                    setErrorState(error);
                }
                break;

            case RELEASED:
                // A release that comes straight from ERROR is first reported as an UNKNOWN error
                // and then as RELEASED.
                if (previousState == State.ERROR) {
                    setErrorState(Error.UNKNOWN);
                }

                if (mStreamingPlayer != null) {
                    // After this no more state callbacks arrive from the inner player.
                    mStreamingPlayer.removeOnMediaPlayerStateChangedListener(this);
                }
                setState(newState);
                break;

            default:
                Assert.fail("Invalid MediaPlayer state: " + newState);
                break;
        }
    }

    public void setAppConfig(Bundle appConfig) {
        mAppConfig = appConfig;
    }

    /**
     * Puts the retry loop back at its start: first URI, initial delay, no automatic reconnection.
     */
    private void reset() {
        mReconnectionEnabled = false;
        this.resetConnectionTimeout();
        mUrlIdx = 0;
    }

    public interface OnStationChangedListener {
        void onStationChanged(StationPlayer source, Bundle stationInfoBundle);
    }

    public interface OnNowPlayingEventReceivedListener {
        void onNowPlayingEventReceived(StationPlayer source, NowPlayingEventType eventType, Bundle eventData);
    }

    /**
     * Duplicates are ignored, and the list is created on first use.
     */
    public void addOnStationChangedListener(OnStationChangedListener listener) {
        if (mOnStationChangedListeners == null) {
            mOnStationChangedListeners = new ArrayList<>();
        }
        if (!mOnStationChangedListeners.contains(listener)) {
            mOnStationChangedListeners.add(listener);
        }
    }

    public void removeOnStationChangedListener(OnStationChangedListener listener) {
        if (mOnStationChangedListeners != null) {
            mOnStationChangedListeners.remove(listener);
        }
    }

    private void notifyStationChanged() {
        if (mOnStationChangedListeners != null) {
            // Notifies a copy of the list, so listeners may add or remove themselves during the
            // callback.
            ArrayList<OnStationChangedListener> listeners = (ArrayList<OnStationChangedListener>) mOnStationChangedListeners.clone();
            for (int i = 0, n = listeners.size(); i < n; i++) {
                listeners.get(i).onStationChanged(this, mStationBundle);
            }
        }
    }

    public void addOnNowPlayingEventReceivedListener(OnNowPlayingEventReceivedListener listener) {
        if (mOnNowPlayingEventReceivedListeners == null) {
            mOnNowPlayingEventReceivedListeners = new ArrayList<>();
        }
        if (!mOnNowPlayingEventReceivedListeners.contains(listener)) {
            mOnNowPlayingEventReceivedListeners.add(listener);
        }
    }

    public void removeOnNowPlayingEventReceivedListener(OnNowPlayingEventReceivedListener listener) {
        if (mOnNowPlayingEventReceivedListeners != null) {
            mOnNowPlayingEventReceivedListeners.remove(listener);
        }
    }

    /**
     * Stores the event before notifying, so a listener can read it back through the getters.
     */
    private void notifyNowPlayingEventReceived(NowPlayingEventType eventType, Bundle eventData) {
        mCurrentNowPlayingBundle = eventData;
        mCurrentNowPlayingType = eventType;
        if (mOnNowPlayingEventReceivedListeners != null) {
            ArrayList<OnNowPlayingEventReceivedListener> listeners = (ArrayList<OnNowPlayingEventReceivedListener>) mOnNowPlayingEventReceivedListeners.clone();
            for (int i = 0, n = listeners.size(); i < n; i++) {
                listeners.get(i).onNowPlayingEventReceived(this, eventType, eventData);
            }
        }
    }

    public Bundle getCurrentNowPlayingBundle() {
        return mCurrentNowPlayingBundle;
    }

    public NowPlayingEventType getCurrentNowPlayingType() {
        return mCurrentNowPlayingType;
    }

    /**
     * Returns null when no station is set, when it has no StreamUriList, or when mUrlIdx is out of
     * range; otherwise it returns a Uri rebuilt from the selected entry.
     */
    public Uri getUri() {
        Uri uri = null;
        if (mStationBundle != null) {
            ArrayList<Uri> uriList = mStationBundle.getParcelableArrayList("StreamUriList");
            if (uriList != null && mUrlIdx < uriList.size()) {
                Uri baseUri = uriList.get(mUrlIdx);
                Uri.Builder uriBuilder = baseUri.buildUpon();
                uri = uriBuilder.build();
            }
        }
        return uri;
    }

    public void setStationAsync(Bundle stationBundle) {
        // A bundle equal to the current station is ignored.
        if (!StationBundle.equals(mStationBundle, stationBundle)) {
            mNextStationBundle = stationBundle;

            State state = this.getState();
            // A stopped player, or one in error (its inner player has nothing left to stop, so it
            // would report no STOPPED), switches at once. Otherwise the switch happens when the
            // inner player reports STOPPED.
            if (state == State.STOPPED || state == State.ERROR) {
                this.initNewStation();
            } else {
                // mRequestedAction is left unchanged here, so after STOPPED the handler restarts
                // only if a PLAY was already pending.
                mStreamingPlayer.stopAsync();
            }
        }
    }

    /**
     * Drops the old station's provisioning and retry state before taking the pending bundle.
     * Provisioning starts only when the new bundle has a Callsign, and its result arrives in
     * onParserPostExecute.
     */
    private void initNewStation() {
        this.reset();
        // A reconnection still waiting for the old station is dropped
        mUiHandler.removeCallbacks(mReconnectRunnable);
        StationBundle.clearProvisioning(mStationBundle);
        mStationBundle = mNextStationBundle;
        mNextStationBundle = null;

        if (isValidStation(mStationBundle)) {
            mProvisioningCompleted = false;
            mProvisioningParser.setCallsign(mStationBundle.getString("Callsign"));
            // Use the provisioning URI from the app config when one is set
            if (this.mAppConfig != null) {
                Uri uri = this.mAppConfig.getParcelable("ProvisioningUri");
                if (uri != null) {
                    mProvisioningParser.setUri(uri);
                }
            }

            mProvisioningParser.parseAsync();
        }
    }

    private static boolean isValidStation(Bundle stationBundle) {
        return stationBundle != null && stationBundle.getString("Callsign") != null;
    }

    /**
     * Picks the next server and schedules doStart. Moving to a non-zero index waits
     * RECONNECTION_DELAY_BETWEEN_SERVERS_MS, while wrapping to index 0 waits the backoff delay and
     * then doubles it. For example, with one URI and an initial 3000 ms, retries wait 3000, 6000,
     * 12000, 24000 and 48000 ms; the delay then grows to 96000, and the next failure is above the
     * 60000 ms ceiling and ends with RECONNECTION_TIMOUT.
     */
    private void reconnectNextUrl() {
        Assert.assertNotNull(mStationBundle);
        ArrayList<Uri> uriList = mStationBundle.getParcelableArrayList("StreamUriList");

        if (uriList == null || uriList.isEmpty()) {
            Log.e(TAG, "No station servers set.");
            setErrorState(Error.NO_STATION_SERVER);
        } else {
            // With two URIs the index goes 0, 1, 0, 1; with one URI it stays 0, so every retry
            // uses the backoff delay.
            mUrlIdx = (mUrlIdx + 1) % uriList.size();

            if (mReconnectionTimeoutMs > MAX_RECONNECTION_TIMEOUT_MS) {
                Log.e(TAG, "Maximum reconnection retry reached. Won't try to connect anymore.");
                setErrorState(Error.RECONNECTION_TIMOUT);
            } else {
                // Steps through STOPPING and STOPPED to CONNECTING, so listeners see the old
                // connection end and a new one begin while the timer waits.
                setState(State.STOPPING);
                setState(State.STOPPED);
                setState(State.CONNECTING);

                // Take the next reconnection timeout in the sequence
                int timeoutMs;
                if (mUrlIdx > 0) {
                    // If there is more servers in the list to try
                    timeoutMs = RECONNECTION_DELAY_BETWEEN_SERVERS_MS;
                } else {
                    timeoutMs = mReconnectionTimeoutMs;
                    mReconnectionTimeoutMs *= 2;
                }

                Log.d(TAG, "Connecting using URL id: " + mUrlIdx + " in " + timeoutMs + " ms.");
                mUiHandler.postDelayed(mReconnectRunnable, timeoutMs);
            }
        }
    }

    /**
     * Runs both for a direct start and from the reconnect timer. Bundle.getInt returns 0 for a
     * missing status code, which falls into the provisioning error branch.
     */
    private void doStart() {
        if (mStationBundle == null) {
            Assert.fail("Cannot start a StationPlayer before setting the station.");
        } else {
            int statusCode = mStationBundle.getInt("ProvisioningStatusCode");

            // Only 200 starts streaming; 453 is reported as GEOBLOCKED and any other code as
            // PROVISONING.
            if (statusCode == 200) {
                // Configure the stream parameters
                MediaStreamBundle.ContainerType containerType = MediaStreamBundle.ContainerType.FLV;
                MediaStreamBundle.MediaType mediaType = MediaStreamBundle.MediaType.AAC;
                String codec = mStationBundle.getString("Codec");
                if (codec.equalsIgnoreCase("mp3")) {
                    mediaType = MediaStreamBundle.MediaType.MP3;
                }

                // Play the current URL
                Uri uri = getUri();
                Log.i(TAG, "Starting URL: " + uri);

                Bundle mediaInfoBundle = new Bundle();
                mediaInfoBundle.putParcelable("MediaUri", uri);
                mediaInfoBundle.putString("UserAgent", createUserAgent(mStationBundle));
                MediaStreamBundle.setContainerType(mediaInfoBundle, containerType);
                MediaStreamBundle.setMediaType(mediaInfoBundle, mediaType);
                mStreamingPlayer.setDataSourceBundle(mediaInfoBundle);
                mStreamingPlayer.startAsync();
            } else if (statusCode == 453) {
                Log.w(TAG, "Provisioning status: GEOBLOCKED");
                setErrorState(Error.GEOBLOCKED);
            } else {
                Log.w(TAG, "Provisioning status: " + statusCode);
                setErrorState(Error.PROVISONING);
            }
        }
    }

    /**
     * Built from the app version, the OS release, maker-model and the station Id, each passed
     * through userAgentStrip; for example, maker "Maker" and model "Model X 2" give
     * "Maker-ModelX2".
     */
    private String createUserAgent(Bundle stationBundle) {
        String appVersion = userAgentStrip(ApplicationUtil.getVersion(getContext()));
        String os = userAgentStrip(Build.VERSION.RELEASE);
        String device = userAgentStrip(Build.MANUFACTURER + "-" + Build.MODEL);
        String stationId = userAgentStrip(stationBundle.getString("Id"));

        return "CustomPlayer1/" + appVersion + " Android/" + os + " " + device + " Examplecorp/" + stationId;
    }

    /**
     * Keeps only ASCII letters, digits, dot, comma and hyphen, so "13 (beta)" becomes "13beta";
     * null stays null.
     */
    private static String userAgentStrip(String str) {
        return (str == null) ? null : str.replaceAll("[^0-9a-zA-Z.,-]", "");
    }

    private void resetConnectionTimeout() {
        mReconnectionTimeoutMs = INIT_RECONNECTION_TIMEOUT_MS;
    }

    private boolean isAutoStartEnabled() {
        // Auto-start is disabled
        return false;
    }

    /**
     * Metadata from the inner player goes to the decoder, which calls back one of the three
     * decoder methods below.
     */
    @Override
    public void onMetaDataReceived(StreamingPlayerService source, Map<String, Object> metaDataDict) {
        Log.i(TAG, "onMetaDataReceived: " + metaDataDict.toString());

        mMetaDataDecoder.decode(metaDataDict);
    }

    /**
     * New ads and updated ads are both reported as AD events carrying the decoder's bundle.
     */
    @Override
    public void onMetaDataDecoderAdReceived(MetaDataDecoder source, Bundle adBundle) {
        notifyNowPlayingEventReceived(NowPlayingEventType.AD, adBundle);
    }

    @Override
    public void onMetaDataDecoderAdUpdated(MetaDataDecoder source, Bundle adBundle) {
        notifyNowPlayingEventReceived(NowPlayingEventType.AD, adBundle);
    }

    @Override
    public void onMetaDataDecoderMediaReceived(MetaDataDecoder source, Bundle mediaBundle) {
        notifyNowPlayingEventReceived(NowPlayingEventType.TRACK, mediaBundle);
    }
}
