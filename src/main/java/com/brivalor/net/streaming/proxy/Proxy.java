/*
 * Ties one FlvClient connection to one Server.Session for each start. startAsync opens the
 * session, then a daemon Run thread opens the station's stream and feeds it to a
 * StreamContainerDecoder. The decoder pushes audio into the session, which is its AudioSink, and
 * passes metadata back through Run to the caller's listener. startAsync and stop are synchronized,
 * and startAsync always stops the previous run first, so at most one Run is current. stop does not
 * wait for the thread: it closes the connection and the session, which makes the thread's blocked
 * read fail and its finally block close both again.
 */
package com.brivalor.net.streaming.proxy;

import com.brivalor.net.streaming.proxy.client.FlvClient;
import com.brivalor.net.streaming.proxy.decoder.StreamContainerDecoder;
import com.brivalor.net.streaming.proxy.server.Server;
import com.brivalor.net.streaming.proxy.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Reads a station's FLV stream and serves its audio to the media player on a local URL. The
 * stream is read from startAsync on, whether or not a player has connected. When the station's
 * stream fails or ends, the local server drops its connections and refuses new ones, so the
 * player sees a failed connection.
 */
public class Proxy {
    private static final String TAG = "StreamingProxy";

    private final FlvClient mClient;
    private final Server mServer;
    private final StreamContainerDecoder.MetaDataDecodedListener mListener;
    private Run mRun;

    Proxy(FlvClient client, Server server, StreamContainerDecoder.MetaDataDecodedListener listener) {
        mClient = client;
        mServer = server;
        mListener = listener;
    }

    public FlvClient getClient() {
        return mClient;
    }

    public Server getServer() {
        return mServer;
    }

    /**
     * Starts reading remoteUrl (stopping any earlier run) and returns at once the local URL for
     * the media player, or null when the local server cannot start.
     */
    public synchronized String startAsync(String remoteUrl) {
        stop();
        Server.Session session;
        try {
            // The session is opened on the caller's thread so that its URL can be returned before
            // any station data arrives. When this fails, mRun stays null after the stop above.
            session = mServer.open();
        } catch (IOException e) {
            Log.e(TAG, "Cannot open the local server: " + e);
            return null;
        }
        mRun = new Run(remoteUrl, session);
        mRun.start();
        Log.i(TAG, "Proxying " + remoteUrl + " at " + session.getUrl());
        return session.getUrl();
    }

    /** Stops reading and closes the local server. May be called any number of times. */
    public synchronized void stop() {
        if (mRun != null) {
            mRun.cancel();
            mRun = null;
        }
    }

    public void audioPlaybackDidStart() {
        Log.i(TAG, "Audio playback started");
    }

    private final class Run extends Thread implements StreamContainerDecoder.MetaDataDecodedListener {
        private final String mUrl;
        private final FlvClient.Connection mConnection;
        private final Server.Session mSession;
        private volatile boolean mCancelled;

        Run(String url, Server.Session session) {
            super("StreamingProxy");
            setDaemon(true);
            mUrl = url;
            // The connection is created here rather than in run() so that cancel() always has a
            // connection to close, even before the thread has started.
            mConnection = mClient.newConnection(url);
            mSession = session;
        }

        @Override
        public void run() {
            try {
                InputStream in = mConnection.open();
                new StreamContainerDecoder(this, mSession).decode(in);
                // mCancelled separates a stop from a real end. After cancel() the closed socket
                // makes the read return or throw, and that is not logged.
                if (!mCancelled)
                    Log.w(TAG, "Stream ended: " + mUrl);
            } catch (IOException e) {
                if (!mCancelled)
                    Log.e(TAG, "Stream failed: " + mUrl + ": " + e);
            } catch (RuntimeException e) {
                Log.e(TAG, "Stream failed: " + mUrl + ": " + e);
            } finally {
                // Closing the session here is what makes the player see a failed connection when
                // the station's stream ends. Both closes may repeat the ones already done in
                // cancel().
                mConnection.close();
                mSession.close();
            }
        }

        @Override
        public void onMetaDataDecoded(Map<String, Object> metaData) {
            // Metadata decoded after a stop is dropped, so a listener never hears from a run it
            // has replaced.
            if (!mCancelled && mListener != null)
                mListener.onMetaDataDecoded(metaData);
        }

        void cancel() {
            // The flag is set before the closes so that the exception those closes cause in run()
            // is already marked as expected.
            mCancelled = true;
            mConnection.close();
            mSession.close();
        }
    }
}
