// Stand-in for the radio's web server: config, feeds, images, song info, shortener, ICY audio stream.
package com.telvenia.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the files under the data folder (stubs/data, or the system property stub.data), replacing
 * {{BASE}} in text files by the address the client used (http://host:port), and computes:
 * <pre>
 * GET /api/radio/{id}/config           config of a radio: data/radio/{id}/config.json (404 for an unknown id)
 * GET /api/radio/{id}/{name}           data/radio/{id}/{name}.json
 * GET /api/songinfo?artist=..&title=.. song lookup in data/songs.json (success false when unknown)
 * GET /api/nowplaying/{station}        metadata provider: the song now playing in data/playlists/{station}.json
 * GET /api/shorten?url={base64}        {"shortUrl":"{BASE}/s/{code}"}
 * GET /s/{code}                        302 to the long URL
 * GET /share/{id}?artist=..&title=..   the page a shared song link shows
 * GET /stream/{station}                endless audio (silent MP3 frames), ICY metadata from its playlist
 * GET /media/{name}.mp3?seconds=N      finite silent MP3 (default 6 s); /media/{name}.mp4 a small finite file
 * GET /youtube.com/embed/{id}          a video page (video podcasts' links)
 * GET /{path}                          data/{path} (or data/{path}.json)
 * </pre>
 */
public class RadioServer {

    public static final int DEFAULT_PORT = 8527;

    /** System property (shared by every class loader of the JVM) read by the config: see setConfigStatus. */
    private static final String CONFIG_STATUS = "radio.stub.configStatus";
    private static RadioServer shared;

    private final int port;
    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final long startMillis = realMillis();
    private final Map<String, String> shortToLong = new ConcurrentHashMap<>();
    private final Map<String, String> longToShort = new ConcurrentHashMap<>();
    volatile boolean running = true;

    /** A handle on a server that another class loader of this JVM already runs on port. */
    private RadioServer(int port) {
        this.port = port;
        this.dataDir = findDataDir();
        server = null;
        executor = null;
    }

    private RadioServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "radio-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
    }

    /** Starts a server on port (0: any free port) on localhost. */
    public static RadioServer start(int port) throws IOException {
        return new RadioServer(port, findDataDir());
    }

    /**
     * The server on DEFAULT_PORT, started at the first call and left running for the JVM's life.
     * Robolectric runs tests of another configuration in another class loader: there the port is
     * taken by the first one, and the handle returned stands for that server.
     */
    public static synchronized RadioServer ensureStarted() throws IOException {
        if (shared == null || !shared.running) {
            try {
                shared = start(DEFAULT_PORT);
            } catch (BindException e) {
                shared = new RadioServer(DEFAULT_PORT);
            }
        }
        return shared;
    }

    /**
     * Makes every following config request answer with this HTTP status and a body that is no JSON
     * (200: an unreadable config); 0 serves the config again. Holds for the whole JVM.
     */
    public static void setConfigStatus(int status) {
        System.setProperty(CONFIG_STATUS, String.valueOf(status));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        RadioServer s = start(port);
        System.out.println("Radio stub server on " + s.getBaseUrl() + " serving " + s.dataDir);
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            s.stop();
        }
    }

    public int getPort() {
        return port;
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    public void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    /** Wall-clock time; Robolectric turns System.currentTimeMillis() into its paused clock, java.time it leaves alone. */
    static long realMillis() {
        return java.time.Clock.systemUTC().millis();
    }

    static File findDataDir() {
        String prop = System.getProperty("stub.data");
        if (prop != null) {
            return new File(prop);
        }
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File candidate = new File(dir, "stubs/data");
            if (candidate.isDirectory()) {
                return candidate;
            }
        }
        return new File("stubs/data");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String base = "http://" + (ex.getRequestHeaders().getFirst("Host") != null
                    ? ex.getRequestHeaders().getFirst("Host") : "localhost:" + getPort());
            if (path.startsWith("/api/radio/") && path.endsWith("/config")) {
                serveConfig(ex, path.substring("/api/".length()), base);
            } else if (path.startsWith("/api/radio/")) {
                serveFile(ex, path.substring("/api".length()), base);
            } else if (path.equals("/api/songinfo")) {
                sendJson(ex, songInfo(query.getOrDefault("artist", ""), query.getOrDefault("title", ""), base));
            } else if (path.startsWith("/api/nowplaying/")) {
                sendJson(ex, nowPlaying(path.substring("/api/nowplaying/".length()), base));
            } else if (path.startsWith("/api/shorten")) {
                shorten(ex, query, path, base);
            } else if (path.startsWith("/s/")) {
                String target = shortToLong.get(path.substring(3));
                if (target == null) {
                    send(ex, 404, "text/plain", "unknown link".getBytes(StandardCharsets.UTF_8));
                } else {
                    ex.getResponseHeaders().set("Location", target);
                    send(ex, 302, "text/plain", target.getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/share")) {
                String html = "<html><body><h1>" + escape(query.getOrDefault("artist", "")) + " - "
                        + escape(query.getOrDefault("title", "")) + "</h1>"
                        + (query.containsKey("cover") ? "<img src=\"" + escape(query.get("cover")) + "\">" : "")
                        + "</body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/stream/")) {
                new IcyStream(this, loadPlaylist(path.substring("/stream/".length()))).serve(ex);
            } else if (path.startsWith("/youtube.com/embed/")) {
                String html = "<html><body><video src=\"/media/" + escape(path.substring("/youtube.com/embed/".length()))
                        + ".mp4\" controls></video></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/")) {
                serveMedia(ex, path, query);
            } else {
                serveFile(ex, path, base);
            }
        } catch (IOException e) {
            // client went away
        } catch (RuntimeException e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    private void serveConfig(HttpExchange ex, String path, String base) throws IOException {
        int status = Integer.getInteger(CONFIG_STATUS, 0);
        if (status == 200) {
            send(ex, 200, "application/json", "<html>unavailable</html>".getBytes(StandardCharsets.UTF_8));
        } else if (status != 0) {
            send(ex, status, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
        } else {
            serveFile(ex, "/" + path, base);
        }
    }

    private void serveFile(HttpExchange ex, String rawPath, String base) throws IOException {
        String path = URLDecoder.decode(rawPath, StandardCharsets.UTF_8.name());
        File file = new File(dataDir, path);
        if (!file.isFile()) {
            file = new File(dataDir, path + ".json");
        }
        if (!file.isFile() || !file.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator)) {
            send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = contentType(file.getName());
        byte[] body = Files.readAllBytes(file.toPath());
        if (type.startsWith("text/") || type.startsWith("application/")) {
            body = new String(body, StandardCharsets.UTF_8).replace("{{BASE}}", base).getBytes(StandardCharsets.UTF_8);
        }
        send(ex, 200, type, body);
    }

    /** The song-info answer (the shape Song.parseSong reads without a metadata provider). */
    private JsonObject songInfo(String artist, String title, String base) throws IOException {
        JsonObject answer = new JsonObject();
        JsonObject request = new JsonObject();
        request.addProperty("artist", artist);
        request.addProperty("title", title);
        answer.add("request", request);
        JsonObject found = findSong(artist, title, base);
        JsonObject song = new JsonObject();
        answer.addProperty("success", found != null);
        if (found != null) {
            song.addProperty("album", str(found, "album"));
            song.addProperty("coverurl", str(found, "cover"));
            song.addProperty("trackviewurl", str(found, "trackViewUrl"));
            song.addProperty("previewurl", str(found, "previewUrl"));
            answer.addProperty("label", str(found, "label"));
            answer.addProperty("radiodate", str(found, "radiodate"));
            answer.addProperty("artistphotourl", str(found, "artistPhoto"));
            if (found.has("chartPosition")) {
                JsonObject weekly = new JsonObject();
                weekly.addProperty("curposition", str(found, "chartPosition"));
                JsonObject earone = new JsonObject();
                earone.add("weekly", weekly);
                JsonObject charts = new JsonObject();
                charts.add("earone", earone);
                answer.add("charts", charts);
            }
        }
        answer.add("song", song);
        return answer;
    }

    /** The metadata provider's answer (the shape Song.parseSong reads with a provider): the song now on air. */
    private JsonObject nowPlaying(String station, String base) throws IOException {
        Playlist playlist = loadPlaylist(station.replaceAll("\\.json$", ""));
        JsonObject answer = new JsonObject();
        if (playlist == null) {
            answer.addProperty("success", false);
            return answer;
        }
        long elapsed = (realMillis() - startMillis) / 1000L;
        String streamTitle = playlist.titleAt(elapsed);
        int dash = streamTitle.indexOf(" - ");
        String artist = dash >= 0 ? streamTitle.substring(0, dash) : "";
        String title = dash >= 0 ? streamTitle.substring(dash + 3) : streamTitle;
        JsonObject found = findSong(artist, title, base);
        JsonObject result = new JsonObject();
        result.addProperty("artist", artist);
        result.addProperty("title", title);
        if (found != null) {
            result.addProperty("artworkLarge", str(found, "cover"));
            result.addProperty("artworkSmall", str(found, "artistPhoto"));
            result.addProperty("album", str(found, "album"));
            result.addProperty("label", str(found, "label"));
            result.addProperty("radiodate", str(found, "radiodate"));
        }
        answer.addProperty("success", found != null);
        answer.add("result", result);
        return answer;
    }

    private JsonObject findSong(String artist, String title, String base) throws IOException {
        File file = new File(dataDir, "songs.json");
        if (!file.isFile()) {
            return null;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{{BASE}}", base);
        for (JsonElement e : JsonParser.parseString(text).getAsJsonArray()) {
            JsonObject song = e.getAsJsonObject();
            if (str(song, "artist").trim().equalsIgnoreCase(artist.trim())
                    && str(song, "title").trim().equalsIgnoreCase(title.trim())) {
                return song;
            }
        }
        return null;
    }

    private void shorten(HttpExchange ex, Map<String, String> query, String path, String base) throws IOException {
        String encoded = query.get("url");
        if (encoded == null) {
            encoded = query.get("longUrl");
        }
        if (encoded == null && path.startsWith("/api/shorten/")) {
            encoded = URLDecoder.decode(path.substring("/api/shorten/".length()).replace("+", "%2B"),
                    StandardCharsets.UTF_8.name());
        }
        String longUrl;
        try {
            // Base64.DEFAULT breaks lines and a query may turn '+' into ' ': both are mended here.
            longUrl = new String(Base64.getMimeDecoder().decode(encoded.trim().replace(' ', '+')), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "bad url".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String code = longToShort.computeIfAbsent(longUrl, u -> {
            String c = Integer.toString(shortToLong.size() + 1000, 36);
            shortToLong.put(c, u);
            return c;
        });
        String shortUrl = (base + "/s/" + code).replace("/", "\\/");
        send(ex, 200, "application/json", ("{\"shortUrl\":\"" + shortUrl + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private void serveMedia(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        int seconds = 6;
        try {
            seconds = Integer.parseInt(query.getOrDefault("seconds", "6"));
        } catch (NumberFormatException ignored) {
            // default length
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (path.endsWith(".mp4")) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0,
                    'm', 'p', '4', '2', 'i', 's', 'o', 'm'});
            send(ex, 200, "video/mp4", out.toByteArray());
            return;
        }
        for (int i = 0; i < seconds * IcyStream.FRAMES_PER_SECOND; i++) {
            out.write(IcyStream.SILENT_FRAME);
        }
        send(ex, 200, "audio/mpeg", out.toByteArray());
    }

    Playlist loadPlaylist(String station) throws IOException {
        File file = new File(dataDir, "playlists/" + station + ".json");
        if (!file.isFile()) {
            return null;
        }
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        JsonArray titles = json.getAsJsonArray("titles");
        String[] list = new String[titles.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = titles.get(i).getAsString();
        }
        return new Playlist(list, json.has("secondsPerSong") ? json.get("secondsPerSong").getAsInt() : 20);
    }

    /** A station's rotation: "Artist - Title" texts, each on air for secondsPerSong. */
    static final class Playlist {
        final String[] titles;
        final int secondsPerSong;

        Playlist(String[] titles, int secondsPerSong) {
            this.titles = titles;
            this.secondsPerSong = Math.max(1, secondsPerSong);
        }

        String titleAt(long seconds) {
            return titles.length == 0 ? "" : titles[(int) ((seconds / secondsPerSong) % titles.length)];
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        Headers headers = ex.getResponseHeaders();
        headers.set("Content-Type", type);
        headers.set("Cache-Control", "no-cache");
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head && body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static void sendJson(HttpExchange ex, JsonObject json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        return "text/plain; charset=utf-8";
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8.name()),
                    URLDecoder.decode(value, StandardCharsets.UTF_8.name()));
        }
        return map;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
