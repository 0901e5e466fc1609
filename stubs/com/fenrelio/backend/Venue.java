// Stands in for the SDK's backend: the sample venue it serves, read from its folder (config, meta collections, route graph, live and telemetry settings).
package com.fenrelio.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Venue {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * The three metadata types the SDK asks for, each kept in "<type>.json" in the venue folder.
     */
    static final String[] META_TYPES = {"buildings", "pois", "assets"};

    /**
     * Files that hold the server's own settings and are not served as data.
     */
    static final Set<String> PRIVATE_FILES = Set.of("live.json", "telemetry.json");

    private final File dir;
    private final JsonObject config;
    private final JsonObject live;
    private final JsonObject telemetry;
    private final Map<String, MetaFile> meta = new LinkedHashMap<>();

    private static final class MetaFile {
        private long modified = -1;
        private JsonObject collection;
    }

    Venue(File dir) throws IOException {
        if (!dir.isDirectory()) {
            throw new IOException("venue folder not found: " + dir.getAbsolutePath());
        }
        this.dir = dir.getCanonicalFile();
        this.config = readObject(new File(this.dir, "config.json"));
        this.live = readObject(new File(this.dir, "live.json"));
        this.telemetry = readObject(new File(this.dir, "telemetry.json"));
        for (String type : META_TYPES) {
            meta.put(type, new MetaFile());
            collection(type);
        }
    }

    File getDir() {
        return dir;
    }

    JsonObject getConfig() {
        return config;
    }

    JsonObject getLiveSettings() {
        return live;
    }

    JsonObject getTelemetrySettings() {
        return telemetry;
    }

    String getMapCode() {
        return config.get("mapCode").getAsString();
    }

    /**
     * A URI named in the config, as the SDK reads it.
     */
    URI configUri(String key) {
        return URI.create(config.get(key).getAsString());
    }

    /**
     * The path part of a configured URI without a trailing slash ("" for the root).
     */
    String configPath(String key) {
        String path = configUri(key).getPath();
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    private static JsonObject readObject(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * The FeatureCollection of a metadata type, read again when its file has changed.
     */
    synchronized JsonObject collection(String type) throws IOException {
        MetaFile entry = meta.get(type);
        File file = new File(dir, type + ".json");
        if (entry.collection == null || file.lastModified() != entry.modified) {
            entry.collection = readObject(file);
            entry.modified = file.lastModified();
        }
        return entry.collection;
    }

    long metaModified(String type) throws IOException {
        collection(type);
        return meta.get(type).modified;
    }

    /**
     * Answers a metadata query: the features of the type that pass every filter in the query.
     * Filters: lat+lon+radius (metres from the feature's point), bbox=minLon,minLat,maxLon,maxLat,
     * assetTrackingIds, tags_all, tags_any, building (a keyword: buildingRef, localRef, title,
     * subType or category), buildingRef, localRef, type (subType or category), and any other
     * parameter compared with the property of that name. A tags_any value equal to the caller's
     * key names the account (the SDK's full downloads send the key so) and is not a tag.
     */
    JsonObject query(String type, Map<String, List<String>> params, String key) throws IOException {
        JsonArray features = collection(type).getAsJsonArray("features");
        JsonArray result = new JsonArray();
        for (JsonElement element : features) {
            JsonObject feature = element.getAsJsonObject();
            if (matches(feature, params, key)) {
                result.add(feature);
            }
        }
        JsonObject collection = new JsonObject();
        collection.addProperty("type", "FeatureCollection");
        collection.add("features", result);
        return collection;
    }

    private static boolean matches(JsonObject feature, Map<String, List<String>> params, String key) {
        JsonObject properties = feature.has("properties") && feature.get("properties").isJsonObject()
                ? feature.getAsJsonObject("properties") : new JsonObject();
        double[] point = Geo.representativePoint(feature.has("geometry") && feature.get("geometry").isJsonObject()
                ? feature.getAsJsonObject("geometry") : null);

        if (params.containsKey("lat") || params.containsKey("lon") || params.containsKey("radius")) {
            double lat = Double.parseDouble(first(params, "lat"));
            double lon = Double.parseDouble(first(params, "lon"));
            double radius = Double.parseDouble(first(params, "radius"));
            if (point == null || Geo.distanceMeters(lat, lon, point[1], point[0]) > radius) {
                return false;
            }
        }
        if (params.containsKey("bbox")) {
            String[] box = first(params, "bbox").split(",");
            if (box.length != 4) {
                throw new IllegalArgumentException("bbox needs minLon,minLat,maxLon,maxLat");
            }
            double minLon = Double.parseDouble(box[0]), minLat = Double.parseDouble(box[1]);
            double maxLon = Double.parseDouble(box[2]), maxLat = Double.parseDouble(box[3]);
            if (point == null || point[0] < minLon || point[0] > maxLon || point[1] < minLat || point[1] > maxLat) {
                return false;
            }
        }
        Set<String> tags = tagsOf(properties);
        for (Map.Entry<String, List<String>> param : params.entrySet()) {
            String name = param.getKey();
            List<String> values = splitAll(param.getValue());
            switch (name) {
                case "lat":
                case "lon":
                case "radius":
                case "bbox":
                    break;
                case "assetTrackingIds":
                    if (!values.contains(string(properties, "assetTrackingId"))) {
                        return false;
                    }
                    break;
                case "tags_all":
                    if (!tags.containsAll(values)) {
                        return false;
                    }
                    break;
                case "tags_any": {
                    List<String> wanted = new ArrayList<>(values);
                    wanted.remove(key);
                    if (!wanted.isEmpty() && wanted.stream().noneMatch(tags::contains)) {
                        return false;
                    }
                    break;
                }
                case "building": {
                    boolean hit = false;
                    for (String keyword : values) {
                        for (String field : new String[]{"buildingRef", "localRef", "title", "subType", "category"}) {
                            if (keyword.equalsIgnoreCase(string(properties, field))) {
                                hit = true;
                            }
                        }
                    }
                    if (!hit) {
                        return false;
                    }
                    break;
                }
                case "type":
                    if (!values.contains(string(properties, "subType")) && !values.contains(string(properties, "category"))) {
                        return false;
                    }
                    break;
                default:
                    if (!values.contains(string(properties, name))) {
                        return false;
                    }
            }
        }
        return true;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException("lat, lon and radius go together: " + name + " is missing");
        }
        return values.get(0);
    }

    private static List<String> splitAll(List<String> values) {
        List<String> out = new ArrayList<>();
        for (String value : values) {
            for (String part : value.split(",")) {
                if (!part.isEmpty()) {
                    out.add(part);
                }
            }
        }
        return out;
    }

    static Set<String> tagsOf(JsonObject properties) {
        Set<String> tags = new HashSet<>();
        JsonElement element = properties.get("tags");
        if (element != null && element.isJsonArray()) {
            for (JsonElement tag : element.getAsJsonArray()) {
                tags.add(tag.getAsString());
            }
        } else if (element != null && element.isJsonPrimitive()) {
            for (String tag : element.getAsString().split(",")) {
                tags.add(tag.trim());
            }
        }
        return tags;
    }

    /**
     * A property as text ("" when absent); numbers keep their JSON form, so 0 is "0".
     */
    static String string(JsonObject properties, String name) {
        JsonElement element = properties.get(name);
        if (element == null || element.isJsonNull()) {
            return "";
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    /**
     * A building or place whose id or localRef is ref, when it has an area; null otherwise.
     */
    JsonObject findArea(String ref) throws IOException {
        for (String type : new String[]{"pois", "buildings"}) {
            for (JsonElement element : collection(type).getAsJsonArray("features")) {
                JsonObject feature = element.getAsJsonObject();
                JsonObject properties = feature.getAsJsonObject("properties");
                String id = feature.has("id") ? feature.get("id").getAsString() : "";
                if ((ref.equals(id) || ref.equals(string(properties, "localRef"))) && isArea(feature)) {
                    return feature;
                }
            }
        }
        return null;
    }

    private static boolean isArea(JsonObject feature) {
        JsonObject geometry = feature.getAsJsonObject("geometry");
        if (geometry == null) {
            return false;
        }
        String type = geometry.get("type").getAsString();
        return type.equals("Polygon") || type.equals("MultiPolygon");
    }

    /**
     * Whether an area feature holds a position: inside its geometry, in its building, and on its
     * floor when it names one (a building outline spans every floor).
     */
    static boolean areaHolds(JsonObject area, double lon, double lat, String buildingRef, int layerIndex) {
        JsonObject properties = area.getAsJsonObject("properties");
        String areaBuilding = string(properties, "buildingRef");
        if (!areaBuilding.isEmpty() && buildingRef != null && !areaBuilding.equals(buildingRef)) {
            return false;
        }
        if (properties.has("layerIndex") && !"building_outline".equals(string(properties, "subType"))
                && properties.get("layerIndex").getAsInt() != layerIndex) {
            return false;
        }
        return Geo.contains(area.getAsJsonObject("geometry"), lon, lat);
    }

    /**
     * The places whose occupancy the live feed reports: places of subType "room".
     */
    List<JsonObject> rooms() throws IOException {
        List<JsonObject> rooms = new ArrayList<>();
        for (JsonElement element : collection("pois").getAsJsonArray("features")) {
            JsonObject feature = element.getAsJsonObject();
            if ("room".equals(string(feature.getAsJsonObject("properties"), "subType")) && isArea(feature)) {
                rooms.add(feature);
            }
        }
        return rooms;
    }

    /**
     * The venue's beacons (assets of subType "beacon") with their places: what positioning reads.
     * A beacon that a beaconfence asset names (by its assetTrackingId) has the use "beaconfence".
     */
    JsonArray beaconTable() throws IOException {
        JsonArray beacons = new JsonArray();
        Set<String> fenced = new HashSet<>();
        for (JsonElement element : collection("assets").getAsJsonArray("features")) {
            JsonObject properties = element.getAsJsonObject().getAsJsonObject("properties");
            if ("beaconfence".equals(string(properties, "subType")) && properties.has("assetTrackingId")) {
                fenced.add(string(properties, "assetTrackingId"));
            }
        }
        for (JsonElement element : collection("assets").getAsJsonArray("features")) {
            JsonObject feature = element.getAsJsonObject();
            JsonObject properties = feature.getAsJsonObject("properties");
            if (!"beacon".equals(string(properties, "subType"))) {
                continue;
            }
            double[] point = Geo.representativePoint(feature.getAsJsonObject("geometry"));
            JsonObject beacon = new JsonObject();
            beacon.addProperty("id", string(properties, "assetTrackingId"));
            JsonObject ibeacon = properties.getAsJsonObject("ibeaconData");
            if (ibeacon != null) {
                beacon.addProperty("uuid", string(ibeacon, "uuid"));
                beacon.addProperty("major", Integer.parseInt(string(ibeacon, "major").trim()));
                beacon.addProperty("minor", Integer.parseInt(string(ibeacon, "minor").trim()));
            }
            beacon.addProperty("latitude", point[1]);
            beacon.addProperty("longitude", point[0]);
            beacon.addProperty("floor", properties.get("layerIndex").getAsInt());
            beacon.addProperty("buildingRef", string(properties, "buildingRef"));
            beacon.addProperty("placeRef", string(properties, "placeRef"));
            beacon.addProperty("rssi1m", properties.has("rssi1m") ? properties.get("rssi1m").getAsInt() : -59);
            beacon.addProperty("use", fenced.contains(string(properties, "assetTrackingId")) ? "beaconfence" : "positioning");
            beacons.add(beacon);
        }
        return beacons;
    }

    /**
     * The positioning venue file "<mapCode>.ndd": the map code, the buildings with their floors and
     * the beacon table, as JSON.
     */
    byte[] ndd() throws IOException {
        JsonObject ndd = new JsonObject();
        ndd.addProperty("mapCode", getMapCode());
        ndd.addProperty("region", config.get("region").getAsString());
        JsonArray buildings = new JsonArray();
        for (JsonElement element : collection("buildings").getAsJsonArray("features")) {
            JsonObject properties = element.getAsJsonObject().getAsJsonObject("properties");
            JsonObject building = new JsonObject();
            building.addProperty("buildingRef", string(properties, "buildingRef"));
            building.add("floorIndexList", properties.get("floorIndexList"));
            building.add("floorNameList", properties.get("floorNameList"));
            buildings.add(building);
        }
        ndd.add("buildings", buildings);
        ndd.add("beacons", beaconTable());
        return GSON.toJson(ndd).getBytes(StandardCharsets.UTF_8);
    }

    byte[] beaconsFile() throws IOException {
        JsonObject file = new JsonObject();
        file.addProperty("mapCode", getMapCode());
        file.add("beacons", beaconTable());
        return GSON.toJson(file).getBytes(StandardCharsets.UTF_8);
    }

    File routeGraphFile() {
        return new File(dir, "routing" + File.separator + "all_routes");
    }

    /**
     * One route tile: the graph's nodes in z16 tile tileId, the edges that touch them, and the
     * nodes at those edges' other ends. Null when no node lies in the tile.
     */
    byte[] routeTile(long tileId) throws IOException {
        JsonObject graph = readObject(routeGraphFile());
        Map<String, JsonObject> nodes = new LinkedHashMap<>();
        for (JsonElement element : graph.getAsJsonArray("nodes")) {
            JsonObject node = element.getAsJsonObject();
            nodes.put(node.get("id").getAsString(), node);
        }
        Set<String> inTile = new HashSet<>();
        for (JsonObject node : nodes.values()) {
            if (Geo.tileId(node.get("lon").getAsDouble(), node.get("lat").getAsDouble()) == tileId) {
                inTile.add(node.get("id").getAsString());
            }
        }
        if (inTile.isEmpty()) {
            return null;
        }
        JsonArray edges = new JsonArray();
        Set<String> used = new HashSet<>(inTile);
        for (JsonElement element : graph.getAsJsonArray("edges")) {
            JsonObject edge = element.getAsJsonObject();
            String from = edge.get("from").getAsString();
            String to = edge.get("to").getAsString();
            if (inTile.contains(from) || inTile.contains(to)) {
                edges.add(edge);
                used.add(from);
                used.add(to);
            }
        }
        JsonArray tileNodes = new JsonArray();
        for (Map.Entry<String, JsonObject> node : nodes.entrySet()) {
            if (used.contains(node.getKey())) {
                tileNodes.add(node.getValue());
            }
        }
        JsonObject tile = new JsonObject();
        tile.addProperty("tileId", tileId);
        tile.addProperty("zoom", Geo.TILE_ZOOM);
        tile.add("nodes", tileNodes);
        tile.add("edges", edges);
        return GSON.toJson(tile).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds the offline bundle: every venue data file at the store path the SDK keeps it under,
     * and a manifest.json listing each with its type, the URL the SDK downloads it from (so the
     * first one carries the region as its host's second label), the ETag this server gives that
     * URL, and a timestamp.
     */
    byte[] buildOfflineBundle() throws IOException {
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        String data = trimSlash(config.get("dataUri").getAsString());
        String base = trimSlash(config.get("baseUri").getAsString());
        List<String[]> entries = new ArrayList<>();
        Map<String, byte[]> contents = new LinkedHashMap<>();

        // type, file name in the store, URL it is downloaded from
        entries.add(new String[]{"config", "config.json", data + "/config.json"});
        contents.put("config.json", read("config.json"));
        entries.add(new String[]{"style", "style/default.json", data + "/style/default.json"});
        contents.put("style/default.json", read("style/default.json"));
        for (String type : META_TYPES) {
            entries.add(new String[]{"meta_" + type, type + ".json", base + "/" + type});
            // The same body this server answers the SDK's full download of that type with.
            contents.put(type + ".json", GSON.toJson(query(type, Map.of(), null)).getBytes(StandardCharsets.UTF_8));
        }
        entries.add(new String[]{"route", "all_routes", trimSlash(config.get("routingUri").getAsString()) + "/all_routes"});
        contents.put("all_routes", read("routing/all_routes"));
        String ndd = getMapCode() + ".ndd";
        entries.add(new String[]{"ndd", ndd, trimSlash(config.get("nddUri").getAsString()) + "/" + ndd});
        contents.put(ndd, ndd());
        entries.add(new String[]{"rssi_corrections", "rssi_corrections.json", data + "/general/rssi_corrections.json"});
        contents.put("rssi_corrections.json", read("general/rssi_corrections.json"));
        entries.add(new String[]{"beacons", "beacons.json", trimSlash(config.get("beaconsUri").getAsString()) + "/beacons.json"});
        contents.put("beacons.json", beaconsFile());
        // The map's vector tiles (listed as "map") and the style's sprites and fonts (files only).
        for (String folder : new String[]{"vector-tiles", "style"}) {
            File root = new File(dir, folder);
            if (!root.isDirectory()) {
                continue;
            }
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(root.toPath())) {
                for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files.sorted()::iterator) {
                    String name = dir.toPath().relativize(file).toString().replace(File.separatorChar, '/');
                    if (Files.isRegularFile(file) && !contents.containsKey(name)) {
                        if (folder.equals("vector-tiles")) {
                            entries.add(new String[]{"map", name, data + "/" + name});
                        }
                        contents.put(name, Files.readAllBytes(file));
                    }
                }
            }
        }

        JsonArray files = new JsonArray();
        for (String[] entry : entries) {
            JsonObject file = new JsonObject();
            file.addProperty("type", entry[0]);
            file.addProperty("file_name", entry[1]);
            file.addProperty("etag", BackendServer.etag(contents.get(entry[1])));
            file.addProperty("url", entry[2]);
            file.addProperty("timestamp", now);
            files.add(file);
        }
        JsonObject manifest = new JsonObject();
        manifest.addProperty("mapCode", getMapCode());
        manifest.addProperty("region", config.get("region").getAsString());
        manifest.add("files", files);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            put(zip, "manifest.json", GSON.toJson(manifest).getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> content : contents.entrySet()) {
                put(zip, content.getKey(), content.getValue());
            }
            put(zip, "version.txt", (config.has("version") ? config.get("version").getAsString() : "1").getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private byte[] read(String relPath) throws IOException {
        return Files.readAllBytes(new File(dir, relPath).toPath());
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    private static String trimSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Venue{dir=%s, mapCode=%s}", dir, getMapCode());
    }
}
