/*
 * Abstract player base that holds one playback State and one Error code, and tells registered
 * listeners about changes. Subclasses move the player through setState or setErrorState. setState
 * checks each move against the fixed table in isStateTransitionValid, keeps the error code in line
 * with the new state, then notifies state listeners with the old and new state. Metadata listeners
 * form a separate list that subclasses feed through notifyOnMetaDataReceived. Both listener lists
 * are created on first registration and copied before each dispatch.
 */
package com.brivalor.media;

import android.content.Context;

import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.ArrayList;
import java.util.Map;

/**
 * Base media player with a state machine and listeners.
 */
@SuppressWarnings({"unused", "UnusedDeclaration"})
public abstract class MediaPlayer {

    // Evaluated per instance from the runtime class, so log lines and assertion messages carry the
    // concrete subclass name rather than MediaPlayer.
    protected final String TAG = getClass().getSimpleName();

    private Context mContext;
    // Starts as NO_ERROR, matching the initial STOPPED state. setState resets it to NO_ERROR on
    // every move into a non-ERROR state, so a code set earlier is cleared by the next such
    // transition.
    private Error mErrorCode = Error.NO_ERROR;
    // Null until the first listener is added, so every reader checks for null instead of assuming
    // an empty list.
    private ArrayList<OnMediaPlayerStateChangedListener> mOnMediaPlayerStateChangedListener;
    private ArrayList<OnMetaDataReceivedListener> mOnMetaDataReceivedListener;
    private State mState = State.STOPPED;

    public MediaPlayer(Context context) {
        mContext = context;
    }

    public Error getErrorCode() {
        return mErrorCode;
    }

    public State getState() {
        return mState;
    }

    // A listener already in the list (by equals) is not added again, so each listener is called at
    // most once per change.
    public void addOnMediaPlayerStateChangedListener(OnMediaPlayerStateChangedListener listener) {
        if (mOnMediaPlayerStateChangedListener == null)
            mOnMediaPlayerStateChangedListener = new ArrayList<OnMediaPlayerStateChangedListener>();

        if (!mOnMediaPlayerStateChangedListener.contains(listener))
            mOnMediaPlayerStateChangedListener.add(listener);
    }

    // Does nothing when no listener was ever added or when this listener is not in the list.
    public void removeOnMediaPlayerStateChangedListener(OnMediaPlayerStateChangedListener listener) {
        if (mOnMediaPlayerStateChangedListener != null)
            mOnMediaPlayerStateChangedListener.remove(listener);
    }

    public void addOnMetaDataReceivedListener(OnMetaDataReceivedListener listener) {
        if (mOnMetaDataReceivedListener == null)
            mOnMetaDataReceivedListener = new ArrayList<OnMetaDataReceivedListener>();

        if (!mOnMetaDataReceivedListener.contains(listener))
            mOnMetaDataReceivedListener.add(listener);
    }

    public void removeOnMetaDataReceivedListener(OnMetaDataReceivedListener listener) {
        if (mOnMetaDataReceivedListener != null)
            mOnMetaDataReceivedListener.remove(listener);
    }

    // The metaData map goes to every listener unchanged, and the reported source is the given
    // StreamingPlayerService rather than this player.
    protected void notifyOnMetaDataReceived(final StreamingPlayerService source, final Map<String, Object> metaData) {
        if (mOnMetaDataReceivedListener != null) {
            // Iterates over a shallow clone, so a listener that adds or removes listeners inside
            // its callback changes only the live list. This avoids ConcurrentModificationException
            // and keeps this round's recipients fixed.
            final ArrayList<OnMetaDataReceivedListener> listenersCopy = (ArrayList<OnMetaDataReceivedListener>) mOnMetaDataReceivedListener
                    .clone();
            final int numListeners = listenersCopy.size();

            for (int i = 0; i < numListeners; i++)
                listenersCopy.get(i).onMetaDataReceived(source, metaData);
        }
    }

    protected Context getContext() {
        return mContext;
    }

    protected void setErrorCode(Error errorCode) {
        mErrorCode = errorCode;
    }

    // The code is stored before the state change so that setState finds a non-NO_ERROR code and
    // keeps it. Example: from STARTED, setErrorState(SERVER_DIED) leaves code SERVER_DIED and
    // state ERROR, and listeners get STARTED to ERROR. If the player is already in ERROR, setState
    // returns early, so the code is replaced without any notification.
    protected void setErrorState(Error errorCode) {
        setErrorCode(errorCode);
        setState(State.ERROR);
    }

    protected void setState(State newState) {
        setState(newState, true);
    }

    // With notifyListeners false the state changes silently, but the error code is still adjusted
    // and the transition is still checked.
    protected void setState(State newState, boolean notifyListeners) {
        // Setting the current state again is ignored entirely: no table check, no log, no
        // notification, and the error code is left as it is.
        if (mState != newState) {
            if (isStateTransitionValid(mState, newState)) {
                Log.i(TAG, "MediaPlayer state changed: " + newState);
                State previousState = mState;

                if (newState == State.ERROR) {
                    // Entering ERROR through a plain setState(ERROR) with no code recorded reports
                    // UNKNOWN instead of NO_ERROR.
                    if (mErrorCode == Error.NO_ERROR)
                        mErrorCode = Error.UNKNOWN;
                } else {
                    mErrorCode = Error.NO_ERROR;
                }

                // Assigned before notifying, so a listener that calls getState inside its callback
                // already sees newState.
                mState = newState;

                if (notifyListeners)
                    notifyStateChanged(previousState, newState);
            } else {
                // In this branch neither mState nor mErrorCode is assigned; the rejected move is
                // only reported through Assert.fail.
                Assert.fail(TAG + ": Invalid state transition:'" + mState + "' to: '" + newState + "'");
            }
        }
    }

    // Listeners receive this player as the mediaPlayer argument, plus the states captured by
    // setState before the assignment.
    protected void notifyStateChanged(State oldState, State newState) {
        if (mOnMediaPlayerStateChangedListener != null) {
            final ArrayList<OnMediaPlayerStateChangedListener> listenersCopy =
                    (ArrayList<OnMediaPlayerStateChangedListener>) mOnMediaPlayerStateChangedListener.clone();
            final int numListeners = listenersCopy.size();

            for (int i = 0; i < numListeners; i++)
                listenersCopy.get(i).onMediaPlayerStateChanged(this, oldState, newState);
        }
    }

    public interface OnMetaDataReceivedListener {
        public void onMetaDataReceived(StreamingPlayerService source, Map<String, Object> metaData);
    }

    public interface OnMediaPlayerStateChangedListener {
        public void onMediaPlayerStateChanged(MediaPlayer mediaPlayer, State oldState, State newState);
    }

    // Transition rules live in isStateTransitionValid. A run through the table goes STOPPED,
    // CONNECTING, BUFFERING, STARTED, and stopping passes through STOPPING back to STOPPED.
    public enum State {
        BUFFERING, // Buffering stream data.
        CONNECTING, // Connecting or re-connecting to stream server.
        ERROR, // An error occurred; see getErrorCode().
        STARTED,
        RELEASED, // No further state transitions allowed.
        STOPPING,
        STOPPED,
        SUSPENDED
    }

    public enum Error {
        NO_ERROR,
        UNKNOWN,
        END_OF_MEDIA,
        INITIALIZATION_FAILED,
        RECONNECTION_TIMOUT,
        NO_STATION_SERVER,
        SERVER_DIED,
        PROVISONING,
        GEOBLOCKED,
        MALFORMED_URI
    }

    /**
     * Check if a transition from the previous state to the new state is valid.
     *
     * @param previousState The previous state of the player.
     * @param newState      The new state of the player.
     * @return True if the state transition is valid, false otherwise.
     */
    public final boolean isStateTransitionValid(State previousState, State newState) {
        // In the table, RELEASED is terminal and CONNECTING cannot reach STARTED without
        // BUFFERING. SUSPENDED resumes only through CONNECTING, and STOPPING leaves only for
        // STOPPED or ERROR. ERROR is reachable from every state except RELEASED. Same-state pairs
        // yield false here, but setState filters them out before calling.
        boolean valid = false;

        switch (previousState) {
            case CONNECTING:
                if (newState == State.BUFFERING ||
                        newState == State.ERROR ||
                        newState == State.STOPPING ||
                        newState == State.SUSPENDED
                        )
                    valid = true;
                break;
            case ERROR:
                if (newState == State.CONNECTING ||
                        newState == State.STOPPING ||
                        newState == State.STOPPED ||
                        newState == State.RELEASED)
                    valid = true;
                break;
            case STARTED:
                if (newState == State.ERROR ||
                        newState == State.STOPPING ||
                        newState == State.SUSPENDED
                        )
                    valid = true;
                break;
            case RELEASED:
                // No state transitions allowed
                break;
            case BUFFERING:
                if (newState == State.ERROR ||
                        newState == State.STARTED ||
                        newState == State.STOPPING ||
                        newState == State.SUSPENDED
                        )
                    valid = true;
                break;
            case STOPPING:
                if (newState == State.ERROR ||
                        newState == State.STOPPED)
                    valid = true;
                break;
            case STOPPED:
                if (newState == State.CONNECTING ||
                        newState == State.ERROR ||
                        newState == State.RELEASED ||
                        newState == State.STOPPING)
                    valid = true;
                break;
            case SUSPENDED:
                if (newState == State.ERROR ||
                        newState == State.STOPPING ||
                        newState == State.CONNECTING)
                    valid = true;
                break;
            // Every State constant has a case, so this branch runs only for a constant added to
            // the enum without one; valid stays false.
            default:
                Assert.fail("Unhandled state: " + previousState);
        }

        return valid;
    }
}
