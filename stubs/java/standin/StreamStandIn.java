/*
 * Stand-in for two outside servers that can't be reached here: the stream provisioning service
 * (which tells the player where a station's live stream is and in what format) and the stations'
 * live stream servers (an FLV stream of the station's audio with cue points for each track).
 *
 * Content: contentDir/streams/CALLSIGN.mp3 (MP3 station) or CALLSIGN.aac (AAC/ADTS station),
 * and optionally CALLSIGN.tracks: one track per line, fields "key=value" separated by '|'
 * (cue_title, track_artist_name, track_album_name, track_id, track_cover_url, ..., and name=... to
 * change the cue point name from "track"); "{base}" in a value becomes http://host:port of the
 * request. Blank lines and lines starting with '#' are skipped.
 *
 * GET /provisioning?version=1.5&callsign=X: the live_stream_config document (status 200, one
 * server: the host and port the request came to, mount X); status 404 for a callsign without
 * a stream file.
 * GET /X: the live FLV stream of X, looping the file, paced in real time after a 1 s burst; at
 * each loop an onCuePoint script tag for the next track of X.tracks.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StreamStandIn {
    private static final long BURST_MS = 1000;
    private static final long MAX_STREAM_MS = 2 * 60 * 60 * 1000L;

    private StreamStandIn() {
    }

    public static void install(HttpServer server, File contentDir) {
        final File streams = new File(contentDir, "streams");
        server.createContext("/provisioning", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                provisioning(exchange, streams);
            }
        });
        File[] files = streams.listFiles();
        if (files == null)
            return;
        for (final File file : files) {
            final String callsign = callsignOf(file);
            if (callsign == null)
                continue;
            server.createContext("/" + callsign, new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    stream(exchange, callsign, file);
                }
            });
        }
    }

    private static String callsignOf(File file) {
        String name = file.getName();
        return name.matches("[A-Za-z0-9_]+\\.(mp3|aac)") ? name.substring(0, name.length() - 4) : null;
    }

    private static File streamFile(File streams, String callsign) {
        if (callsign != null && callsign.matches("[A-Za-z0-9_]+")) {
            for (String ext : new String[]{".mp3", ".aac"}) {
                File file = new File(streams, callsign + ext);
                if (file.isFile())
                    return file;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ provisioning

    private static void provisioning(HttpExchange exchange, File streams) throws IOException {
        try {
            String callsign = null;
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.startsWith("callsign="))
                        callsign = URLDecoder.decode(pair.substring(9), "UTF-8");
                }
            }
            File file = streamFile(streams, callsign);
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xml.append("<live_stream_config version=\"1.5\">\n <mountpoints>\n  <mountpoint>\n");
            if (file == null) {
                xml.append("   <status><status-code>404</status-code><status-message>Mount not found</status-message></status>\n");
            } else {
                Audio audio = Audio.read(file);
                String[] host = hostAndPort(exchange);
                xml.append("   <status><status-code>200</status-code><status-message>OK</status-message></status>\n");
                xml.append("   <transports><transport>http</transport></transports>\n");
                xml.append("   <servers><server><ip>").append(host[0]).append("</ip><ports><port type=\"http\">")
                        .append(host[1]).append("</port></ports></server></servers>\n");
                xml.append("   <mount>").append(callsign).append("</mount>\n");
                xml.append("   <format>FLV</format>\n");
                xml.append("   <bitrate>").append(audio.bitRate).append("</bitrate>\n");
                // media-format last: its <audio/> child ends the element as the app reads it.
                xml.append("   <media-format container=\"flv\" cuepoints=\"stwcue\"><audio index=\"0\" codec=\"")
                        .append(audio.aac ? "aac" : "mp3").append("\" samplerate=\"").append(audio.sampleRate)
                        .append("\" bitrate=\"").append(audio.bitRate).append("\" channels=\"").append(audio.channels)
                        .append("\"/></media-format>\n");
            }
            xml.append("  </mountpoint>\n </mountpoints>\n</live_stream_config>\n");
            byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    /** {host, port} of the Host header (the address the request came to without one). */
    private static String[] hostAndPort(HttpExchange exchange) {
        String port = String.valueOf(exchange.getLocalAddress().getPort());
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty())
            return new String[]{"localhost", port};
        int colon = host.lastIndexOf(':');
        if (colon > 0 && !host.endsWith("]"))
            return new String[]{host.substring(0, colon), host.substring(colon + 1)};
        return new String[]{host, port};
    }

    // ------------------------------------------------------------------ station stream

    private static void stream(HttpExchange exchange, String callsign, File file) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/" + callsign) && !path.equals("/" + callsign + "/")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Audio audio = Audio.read(file);
            String[] host = hostAndPort(exchange);
            List<Map<String, Object>> tracks = readTracks(new File(file.getParentFile(), callsign + ".tracks"),
                    "http://" + host[0] + ":" + host[1]);

            exchange.getResponseHeaders().set("Content-Type", "video/x-flv");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[]{'F', 'L', 'V', 1, 4, 0, 0, 0, 9, 0, 0, 0, 0});
            if (audio.aac)
                writeTag(out, 8, 0, concat(new byte[]{(byte) 0xAF, 0}, audio.audioSpecificConfig));

            long startMs = System.currentTimeMillis();
            long samples = 0;
            for (int loop = 0; ; loop++) {
                long timestamp = samples * 1000 / audio.sampleRate;
                // The track changes only when the file starts over, cycling through the lines in
                // order: with two lines, loop 3 gives the second line (3 % 2 = 1).
                if (!tracks.isEmpty())
                    writeTag(out, 18, timestamp, cuePoint(tracks.get(loop % tracks.size()), timestamp, audio.durationMs()));
                for (byte[] frame : audio.frames) {
                    timestamp = samples * 1000 / audio.sampleRate;
                    writeTag(out, 8, timestamp, audio.aac ? concat(new byte[]{(byte) 0xAF, 1}, frame)
                            : concat(new byte[]{audio.mp3SoundByte()}, frame));
                    samples += audio.samplesPerFrame;
                    out.flush();
                    long ahead = timestamp - (System.currentTimeMillis() - startMs) - BURST_MS;
                    if (ahead > 0)
                        Thread.sleep(ahead);
                }
                // Checked only after a whole loop, so the stream ends at the first loop boundary
                // past two hours of stream time, whereas a station's live stream runs until the
                // listener leaves.
                if (timestamp > MAX_STREAM_MS)
                    return;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the player went away
        } finally {
            exchange.close();
        }
    }

    private static List<Map<String, Object>> readTracks(File file, String base) throws IOException {
        List<Map<String, Object>> tracks = new ArrayList<Map<String, Object>>();
        if (!file.isFile())
            return tracks;
        for (String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\r?\n")) {
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            for (String field : line.split("\\|")) {
                int eq = field.indexOf('=');
                if (eq > 0)
                    params.put(field.substring(0, eq).trim(), field.substring(eq + 1).trim().replace("{base}", base));
            }
            tracks.add(params);
        }
        return tracks;
    }

    /** AMF0: "onCuePoint", {name, time, type: "event", parameters: {...}}. */
    private static byte[] cuePoint(Map<String, Object> track, long timestampMs, long durationMs) throws IOException {
        Map<String, Object> params = new LinkedHashMap<String, Object>(track);
        Object name = params.remove("name");
        // Without a cue_time_duration of its own, every track is given the length of one loop;
        // e.g. 2,000 frames of 1,152 samples at 44,100 Hz make 2,304,000,000 / 44,100 = 52,244 ms.
        if (!params.containsKey("cue_time_duration"))
            params.put("cue_time_duration", String.valueOf(durationMs));
        Map<String, Object> cuePoint = new LinkedHashMap<String, Object>();
        cuePoint.put("name", name == null ? "track" : name);
        cuePoint.put("time", timestampMs / 1000.0);
        cuePoint.put("type", "event");
        cuePoint.put("parameters", params);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeAmf(out, "onCuePoint");
        writeAmf(out, cuePoint);
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static void writeAmf(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Double) {
            out.writeByte(0);
            out.writeDouble((Double) value);
        } else if (value instanceof String) {
            byte[] s = ((String) value).getBytes(StandardCharsets.UTF_8);
            out.writeByte(2);
            out.writeShort(s.length);
            out.write(s);
        } else {
            out.writeByte(3);
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                byte[] key = e.getKey().getBytes(StandardCharsets.UTF_8);
                out.writeShort(key.length);
                out.write(key);
                writeAmf(out, e.getValue());
            }
            out.write(new byte[]{0, 0, 9});
        }
    }

    private static void writeTag(OutputStream out, int type, long timestampMs, byte[] data) throws IOException {
        int size = data.length;
        int ts = (int) timestampMs;
        byte[] header = {(byte) type, (byte) (size >> 16), (byte) (size >> 8), (byte) size,
                (byte) (ts >> 16), (byte) (ts >> 8), (byte) ts, (byte) (ts >> 24), 0, 0, 0};
        int tagSize = 11 + size;
        out.write(header);
        out.write(data);
        out.write(new byte[]{(byte) (tagSize >> 24), (byte) (tagSize >> 16), (byte) (tagSize >> 8), (byte) tagSize});
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** The frames of an MP3 (Layer III) or AAC ADTS file. */
    static final class Audio {
        private static final int[] MP3_RATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        private static final int[] MP3_RATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

        boolean aac;
        int sampleRate, channels, bitRate, samplesPerFrame;
        byte[] audioSpecificConfig;
        final List<byte[]> frames = new ArrayList<byte[]>();

        long durationMs() {
            return (long) frames.size() * samplesPerFrame * 1000 / sampleRate;
        }

        byte mp3SoundByte() {
            int rate = sampleRate >= 44100 ? 3 : sampleRate >= 22050 ? 2 : sampleRate >= 11025 ? 1 : 0;
            return (byte) ((2 << 4) | (rate << 2) | 2 | (channels > 1 ? 1 : 0));
        }

        static Audio read(File file) throws IOException {
            byte[] b = Files.readAllBytes(file.toPath());
            Audio audio = new Audio();
            audio.aac = file.getName().endsWith(".aac");
            long totalBytes = 0;
            int i = 0;
            if (!audio.aac && b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3')
                i = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
            while (i + 7 <= b.length) {
                int b1 = b[i + 1] & 0xff, b2 = b[i + 2] & 0xff, b3 = b[i + 3] & 0xff;
                int length;
                if ((b[i] & 0xff) != 0xff || (b1 & (audio.aac ? 0xf6 : 0xe0)) != (audio.aac ? 0xf0 : 0xe0)) {
                    i++;
                    continue;
                }
                if (audio.aac) {
                    int profile = b2 >> 6, rateIndex = (b2 >> 2) & 0xf;
                    int channelConfig = ((b2 & 1) << 2) | (b3 >> 6);
                    length = ((b3 & 3) << 11) | ((b[i + 4] & 0xff) << 3) | ((b[i + 5] & 0xff) >> 5);
                    int headerLength = (b1 & 1) != 0 ? 7 : 9;
                    if (rateIndex >= AAC_RATES.length || length <= headerLength || i + length > b.length)
                        break;
                    audio.sampleRate = AAC_RATES[rateIndex];
                    audio.channels = channelConfig;
                    audio.samplesPerFrame = 1024;
                    audio.audioSpecificConfig = new byte[]{(byte) (((profile + 1) << 3) | (rateIndex >> 1)),
                            (byte) (((rateIndex & 1) << 7) | (channelConfig << 3))};
                    audio.frames.add(java.util.Arrays.copyOfRange(b, i + headerLength, i + length));
                } else {
                    int version = (b1 >> 3) & 3, layer = (b1 >> 1) & 3;
                    int rateIndex = b2 >> 4, srIndex = (b2 >> 2) & 3, padding = (b2 >> 1) & 1;
                    if (layer != 1 || version == 1 || rateIndex == 0 || rateIndex == 15 || srIndex == 3) {
                        i++;
                        continue;
                    }
                    boolean v1 = version == 3;
                    int kbps = (v1 ? MP3_RATES_V1 : MP3_RATES_V2)[rateIndex];
                    int sr = new int[]{44100, 48000, 32000}[srIndex] / (v1 ? 1 : version == 2 ? 2 : 4);
                    length = (v1 ? 144000 : 72000) * kbps / sr + padding;
                    if (i + length > b.length)
                        break;
                    audio.sampleRate = sr;
                    audio.channels = (b3 >> 6) == 3 ? 1 : 2;
                    audio.samplesPerFrame = v1 ? 1152 : 576;
                    audio.frames.add(java.util.Arrays.copyOfRange(b, i, i + length));
                }
                totalBytes += length;
                i += length;
            }
            if (audio.frames.isEmpty())
                throw new IOException("No audio frames in " + file);
            // The advertised bitrate is whatever the file averages to, in whole kbit/s: e.g.
            // 1,000,000 bytes over 62,500 ms give 8,000,000 / 62,500 = 128, sent as 128000.
            audio.bitRate = (int) Math.round(totalBytes * 8.0 / audio.durationMs()) * 1000; // bit/s, whole kbit/s
            return audio;
        }
    }
}
