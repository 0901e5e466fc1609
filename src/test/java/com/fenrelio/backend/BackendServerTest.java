/*
 * Runs a BackendServer over real HTTP against the stubs/venue directory and checks two behaviours:
 * ETag revalidation of the POI listing, and one user's posted position showing up in another
 * user's data feed. setUp starts a fresh server for each test and tearDown stops it, so logins and
 * posted positions don't carry from one test to the next. The helpers chain together: open builds
 * a connection with the app key and an optional session header, json writes an optional body and
 * parses the reply as an object, and read takes the input or error stream depending on the status.
 */
package com.fenrelio.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BackendServerTest {

    private BackendServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 is passed, and open reads the actual port back through getPort, so the tests
        // never assume a fixed port.
        server = BackendServer.start(0, new File("stubs/venue"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void metaAnswers304WhileTheEtagIsUnchanged() throws IOException {
        HttpURLConnection first = open("/pois?tags_any=app-key", "GET", null);
        assertEquals(200, first.getResponseCode());
        String etag = first.getHeaderField("ETag");
        assertNotNull(etag);
        // The listing must name the room R-AURORA, which the occupancy check in the next test also
        // relies on.
        assertTrue(read(first).contains("R-AURORA"));

        HttpURLConnection again = open("/pois?tags_any=app-key", "GET", null);
        // Sending back the ETag from the first answer gets a 304; the stale request below shows
        // that any other tag still gets the full 200.
        again.setRequestProperty("If-None-Match", etag);
        assertEquals(304, again.getResponseCode());

        HttpURLConnection stale = open("/pois?tags_any=app-key", "GET", null);
        stale.setRequestProperty("If-None-Match", "\"old\"");
        assertEquals(200, stale.getResponseCode());
    }

    @Test
    public void anotherUserSeesAPostedPosition() throws IOException {
        // Each login returns a session string, which open later sends as X-Session-Id so the
        // server knows who posts and who reads.
        String alice = login("alice", "alice-pass");
        String bob = login("bob", "bob-pass");

        // This is a GeoJSON Point feature, so coordinates are longitude then latitude; the feed
        // check looks for the longitude 24.93825.
        String location = "{\"id\":\"alice\",\"type\":\"Feature\",\"properties\":{\"layerIndex\":1,\"buildingRef\":\"B1\","
                + "\"subType\":\"person\",\"title\":\"Alice\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[24.93825,60.1699]}}";
        assertEquals("ok", json(open("/locations", "POST", alice), location).get("status").getAsString());

        JsonObject seen = json(open("/sdk-data?groups=staff", "GET", bob), null);
        String features = seen.getAsJsonArray("features").toString();
        assertTrue(features, features.contains("\"id\":\"alice\"") && features.contains("24.93825"));
        // Alice stands in room Aurora, so it is no longer free.
        assertTrue(features, features.contains("\"parentRef\":\"R-AURORA\",\"occupancy\":\"busy\""));

        // A session the server never issued gets the SESSION_EXPIRED error instead of an "ok"
        // status.
        JsonObject expired = json(open("/locations", "POST", "no-such-session"), location);
        assertEquals(LiveState.SESSION_EXPIRED, expired.get("error").getAsString());
    }

    private String login(String id, String password) throws IOException {
        // The login body carries empty allowed, neutral and forbidden geofence lists; only the
        // session field of the reply is used.
        String body = "{\"id\":\"" + id + "\",\"password\":\"" + password + "\",\"geofences\":{\"allowed\":[],\"neutral\":[],\"forbidden\":[]}}";
        return json(open("/login", "POST", null), body).get("session").getAsString();
    }

    private HttpURLConnection open(String path, String method, String session) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + path).openConnection();
        connection.setRequestMethod(method);
        // Every request carries the same app key as Authorization, and the POI query filters on
        // that same string.
        connection.setRequestProperty("Authorization", "app-key");
        if (session != null) {
            connection.setRequestProperty("X-Session-Id", session);
        }
        return connection;
    }

    private static JsonObject json(HttpURLConnection connection, String body) throws IOException {
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Error replies are parsed too, because read falls back to the error stream; either way
        // the body must be a JSON object, or getAsJsonObject throws.
        JsonElement parsed = JsonParser.parseString(read(connection));
        return parsed.getAsJsonObject();
    }

    private static String read(HttpURLConnection connection) throws IOException {
        // HttpURLConnection throws from getInputStream for statuses of 400 and up, so those bodies
        // have to come from getErrorStream.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
