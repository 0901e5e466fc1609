/*
 * Exercises the routing session and route tracker against a per-test copy of the sample venue that
 * the backend serves. Each test's setup copies the venue into a temporary folder and starts the
 * SDK on it, and tear-down stops both again. The session tests build a route plan from places read
 * out of pois.json and hand it a Recorder, which collects the route, error, steps, progress and
 * drawn tasks, then wait on the main looper for the outcome. The last test drives a RouteTracker
 * by hand over a two-step leg with known distances.
 */
package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Routing and guidance on the sample venue's route graph, with the SDK started against the backend
 * stand-in: a route between two places on different floors computed, drawn and its steps listed;
 * fixes along it snapped, advancing the step and arriving; a fix off the route asking for a new
 * route from there; the tracker's on/off-route and arrival rules.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingNavigationTest {
    /**
     * A fresh folder for each test, removed after it; it holds the venue copy that the backend
     * serves and that one test edits.
     */
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test method, so each test has its own helper and the
     * backend server reference it keeps.
     */
    private final PositioningTestSdk sdk = new PositioningTestSdk();
    private Context context;
    private File venue;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // a copy of the sample venue, whose route graph a test may change
        venue = temp.newFolder("venue");
        // Files.walk lists a directory before its contents, so createDirectories always runs
        // before any file is copied into that directory; the walk's root relativizes to an empty
        // path and resolves to the venue folder, which already exists.
        try (Stream<Path> files = Files.walk(PositioningTestSdk.VENUE.toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = venue.toPath().resolve(PositioningTestSdk.VENUE.toPath().relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    // The target folder is new for each test, so a plain copy without
                    // REPLACE_EXISTING cannot meet an existing file.
                    Files.copy(file, copy);
                }
            }
        }
        // Starts the backend on this copy and blocks until the SDK reaches status 5, throwing its
        // load error otherwise, so every test begins with a loaded SDK.
        sdk.start(context, venue);
    }

    @After
    public void tearDown() {
        // Also stops the file services and the backend, so the next test's setup can start them
        // again on its own folder.
        sdk.stop();
    }

    /** A place of the sample venue (stubs/venue/pois.json, a Point place) as a location. */
    static SteerLocation place(String localRef) throws Exception {
        // Reads the original stubs/venue rather than the copy; no test here changes pois.json.
        // GeoJSON stores coordinates as [longitude, latitude], hence index 1 for the latitude and
        // index 0 for the longitude.
        try (Reader reader = new FileReader(new File(PositioningTestSdk.VENUE, "pois.json"))) {
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("features")) {
                JsonObject properties = element.getAsJsonObject().getAsJsonObject("properties");
                if (properties.get("localRef").getAsString().equals(localRef)) {
                    JsonObject geometry = element.getAsJsonObject().getAsJsonObject("geometry");
                    return LocationFactory.create("test", geometry.getAsJsonArray("coordinates").get(1).getAsDouble(),
                            geometry.getAsJsonArray("coordinates").get(0).getAsDouble(),
                            properties.get("buildingRef").getAsString(), properties.get("layerIndex").getAsInt());
                }
            }
        }
        // Reached only when no feature has that localRef.
        throw new IllegalArgumentException(localRef);
    }

    private static SteerLocation location(double lat, double lng, int floor) {
        // Every location made here is in building B1 with provider "test"; only the coordinates
        // and floor vary.
        return LocationFactory.create("test", lat, lng, "B1", floor);
    }

    /** Records what a routing session draws and reports. */
    private static class Recorder implements Navigator.ResultHandler, Navigator.RouteListener {
        /**
         * Grows by one no-op task on each fetchResults and shrinks when deliverResults hands tasks
         * back, so its size counts the tasks fetched and not yet delivered; the tests expect
         * exactly one.
         */
        final List<AbstractTask> drawn = new ArrayList<>();
        /**
         * Keeps the order of "route", "rerouted", "error" and "destination" callbacks so a test
         * can assert that nothing else happened.
         */
        final List<String> events = new ArrayList<>();
        final List<RouteStep> entered = new ArrayList<>();
        Route route;
        RouteError error;
        RouteProgress progress;

        @Override
        public List<AbstractTask> fetchResults(RouteLeg route, NavigationMode mode, HashMap<Waypoint, MapIconProvider> iconMap, MapIconProvider startIcon) {
            List<AbstractTask> tasks = Collections.singletonList(new AbstractTask(null) {
                @Override
                public void execute() {
                }

                @Override
                public void accept(Object env) {
                }

                @Override
                public long getVersion() {
                    return 0;
                }
            });
            drawn.addAll(tasks);
            return tasks;
        }

        @Override
        public void deliverResults(List<AbstractTask> results) {
            drawn.removeAll(results);
        }

        @Override
        public void updateLocation(SteerLocation location) {
        }

        @Override
        public void onRouteFailed(RoutePlan plan, RouteError e) {
            error = e;
            events.add("error");
        }

        @Override
        public void onRouteCalculated(RoutePlan plan, Route firstEvent, RouteStep step) {
            // Both a first route and a reroute overwrite this field, so it always holds the latest
            // route.
            route = firstEvent;
            events.add("route");
        }

        @Override
        public void onRerouted(RoutePlan plan, Route firstEvent, RouteStep step) {
            route = firstEvent;
            events.add("rerouted");
        }

        @Override
        public void onStepChanged(RoutePlan plan, RouteStep step) {
            entered.add(step);
        }

        @Override
        public void onProgress(RoutePlan plan, RouteProgress p) {
            progress = p;
        }

        @Override
        public void onDestinationReached(RoutePlan plan) {
            events.add("destination");
        }
    }

    private static List<RouteStep> steps(Route route) {
        // Reads only the first leg of the route.
        return route.getLegs().get(0).getSteps();
    }

    @Test
    public void routeBetweenFloorsIsComputedDrawnAndListed() throws Exception {
        SteerLocation reception = place("P-RECEPTION");
        SteerLocation toilets = place("P-WC-1");
        // A preview with a fixed start: startLocation is set, and mode 0 makes the session report
        // isPreview.
        RoutePlan plan = new RoutePlan.RouteBuilder().from(toilets).build();
        plan.startLocation = reception;
        plan.destinationName = "Toilets";

        Recorder recorder = new Recorder();
        RoutingSession session = new RoutingSession(context);
        session.startRoute(new NavigationMode(plan, 0, reception), plan.iconProvider, recorder, recorder);
        // Waits for either outcome, a route or an error, so a failure shows up in the error
        // assertion below rather than as a timeout.
        PositioningTestSdk.waitFor(() -> !recorder.events.isEmpty());

        assertNull(recorder.error);
        assertTrue(session.isPreview());
        assertEquals(1, recorder.drawn.size());
        List<RouteStep> steps = session.getSteps();
        assertEquals(0, steps.get(0).getFloor());
        boolean floorChange = false;
        double distance = 0;
        // The last step is left out because it is the destination marker, whose text is the
        // destination name and not an instruction; its distance is not counted either.
        for (RouteStep step : steps.subList(0, steps.size() - 1)) {
            floorChange |= step.getAction().equals("go_upwards") || step.getAction().equals("go");
            assertFalse(step.getAction(), NavInstructionProviders.getTextFormatter().stepText(context, step).isEmpty());
            distance += step.getDistance();
        }
        assertTrue(steps.toString(), floorChange);
        RouteStep last = steps.get(steps.size() - 1);
        assertEquals("destination", last.getAction());
        assertEquals("Toilets", NavInstructionProviders.getTextFormatter().stepText(context, last));
        // the way goes round over the stairs or the lift: longer than the straight line
        assertTrue(distance > reception.distanceTo(toilets));
        assertFalse(NavInstructionProviders.getTextFormatter().totalSummaryText(context, recorder.route).isEmpty());
    }

    @Test
    public void fixesAlongRouteAdvanceStepAndArrive() throws Exception {
        SteerLocation reception = place("P-RECEPTION");
        SteerLocation toilets = place("P-WC-1");
        RoutePlan plan = new RoutePlan.RouteBuilder().from(toilets).build();
        Recorder recorder = new Recorder();
        RoutingSession session = new RoutingSession(context);
        // Mode 1 with no startLocation on the plan.
        session.startRoute(new NavigationMode(plan, 1, reception), plan.iconProvider, recorder, recorder);
        // no fixed start: the first fix starts the route
        session.setLocation(reception);
        // The first fix only asks for the route; the steps can be read once it arrives.
        PositioningTestSdk.waitFor(() -> recorder.route != null);
        List<RouteStep> steps = steps(recorder.route);

        // on the first step
        session.setLocation(reception);
        assertEquals(steps.get(0), session.getCurrentStep());
        assertEquals(Collections.singletonList(steps.get(0)), recorder.entered);
        // at the end of the route's last step, on floor 1
        RouteStep lastStep = steps.get(steps.size() - 2);
        // 0.00001 degrees of longitude is at most about 1.1 m, so this fix lies within 1 m of the
        // goal, on floor 1 where the toilets are.
        session.setLocation(location(toilets.getLatitude(), toilets.getLongitude() - 0.00001, 1));
        assertEquals(lastStep, session.getCurrentStep());
        assertEquals(lastStep, recorder.entered.get(recorder.entered.size() - 1));
        assertTrue(recorder.progress.getGoalDistance() < 1);
        assertTrue(recorder.events.contains("destination"));
    }

    @Test
    public void fixOffRouteAsksForNewRouteFromThere() throws Exception {
        SteerLocation reception = place("P-RECEPTION");
        RoutePlan plan = new RoutePlan.RouteBuilder().from(place("P-WC-1")).build();
        Recorder recorder = new Recorder();
        RoutingSession session = new RoutingSession(context);
        session.startRoute(new NavigationMode(plan, 1, reception), plan.iconProvider, recorder, recorder);
        session.setLocation(reception);
        PositioningTestSdk.waitFor(() -> recorder.route != null);
        Route first = recorder.route;

        // 5 m beside the route: followed, no new route
        SteerLocation beside = location(reception.getLatitude() + 0.000045, reception.getLongitude(), 0);
        session.setLocation(beside);
        // Each fix is given twice, here and off the route below, so the two cases differ only in
        // their distance from the route.
        session.setLocation(beside);
        assertEquals(Collections.singletonList("route"), recorder.events);

        // 25 m south of the reception: off the route, the next fix routes from there
        SteerLocation off = location(reception.getLatitude() - 0.000225, reception.getLongitude(), 0);
        session.setLocation(off);
        session.setLocation(off);
        PositioningTestSdk.waitFor(() -> recorder.events.contains("rerouted"));
        assertTrue(recorder.route != first);
        RouteStep start = steps(recorder.route).get(0);
        // The new route begins at the off-route fix: its first step's first coordinate lies within
        // 1 m of it.
        assertTrue(off.distanceTo(location(start.getCoordinates().get(0).getLatitude(), start.getCoordinates().get(0).getLongitude(), 0)) < 1);
        // The old route's drawing is handed back when the new one is fetched, leaving one drawn
        // task.
        assertEquals(1, recorder.drawn.size());
    }

    /** Previews a route from the reception to the toilets on floor 1 and waits for its outcome. */
    private Recorder previewReceptionToToilets() throws Exception {
        RoutePlan plan = new RoutePlan.RouteBuilder().from(place("P-WC-1")).build();
        plan.startLocation = place("P-RECEPTION");
        Recorder recorder = new Recorder();
        // Mode 0 with no current location: the route starts from the plan's startLocation.
        new RoutingSession(context).startRoute(new NavigationMode(plan, 0, null), plan.iconProvider, recorder, recorder);
        PositioningTestSdk.waitFor(() -> !recorder.events.isEmpty());
        return recorder;
    }

    /**
     * Returns true when the download hands back the file and false on a QueryException; waitFor
     * fails the test if neither comes within 15 s.
     */
    private static boolean downloadAllRoutes() throws InterruptedException {
        AtomicReference<Object> done = new AtomicReference<>();
        FileServices.downloadAllRoutes(new QueryCallback<File>() {
            @Override
            public void onResult(Query query, File result) {
                done.set(result);
            }

            @Override
            public void onError(Query query, QueryException e) {
                done.set(e);
            }
        });
        PositioningTestSdk.waitFor(() -> done.get() != null);
        return done.get() instanceof File;
    }

    @Test
    public void routeDatabaseTakesInAllRoutesAgainWhenItsEtagChanges() throws Exception {
        File allRoutes = FileServices.getAllRoutesFile();
        TileCache cache = FileServices.getTileCache();
        // at start the route database takes in the server's all_routes
        PositioningTestSdk.waitFor(() -> allRoutes.exists() && !cache.isUpdatePending(allRoutes));
        assertNull(previewReceptionToToilets().error);

        // fetched again unchanged (304): nothing to apply
        assertTrue(downloadAllRoutes());
        assertFalse(cache.isUpdatePending(allRoutes));

        // the server's graph changes: the stairs and the lift no longer join the floors
        File graph = new File(venue, "routing/all_routes");
        JSONObject changed = new JSONObject(new String(Files.readAllBytes(graph.toPath()), StandardCharsets.UTF_8));
        org.json.JSONArray edges = changed.getJSONArray("edges");
        // Going from the end keeps the indices still to be visited valid: removing index 3 leaves
        // 0 to 2 where they were.
        for (int i = edges.length() - 1; i >= 0; i--) {
            if (!edges.getJSONObject(i).getString("kind").equals("walk")) {
                edges.remove(i);
            }
        }
        // Overwrites the graph in this test's venue copy, which is what the backend serves on the
        // next download.
        Files.write(graph.toPath(), changed.toString().getBytes(StandardCharsets.UTF_8));
        assertTrue(downloadAllRoutes());
        assertTrue(cache.isUpdatePending(allRoutes));

        // the next route request waits for the new graph: no way up any more
        Recorder recorder = previewReceptionToToilets();
        assertEquals("No routes found", recorder.error.getMessage());
        assertFalse(cache.isUpdatePending(allRoutes));
    }

    /**
     * Builds one GeoJSON LineString step from longitude, latitude pairs at height 0, with a fixed
     * distance of 20 and duration of 17; Locale.US keeps a dot as the decimal sign in %f.
     */
    private static RouteStep step(String action, double... lngLat) throws JSONException {
        StringBuilder coordinates = new StringBuilder();
        for (int i = 0; i < lngLat.length; i += 2) {
            coordinates.append(i == 0 ? "" : ",").append(String.format(Locale.US, "[%f,%f,0]", lngLat[i], lngLat[i + 1]));
        }
        return new FeatureRouteStep(new JSONObject("{\"type\":\"Feature\",\"properties\":{\"action\":\"" + action
                + "\",\"distance\":20,\"duration\":17},\"geometry\":{\"type\":\"LineString\",\"coordinates\":["
                + coordinates + "]}}"));
    }

    @Test
    public void trackerSnapsWithinThresholdReroutesBeyondItAndArrivesInGoalRadius() throws Exception {
        // 0.00027 deg of longitude at 48 N and 0.00018 deg of latitude are both about 20 m
        RouteStep straight = step("continue", 11.0, 48.0, 11.00027, 48.0);
        RouteStep left = step("turn_left", 11.00027, 48.0, 11.00027, 48.00018);
        // The leg's goal is the end of the left step, 20 m north of the corner at 48.0, 11.00027.
        RouteLeg leg = new CompositeRoute(location(48.00018, 11.00027, 0), java.util.Arrays.asList(straight, left));

        // A tracker used on its own, without a routing session, so each update is handled
        // synchronously.
        RouteTracker tracker = new RouteTracker();
        tracker.setRoute(leg);
        final List<RouteStep> entered = new ArrayList<>();
        final List<SteerLocation> snapped = new ArrayList<>();
        // One-element arrays let the anonymous listener change these values.
        final RouteProgress[] progress = {null};
        final int[] reroutes = {0};
        final boolean[] arrived = {false};
        tracker.addListener(new RouteListener() {
            @Override
            public void onArrived() {
                arrived[0] = true;
            }

            @Override
            public void reroute() {
                reroutes[0]++;
            }

            @Override
            public void onProgress(RouteProgress routeProgress) {
                progress[0] = routeProgress;
            }

            @Override
            public void onStepChanged(RouteStep routeStep) {
                entered.add(routeStep);
            }

            @Override
            public void onLocationChanged(SteerLocation location) {
                snapped.add(location);
            }
        });

        // 2 m beside the first step, half way along it
        tracker.updateWithLocation(location(48.000018, 11.000135, 0));
        // 0.000018 degrees of latitude is about 2 m and 0.000135 degrees of longitude is half the
        // first step, so the fix is about 10 m along it, within the snapping threshold.
        assertEquals(Collections.singletonList(straight), entered);
        assertEquals("test-snapper", snapped.get(0).getProvider());
        // Snapping projects the fix onto the step's line at latitude 48.0.
        assertEquals(48.0, snapped.get(0).getLatitude(), 1e-6);
        // 20 m step minus 10 m walked gives 10 m to the next step; adding the second step's 20 m
        // gives 30 m to the goal.
        assertEquals(10, progress[0].getNextStepDistance(), 1.5);
        assertEquals(30, progress[0].getGoalDistance(), 1.5);
        assertEquals(0, reroutes[0]);

        // on the second step: the step advances
        tracker.updateWithLocation(location(48.00009, 11.00028, 0));
        assertEquals(java.util.Arrays.asList(straight, left), entered);
        assertEquals(0, reroutes[0]);
        assertFalse(arrived[0]);

        // 30 m away from the route: reroute
        tracker.updateWithLocation(location(48.00009, 11.00068, 0));
        assertEquals(1, reroutes[0]);

        // on another floor than the route: nothing to snap to, reroute
        tracker.updateWithLocation(location(48.00009, 11.00028, 2));
        assertEquals(2, reroutes[0]);

        // at the goal: arrival
        tracker.updateWithLocation(location(48.00018, 11.00027, 0));
        assertTrue(arrived[0]);
        tracker.release();

        // a tracker released without a route frees its native logger too
        java.lang.reflect.Field loggerField = RouteTracker.class.getDeclaredField("logger");
        loggerField.setAccessible(true);
        RouteTracker unused = new RouteTracker();
        com.fenrelio.sdk.common.internal.NativeLogger logger = (com.fenrelio.sdk.common.internal.NativeLogger) loggerField.get(unused);
        unused.release();
        // The tracker never had a route, yet release still cleared the logger's native handle.
        assertNull(logger.get());
    }
}
