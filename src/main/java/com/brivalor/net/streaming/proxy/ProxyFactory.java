/*
 * Static entry point that pairs the only client, FlvClient, with either an HttpServer or an
 * RtspServer and wraps them in a Proxy together with the caller's metadata listener.
 */
package com.brivalor.net.streaming.proxy;

import com.brivalor.net.streaming.proxy.client.FlvClient;
import com.brivalor.net.streaming.proxy.decoder.StreamContainerDecoder;
import com.brivalor.net.streaming.proxy.server.http.HttpServer;
import com.brivalor.net.streaming.proxy.server.rtsp.RtspServer;

/**
 * Builds a proxy from a client (what it reads from the station) and a local server (what the
 * media player reads).
 */
public final class ProxyFactory {

    /** FLV_IV: an FLV live stream read over HTTP. */
    public enum ClientType {FLV_IV}

    /** RAW: the audio frames as they come (MP3) on a local HTTP URL. */
    public enum HttpServerType {RAW}

    /** MPEG4_GENERIC: AAC in RTP (RFC 3640) on a local RTSP URL. */
    public enum RtspServerType {MPEG4_GENERIC}

    private ProxyFactory() {
    }

    public static Proxy createHttpProxy(ClientType clientType, HttpServerType serverType,
            StreamContainerDecoder.MetaDataDecodedListener listener) {
        // The HTTP server writes the audio frames unchanged as audio/mpeg. The listener receives
        // the decoded script-tag maps.
        return new Proxy(createClient(clientType), new HttpServer(), listener);
    }

    public static Proxy createRtspProxy(ClientType clientType, RtspServerType serverType,
            StreamContainerDecoder.MetaDataDecodedListener listener) {
        // The RTSP server waits for an AAC sequence header before it answers DESCRIBE, so the
        // station must send AAC.
        return new Proxy(createClient(clientType), new RtspServer(), listener);
    }

    /**
     * FLV_IV is the only ClientType, so every call yields a plain FlvClient.
     */
    private static FlvClient createClient(ClientType clientType) {
        return new FlvClient();
    }
}
