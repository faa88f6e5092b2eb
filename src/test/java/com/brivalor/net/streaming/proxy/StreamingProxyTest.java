/*
 * Each test starts an HttpServer on a free loopback port and lets StreamStandIn serve the files
 * under stubs/content from it. It then builds a proxy through ProxyFactory and plays the local URL
 * the proxy returns, as a player would. The HTTP test compares the bytes with the MP3 file and
 * checks stop, restart and an upstream failure. The RTSP test runs OPTIONS, DESCRIBE, SETUP and
 * PLAY twice, first over UDP and then interleaved over TCP, and matches the RTP payloads against
 * the ADTS frames of the AAC file. Metadata decoded from either stream arrives through mListener
 * in mMetaData, where awaitCuePoint reads it.
 */
package com.brivalor.net.streaming.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivalor.net.streaming.proxy.decoder.StreamContainerDecoder;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StreamStandIn;

/** The proxy fed by the stations of the stand-in (stubs/content/streams): what a player gets. */
@RunWith(RobolectricTestRunner.class)
public class StreamingProxyTest {
    /**
     * A relative path, resolved against the working directory, so the tests must run from the
     * directory that holds stubs.
     */
    private static final File STREAMS = new File("stubs/content/streams");

    private HttpServer mStandIn;
    private ExecutorService mExecutor;
    private Proxy mProxy;
    /**
     * awaitCuePoint polls this list from the test thread while the listener adds to it, so a
     * copy-on-write list is used.
     */
    private final List<Map<String, Object>> mMetaData = new CopyOnWriteArrayList<Map<String, Object>>();
    private final StreamContainerDecoder.MetaDataDecodedListener mListener = new StreamContainerDecoder.MetaDataDecodedListener() {
        public void onMetaDataDecoded(Map<String, Object> metaData) {
            mMetaData.add(metaData);
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 asks the system for a free port, which station reads back through getAddress; a
        // backlog of 0 takes the system default.
        mStandIn = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets several long-lived streaming exchanges be served at once.
        mExecutor = Executors.newCachedThreadPool();
        mStandIn.setExecutor(mExecutor);
        StreamStandIn.install(mStandIn, new File("stubs/content"));
        mStandIn.start();
    }

    @After
    public void tearDown() {
        // mProxy is null when a test failed before creating it.
        if (mProxy != null)
            mProxy.stop();
        mStandIn.stop(0);
        // stop(0) does not wait for open exchanges, so shutdownNow interrupts the threads still
        // streaming.
        mExecutor.shutdownNow();
    }

    private String station(String callsign) {
        return "http://localhost:" + mStandIn.getAddress().getPort() + "/" + callsign + "?uuid=test";
    }

    @Test
    public void mp3StationPlaysOverLocalHttpAndFailuresReachThePlayer() throws Exception {
        mProxy = ProxyFactory.createHttpProxy(ProxyFactory.ClientType.FLV_IV, ProxyFactory.HttpServerType.RAW, mListener);
        mProxy.getClient().setUserAgent("Test/1.0");
        String url = mProxy.startAsync(station("RAPOPFM"));
        // The proxy hands back a loopback URL of its own rather than the station's; the assertion
        // message shows that URL when the check fails.
        assertTrue(url, url.startsWith("http://127.0.0.1:"));

        // The player reads the station's MP3 frames as they are in the file, looping.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals("audio/mpeg", connection.getContentType());
        byte[] file = Files.readAllBytes(new File(STREAMS, "RAPOPFM.mp3").toPath());
        // The buffer is 2000 bytes longer than one copy of the file, so a passing read must cross
        // at least one loop boundary.
        byte[] read = new byte[file.length + 2000];
        new DataInputStream(connection.getInputStream()).readFully(read);
        // ISO-8859-1 maps each byte to one char and back, so String.contains works as a byte
        // search. Three copies cover a read of file length plus 2000 that starts anywhere in the
        // first copy, provided the file has at least about 2000 bytes.
        String looped = new String(file, "ISO-8859-1") + new String(file, "ISO-8859-1") + new String(file, "ISO-8859-1");
        assertTrue(looped.contains(new String(read, "ISO-8859-1")));

        // Waits for the first decoded metadata map and takes its onCuePoint entry.
        Map<String, Object> cuePoint = awaitCuePoint();
        assertEquals("track", cuePoint.get("name"));
        assertTrue(cuePoint.get("time") instanceof Double);
        Map<?, ?> parameters = (Map<?, ?>) cuePoint.get("parameters");
        assertEquals("Canción de Prueba", parameters.get("cue_title"));
        assertEquals("Los Suplentes", parameters.get("track_artist_name"));

        // Stopped (twice): the local URL refuses; started again: it plays.
        mProxy.stop();
        // Stopping a proxy that is already stopped must not throw.
        mProxy.stop();
        assertFails(url);
        url = mProxy.startAsync(station("RAPOPFM"));
        // startAsync gives a fresh local URL; reading one byte other than -1 shows that data flows
        // again.
        assertTrue(new URL(url).openStream().read() != -1);

        // A station that fails upstream fails the player's local connection.
        assertFails(mProxy.startAsync(station("NOSUCH")));
    }

    @Test
    public void aacStationPlaysOverLocalRtspWithUdpAndInterleavedRtp() throws Exception {
        // An RTSP proxy with the same listener, so its metadata lands in the same mMetaData list.
        mProxy = ProxyFactory.createRtspProxy(ProxyFactory.ClientType.FLV_IV, ProxyFactory.RtspServerType.MPEG4_GENERIC, mListener);
        String url = mProxy.startAsync(station("RAPOPAM"));
        assertTrue(url, url.startsWith("rtsp://127.0.0.1:"));
        // Each ADTS frame without its header becomes one set entry, so a packet's payload can be
        // looked up whole.
        Set<String> frames = adtsPayloads(Files.readAllBytes(new File(STREAMS, "RAPOPAM.aac").toPath()));

        // The false round uses UDP and the true round uses interleaved TCP; both rounds play from
        // the one proxy started above.
        for (boolean tcp : new boolean[]{false, true}) {
            Socket socket = new Socket("127.0.0.1", URI.create(url).getPort());
            // The 10 s timeouts make a missing response or packet fail the test instead of hanging
            // it.
            socket.setSoTimeout(10000);
            // Bound in both rounds but read only in the UDP round, where its port and the next one
            // are offered as client_port.
            DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            udp.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();

            // The OPTIONS response must mention DESCRIBE among the methods offered; rtsp returns
            // the headers and body as one string.
            assertTrue(rtsp(out, in, "OPTIONS " + url, "").contains("DESCRIBE"));
            String sdp = rtsp(out, in, "DESCRIBE " + url, "Accept: application/sdp\r\n");
            // Payload type 96, clock rate 22050 and one channel are what the proxy must announce
            // for this AAC stream.
            assertTrue(sdp, sdp.contains("a=rtpmap:96 mpeg4-generic/22050/1"));
            // AAC LC, 22050 Hz, mono: the AudioSpecificConfig from the stub's ADTS headers.
            assertTrue(sdp, sdp.contains("mode=AAC-hbr") && sdp.contains("config=1388"));
            // interleaved=0-1 asks for RTP on channel 0 and RTCP on channel 1 of the control
            // connection; with UDP, RTP goes to the even port and RTCP to the next one.
            String transport = tcp ? "RTP/AVP/TCP;unicast;interleaved=0-1"
                    : "RTP/AVP;unicast;client_port=" + udp.getLocalPort() + "-" + (udp.getLocalPort() + 1);
            String setup = rtsp(out, in, "SETUP " + url + "/trackID=1", "Transport: " + transport + "\r\n");
            // Keeps the Session value up to a ';' or the line end; (?s) lets .* match across the
            // CRLFs.
            String session = setup.replaceAll("(?s).*Session: ([^;\r\n]+).*", "$1");
            // PLAY must answer with RTP-Info before the packets below are read.
            assertTrue(rtsp(out, in, "PLAY " + url, "Session: " + session + "\r\n").contains("RTP-Info: url="));

            for (int i = 0; i < 5; i++) {
                byte[] packet = tcp ? interleaved(in, 0) : receive(udp);
                // 0x80 is RTP version 2 with no padding, no extension and no CSRCs, so the fixed
                // header is exactly 12 bytes.
                assertEquals(0x80, packet[0] & 0xff);
                // The low 7 bits of the second byte hold the payload type; masking drops the
                // marker bit.
                assertEquals(96, packet[1] & 0x7f);
                // 16 bits make one AU header, a 13-bit size plus a 3-bit index as in AAC-hbr, so
                // the header section takes 4 bytes and the payload starts at byte 16.
                assertEquals(16, ((packet[12] & 0xff) << 8) | (packet[13] & 0xff)); // AU-headers-length
                // The 13-bit AU size is all of byte 14 shifted up by 5 plus the top 5 bits of byte
                // 15; for example, bytes 0x0B and 0x40 give 352 + 8 = 360.
                int size = ((packet[14] & 0xff) << 5) | ((packet[15] & 0xff) >> 3);
                // One access unit fills the packet: 12 RTP bytes, 2 length bytes and 2 AU header
                // bytes, then exactly size bytes of payload.
                assertEquals(packet.length - 16, size);
                assertTrue(frames.contains(new String(packet, 16, size, "ISO-8859-1")));
            }
            // Only the UDP round tears the session down; the TCP round just closes its connection.
            if (!tcp)
                assertTrue(rtsp(out, in, "TEARDOWN " + url, "Session: " + session + "\r\n").startsWith("RTSP/1.0 200"));
            socket.close();
            udp.close();
        }
        // mMetaData is new for each test instance, so its first entry here comes from the AAC
        // station.
        assertEquals("Noticias de la Mañana", ((Map<?, ?>) awaitCuePoint().get("parameters")).get("cue_title"));
    }

    private Map<String, Object> awaitCuePoint() throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s, before the assertion fails.
        for (int i = 0; i < 100 && mMetaData.isEmpty(); i++)
            Thread.sleep(50);
        assertTrue(!mMetaData.isEmpty());
        @SuppressWarnings("unchecked")
        Map<String, Object> cuePoint = (Map<String, Object>) mMetaData.get(0).get("onCuePoint");
        assertNotNull(cuePoint);
        return cuePoint;
    }

    private static void assertFails(String url) {
        try {
            // Either opening the URL or the first read must throw IOException; if the code reaches
            // fail, even at end of stream, the test fails.
            InputStream in = new URL(url).openStream();
            in.read();
            fail("Expected a failed connection to " + url);
        } catch (IOException expected) {
        }
    }

    /**
     * Shared by all requests across the tests and raised before each send, so every request
     * carries a new CSeq that its response must echo.
     */
    private static int cseq;

    /** Sends a request and returns the response (headers and body). */
    private static String rtsp(OutputStream out, InputStream in, String request, String headers) throws IOException {
        // The request line, the CSeq, the caller's headers (each ending in CRLF) and a blank line
        // that ends the request.
        out.write((request + " RTSP/1.0\r\nCSeq: " + ++cseq + "\r\n" + headers + "\r\n").getBytes("UTF-8"));
        StringBuilder response = new StringBuilder();
        int length = 0;
        // Reads header lines until the empty one; readLine drops the CR, so the blank line arrives
        // as "".
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            response.append(line).append("\r\n");
            if (line.startsWith("Content-Length:"))
                length = Integer.parseInt(line.substring(15).trim());
        }
        assertTrue(response.toString(), response.toString().contains("CSeq: " + cseq));
        byte[] body = new byte[length];
        // The body is taken from the same stream, so it must be consumed before any interleaved
        // RTP that follows it.
        new DataInputStream(in).readFully(body);
        return response.append("\r\n").append(new String(body, "UTF-8")).toString();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads byte by byte, so nothing past the line is taken from a stream that later carries
        // binary RTP.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1)
                throw new IOException("Connection closed");
            if (c != '\r')
                line.write(c);
        }
        return line.toString("UTF-8");
    }

    /** The next RTP packet on the given interleaved channel. */
    private static byte[] interleaved(InputStream in, int channel) throws IOException {
        DataInputStream data = new DataInputStream(in);
        while (true) {
            // Each interleaved frame is a '$', a channel byte and a 16-bit big-endian length;
            // anything else on the connection at this point fails the test.
            assertEquals('$', data.readUnsignedByte());
            int packetChannel = data.readUnsignedByte();
            byte[] packet = new byte[data.readUnsignedShort()];
            data.readFully(packet);
            // Frames on other channels, such as RTCP on channel 1, are read and dropped.
            if (packetChannel == channel)
                return packet;
        }
    }

    private static byte[] receive(DatagramSocket udp) throws IOException {
        // 65536 bytes holds any UDP datagram, and the copy below trims the buffer to the length
        // actually received.
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        udp.receive(packet);
        return java.util.Arrays.copyOf(packet.getData(), packet.getLength());
    }

    /** The raw AAC frames of an ADTS file (7-byte headers, no CRC). */
    private static Set<String> adtsPayloads(byte[] adts) throws IOException {
        Set<String> frames = new HashSet<String>();
        for (int i = 0; i + 7 <= adts.length; ) {
            // The 13-bit frame length, header included, spans the low 2 bits of byte 3, all of
            // byte 4 and the top 3 bits of byte 5; for example, 0x00, 0x2E and 0x20 give 0 + 368 +
            // 1 = 369.
            int length = ((adts[i + 3] & 3) << 11) | ((adts[i + 4] & 0xff) << 3) | ((adts[i + 5] & 0xff) >> 5);
            frames.add(new String(adts, i + 7, length - 7, "ISO-8859-1"));
            // Steps ahead by the frame length; fewer than 7 bytes left at the end stops the loop.
            i += length;
        }
        return frames;
    }
}
