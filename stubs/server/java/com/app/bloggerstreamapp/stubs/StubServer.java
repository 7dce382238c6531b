// Stand-in for the Blogger API v3, Google Drive downloads, TMDB and the Datafactory score feed (none is reachable here):
// one small HTTP server on localhost that does their work from the data files of a folder (see stubs/data).
package com.app.bloggerstreamapp.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes, under http://127.0.0.1:PORT/ (start() points the app's base-URL system properties at them):
 *  blogger/v3/blogs/{blogId}/posts[?labels,key,maxResults,pageToken] and .../posts/search?q -> blogger/{blogId}.json
 *    ({"keys": [...], "posts": [{id,title,content,published,labels}]}; "{start:-30}" in a title is the time 30 minutes
 *    from now as the app's "yyyy-MM-dd HH:mm" in America/Guayaquil), newest first, paged by nextPageToken;
 *  drive/uc?export=download&id=ID -> drive/ID.json; tmdb/3/movie/{id} -> tmdb/{id}.json;
 *  datafactory/html/v3/htmlCenter/data/deportes/futbol/{liga}/events/{id}.json -> datafactory/{liga}/{id}.json;
 *  media/{file} -> media/{file}. "{base}" in a JSON file is this server's URL. Unknown ids answer 404. Each request's headers are kept in {@link #requests}.
 */
public class StubServer {
    public final Map<String, Headers> requests = new ConcurrentHashMap<>();
    private final Path data;
    private final HttpServer server;

    private StubServer(Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubServer start(Path data) throws IOException {
        StubServer s = new StubServer(data);
        String base = s.url("");
        System.setProperty("blogger.url", base + "blogger/v3/");
        System.setProperty("drive.url", base + "drive/");
        System.setProperty("tmdb.url", base + "tmdb/");
        System.setProperty("datafactory.url", base + "datafactory/");
        return s;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        requests.put(path, ex.getRequestHeaders());
        Matcher m;
        try {
            if ((m = Pattern.compile("/blogger/v3/blogs/([^/]+)/posts(/search)?").matcher(path)).matches()) {
                blogger(ex, m.group(1), m.group(2) != null, q);
            } else if (path.equals("/drive/uc") && "download".equals(q.get("export"))) {
                file(ex, "drive/" + q.get("id") + ".json", "application/json");
            } else if ((m = Pattern.compile("/tmdb/3/movie/([^/]+)").matcher(path)).matches()) {
                // No API key is checked for TMDB routes here, unlike TMDB, which refuses a request
                // that carries none.
                file(ex, "tmdb/" + m.group(1) + ".json", "application/json");
            } else if ((m = Pattern.compile("/datafactory/html/v3/htmlCenter/data/deportes/futbol/([^/]+)/events/([^/]+)\\.json").matcher(path)).matches()) {
                file(ex, "datafactory/" + m.group(1) + "/" + m.group(2) + ".json", "application/json");
            } else if (path.startsWith("/media/")) {
                file(ex, path.substring(1), path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "application/octet-stream");
            } else {
                send(ex, 404, "{\"error\":\"not found\"}", "application/json");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "{\"error\":\"" + e + "\"}", "application/json");
        }
    }

    private void blogger(HttpExchange ex, String blogId, boolean search, Map<String, String> q) throws IOException {
        Path f = data.resolve("blogger/" + blogId + ".json");
        if (!Files.exists(f)) {
            send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"Blog not found\"}}", "application/json");
            return;
        }
        JsonObject blog = new Gson().fromJson(Files.readString(f).replace("{base}", url("")), JsonObject.class);
        if (!blog.getAsJsonArray("keys").contains(new com.google.gson.JsonPrimitive(String.valueOf(q.get("key"))))) {
            send(ex, 400, "{\"error\":{\"code\":400,\"message\":\"API key not valid. Please pass a valid API key.\"}}", "application/json");
            return;
        }
        List<JsonObject> posts = new ArrayList<>();
        for (JsonElement e : blog.getAsJsonArray("posts")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.addProperty("title", startTimes(p.get("title").getAsString()));
            // Only one label is matched: the whole labels value is compared with each post label,
            // so "a,b" matches nothing, unlike Blogger, which reads the value as a comma-separated
            // list of labels.
            String label = q.get("labels");
            if (label != null && !hasLabel(p, label)) continue;
            String term = q.get("q");
            if (search && (term == null || !(p.get("title").getAsString() + " " + p.get("content").getAsString())
                    .toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT)))) continue;
            posts.add(p);
        }
        posts.sort((a, b) -> b.get("published").getAsString().compareTo(a.get("published").getAsString()));
        // The page token is a plain offset into the sorted list, where Blogger's tokens are opaque
        // strings. For example, 25 posts with maxResults 10 give the tokens "10" and "20". A token
        // that is not a number throws here, and handle answers it with 500.
        int from = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
        int max = q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 10;
        int to = Math.min(posts.size(), from + max);
        JsonObject out = new JsonObject();
        out.addProperty("kind", "blogger#postList");
        JsonArray items = new JsonArray();
        for (JsonObject p : posts.subList(Math.min(from, to), to)) items.add(p);
        out.add("items", items);
        if (to < posts.size()) out.addProperty("nextPageToken", String.valueOf(to));
        send(ex, 200, new Gson().toJson(out), "application/json");
    }

    private static boolean hasLabel(JsonObject post, String label) {
        if (!post.has("labels")) return false;
        for (JsonElement l : post.getAsJsonArray("labels")) if (l.getAsString().equals(label)) return true;
        return false;
    }

    private static String startTimes(String title) {
        Matcher m = Pattern.compile("\\{start:([-+]?\\d+)\\}").matcher(title);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("America/Guayaquil"));
            long at = System.currentTimeMillis() + Long.parseLong(m.group(1)) * 60_000L;
            m.appendReplacement(sb, f.format(new Date(at)));
        }
        return m.appendTail(sb).toString();
    }

    private void file(HttpExchange ex, String rel, String type) throws IOException {
        Path f = data.resolve(rel).normalize();
        if (!f.startsWith(data) || !Files.isRegularFile(f)) {
            send(ex, 404, "{\"status_code\":34,\"status_message\":\"The resource you requested could not be found.\"}", "application/json");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        byte[] body = type.equals("application/json")
                ? Files.readString(f).replace("{base}", url("")).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(f);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    private static void send(HttpExchange ex, int code, String body, String type) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
