/*
 * Serves the session's frames as one endless HTTP/1.0 response per player connection. serve reads
 * and ignores the request headers, subscribes to the session and waits for the first frame before
 * it writes the status line. It then writes frame bytes until nextFrame returns null on close, and
 * the socket's close by the session ends the response.
 */
package com.brivalor.net.streaming.proxy.server.http;

import com.brivalor.net.streaming.proxy.server.Server;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;

/**
 * RAW: serves the stream's MP3 frames, as they come, as audio/mpeg on a loopback HTTP URL.
 * The response starts with the first frame; a session closed before that drops the connection
 * without an answer.
 */
public class HttpServer extends Server {

    @Override
    public Session open() throws IOException {
        return new HttpSession();
    }

    static final class HttpSession extends Session {
        HttpSession() throws IOException {
            super();
        }

        @Override
        public String getUrl() {
            return "http://127.0.0.1:" + getPort() + "/stream.mp3";
        }

        @Override
        protected void serve(Socket socket) throws IOException, InterruptedException {
            // A player that sends no full request within 10 s ends with a SocketTimeoutException,
            // which the session logs.
            socket.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null)
                return;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                // Headers (Range, User-Agent, ...) do not change a live answer.
            }
            // No time-out while streaming, as only writes happen from here on.
            socket.setSoTimeout(0);
            OutputStream out = socket.getOutputStream();
            // The first word of the request line: "GET /stream.mp3 HTTP/1.1" gives "GET".
            String method = requestLine.split(" ")[0];
            if (!method.equals("GET") && !method.equals("HEAD")) {
                out.write("HTTP/1.0 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
                return;
            }

            // Subscribing before the wait means the backlog's frames come first and no frame
            // arriving meanwhile is missed.
            BlockingQueue<Frame> queue = subscribe();
            try {
                Frame frame = nextFrame(queue);
                if (frame == null)
                    return; // upstream failed before any audio: drop the connection
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nCache-Control: no-cache\r\n"
                        + "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
                if (method.equals("HEAD"))
                    return;
                // The loop ends when the session closes. A write to a player that has gone throws
                // out of serve, and finally still unsubscribes.
                while (frame != null) {
                    out.write(frame.data);
                    frame = nextFrame(queue);
                }
            } finally {
                unsubscribe(queue);
            }
        }
    }
}
