/*
 * Presents a bound StreamingPlayerService as a MediaPlayer: the constructor starts binding, and
 * the service reference arrives later in onServiceConnected. Until then startAsync and stopAsync
 * fail an assertion and do nothing else. The service's state changes and metadata are passed on to
 * this player's own listeners. A media bundle must be set with setDataSourceBundle before
 * startAsync, which plays whatever bundle is current at that moment.
 */
package com.brivalor.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.Map;

public final class StreamingPlayer extends MediaPlayer implements StreamingPlayerService.OnMetaDataReceivedListener, StreamingPlayerService.OnStateChangedListener {
    private final String TAG = this.getClass().getSimpleName();
    private StreamingPlayerService mBoundPlayerService;
    private Bundle mMediaInfoBundle;
    private final Context mContext;

    /**
     * Registers this player as the service's listener on connect and removes it on disconnect, so
     * states and metadata are passed on only while the service is bound.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected: " + className);
            // Bound to the local service: cast the IBinder and get the service instance
            StreamingPlayerService.LocalBinder binder = (StreamingPlayerService.LocalBinder) service;
            mBoundPlayerService = binder.getService();

            mBoundPlayerService.addOnStateChangedListener(StreamingPlayer.this);
            mBoundPlayerService.addOnMetaDataReceivedListener(StreamingPlayer.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected: " + className);
            mBoundPlayerService.removeOnMetaDataReceivedListener(StreamingPlayer.this);
            mBoundPlayerService.removeOnStateChangedListener(StreamingPlayer.this);

            mBoundPlayerService = null;
        }
    };

    public StreamingPlayer(Context context) {
        super(context);
        mContext = context;

        bindService();
    }

    public void startAsync() {
        if (mBoundPlayerService == null) {
            Assert.fail(TAG, "startAsync() called before \"mBoundPlayerService\" exists.");
        } else {
            // Start playback using the currently set MediaInfo
            mBoundPlayerService.play(getDataSourceBundle());
        }
    }

    public void stopAsync() {
        if (mBoundPlayerService == null) {
            Assert.fail(TAG, "stopAsync() called before \"mBoundPlayerService\" exists.");
        } else {
            mBoundPlayerService.stop();
        }
    }

    public void release() {
        unbindService();
    }

    public void onApplicationForeground() {
        if (mBoundPlayerService != null) {
            mBoundPlayerService.onApplicationForeground();
        }
    }

    @Override
    public void onStateChanged(State newState) {
        // Service states pass through unchanged, so this player's listeners see them as this
        // player's own state.
        setState(newState);
    }

    @Override
    public void onMetaDataReceived(StreamingPlayerService source, Map<String, Object> metaDataDict) {
        notifyOnMetaDataReceived(source, metaDataDict);
    }

    /**
     * Only stored here; startAsync reads it at call time, so a change takes effect on the next
     * start.
     */
    public void setDataSourceBundle(Bundle mediaInfoBundle) {
        Assert.assertNotNull(mediaInfoBundle);
        mMediaInfoBundle = mediaInfoBundle;
    }

    public Bundle getDataSourceBundle() {
        return mMediaInfoBundle;
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the connection callback arrives
     * later on the main thread, not during this call.
     */
    private void bindService() {
        mContext.bindService(new Intent(mContext, StreamingPlayerService.class),
                            mServiceConnection,
                            Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        mContext.unbindService(mServiceConnection);
    }
}
