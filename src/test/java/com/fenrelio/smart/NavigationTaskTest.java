package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrelio.smart.listeners.NavigationEventListener;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The navigation job on the map screen: the app starts a NavigationUserTask to a place on the
 * other floor from where the beacons put the user; the route is previewed in its sheet, Get
 * directions starts guidance with the steps listed, and Cancel ends the task. A place card's
 * Navigate runs its task's route the same way. Beacon fixes along the route advance the steps and
 * arrive, one off the route reroutes, a second route replaces the first, and a destination with no
 * route fails.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTaskTest {

    private final MapTestHost host = new MapTestHost();
    private final List<String> events = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void navigationTaskPreviewsGuidesAndIsCancelled() throws Exception {
        host.withPositioning().start();
        // the user at the reception: beacon BCN-G-1 of the sample venue, floor 0
        MapTestHost.locateAt(100, 1, NavigationTaskTest::atReception);
        listen();
        // the toilets on floor 1 (P-WC-1)
        host.fragment.startUserTask(new NavigationUserTask(new SmartMapObject(60.1696, 24.9387, 1, "P-WC-1", "B1")));
        MapTestHost.waitFor(() -> events.contains("preview"));
        assertTrue(events.toString(), events.contains("STARTED"));
        TextView summary = host.mapView().findViewById(R.id.preview_badge_description);
        assertFalse(summary.getText().toString().isEmpty());
        // the route drawn on the user's floor from where the user is, with the route icons
        SteerLocation user = SmartSdk.getDelegate().getLastLocation();
        MapboxMap[] map = {null};
        host.mapView().getMapAsync(m -> map[0] = m);
        MapTestHost.waitFor(() -> map[0] != null);
        PointF at = map[0].getProjection().toScreenLocation(new LatLng(user.getLatitude(), user.getLongitude()));
        assertFalse(map[0].queryRenderedFeatures(at, "route-annotations-line").isEmpty());
        assertFalse(map[0].queryRenderedFeatures(at, "route-annotations-origin").isEmpty());
        assertNotNull(map[0].getStyle().getImage("route-origin-image"));
        assertNotNull(map[0].getStyle().getImage("route-floor-up-image"));

        host.mapView().findViewById(R.id.get_directions_button).performClick();
        MapTestHost.waitFor(() -> events.contains("started"));
        RecyclerView directions = host.mapView().findViewById(R.id.directions_recycler_view);
        assertTrue(directions.getAdapter().getItemCount() > 0);
        TextView action = host.mapView().findViewById(R.id.step_badge_directions_first_part);
        assertFalse(action.getText().toString().isEmpty());

        View cancel = directions.getRootView().findViewById(R.id.cancel_directions_button);
        cancel.performClick();
        MapTestHost.waitFor(() -> events.contains("CANCELLED"));
        assertTrue(events.toString(), events.contains("ended"));
    }

    @Test
    public void navigationSheetTakesARebindBeforeTheStepsArrive() throws Exception {
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        RouteStep step = new FeatureRouteStep(new org.json.JSONObject("{\"properties\":{\"action\":\"continue\","
                + "\"distance\":20,\"duration\":17},\"geometry\":{\"coordinates\":[[24.9382,60.1696,0]]}}"));
        List<RouteLeg> legs = List.of(new CompositeRoute(LocationFactory.create("test", 60.1696, 24.9382, "B1", 0), List.of(step)));
        NavigationBottomSheet sheet = new NavigationBottomSheet(activity,
                new TrackingEvent().setItems(List.of(step)).setItem(step).setMetadata(() -> legs));

        // a distance update whose step list is still empty
        sheet.bind(activity, new TrackingEvent().setEvent(4).setItems(new ArrayList<>()).setItem(step).setMetadata(() -> legs));
        assertEquals(1, ((RecyclerView) sheet.getView().findViewById(R.id.directions_recycler_view))
                .getAdapter().getItemCount());
    }

    @Test
    public void placeCardNavigateReportsRouteToApp() throws Exception {
        host.withPositioning().start();
        MapTestHost.locateAt(100, 1, NavigationTaskTest::atReception);
        listen();
        // the app selects the toilets on floor 1; their card's Navigate asks for the route
        host.fragment.selectMapObject(new SmartMapObject(60.1696, 24.9387, 1, "P-WC-1", "B1"));
        MapTestHost.waitFor(() -> host.activity.events.contains("view CARD_VIEW"));
        View navigate = host.mapView().findViewById(R.id.sp_search_item_selected_panel_start_navigation_button);
        MapTestHost.waitFor(navigate::isEnabled);
        host.tap(host.mapView().findViewById(R.id.sp_search_item_selected_panel_start_navigation_button_impl));

        MapTestHost.waitFor(() -> events.contains("preview"));
        host.tap(host.mapView().findViewById(R.id.cancel_directions_button));
        MapTestHost.waitFor(() -> events.contains("CANCELLED"));
        assertTrue(events.toString(), events.containsAll(List.of("STARTED", "preview", "ended")));
    }

    @Test
    public void fixesAlongTheRouteAdvanceTheStepsAndArrive() throws Exception {
        // from the reception to Borealis on floor 1 (at beacon BCN-1-2)
        RecyclerView directions = guideTo(new SmartMapObject(60.1699, 24.93875, 1, "R-BOREALIS", "B1"));
        int upcoming = directions.getAdapter().getItemCount();
        // at the lift on floor 1 (BCN-1-3), on the route past its first steps
        MapTestHost.locateAt(101, 3, () -> directions.getAdapter().getItemCount() < upcoming);
        assertFalse(events.toString(), events.contains("reached"));

        MapTestHost.locateAt(101, 2, () -> events.contains("COMPLETED"));
        assertTrue(events.toString(), events.contains("reached"));
    }

    @Test
    public void anOffRouteFixReroutes() throws Exception {
        guideTo(new SmartMapObject(60.1699, 24.93875, 1, "R-BOREALIS", "B1"));
        MapboxMap map = host.mapboxMap();
        LatLng cafe = new LatLng(60.1696, 24.93875);
        assertTrue(routeFeatures(map, cafe, "origin").isEmpty());
        // at the cafe (BCN-G-2), about 20 m off the route: the route is made again from there
        MapTestHost.locateAt(100, 2, () -> !routeFeatures(map, cafe, "origin").isEmpty());
        assertFalse(events.toString(), events.contains("CANCELLED") || events.contains("ERROR"));
    }

    @Test
    public void aSecondRouteReplacesTheFirst() throws Exception {
        guideTo(new SmartMapObject(60.1699, 24.93875, 1, "R-BOREALIS", "B1"));
        host.fragment.cancelCurrentUserTask();
        MapTestHost.waitFor(() -> events.contains("CANCELLED"));
        MapboxMap map = host.mapboxMap();
        assertTrue(routeSources(map).isEmpty());

        // to the toilets on floor 1 (P-WC-1): its route alone on the map
        host.fragment.startUserTask(new NavigationUserTask(new SmartMapObject(60.1696, 24.9387, 1, "P-WC-1", "B1")));
        MapTestHost.waitFor(() -> events.lastIndexOf("preview") > events.indexOf("CANCELLED"));
        List<Feature> destinations = new ArrayList<>();
        for (Source source : routeSources(map)) {
            destinations.addAll(((GeoJsonSource) source).querySourceFeatures(Expression.eq(Expression.get("type"), "destination")));
        }
        assertEquals(1, destinations.size());
        Point destination = (Point) destinations.get(0).geometry();
        assertEquals(60.1696, destination.latitude(), 1e-6);
        assertEquals(24.9387, destination.longitude(), 1e-6);
    }

    @Test
    public void aGuidanceSheetClosedOnTheWayComesBackWithTheNextStep() throws Exception {
        guideTo(new SmartMapObject(60.1699, 24.93875, 1, "R-BOREALIS", "B1"));
        // the app hides its search and closes the sheet while the route goes on
        host.mapView().setRequestVisible(false);
        host.mapView().dismissSheet();
        MapTestHost.idleFor(200);
        assertFalse(host.mapView().isSheetShown());

        // at the lift on floor 1 (BCN-1-3): the step's guidance shows in a new sheet
        MapTestHost.locateAt(101, 3, () -> host.mapView().isSheetShown());
    }

    @Test
    public void anUnreachableDestinationFails() throws Exception {
        host.withPositioning().start();
        MapTestHost.locateAt(100, 1, NavigationTaskTest::atReception);
        listen();
        // a building and floor the route graph has no node on
        host.fragment.startUserTask(new NavigationUserTask(new SmartMapObject(60.1696, 24.9387, 7, "X-7", "B9")));
        MapTestHost.locateAt(100, 1, () -> events.contains("ERROR"));
        assertTrue(events.toString(), events.contains("failed ROUTE_NOT_FOUND"));
        // the task has ended: another one can start
        host.fragment.startUserTask(new NavigationUserTask(new SmartMapObject(60.1696, 24.9387, 1, "P-WC-1", "B1")));
        MapTestHost.waitFor(() -> events.contains("preview"));
        assertFalse(events.toString(), events.contains("BUSY"));
    }

    /**
     * Starts the map with the user at the reception, starts a NavigationUserTask to the object and
     * taps Get directions in its preview; returns the guidance sheet's list of directions.
     */
    private RecyclerView guideTo(SmartMapObject destination) throws Exception {
        host.withPositioning().start();
        MapTestHost.locateAt(100, 1, NavigationTaskTest::atReception);
        listen();
        host.fragment.startUserTask(new NavigationUserTask(destination));
        MapTestHost.waitFor(() -> events.contains("preview"));
        host.mapView().findViewById(R.id.get_directions_button).performClick();
        MapTestHost.waitFor(() -> events.contains("started"));
        return host.mapView().findViewById(R.id.directions_recycler_view);
    }

    /** The user's fix is at the reception (BCN-G-1). */
    private static boolean atReception() {
        SteerLocation user = SmartSdk.getDelegate().getLastLocation();
        return user != null && user.getFloor() == 0 && Math.abs(user.getLatitude() - 60.1696) < 1e-6
                && Math.abs(user.getLongitude() - 24.93825) < 1e-6;
    }

    /** Records the task's responses and the navigation events. */
    private void listen() {
        host.fragment.setUserTaskListener((task, response) -> events.add(response));
        host.fragment.setNavigationEventListener(new NavigationEventListener() {
            @Override
            public void onNavigationPreviewAppeared() {
                events.add("preview");
            }

            @Override
            public void onNavigationStarted() {
                events.add("started");
            }

            @Override
            public void onNavigationEnded() {
                events.add("ended");
            }

            @Override
            public void onNavigationDestinationReached() {
                events.add("reached");
            }

            @Override
            public void onNavigationFailed(String reason) {
                events.add("failed " + reason);
            }
        });
    }

    /** The route's features of the type drawn at the place, on any of the route's layers. */
    private static List<Feature> routeFeatures(MapboxMap map, LatLng at, String type) {
        List<Feature> features = new ArrayList<>();
        for (Feature feature : map.queryRenderedFeatures(map.getProjection().toScreenLocation(at))) {
            if (feature.hasProperty("type") && type.equals(feature.getStringProperty("type")) && !feature.hasProperty("localRef")) {
                features.add(feature);
            }
        }
        return features;
    }

    /** The style's sources that hold a route. */
    private static List<Source> routeSources(MapboxMap map) {
        List<Source> sources = new ArrayList<>();
        for (Source source : map.getStyle().getSources()) {
            if (source.getId().startsWith("route-annotations")) {
                sources.add(source);
            }
        }
        return sources;
    }
}
