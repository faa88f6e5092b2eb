/*
 * Opens an HTTP or HTTPS GET to the station over a raw socket, follows up to five redirects,
 * parses the status line and headers itself, and hands back the body stream. When the answer is
 * chunked, the body is wrapped in a ChunkedInputStream. Connection keeps its current socket in a
 * volatile field, so close() from another thread can end a connect or a read in progress; this is
 * how Proxy stops a run. The user agent is read at each open, so setUserAgent affects only
 * connections opened afterwards.
 */
package com.brivalor.net.streaming.proxy.client;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.net.ssl.SSLSocketFactory;

/**
 * Reads a station's FLV live stream over HTTP (plain sockets, so that a stop from any thread
 * ends a blocking read at once).
 */
public class FlvClient {
    private static final int CONNECT_TIMEOUT_MS = 10000;
    /**
     * A stall of more than 15 s while reading the body makes the read throw a
     * SocketTimeoutException, an IOException, which ends the run.
     */
    private static final int READ_TIMEOUT_MS = 15000;
    private static final int MAX_REDIRECTS = 5;

    private volatile String mUserAgent;

    /** Sent as User-Agent on the request to the station. */
    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public Connection newConnection(String url) {
        return new Connection(url);
    }

    /** One request to the station. close() may be called from any thread, at any time. */
    public final class Connection implements Closeable {
        private final String mUrl;
        private volatile Socket mSocket;
        /**
         * Once this is set, the next socket open() creates is closed at once and open throws, so a
         * close that comes before or during open wins.
         */
        private volatile boolean mClosed;

        Connection(String url) {
            mUrl = url;
        }

        /** Connects and returns the response body of a 200 answer; throws for anything else. */
        public InputStream open() throws IOException {
            String url = mUrl;
            // Each pass sends one request. A followed redirect continues the loop with the
            // resolved Location as the new url.
            for (int redirects = 0; ; redirects++) {
                URI uri;
                try {
                    uri = new URI(url);
                } catch (URISyntaxException e) {
                    throw new IOException("Bad URL: " + url);
                }
                String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
                boolean tls = scheme.equals("https");
                if (!tls && !scheme.equals("http") || uri.getHost() == null)
                    throw new IOException("Unsupported URL: " + url);
                int port = uri.getPort() != -1 ? uri.getPort() : (tls ? 443 : 80);

                Socket socket = tls ? SSLSocketFactory.getDefault().createSocket() : new Socket();
                // The socket is published before mClosed is checked. A close() that runs between
                // these lines either sees this socket and closes it, or sets the flag that is seen
                // here, so no socket escapes a close.
                mSocket = socket;
                if (mClosed) {
                    socket.close();
                    throw new IOException("Closed");
                }
                socket.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT_MS);
                socket.setSoTimeout(READ_TIMEOUT_MS);

                String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                if (uri.getRawQuery() != null)
                    path += "?" + uri.getRawQuery();
                StringBuilder request = new StringBuilder();
                request.append("GET ").append(path).append(" HTTP/1.1\r\n");
                request.append("Host: ").append(uri.getHost());
                // The port goes into Host only when the URL names one, so a default port is left
                // out.
                if (uri.getPort() != -1)
                    request.append(':').append(port);
                request.append("\r\n");
                if (mUserAgent != null)
                    request.append("User-Agent: ").append(mUserAgent).append("\r\n");
                // With "Connection: close" the body runs until the socket ends, so no keep-alive
                // handling is needed.
                request.append("Accept: */*\r\nConnection: close\r\n\r\n");
                OutputStream out = socket.getOutputStream();
                out.write(request.toString().getBytes("ISO-8859-1"));
                out.flush();

                InputStream in = new BufferedInputStream(socket.getInputStream());
                String statusLine = readLine(in);
                if (statusLine == null)
                    throw new IOException("No answer from " + url);
                // Example: "HTTP/1.1 302 Found" gives code 302. A line without a second field, or
                // with a non-number there, throws.
                String[] status = statusLine.split(" ");
                int code;
                try {
                    code = Integer.parseInt(status[1]);
                } catch (RuntimeException e) {
                    throw new IOException("Bad status line: " + statusLine);
                }
                String location = null;
                boolean chunked = false;
                String line;
                // The loop stops at the blank line that ends the headers, or at the end of the
                // stream. Lines with no name before a colon are skipped, and names are compared in
                // lower case.
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon <= 0)
                        continue;
                    String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
                    String value = line.substring(colon + 1).trim();
                    if (name.equals("location"))
                        location = value;
                    else if (name.equals("transfer-encoding") && value.toLowerCase(Locale.US).contains("chunked"))
                        chunked = true;
                }

                if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                    socket.close();
                    url = uri.resolve(location).toString();
                    continue;
                }
                if (code != 200) {
                    socket.close();
                    throw new IOException("HTTP " + code + " from " + url);
                }
                // The buffered stream may already hold body bytes read together with the headers,
                // so this stream must be returned rather than the socket's own.
                return chunked ? new ChunkedInputStream(in) : in;
            }
        }

        @Override
        public void close() {
            mClosed = true;
            Socket socket = mSocket;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Reads bytes up to '\n' and drops every '\r'. It returns null only when the stream ends
     * before any byte is read; a last line without '\n' is still returned. A line longer than 8192
     * bytes throws, which bounds the memory a bad answer can take.
     */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n')
                break;
            if (c != '\r')
                line.write(c);
            if (line.size() > 8192)
                throw new IOException("Header line too long");
        }
        if (c == -1 && line.size() == 0)
            return null;
        return line.toString("ISO-8859-1");
    }

    /** Decodes an HTTP/1.1 chunked body. */
    static final class ChunkedInputStream extends FilterInputStream {
        /**
         * Bytes left in the current chunk. At 0, the next read must first parse a size line.
         */
        private long mRemaining;
        private boolean mEof;

        ChunkedInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) == -1 ? -1 : (b[0] & 0xff);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (mEof)
                return -1;
            // Example wire data: "1a;x=y\r\n", 26 bytes, "\r\n". The hex before ';' gives 26.
            // After those 26 bytes, the empty line that ends the chunk is read and skipped before
            // the next size line. A size of 0 ends the body, and any trailers are not read.
            if (mRemaining == 0) {
                String line = readLine(in);
                if (line != null && line.isEmpty())
                    line = readLine(in); // CRLF that ends the previous chunk
                if (line == null)
                    throw new IOException("Truncated chunked body");
                int semi = line.indexOf(';');
                try {
                    mRemaining = Long.parseLong((semi >= 0 ? line.substring(0, semi) : line).trim(), 16);
                } catch (NumberFormatException e) {
                    throw new IOException("Bad chunk size: " + line);
                }
                if (mRemaining == 0) {
                    mEof = true;
                    return -1;
                }
            }
            // Each read is capped at what remains of the chunk, so the bytes of the next size line
            // are never returned as data.
            int n = in.read(b, off, (int) Math.min(len, mRemaining));
            if (n == -1)
                throw new IOException("Truncated chunk");
            mRemaining -= n;
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            // Skips at most 4096 bytes per call by reading them, so the chunk bookkeeping stays
            // right. It returns 0 at the end of the body.
            int read = read(new byte[(int) Math.min(n, 4096)], 0, (int) Math.min(n, 4096));
            return Math.max(read, 0);
        }

        @Override
        public int available() throws IOException {
            // Never reports more than the current chunk holds. At a chunk boundary this gives 0
            // even if bytes are waiting.
            return (int) Math.min(in.available(), mRemaining);
        }
    }
}
