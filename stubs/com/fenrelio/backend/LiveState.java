// Stands in for the SDK's backend: the live service's state (sessions, users' positions, geofence visibility, room occupancy).
package com.fenrelio.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

final class LiveState {

    static final String SESSION_EXPIRED = "Your session has expired. Please login.";

    private static final class Session {
        private final String id;
        private final String userId;
        private final String title;
        private final Set<String> groups;
        private final List<JsonObject> allowed;
        private final List<JsonObject> neutral;
        private final List<JsonObject> forbidden;
        private long lastSeen;

        private Session(String id, String userId, String title, Set<String> groups,
                        List<JsonObject> allowed, List<JsonObject> neutral, List<JsonObject> forbidden, long now) {
            this.id = id;
            this.userId = userId;
            this.title = title;
            this.groups = groups;
            this.allowed = allowed;
            this.neutral = neutral;
            this.forbidden = forbidden;
            this.lastSeen = now;
        }
    }

    private static final class Position {
        private final JsonObject feature;
        private final double lon;
        private final double lat;
        private final String buildingRef;
        private final int layerIndex;
        private final long time;
        private final boolean shared;

        private Position(JsonObject feature, double lon, double lat, String buildingRef, int layerIndex, long time, boolean shared) {
            this.feature = feature;
            this.lon = lon;
            this.lat = lat;
            this.buildingRef = buildingRef;
            this.layerIndex = layerIndex;
            this.time = time;
            this.shared = shared;
        }
    }

    private final Venue venue;
    private final LongSupplier clock;
    private final Map<String, Session> sessions = new HashMap<>();
    // Latest position per user id, in the order users first reported one.
    private final Map<String, Position> positions = new LinkedHashMap<>();

    LiveState(Venue venue, LongSupplier clock) {
        this.venue = venue;
        this.clock = clock;
    }

    private JsonObject settings() {
        return venue.getLiveSettings();
    }

    private long sessionTimeoutMs() {
        return settings().get("sessionTimeoutMs").getAsLong();
    }

    private long positionTimeoutMs() {
        return settings().get("positionTimeoutMs").getAsLong();
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        return o;
    }

    private JsonObject findUser(String id) {
        for (JsonElement element : settings().getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("id").getAsString().equals(id)) {
                return user;
            }
        }
        return null;
    }

    /**
     * POST /login: checks the id and password against the venue's users and resolves the
     * geofence refs; the session is new on every login. The groups sent replace the user's own.
     */
    synchronized JsonObject login(JsonObject body) throws IOException {
        String id = stringOf(body, "id");
        String password = stringOf(body, "password");
        JsonObject user = id == null ? null : findUser(id);
        if (user == null || password == null || !password.equals(user.get("password").getAsString())) {
            return error("Invalid id or password.");
        }
        Set<String> groups = new LinkedHashSet<>();
        JsonArray sentGroups = body.has("groups") ? body.getAsJsonArray("groups") : user.getAsJsonArray("groups");
        if (sentGroups != null) {
            for (JsonElement group : sentGroups) {
                groups.add(group.getAsString());
            }
        }
        JsonObject geofences = body.has("geofences") ? body.getAsJsonObject("geofences") : new JsonObject();
        List<List<JsonObject>> lists = new ArrayList<>();
        for (String kind : new String[]{"allowed", "neutral", "forbidden"}) {
            List<JsonObject> areas = new ArrayList<>();
            JsonArray refs = geofences.getAsJsonArray(kind);
            if (refs != null) {
                for (JsonElement ref : refs) {
                    JsonObject area = venue.findArea(ref.getAsString());
                    if (area == null) {
                        return error("Unknown geofence: " + ref.getAsString());
                    }
                    areas.add(area);
                }
            }
            lists.add(areas);
        }
        long now = clock.getAsLong();
        String title = user.has("title") ? user.get("title").getAsString() : id;
        Session session = new Session(UUID.randomUUID().toString(), id, title, groups, lists.get(0), lists.get(1), lists.get(2), now);
        sessions.put(session.id, session);

        JsonObject response = new JsonObject();
        response.addProperty("session", session.id);
        response.addProperty("id", id);
        response.add("timeConfig", settings().getAsJsonObject("timeConfig").deepCopy());
        return response;
    }

    /**
     * POST /logout: ends every session of the user and forgets the user's position.
     */
    synchronized JsonObject logout(JsonObject body) {
        String id = stringOf(body, "id");
        if (id == null) {
            return error("Missing id.");
        }
        int ended = 0;
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            if (it.next().userId.equals(id)) {
                it.remove();
                ended++;
            }
        }
        positions.remove(id);
        JsonObject response = ok();
        response.addProperty("id", id);
        response.addProperty("sessionsEnded", ended);
        return response;
    }

    /**
     * The live session, or null when it is unknown or has been idle longer than the session
     * timeout (then it is dropped).
     */
    private Session activeSession(String sessionId, long now) {
        Session session = sessionId == null ? null : sessions.get(sessionId);
        if (session == null) {
            return null;
        }
        if (now - session.lastSeen > sessionTimeoutMs()) {
            sessions.remove(sessionId);
            return null;
        }
        return session;
    }

    /**
     * POST /locations: stores the session user's position (a GeoJSON Point feature) and whether it
     * may be shared where it is.
     */
    synchronized JsonObject postLocation(String sessionId, JsonObject feature) {
        long now = clock.getAsLong();
        Session session = activeSession(sessionId, now);
        if (session == null) {
            return error(SESSION_EXPIRED);
        }
        String id = stringOf(feature, "id");
        if (id != null && !id.equals(session.userId)) {
            return error("The session belongs to another id.");
        }
        JsonObject geometry = feature.has("geometry") ? feature.getAsJsonObject("geometry") : null;
        if (geometry == null || !"Point".equals(stringOf(geometry, "type"))
                || geometry.getAsJsonArray("coordinates") == null || geometry.getAsJsonArray("coordinates").size() < 2) {
            return error("A location is a Feature with a Point geometry.");
        }
        JsonObject properties = feature.has("properties") ? feature.getAsJsonObject("properties") : new JsonObject();
        double lon = geometry.getAsJsonArray("coordinates").get(0).getAsDouble();
        double lat = geometry.getAsJsonArray("coordinates").get(1).getAsDouble();
        String buildingRef = stringOf(properties, "buildingRef");
        int layerIndex = properties.has("layerIndex") ? properties.get("layerIndex").getAsInt() : 0;

        Position previous = positions.get(session.userId);
        boolean shared = isShared(session, previous, lon, lat, buildingRef, layerIndex);

        JsonObject stored = new JsonObject();
        stored.addProperty("type", "Feature");
        stored.addProperty("id", session.userId);
        JsonObject storedProperties = properties.deepCopy();
        storedProperties.addProperty("subType", "person");
        if (!storedProperties.has("title") || stringOf(storedProperties, "title").isEmpty()) {
            storedProperties.addProperty("title", session.title);
        }
        storedProperties.addProperty("lastLocationMs", now);
        stored.add("properties", storedProperties);
        stored.add("geometry", geometry.deepCopy());

        positions.put(session.userId, new Position(stored, lon, lat, buildingRef, layerIndex, now, shared));
        session.lastSeen = now;
        JsonObject response = ok();
        response.addProperty("shared", shared);
        return response;
    }

    /**
     * The geofence filter: inside a forbidden fence the position is not shared; inside an allowed
     * one it is; inside a neutral one the previous state stays; elsewhere it is shared only when
     * the user named no allowed fences.
     */
    private static boolean isShared(Session session, Position previous, double lon, double lat, String buildingRef, int layerIndex) {
        if (anyHolds(session.forbidden, lon, lat, buildingRef, layerIndex)) {
            return false;
        }
        if (anyHolds(session.allowed, lon, lat, buildingRef, layerIndex)) {
            return true;
        }
        if (anyHolds(session.neutral, lon, lat, buildingRef, layerIndex)) {
            return previous != null ? previous.shared : session.allowed.isEmpty();
        }
        return session.allowed.isEmpty();
    }

    private static boolean anyHolds(List<JsonObject> areas, double lon, double lat, String buildingRef, int layerIndex) {
        for (JsonObject area : areas) {
            if (Venue.areaHolds(area, lon, lat, buildingRef, layerIndex)) {
                return true;
            }
        }
        return false;
    }

    /**
     * POST /keep-alive: keeps the session (and the user's last position) fresh.
     */
    synchronized JsonObject keepAlive(String sessionId, JsonObject body) {
        long now = clock.getAsLong();
        Session session = activeSession(sessionId, now);
        if (session == null) {
            return error(SESSION_EXPIRED);
        }
        session.lastSeen = now;
        Position position = positions.get(session.userId);
        if (position != null) {
            positions.put(session.userId, new Position(position.feature, position.lon, position.lat,
                    position.buildingRef, position.layerIndex, now, position.shared));
        }
        JsonObject response = ok();
        response.addProperty("id", session.userId);
        return response;
    }

    /**
     * GET /sdk-data: the shared positions of users with a live session that reported within the
     * position timeout (only those in one of the groups, when groups are given), then one
     * occupancy feature per room counting every current position inside it.
     */
    synchronized JsonObject sdkData(String groupsParam) throws IOException {
        long now = clock.getAsLong();
        Set<String> groups = new LinkedHashSet<>();
        if (groupsParam != null && !groupsParam.isEmpty()) {
            groups.addAll(Arrays.asList(groupsParam.split(",")));
        }
        Map<String, Session> liveUsers = new HashMap<>();
        for (Session session : new ArrayList<>(sessions.values())) {
            if (activeSession(session.id, now) != null) {
                liveUsers.put(session.userId, session);
            }
        }
        List<Position> current = new ArrayList<>();
        for (Iterator<Map.Entry<String, Position>> it = positions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Position> entry = it.next();
            if (!liveUsers.containsKey(entry.getKey()) || now - entry.getValue().time > positionTimeoutMs()) {
                it.remove();
            } else {
                current.add(entry.getValue());
            }
        }

        JsonArray features = new JsonArray();
        for (Position position : current) {
            Session session = liveUsers.get(position.feature.get("id").getAsString());
            boolean inGroup = groups.isEmpty() || session.groups.stream().anyMatch(groups::contains);
            if (position.shared && inGroup) {
                features.add(position.feature.deepCopy());
            }
        }
        for (JsonObject room : venue.rooms()) {
            JsonObject roomProperties = room.getAsJsonObject("properties");
            int count = 0;
            for (Position position : current) {
                if (Venue.areaHolds(room, position.lon, position.lat, position.buildingRef, position.layerIndex)) {
                    count++;
                }
            }
            String ref = Venue.string(roomProperties, "localRef");
            JsonObject properties = new JsonObject();
            properties.addProperty("subType", "occupancy");
            properties.addProperty("parentRef", ref);
            properties.addProperty("occupancy", count == 0 ? "free" : "busy");
            properties.addProperty("count", count);
            properties.addProperty("buildingRef", Venue.string(roomProperties, "buildingRef"));
            properties.add("layerIndex", roomProperties.get("layerIndex"));
            double[] centre = Geo.representativePoint(room.getAsJsonObject("geometry"));
            JsonObject geometry = new JsonObject();
            geometry.addProperty("type", "Point");
            JsonArray coordinates = new JsonArray();
            coordinates.add(centre[0]);
            coordinates.add(centre[1]);
            geometry.add("coordinates", coordinates);
            JsonObject feature = new JsonObject();
            feature.addProperty("type", "Feature");
            feature.addProperty("id", "occupancy-" + ref);
            feature.add("properties", properties);
            feature.add("geometry", geometry);
            features.add(feature);
        }
        JsonObject collection = new JsonObject();
        collection.addProperty("type", "FeatureCollection");
        collection.add("features", features);
        return collection;
    }

    private static String stringOf(JsonObject object, String name) {
        JsonElement element = object == null ? null : object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
