package com.fenrelio.smart;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrelio.smart.listeners.NavigationEventListener;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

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
 * Navigate runs its task's route the same way.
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
        MapTestHost.locateAt(100, 1);
        assertNotNull(SmartSdk.getDelegate().getLastLocation());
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
    public void placeCardNavigateReportsRouteToApp() throws Exception {
        host.withPositioning().start();
        MapTestHost.locateAt(100, 1);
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

    /** Records the task's responses and the navigation events in events. */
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
}
