/*
 * Runs a small RTSP server on each connection. serve reads text requests, skips interleaved binary
 * frames the client sends, answers each request, and on SETUP builds an RtpSender that uses either
 * the RTSP TCP connection or a UDP port pair. DESCRIBE and SETUP block until the session has an
 * AAC AudioSpecificConfig, from which the SDP and the RTP clock rate are taken. PLAY starts the
 * sender's thread, which subscribes to the session's frames and sends each AAC frame as one RTP
 * packet, plus an RTCP sender report about once a second. PAUSE interrupts that thread; TEARDOWN
 * or a lost connection stops it. Replies and interleaved packets share the socket's output stream
 * and lock it for each write.
 */
package com.brivalor.net.streaming.proxy.server.rtsp;

import com.brivalor.net.streaming.proxy.server.Server;
import com.brivalor.net.streaming.proxy.utils.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MPEG4_GENERIC: serves the stream's AAC frames on a loopback rtsp:// URL. RTSP OPTIONS, DESCRIBE
 * (SDP mpeg4-generic, AAC-hbr), SETUP (RTP over UDP to the client ports, or interleaved on the
 * RTSP connection), PLAY, PAUSE, GET/SET_PARAMETER and TEARDOWN. RTP payload per RFC 3640: one
 * access unit per packet, AU-headers-length 16, AU-header 13-bit size + 3-bit index.
 */
public class RtspServer extends Server {
    private static final String TAG = "RtspServer";

    @Override
    public Session open() throws IOException {
        return new RtspSession();
    }

    static final class RtspSession extends Session {
        private static final long DESCRIBE_TIMEOUT_MS = 15000;
        /**
         * Example: "RTP/AVP;unicast;client_port=5000-5001" gives 5000 and 5001. With a single
         * port, the next one is used for RTCP.
         */
        private static final Pattern CLIENT_PORT = Pattern.compile("client_port=(\\d+)(?:-(\\d+))?");
        private static final Pattern INTERLEAVED = Pattern.compile("interleaved=(\\d+)(?:-(\\d+))?");
        /**
         * Shared by all connections of the session. It supplies session ids, SSRCs, first sequence
         * numbers and RTP time bases.
         */
        private final Random mRandom = new Random();

        RtspSession() throws IOException {
            super();
        }

        @Override
        public String getUrl() {
            return "rtsp://127.0.0.1:" + getPort() + "/stream";
        }

        @Override
        protected void serve(Socket socket) throws IOException, InterruptedException {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            // A random non-negative value in hex, fixed for this connection and sent in every
            // Session header.
            String sessionId = Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE);
            byte[] config = null;
            String trackUrl = null;
            RtpSender sender = null;
            try {
                while (true) {
                    // One byte decides the framing. '$' starts an interleaved binary frame
                    // (channel byte, 16-bit length, data); any other byte is the first character
                    // of a text request and is put back in front of the rest of its line.
                    int first = in.read();
                    if (first == -1)
                        return;
                    if (first == '$') { // interleaved packet from the client (RTCP): skip it
                        in.read();
                        // Example: '$', 0x01, 0x00, 0x1c skips a 28-byte packet on channel 1.
                        int length = (in.read() << 8) | in.read();
                        new DataInputStream(in).readFully(new byte[Math.max(0, length)]);
                        continue;
                    }
                    String requestLine = (char) first + readLine(in);
                    // Blank lines between requests are skipped.
                    if (requestLine.trim().isEmpty())
                        continue;
                    Map<String, String> headers = new HashMap<String, String>();
                    String line;
                    while ((line = readLine(in)) != null && !line.isEmpty()) {
                        int colon = line.indexOf(':');
                        if (colon > 0)
                            headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                    }
                    // A request body is read and dropped, so the next request starts at the right
                    // byte.
                    if (headers.containsKey("content-length"))
                        new DataInputStream(in).readFully(new byte[Integer.parseInt(headers.get("content-length"))]);

                    String[] parts = requestLine.split(" ");
                    String method = parts[0];
                    // The request URL is used for Content-Base and RTP-Info. Without one, the
                    // session's URL is used.
                    String url = parts.length > 1 ? parts[1] : getUrl();
                    // CSeq is echoed back. When the request has none, the reply leaves it out.
                    String cseq = headers.get("cseq");
                    Log.d(TAG, "Request: " + requestLine);

                    if (method.equals("OPTIONS")) {
                        reply(out, cseq, "200 OK", "Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN, GET_PARAMETER, SET_PARAMETER\r\n", null);
                    } else if (method.equals("DESCRIBE")) {
                        // Blocks this connection's thread for up to 15 s until the decoder has
                        // delivered an AAC sequence header.
                        config = awaitAudioConfig(DESCRIBE_TIMEOUT_MS);
                        if (config == null)
                            return; // upstream failed (or is not AAC): drop the connection
                        String base = url.endsWith("/") ? url : url + "/";
                        reply(out, cseq, "200 OK", "Content-Base: " + base + "\r\nContent-Type: application/sdp\r\n", sdp(config));
                    } else if (method.equals("SETUP")) {
                        // A SETUP without a DESCRIBE first still waits for the config.
                        if (config == null)
                            config = awaitAudioConfig(DESCRIBE_TIMEOUT_MS);
                        if (config == null)
                            return;
                        // A repeated SETUP replaces the sender. The old one stops and its UDP
                        // sockets close.
                        if (sender != null)
                            sender.stop();
                        String transport = headers.get("transport");
                        sender = createSender(transport == null ? "" : transport, socket, out, config);
                        if (sender == null) {
                            reply(out, cseq, "461 Unsupported Transport", "", null);
                        } else {
                            // The SETUP URL is kept for the RTP-Info header of PLAY.
                            trackUrl = url;
                            reply(out, cseq, "200 OK", "Session: " + sessionId + ";timeout=60\r\nTransport: " + sender.transport + "\r\n", null);
                        }
                    } else if (method.equals("PLAY")) {
                        if (sender == null) {
                            reply(out, cseq, "455 Method Not Valid in This State", "", null);
                        } else {
                            // On the first PLAY, these values are exactly the first packet's
                            // sequence number and timestamp, since mFrameIndex is still 0. The
                            // mask prints the time base as an unsigned 32-bit number.
                            reply(out, cseq, "200 OK", "Session: " + sessionId + "\r\nRange: npt=0.000-\r\nRTP-Info: url=" + trackUrl
                                    + ";seq=" + sender.sequence + ";rtptime=" + (sender.rtpTimeBase & 0xffffffffL) + "\r\n", null);
                            // start does nothing while the sender is running, so a repeated PLAY
                            // keeps the current thread.
                            sender.start();
                        }
                    } else if (method.equals("PAUSE")) {
                        // A PAUSE before any SETUP is still answered with 200.
                        if (sender != null)
                            sender.pause();
                        reply(out, cseq, "200 OK", "Session: " + sessionId + "\r\n", null);
                    } else if (method.equals("TEARDOWN")) {
                        reply(out, cseq, "200 OK", "Session: " + sessionId + "\r\n", null);
                        // Returning ends serve. The finally block stops the sender, and the
                        // session then closes the socket.
                        return;
                    } else if (method.equals("GET_PARAMETER") || method.equals("SET_PARAMETER")) {
                        reply(out, cseq, "200 OK", "Session: " + sessionId + "\r\n", null);
                    } else {
                        reply(out, cseq, "501 Not Implemented", "", null);
                    }
                }
            } finally {
                // This also runs when the connection drops or a read fails, so no sender thread or
                // UDP socket outlives its connection.
                if (sender != null)
                    sender.stop();
            }
        }

        private RtpSender createSender(String transport, Socket socket, OutputStream out, byte[] config) throws IOException {
            int ssrc = mRandom.nextInt();
            // %X on an int prints its 32 bits, so a negative SSRC also gives 8 uppercase hex
            // digits.
            String ssrcHex = String.format(Locale.US, "%08X", ssrc);
            Matcher interleaved = INTERLEAVED.matcher(transport);
            // TCP is chosen when the transport names /TCP or has interleaved=. Because find() has
            // moved the matcher, find(0) restarts it to read the channels. Example:
            // "RTP/AVP/TCP;unicast;interleaved=2-3" gives 2 and 3, and "RTP/AVP/TCP" alone gives
            // 0-1.
            if (transport.contains("/TCP") || interleaved.find()) {
                int rtp = 0, rtcp = 1;
                if (interleaved.find(0)) {
                    rtp = Integer.parseInt(interleaved.group(1));
                    rtcp = interleaved.group(2) != null ? Integer.parseInt(interleaved.group(2)) : rtp + 1;
                }
                // This sender writes to the RTSP connection's own output stream, which the replies
                // also use.
                return new RtpSender(config, ssrc, out, rtp, rtcp, null, null, null,
                        "RTP/AVP/TCP;unicast;interleaved=" + rtp + "-" + rtcp + ";ssrc=" + ssrcHex);
            }
            Matcher clientPort = CLIENT_PORT.matcher(transport);
            // A transport that is neither TCP nor has client_port returns null, which serve
            // answers with 461.
            if (!clientPort.find())
                return null;
            int rtpPort = Integer.parseInt(clientPort.group(1));
            int rtcpPort = clientPort.group(2) != null ? Integer.parseInt(clientPort.group(2)) : rtpPort + 1;
            // RTP goes to the RTSP client's address, from a socket pair bound on the local address
            // the RTSP connection arrived on.
            InetAddress client = socket.getInetAddress();
            DatagramSocket[] pair = bindPortPair(socket.getLocalAddress());
            return new RtpSender(config, ssrc, null, 0, 0, pair,
                    new InetSocketAddress(client, rtpPort), new InetSocketAddress(client, rtcpPort),
                    "RTP/AVP;unicast;client_port=" + rtpPort + "-" + rtcpPort + ";server_port="
                            + pair[0].getLocalPort() + "-" + pair[1].getLocalPort() + ";ssrc=" + ssrcHex);
        }

        /** An even RTP port and the next one for RTCP, as RTP asks (falls back to any two). */
        private static DatagramSocket[] bindPortPair(InetAddress address) throws IOException {
            for (int attempt = 0; attempt < 10; attempt++) {
                DatagramSocket rtp = new DatagramSocket(new InetSocketAddress(address, 0));
                int port = rtp.getLocalPort();
                // Checking port < 65535 keeps port + 1 valid. When binding port + 1 fails, the
                // even socket is closed and another attempt is made.
                if (port % 2 == 0 && port < 65535) {
                    try {
                        return new DatagramSocket[]{rtp, new DatagramSocket(new InetSocketAddress(address, port + 1))};
                    } catch (IOException ignored) {
                    }
                }
                rtp.close();
            }
            // After 10 failed attempts, two unrelated ports are used, and server_port names both.
            return new DatagramSocket[]{new DatagramSocket(new InetSocketAddress(address, 0)),
                    new DatagramSocket(new InetSocketAddress(address, 0))};
        }

        private static String sdp(byte[] config) {
            // Example config 12 10 gives "mpeg4-generic/44100/2" in rtpmap and "config=1210" in
            // fmtp.
            int[] format = parseAudioSpecificConfig(config);
            StringBuilder hex = new StringBuilder();
            for (byte b : config)
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            // sizeLength=13 and indexLength=3 describe the 16-bit AU header that sendRtp writes.
            // "a=control:trackID=1" is the URL a client sends in SETUP.
            return "v=0\r\n"
                    + "o=- 0 0 IN IP4 127.0.0.1\r\n"
                    + "s=Live stream\r\n"
                    + "c=IN IP4 0.0.0.0\r\n"
                    + "t=0 0\r\n"
                    + "a=range:npt=0-\r\n"
                    + "a=control:*\r\n"
                    + "m=audio 0 RTP/AVP 96\r\n"
                    + "a=rtpmap:96 mpeg4-generic/" + format[0] + "/" + format[1] + "\r\n"
                    + "a=fmtp:96 streamtype=5;profile-level-id=15;mode=AAC-hbr;sizeLength=13;indexLength=3;"
                    + "indexDeltaLength=3;config=" + hex + "\r\n"
                    + "a=control:trackID=1\r\n";
        }

        /**
         * Indexed by the 4-bit frequency index of the config. Index 15 means the rate follows as
         * an explicit 24-bit value.
         */
        private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

        /** {sample rate, channel count} of an AudioSpecificConfig. */
        static int[] parseAudioSpecificConfig(byte[] config) {
            // Packs the first 8 bytes, zero padded, into a big-endian 64-bit window and reads
            // fields from the top. pos counts the bits not yet consumed. Example: 12 10 gives
            // object type 2, index 4 (44100) and channels 2. Object type 31 has 6 more bits of
            // extended type, which are skipped.
            long bits = 0;
            for (int i = 0; i < 8; i++)
                bits = (bits << 8) | (i < config.length ? config[i] & 0xff : 0);
            int pos = 64;
            int objectType = (int) (bits >>> (pos -= 5)) & 0x1f;
            if (objectType == 31)
                pos -= 6;
            int index = (int) (bits >>> (pos -= 4)) & 0xf;
            // An index past the table, other than 15, falls back to 44100.
            int rate = index == 15 ? (int) (bits >>> (pos -= 24)) & 0xffffff : (index < SAMPLE_RATES.length ? SAMPLE_RATES[index] : 44100);
            int channels = (int) (bits >>> (pos -= 4)) & 0xf;
            // Channel configuration 0 is reported as 2 channels, and 7 as 8.
            return new int[]{rate, channels == 0 ? 2 : (channels == 7 ? 8 : channels)};
        }

        /**
         * Builds the status line, CSeq, the given headers (each already ending in CRLF) and, only
         * when there is a body, Content-Length. The lock on out is the one RtpSender.send takes,
         * so a reply and an interleaved packet never mix their bytes.
         */
        private static void reply(OutputStream out, String cseq, String status, String headers, String body) throws IOException {
            StringBuilder response = new StringBuilder("RTSP/1.0 ").append(status).append("\r\n");
            if (cseq != null)
                response.append("CSeq: ").append(cseq).append("\r\n");
            response.append(headers);
            byte[] content = body == null ? new byte[0] : body.getBytes("UTF-8");
            if (body != null)
                response.append("Content-Length: ").append(content.length).append("\r\n");
            response.append("\r\n");
            synchronized (out) {
                out.write(response.toString().getBytes("UTF-8"));
                out.write(content);
                out.flush();
            }
        }

        /** Sends the frames of the session as RTP (and RTCP sender reports) to one client. */
        final class RtpSender implements Runnable {
            /**
             * Echoed as the Transport header of the SETUP reply.
             */
            final String transport;
            final int rtpTimeBase;
            /**
             * The next RTP sequence number. It starts at a random value below 0x8000, wraps at 16
             * bits, and serve reads it for RTP-Info.
             */
            int sequence;
            private final int mSsrc;
            private final int mSampleRate;
            private final OutputStream mOut;
            private final int mRtpChannel, mRtcpChannel;
            private final DatagramSocket[] mUdp;
            private final InetSocketAddress mRtpTarget, mRtcpTarget;
            private volatile boolean mRunning;
            private Thread mThread;
            /**
             * Counts for the sender reports. Octets include the 4-byte AU header and the AU, but
             * not the 12-byte RTP header.
             */
            private int mPackets, mOctets;
            private long mStartMs, mFrameIndex; // RTP time keeps running across PAUSE and PLAY

            RtpSender(byte[] config, int ssrc, OutputStream out, int rtpChannel, int rtcpChannel, DatagramSocket[] udp,
                    InetSocketAddress rtpTarget, InetSocketAddress rtcpTarget, String transport) {
                this.transport = transport;
                mSsrc = ssrc;
                mSampleRate = parseAudioSpecificConfig(config)[0];
                mOut = out;
                mRtpChannel = rtpChannel;
                mRtcpChannel = rtcpChannel;
                mUdp = udp;
                mRtpTarget = rtpTarget;
                mRtcpTarget = rtcpTarget;
                sequence = mRandom.nextInt(0x8000);
                rtpTimeBase = mRandom.nextInt();
            }

            synchronized void start() {
                // Does nothing while running. After pause() mThread is null, so a new thread is
                // made.
                if (mThread != null)
                    return;
                mRunning = true;
                mThread = new Thread(this, "RtpSender");
                mThread.setDaemon(true);
                mThread.start();
            }

            synchronized void pause() {
                // The interrupt wakes the thread out of the poll in nextFrame with an
                // InterruptedException. The cleared flag also stops it at its next check.
                mRunning = false;
                if (mThread != null)
                    mThread.interrupt();
                mThread = null;
            }

            synchronized void stop() {
                pause();
                // UDP sockets are closed only here, so PAUSE and PLAY keep the same ports.
                if (mUdp != null) {
                    mUdp[0].close();
                    mUdp[1].close();
                }
            }

            @Override
            public void run() {
                // Each run subscribes anew, so a PLAY after a PAUSE begins with the session's
                // backlog of up to 2 s.
                BlockingQueue<Frame> queue = subscribe();
                // mStartMs is set only on the first run, so report times keep counting from the
                // first PLAY.
                if (mStartMs == 0)
                    mStartMs = System.currentTimeMillis();
                long lastReportMs = 0;
                try {
                    while (mRunning) {
                        long now = System.currentTimeMillis();
                        if (now - lastReportMs >= 1000) {
                            // The report's RTP time comes from the wall clock since the first
                            // start: at 44100 Hz, 2500 ms gives base + 110250. Reports are checked
                            // once per loop pass, so they go out only as frames arrive.
                            sendSenderReport(now, rtpTimeBase + (int) ((now - mStartMs) * mSampleRate / 1000));
                            lastReportMs = now;
                        }
                        Frame frame = nextFrame(queue);
                        if (frame == null || !mRunning)
                            break;
                        // 0x1fff, that is 8191, is the largest size a 13-bit field holds.
                        if (frame.data.length > 0x1fff)
                            continue; // does not fit a 13-bit AU size
                        // Each AAC frame counts as 1024 samples, so frame n gets base + n × 1024;
                        // frame 3 gets base + 3072. int overflow wraps just as the 32-bit RTP
                        // field does.
                        sendRtp(frame.data, rtpTimeBase + (int) (mFrameIndex++ * 1024));
                    }
                } catch (InterruptedException e) {
                    // paused or stopped
                } catch (IOException e) {
                    Log.d(TAG, "RTP send ended: " + e);
                } finally {
                    unsubscribe(queue);
                }
            }

            private void sendRtp(byte[] au, int timestamp) throws IOException {
                // 12-byte RTP header, then the 4-byte AU header section, then the AU.
                byte[] packet = new byte[12 + 4 + au.length];
                // Version 2, no padding, no extension, no CSRCs.
                packet[0] = (byte) 0x80;
                // Payload type 96 matches the SDP's rtpmap.
                packet[1] = (byte) (0x80 | 96); // marker: the packet ends an access unit
                packet[2] = (byte) (sequence >> 8);
                packet[3] = (byte) sequence;
                putInt(packet, 4, timestamp);
                putInt(packet, 8, mSsrc);
                packet[12] = 0;
                packet[13] = 16; // AU-headers-length in bits
                // The AU size goes into the top 13 bits of two bytes. Example: 300 bytes give 0x09
                // and 0x60, and 0x0960 is 300 × 8 with index bits 0.
                packet[14] = (byte) (au.length >> 5);
                packet[15] = (byte) ((au.length & 0x1f) << 3); // AU-index 0
                System.arraycopy(au, 0, packet, 16, au.length);
                // The sequence number wraps from 0xffff to 0.
                sequence = (sequence + 1) & 0xffff;
                mPackets++;
                mOctets += 4 + au.length;
                send(packet, mRtpChannel, mRtpTarget, 0);
            }

            private void sendSenderReport(long nowMs, int rtpTime) throws IOException {
                byte[] packet = new byte[28];
                packet[0] = (byte) 0x80;
                // Version 2, packet type 200 (sender report) with no report blocks. 28 bytes are 7
                // words, hence length 6.
                packet[1] = (byte) 200;
                packet[3] = 6; // length in 32-bit words minus one
                putInt(packet, 4, mSsrc);
                // The report's NTP timestamp: seconds since 1900, then the fraction of a second in
                // units of 2^-32. Example: 500 ms gives (500 << 32) / 1000 = 0x80000000.
                putInt(packet, 8, (int) (nowMs / 1000 + 2208988800L));
                putInt(packet, 12, (int) (((nowMs % 1000) << 32) / 1000));
                putInt(packet, 16, rtpTime);
                putInt(packet, 20, mPackets);
                putInt(packet, 24, mOctets);
                send(packet, mRtcpChannel, mRtcpTarget, 1);
            }

            /**
             * Over TCP the packet is wrapped in an interleaved frame ('$', channel, 16-bit length)
             * under the lock that reply also takes. Over UDP, mUdp[0] sends RTP and mUdp[1] sends
             * RTCP.
             */
            private void send(byte[] packet, int channel, InetSocketAddress target, int udpIndex) throws IOException {
                if (mOut != null) {
                    byte[] frame = new byte[4 + packet.length];
                    frame[0] = '$';
                    frame[1] = (byte) channel;
                    // An AU is at most 8191 bytes, so every packet length fits the 16-bit field.
                    frame[2] = (byte) (packet.length >> 8);
                    frame[3] = (byte) packet.length;
                    System.arraycopy(packet, 0, frame, 4, packet.length);
                    synchronized (mOut) {
                        mOut.write(frame);
                        mOut.flush();
                    }
                } else {
                    mUdp[udpIndex].send(new DatagramPacket(packet, packet.length, target));
                }
            }
        }

        /**
         * Writes value big-endian, as RTP and RTCP fields require.
         */
        private static void putInt(byte[] b, int offset, int value) {
            b[offset] = (byte) (value >> 24);
            b[offset + 1] = (byte) (value >> 16);
            b[offset + 2] = (byte) (value >> 8);
            b[offset + 3] = (byte) value;
        }
    }
}
