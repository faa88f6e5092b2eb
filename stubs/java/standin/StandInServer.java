/*
 * Stand-in for the radio's web back end, which can't be reached here: the app config file, the
 * station feeds (now playing, live events, program guide, news, hit list, podcasts, channels),
 * their images, and (through StreamStandIn) the stream provisioning service and the station
 * streams, all served from a local content folder on localhost.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {

    /**
     * A day's program guide, /feeds/programguide.../yyyyMMdd.xml, is answered from the file of that
     * weekday (monday.xml ... sunday.xml) of the same folder when no file has the date itself.
     */
    private static final Pattern PROGRAM_GUIDE_DAY = Pattern.compile("(/feeds/programguide[^/]*/)(\\d{4})(\\d{2})(\\d{2})\\.xml");
    private static final String[] WEEKDAYS = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

    private final HttpServer mServer;
    private final ExecutorService mExecutor;

    private StandInServer(HttpServer server, ExecutorService executor) {
        mServer = server;
        mExecutor = executor;
    }

    public static StandInServer start(int port, File contentDir) throws IOException {
        final File root = contentDir.getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange, root);
            }
        });
        StreamStandIn.install(server, contentDir);
        server.start();
        return new StandInServer(server, executor);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private static void serveFile(HttpExchange exchange, File root) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            File file = resolve(root, path);
            if (file == null) {
                Matcher m = PROGRAM_GUIDE_DAY.matcher(path);
                if (m.matches()) {
                    Calendar day = Calendar.getInstance(Locale.US);
                    day.clear();
                    day.set(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) - 1, Integer.parseInt(m.group(4)));
                    // Any week repeats: each date without a file of its own gets the same weekday
                    // file, e.g. every Monday is answered from monday.xml.
                    file = resolve(root, m.group(1) + WEEKDAYS[day.get(Calendar.DAY_OF_WEEK) - 1] + ".xml");
                }
            }
            if (file == null || !("GET".equals(method) || "HEAD".equals(method))) {
                exchange.sendResponseHeaders(file == null ? 404 : 405, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            if ("HEAD".equals(method)) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    /** The regular file at path under root, or null (missing, a folder, or outside root). */
    private static File resolve(File root, String path) throws IOException {
        if (path == null || path.contains("..")) {
            return null;
        }
        File file = new File(root, path).getCanonicalFile();
        boolean inside = file.getPath().startsWith(root.getPath() + File.separator);
        return inside && file.isFile() ? file : null;
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (ext) {
            case "xml": return "text/xml; charset=utf-8";
            case "png": return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "json": return "application/json";
            case "html": return "text/html; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "mp3": return "audio/mpeg";
            case "aac": return "audio/aac";
            case "flv": return "video/x-flv";
            case "mp4": return "video/mp4";
            default: return "application/octet-stream";
        }
    }
}
