// Stands in for the SDK's backend: one local HTTP server for its meta, data/CDN, offline bundle, live, telemetry and asset gateway endpoints.
package com.fenrelio.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the sample venue in a folder over HTTP on the loopback interface. The SDK drops the port
 * from its URLs, so for the SDK it runs on port 80 and the config names hosts under "*.localhost"
 * with the region as their second label; every host reaches this one server, which tells the
 * endpoints apart by path:
 * <ul>
 * <li>{@code .../buildings|pois|assets} (GET, Authorization): the venue's metadata, filtered by the query.</li>
 * <li>{@code .../login|logout|locations|keep-alive} (POST) and {@code .../sdk-data} (GET): the live service.</li>
 * <li>{@code .../lists} (GET) and {@code .../capture} (POST stores, GET returns): telemetry.</li>
 * <li>{@code .../raw-data} (POST stores, GET returns): the asset gateway.</li>
 * <li>{@code <tilesUri path>/<id>}: a route tile cut from the route graph; {@code <nddUri path>/<mapCode>.ndd},
 * {@code <beaconsUri path>/beacons.json}: the positioning files; {@code /bundle/<mapCode>.zip}: the offline bundle.</li>
 * <li>any other path: the venue file at that path (e.g. /config.json, /general/rssi_corrections.json,
 * /style/default.json, /routing/all_routes).</li>
 * </ul>
 * Data answers carry an ETag (and Last-Modified) and a matching If-None-Match (or a not older
 * If-Modified-Since) gets 304.
 */
public final class BackendServer {

    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;

    private final Venue venue;
    private final LiveState live;
    private final HttpServer server;
    private final ExecutorService executor;
    private final long startedAt = System.currentTimeMillis();
    private final Map<String, byte[]> generated = new LinkedHashMap<>();
    private final String tilesPath;
    private final List<JsonObject> captured = new ArrayList<>();
    private final List<JsonObject> rawData = new ArrayList<>();

    private BackendServer(int port, File venueDir) throws IOException {
        venue = new Venue(venueDir);
        live = new LiveState(venue, System::currentTimeMillis);
        tilesPath = venue.configPath("tilesUri") + "/";
        String ndd = venue.getMapCode() + ".ndd";
        generated.put(venue.configPath("nddUri") + "/" + ndd, venue.ndd());
        generated.put(venue.configPath("beaconsUri") + "/beacons.json", venue.beaconsFile());
        generated.put(bundlePath(), venue.buildOfflineBundle());

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server on the loopback interface. Port 0 takes a free port (see getPort).
     */
    public static BackendServer start(int port, File venueDir) throws IOException {
        return new BackendServer(port, venueDir);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Path of the offline bundle zip, under the data URI: "/bundle/<mapCode>.zip".
     */
    public String bundlePath() {
        return venue.configPath("dataUri") + "/bundle/" + venue.getMapCode() + ".zip";
    }

    /**
     * The telemetry records received so far, each with the headers they came with.
     */
    public synchronized List<JsonObject> getCapturedRecords() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject o : captured) {
            copy.add(o.deepCopy());
        }
        return copy;
    }

    static String etag(byte[] body) {
        try {
            StringBuilder sb = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("SHA-1").digest(body)) {
                sb.append(String.format("%02x", b));
            }
            return sb.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String last = path.substring(path.lastIndexOf('/') + 1);
            Map<String, List<String>> params = parseQuery(ex.getRequestURI().getRawQuery());
            switch (last) {
                case "login":
                case "logout":
                case "locations":
                case "keep-alive":
                case "sdk-data":
                    handleLive(ex, last, params);
                    break;
                case "lists":
                case "capture":
                    handleTelemetry(ex, last);
                    break;
                case "raw-data":
                    handleGateway(ex);
                    break;
                case "buildings":
                case "pois":
                case "assets":
                    handleMeta(ex, last, params);
                    break;
                default:
                    handleFile(ex, path);
            }
        } catch (IllegalArgumentException | JsonParseException | IllegalStateException e) {
            sendJson(ex, 400, error(String.valueOf(e.getMessage())));
        } catch (Exception e) {
            sendJson(ex, 500, error(e.toString()));
        } finally {
            ex.close();
        }
    }

    // ---- metadata ----

    private void handleMeta(HttpExchange ex, String type, Map<String, List<String>> params) throws IOException {
        if (!requireMethod(ex, "GET")) {
            return;
        }
        String key = ex.getRequestHeaders().getFirst("Authorization");
        if (key == null || key.isEmpty()) {
            sendJson(ex, 401, error("Missing Authorization."));
            return;
        }
        byte[] body = Venue.GSON.toJson(venue.query(type, params, key)).getBytes(StandardCharsets.UTF_8);
        sendConditional(ex, body, "application/json", venue.metaModified(type));
    }

    // ---- data files ----

    private void handleFile(HttpExchange ex, String path) throws IOException {
        if (!requireMethod(ex, "GET")) {
            return;
        }
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                sendJson(ex, 403, error("Path outside the venue."));
                return;
            }
        }
        byte[] body = generated.get(path);
        if (body != null) {
            sendConditional(ex, body, contentType(path), startedAt);
            return;
        }
        if (path.startsWith(tilesPath)) {
            String id = path.substring(tilesPath.length());
            byte[] tile = id.matches("[0-9]+") ? venue.routeTile(Long.parseLong(id)) : null;
            if (tile == null) {
                sendJson(ex, 404, error("No route tile " + id));
            } else {
                sendConditional(ex, tile, "application/json", venue.routeGraphFile().lastModified());
            }
            return;
        }
        File file = new File(venue.getDir(), path);
        if (!file.getCanonicalPath().startsWith(venue.getDir().getPath() + File.separator) || !file.isFile()
                || (file.getParentFile().equals(venue.getDir()) && Venue.PRIVATE_FILES.contains(file.getName()))) {
            sendJson(ex, 404, error("Not found: " + path));
            return;
        }
        sendConditional(ex, Files.readAllBytes(file.toPath()), contentType(path), file.lastModified());
    }

    private static String contentType(String path) {
        if (path.endsWith(".zip")) {
            return "application/zip";
        } else if (path.endsWith(".json") || path.endsWith(".ndd") || path.endsWith("all_routes")) {
            return "application/json";
        }
        return "application/octet-stream";
    }

    /**
     * 304 when If-None-Match names the body's ETag (or "*"), or, without If-None-Match, when
     * If-Modified-Since is not older than the resource; 200 with the body otherwise.
     */
    private static void sendConditional(HttpExchange ex, byte[] body, String contentType, long lastModifiedMs) throws IOException {
        String etag = etag(body);
        Headers response = ex.getResponseHeaders();
        response.set("ETag", etag);
        response.set("Last-Modified", HTTP_DATE.format(ZonedDateTime.ofInstant(
                java.time.Instant.ofEpochMilli(lastModifiedMs), ZoneOffset.UTC)));
        response.set("Cache-Control", "no-cache");

        Headers request = ex.getRequestHeaders();
        String ifNoneMatch = request.getFirst("If-None-Match");
        boolean notModified;
        if (ifNoneMatch != null) {
            notModified = false;
            for (String candidate : ifNoneMatch.split(",")) {
                String tag = candidate.trim();
                if (tag.startsWith("W/")) {
                    tag = tag.substring(2);
                }
                if (!tag.startsWith("\"")) {
                    tag = "\"" + tag + "\"";
                }
                if (tag.equals(etag) || candidate.trim().equals("*")) {
                    notModified = true;
                }
            }
        } else {
            notModified = isNotModifiedSince(request.getFirst("If-Modified-Since"), lastModifiedMs);
        }
        if (notModified) {
            ex.sendResponseHeaders(304, -1);
            return;
        }
        response.set("Content-Type", contentType);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean isNotModifiedSince(String header, long lastModifiedMs) {
        if (header == null) {
            return false;
        }
        try {
            long since = ZonedDateTime.parse(header, HTTP_DATE).toInstant().toEpochMilli();
            // HTTP dates have whole seconds.
            return lastModifiedMs / 1000 <= since / 1000;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    // ---- live ----

    private void handleLive(HttpExchange ex, String endpoint, Map<String, List<String>> params) throws IOException {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || authorization.isEmpty()) {
            sendJson(ex, 401, error("Missing Authorization."));
            return;
        }
        if (endpoint.equals("sdk-data")) {
            if (requireMethod(ex, "GET")) {
                List<String> groups = params.get("groups");
                sendJson(ex, 200, live.sdkData(groups == null ? null : String.join(",", groups)));
            }
            return;
        }
        if (!requireMethod(ex, "POST")) {
            return;
        }
        JsonObject body = readJsonObject(ex);
        String session = ex.getRequestHeaders().getFirst("X-Session-Id");
        JsonObject answer;
        switch (endpoint) {
            case "login":
                answer = live.login(body);
                break;
            case "logout":
                answer = live.logout(body);
                break;
            case "locations":
                answer = live.postLocation(session, body);
                break;
            default:
                answer = live.keepAlive(session, body);
        }
        int status = 200;
        if (answer.has("error")) {
            status = LiveState.SESSION_EXPIRED.equals(answer.get("error").getAsString())
                    || endpoint.equals("login") ? 401 : 400;
        }
        sendJson(ex, status, answer);
    }

    // ---- telemetry ----

    private void handleTelemetry(HttpExchange ex, String endpoint) throws IOException {
        Headers headers = ex.getRequestHeaders();
        String apiKey = headers.getFirst("x-api-key");
        if (apiKey == null || apiKey.isEmpty()) {
            sendJson(ex, 401, error("Missing x-api-key."));
            return;
        }
        if (endpoint.equals("lists")) {
            if (requireMethod(ex, "GET")) {
                sendJson(ex, 200, telemetryLists());
            }
        } else if (ex.getRequestMethod().equals("POST")) {
            String userId = headers.getFirst("X-User-Id");
            if (userId == null || userId.isEmpty()) {
                sendJson(ex, 400, error("Missing X-User-Id."));
                return;
            }
            JsonElement body = JsonParser.parseString(readBody(ex));
            if (!body.isJsonArray()) {
                sendJson(ex, 400, error("capture takes a JSON array of records."));
                return;
            }
            long now = System.currentTimeMillis();
            synchronized (this) {
                for (JsonElement record : body.getAsJsonArray()) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("receivedMs", now);
                    entry.addProperty("apiKey", apiKey);
                    entry.addProperty("userId", userId);
                    entry.addProperty("deviceModel", headers.getFirst("X-Device-Model"));
                    entry.addProperty("userTimestamp", headers.getFirst("X-User-Timestamp"));
                    entry.add("record", record);
                    captured.add(entry);
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("stored", body.getAsJsonArray().size());
            sendJson(ex, 200, answer);
        } else if (requireMethod(ex, "GET")) {
            JsonArray records = new JsonArray();
            for (JsonObject entry : getCapturedRecords()) {
                if (entry.get("apiKey").getAsString().equals(apiKey)) {
                    records.add(entry);
                }
            }
            sendJson(ex, 200, records);
        }
    }

    /**
     * The beacon lists telemetry filters with: the known beacons are the venue's beacons unless
     * telemetry.json lists them; the unknown-beacon list and the flags come from telemetry.json.
     */
    private JsonObject telemetryLists() throws IOException {
        JsonObject lists = venue.getTelemetrySettings().deepCopy();
        JsonObject kb = lists.has("kb") ? lists.getAsJsonObject("kb") : new JsonObject();
        if (!kb.has("beacons")) {
            JsonArray ids = new JsonArray();
            for (JsonElement beacon : venue.beaconTable()) {
                ids.add(beacon.getAsJsonObject().get("id"));
            }
            kb.add("beacons", ids);
        }
        lists.add("kb", kb);
        return lists;
    }

    // ---- asset gateway ----

    private void handleGateway(HttpExchange ex) throws IOException {
        if (ex.getRequestMethod().equals("POST")) {
            JsonObject report = readJsonObject(ex);
            if (!report.has("id") || !report.has("status")) {
                sendJson(ex, 400, error("A report has id, status and raw_data."));
                return;
            }
            report.addProperty("receivedMs", System.currentTimeMillis());
            synchronized (this) {
                rawData.add(report);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "ok");
            answer.addProperty("id", report.get("id").getAsString());
            sendJson(ex, 200, answer);
        } else if (requireMethod(ex, "GET")) {
            JsonArray reports = new JsonArray();
            synchronized (this) {
                rawData.forEach(reports::add);
            }
            sendJson(ex, 200, reports);
        }
    }

    // ---- helpers ----

    private static boolean requireMethod(HttpExchange ex, String method) throws IOException {
        if (ex.getRequestMethod().equals(method)) {
            return true;
        }
        ex.getResponseHeaders().set("Allow", method);
        sendJson(ex, 405, error("Use " + method + "."));
        return false;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonObject readJsonObject(HttpExchange ex) throws IOException {
        JsonElement body = JsonParser.parseString(readBody(ex));
        if (!body.isJsonObject()) {
            throw new IllegalArgumentException("The body must be a JSON object.");
        }
        return body.getAsJsonObject();
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        byte[] body = Venue.GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    /**
     * Runs the server by hand: {@code [port (default 80)] [venue folder (default stubs/venue)]}.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File venueDir = new File(args.length > 1 ? args[1] : "stubs/venue");
        BackendServer backend = start(port, venueDir);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        URI data = backend.venue.configUri("dataUri");
        System.out.println("Backend stand-in for " + backend.venue + " on port " + backend.getPort());
        System.out.println("  meta/live: " + backend.venue.configUri("baseUri") + "  data: " + data
                + "  offline bundle: " + data.getScheme() + "://" + data.getHost() + backend.bundlePath());
    }
}
