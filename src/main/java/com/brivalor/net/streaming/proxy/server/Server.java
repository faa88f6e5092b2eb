/*
 * Base for the local servers. A Session binds a loopback ServerSocket and runs an accept thread
 * that gives each player connection its own daemon thread, which calls serve. As the AudioSink,
 * the session takes frames on the decoder thread, keeps a short backlog and offers each frame to
 * every subscriber's bounded queue. Connection threads subscribe, take frames through nextFrame
 * and unsubscribe when done. All shared state is guarded by the session's monitor. close() sets
 * mClosed, wakes waiters and closes every socket, so every loop ends.
 */
package com.brivalor.net.streaming.proxy.server;

import com.brivalor.net.streaming.proxy.decoder.StreamContainerDecoder;
import com.brivalor.net.streaming.proxy.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A local server that the media player reads. Each start of the proxy opens a new {@link Session}
 * (its own loopback port); closing the session refuses and drops the player's connections.
 */
public abstract class Server {

    /** Opens a new session listening on 127.0.0.1 at an ephemeral port. */
    public abstract Session open() throws IOException;

    /** One audio frame as it came from the stream. */
    public static final class Frame {
        /**
         * The same Frame object goes into every subscriber's queue, so its data is shared and not
         * changed after creation.
         */
        public final byte[] data;
        public final long timestampMs;

        Frame(byte[] data, long timestampMs) {
            this.data = data;
            this.timestampMs = timestampMs;
        }
    }

    public abstract static class Session implements StreamContainerDecoder.AudioSink {
        private static final String TAG = "ProxyServer";
        /** Audio kept for a newly connected player, so that it can buffer at once. */
        private static final long BACKLOG_MS = 2000;
        /**
         * Capacity of each subscriber's queue. The backlog is capped at half of it, so a new queue
         * filled with the backlog still has room for at least 512 live frames.
         */
        private static final int QUEUE_FRAMES = 1024;

        private final ServerSocket mServerSocket;
        private final Set<Socket> mSockets = new HashSet<Socket>();
        private final List<BlockingQueue<Frame>> mSubscribers = new ArrayList<BlockingQueue<Frame>>();
        private final ArrayDeque<Frame> mBacklog = new ArrayDeque<Frame>();
        /**
         * The AAC sequence header. It stays null until onAudioConfig is called, and
         * awaitAudioConfig waits on it.
         */
        private byte[] mAudioConfig;
        private volatile boolean mClosed;

        protected Session() throws IOException {
            // Port 0 lets the system pick a free port, with a connection backlog of 8. The socket
            // is bound to loopback only.
            mServerSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            // The accept thread starts inside this constructor, so connections can arrive as soon
            // as the port exists.
            Thread acceptThread = new Thread(new Runnable() {
                public void run() {
                    acceptLoop();
                }
            }, getClass().getSimpleName() + "-accept");
            acceptThread.setDaemon(true);
            acceptThread.start();
        }

        /** The URL the media player opens. */
        public abstract String getUrl();

        /** Serves one connection of the player; the socket is closed afterwards. */
        protected abstract void serve(Socket socket) throws IOException, InterruptedException;

        /** One line of a request, without its end; null at the end of the stream. */
        protected static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                if (c != '\r')
                    line.write(c);
                if (line.size() > 8192)
                    throw new IOException("Request line too long");
            }
            // Same line rules as the client's reader (no '\r', 8192-byte cap, null only when
            // nothing was read), but decoded as UTF-8.
            return (c == -1 && line.size() == 0) ? null : line.toString("UTF-8");
        }

        public int getPort() {
            return mServerSocket.getLocalPort();
        }

        public boolean isClosed() {
            return mClosed;
        }

        private void acceptLoop() {
            while (!mClosed) {
                final Socket socket;
                try {
                    // close() closes the ServerSocket, which makes accept throw and ends this
                    // loop.
                    socket = mServerSocket.accept();
                } catch (IOException e) {
                    break;
                }
                // This check under the lock pairs with close(). A socket accepted after close()
                // copied mSockets would otherwise never be closed, so it is closed here instead.
                synchronized (this) {
                    if (mClosed) {
                        closeQuietly(socket);
                        break;
                    }
                    mSockets.add(socket);
                }
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            serve(socket);
                        } catch (IOException e) {
                            Log.d(TAG, "Connection ended: " + e);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        } finally {
                            synchronized (Session.this) {
                                mSockets.remove(socket);
                            }
                            closeQuietly(socket);
                        }
                    }
                }, getClass().getSimpleName() + "-connection");
                thread.setDaemon(true);
                thread.start();
            }
        }

        @Override
        public synchronized void onAudioConfig(byte[] audioSpecificConfig) {
            mAudioConfig = audioSpecificConfig;
            notifyAll();
        }

        @Override
        public synchronized void onAudioFrame(int codec, byte[] data, long timestampMs) {
            if (mClosed)
                return;
            Frame frame = new Frame(data, timestampMs);
            mBacklog.addLast(frame);
            // Old frames are trimmed until at most 512 remain and the oldest is at most 2000 ms
            // older than the new one. Example: with frames every 23 ms, adding 2024 drops 0 and 23
            // (2024 - 23 = 2001), then keeps 46. The new frame itself is never dropped.
            while (mBacklog.size() > QUEUE_FRAMES / 2 || timestampMs - mBacklog.peekFirst().timestampMs > BACKLOG_MS)
                mBacklog.removeFirst();
            for (BlockingQueue<Frame> queue : mSubscribers)
                queue.offer(frame); // a player that lags this far behind loses frames
        }

        /** Waits for the AAC AudioSpecificConfig; null when the session closes first or on time-out. */
        protected synchronized byte[] awaitAudioConfig(long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            // The wait is woken by onAudioConfig or by close's notifyAll. Each pass recomputes the
            // time left, so early wake-ups do not stretch the deadline.
            while (mAudioConfig == null && !mClosed) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    break;
                wait(left);
            }
            // A config that has arrived is still withheld when the session closed in the meantime.
            return mClosed ? null : mAudioConfig;
        }

        /** Frames from now on, starting with the recent backlog. */
        protected synchronized BlockingQueue<Frame> subscribe() {
            BlockingQueue<Frame> queue = new ArrayBlockingQueue<Frame>(QUEUE_FRAMES);
            // The backlog holds at most 512 frames and the capacity is 1024, so addAll cannot
            // overflow.
            queue.addAll(mBacklog);
            mSubscribers.add(queue);
            return queue;
        }

        protected synchronized void unsubscribe(BlockingQueue<Frame> queue) {
            mSubscribers.remove(queue);
        }

        /** The next frame, or null once the session is closed. */
        protected Frame nextFrame(BlockingQueue<Frame> queue) throws InterruptedException {
            while (!mClosed) {
                // mClosed is checked at least every 250 ms, because close() clears the subscribers
                // but puts nothing into the queues to wake a poller. Frames still queued after a
                // close are not returned.
                Frame frame = queue.poll(250, TimeUnit.MILLISECONDS);
                if (frame != null)
                    return frame;
            }
            return null;
        }

        /** Stops listening and drops every connection. May be called any number of times. */
        public void close() {
            List<Socket> sockets;
            synchronized (this) {
                mClosed = true;
                // The sockets are copied under the lock and closed after it is released.
                // Connection threads may meanwhile still remove themselves from the cleared set.
                sockets = new ArrayList<Socket>(mSockets);
                mSockets.clear();
                mSubscribers.clear();
                mBacklog.clear();
                notifyAll();
            }
            try {
                mServerSocket.close();
            } catch (IOException ignored) {
            }
            for (Socket socket : sockets)
                closeQuietly(socket);
        }

        protected static void closeQuietly(Closeable closeable) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
