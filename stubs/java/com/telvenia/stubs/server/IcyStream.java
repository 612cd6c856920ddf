// Stand-in for the radio's Shoutcast/Icecast live stream: silent MP3 frames with ICY StreamTitle metadata.
package com.telvenia.stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One listener's connection. A client sending "Icy-MetaData: 1" gets "icy-metaint: 8192" and, after
 * every 8192 audio bytes, a metadata block: StreamTitle='Artist - Title'; when the title changes
 * (the first block included), an empty block otherwise. The first 64 kB go at once (the prebuffer),
 * then about 128 kbit/s, endlessly unless the query asks for ?seconds=N of audio.
 */
final class IcyStream {

    static final int META_INT = 8192;
    static final int FRAMES_PER_SECOND = 38;
    /** One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, joint stereo, no padding: 417 bytes of silence. */
    static final byte[] SILENT_FRAME = new byte[417];

    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0x64;
    }

    private static final int PREBUFFER = 64 * 1024;
    private static final int BYTES_PER_SECOND = FRAMES_PER_SECOND * SILENT_FRAME.length;

    private final RadioServer server;
    private final RadioServer.Playlist playlist;

    IcyStream(RadioServer server, RadioServer.Playlist playlist) {
        this.server = server;
        this.playlist = playlist;
    }

    void serve(HttpExchange ex) throws IOException {
        if (playlist == null) {
            RadioServer.send(ex, 404, "text/plain", "no such stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean withMeta = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        long limit = Long.MAX_VALUE;
        String query = ex.getRequestURI().getQuery();
        if (query != null && query.startsWith("seconds=")) {
            limit = Long.parseLong(query.substring(8)) * BYTES_PER_SECOND;
        }
        Headers headers = ex.getResponseHeaders();
        headers.set("Content-Type", "audio/mpeg");
        headers.set("icy-name", "Radio stub");
        headers.set("icy-br", "128");
        if (withMeta) {
            headers.set("icy-metaint", String.valueOf(META_INT));
        }
        ex.sendResponseHeaders(200, 0);
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            return;
        }
        OutputStream out = ex.getResponseBody();
        long sent = 0;
        int untilMeta = META_INT;
        int framePos = 0;
        String lastTitle = null;
        long started = RadioServer.realMillis();
        byte[] chunk = new byte[1024];
        while (server.running && sent < limit) {
            int n = (int) Math.min(chunk.length, limit - sent);
            if (withMeta) {
                n = Math.min(n, untilMeta);
            }
            for (int i = 0; i < n; i++) {
                chunk[i] = SILENT_FRAME[framePos];
                framePos = (framePos + 1) % SILENT_FRAME.length;
            }
            out.write(chunk, 0, n);
            sent += n;
            if (withMeta) {
                untilMeta -= n;
                if (untilMeta == 0) {
                    untilMeta = META_INT;
                    String title = playlist.titleAt(sent / BYTES_PER_SECOND);
                    if (!title.equals(lastTitle)) {
                        lastTitle = title;
                        out.write(metaBlock("StreamTitle='" + title + "';"));
                    } else {
                        out.write(0);
                    }
                }
            }
            out.flush();
            if (sent > PREBUFFER) {
                long due = started + (sent - PREBUFFER) * 1000L / BYTES_PER_SECOND;
                long wait = due - RadioServer.realMillis();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
        out.close();
    }

    /** Length byte (in 16-byte units) followed by the text padded with zeros. */
    static byte[] metaBlock(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int blocks = Math.min(255, (bytes.length + 15) / 16);
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(bytes, 0, block, 1, Math.min(bytes.length, blocks * 16));
        return block;
    }
}
