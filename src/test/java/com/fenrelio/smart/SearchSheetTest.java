/*
 * Robolectric tests drive the map's sheets through a shared MapTestHost, either started plain or
 * with positioning, by clicking or tapping views found by id and typing into the search field.
 * After each action a test either advances the main looper a fixed time with idleFor or polls with
 * waitFor for work that finishes off the main thread. It then checks three things: the strings the
 * host activity appends to its events list, view visibility and texts, and the Mapbox map's source
 * and camera. The helpers at the end read row titles from the results list and search the event
 * list.
 */
package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The map's sheets: the search sheet (typed text searched after the pause, a chosen result handed
 * to the app), the place card of a chosen result, and the settings sheet, with the view status
 * and sheet state events the app hears.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchSheetTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own host.
     */
    private final MapTestHost host = new MapTestHost();

    @After
    public void tearDown() {
        // Runs after every test, including the first one, which never calls start.
        host.stop();
    }

    @Test
    public void aSheetWithoutATopViewStartsHidden() throws Exception {
        MapTestHost.HostActivity activity = Robolectric.buildActivity(MapTestHost.HostActivity.class).setup().get();
        CoordinatorLayout parent = new CoordinatorLayout(activity);
        FrameLayout frame = new FrameLayout(activity);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(-1, -2);
        // The behavior makes the frame a bottom sheet of the CoordinatorLayout, which is what the
        // controller attaches to.
        params.setBehavior(new BottomSheetBehavior<FrameLayout>());
        parent.addView(frame, params);
        // Passing null as the second argument is the case under test, and it must leave the frame
        // GONE.
        new BottomSheetController().attach(frame, null);
        assertEquals(View.GONE, frame.getVisibility());
    }

    @Test
    public void typedTextListsPlaceAndChosenResultGoesToApp() throws Exception {
        host.start();
        // The first floor event for B1 marks the map as loaded, so the sheet checks below run
        // against a ready map.
        MapTestHost.waitFor(() -> host.activity.events.contains("visibleFloor 0 B1"));
        // The sheet opens half expanded with the quick-search grid of the config's features.
        assertEquals(List.of("Rooms", "Free", "Coffee"), rowTexts());
        // containsAll checks only that both events happened, not their order.
        assertTrue(host.activity.events.containsAll(List.of("view SEARCH_VIEW", "sheet 3")));

        // type waits for the debounced search to finish, so the next line can read the rows
        // directly.
        type("Auro");

        assertEquals(List.of("Aurora"), rowTexts());
        assertEquals("sheet 2", last(host.activity.events));
        // Set before the click, so the host activity takes the result and the card path is
        // skipped.
        host.activity.consumeSearchResult = true;
        rows().getChildAt(0).performClick();
        MapTestHost.idleFor(500);

        assertEquals(1, host.activity.selected.size());
        SmartMapObject chosen = host.activity.selected.get(0);
        assertEquals("R-AURORA", chosen.getLocalRef());
        assertEquals("B1", chosen.getBuildingRef());
        // The chosen place is on floor index 1 of building B1.
        assertEquals(1, chosen.getFloorIndex());
        // The app took the result, so no place card opens.
        assertFalse(host.activity.events.contains("view CARD_VIEW"));
    }

    @Test
    public void textWithoutHitsShowsEmptyViewAndClearedTextTheSuggestions() throws Exception {
        host.start();

        type("zzzz");

        assertEquals(List.of(), rowTexts());
        // Zero hits is not an error, so the empty view shows while the error view stays hidden.
        assertEquals(View.VISIBLE, host.mapView().findViewById(R.id.sp_empty_view).getVisibility());
        assertEquals(View.GONE, host.mapView().findViewById(R.id.sp_search_items_error_view).getVisibility());

        EditText input = host.mapView().findViewById(R.id.sp_search_edittext);
        input.setText("");
        // Advances the main looper so that handling of the cleared text runs.
        MapTestHost.idleFor(400);

        // The suggestion labels differ from the quick-search grid labels seen in the first search
        // test.
        assertEquals(List.of("Meeting rooms", "Free rooms", "Coffee"), rowTexts());
        assertEquals(View.GONE, host.mapView().findViewById(R.id.sp_empty_view).getVisibility());
        assertEquals(View.GONE, host.mapView().findViewById(R.id.sp_search_items_error_view).getVisibility());

        // A tag suggestion runs its query and lists the tagged places.
        rows().getChildAt(0).performClick();
        // waitFor, not idleFor, because the tag query's results come back from another thread.
        MapTestHost.waitFor(() -> rowTexts().equals(List.of("Aurora", "Borealis")));
        // The suggestion's label is written into the input as the query text.
        assertEquals("Meeting rooms", input.getText().toString());
    }

    @Test
    public void chosenResultOpensPlaceCardOnItsFloor() throws Exception {
        // Positioning gives the test the Bluetooth adapter whose shadow is switched off below.
        host.withPositioning().start();
        // Bluetooth goes off: the card's status line offers to resolve it.
        shadowOf(PositioningTestSdk.adapter()).setEnabled(false);
        // STATE_TURNING_OFF in the broadcast announces the change, and the shadow's disabled state
        // is what the adapter then reports.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        type("Auro");

        rows().getChildAt(0).performClick();
        MapTestHost.idleFor(500);

        // The app did not take the result, so its card opens (once).
        assertTrue(host.activity.events.contains("searchResult Aurora"));
        // Counting the event, rather than checking that it is present, catches a card opened
        // twice.
        assertEquals(1, count(host.activity.events, "view CARD_VIEW"));
        assertTrue(host.activity.events.contains("visibleFloor 1 B1"));
        assertEquals("Aurora", text(R.id.sp_search_item_selected_panel_title));
        assertEquals("Harbour House", text(R.id.sp_search_item_selected_panel_building));
        assertEquals("1", text(R.id.sp_search_item_selected_panel_floor));
        assertEquals(View.VISIBLE, host.mapView().findViewById(R.id.sp_search_item_selected_panel_start_navigation_button_impl).getVisibility());
        assertEquals("Bluetooth is off.", text(R.id.sp_search_item_selected_panel_status_text));
        assertEquals("Enable Bluetooth", text(R.id.sp_search_item_selected_panel_action_button));
        // The place is marked on the map, and the settings button is dimmed while the card's task runs.
        Feature marker = ((GeoJsonSource) mapboxMap().getStyle().getSource("marker")).querySourceFeatures(null).get(0);
        assertEquals("R-AURORA", marker.getStringProperty("localRef"));
        // layerIndex 1 matches the place's floor index from the search result.
        assertEquals(1, marker.getNumberProperty("layerIndex").intValue());
        assertFalse(host.mapView().findViewById(R.id.settings_button).isEnabled());
        // The camera goes to the place, closer in for a place above the ground floor, keeping the
        // map's padding for the card.
        MapTestHost.idleFor(2000);
        CameraPosition camera = mapboxMap().getCameraPosition();
        assertEquals(60.16988, camera.target.getLatitude(), 1e-5);
        assertEquals(24.9382, camera.target.getLongitude(), 1e-5);
        assertEquals(20, camera.zoom, 0.01);
        // Mapbox padding is left, top, right, bottom, so index 3 is the bottom padding left for
        // the card.
        assertTrue(camera.padding[3] > 0);

        // Resolve acts as the locate button does for Bluetooth off: it asks to turn it on.
        host.mapView().findViewById(R.id.sp_search_item_selected_panel_action_button).performClick();
        MapTestHost.idleFor(100);
        // The enable-Bluetooth request shows as the latest dialog recorded by Robolectric.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void placeCardWithoutMapCanBeHidden() throws Exception {
        host.start();
        // A card for a request with no map attached; hiding it has no marker to clear.
        SearchItemSheet card = new SearchItemSheet(host.activity, new MapRequest().setLayerIndex(0).setTitle("Aurora"));
        card.onDetached();
        assertFalse(card.isShowing());
    }

    @Test
    public void settingsButtonOpensSettingsSheet() throws Exception {
        host.start();
        MapTestHost.waitFor(() -> host.activity.events.contains("visibleFloor 0 B1"));

        host.mapView().findViewById(R.id.settings_button).performClick();
        MapTestHost.idleFor(500);

        List<String> events = host.activity.events;
        // subList takes the final two events, so the order here is checked: the view change comes
        // before the sheet state.
        assertEquals(List.of("view SETTINGS_VIEW", "sheet 1"), events.subList(events.size() - 2, events.size()));
        SettingsItemView row = host.mapView().findViewById(R.id.sp_settings_snap_to_floor);
        assertEquals("Snap to floor", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The settings sheet replaced the search sheet.
        assertEquals(null, host.mapView().findViewById(R.id.sp_search_edittext));
    }

    @Test
    public void navigateTapOnPlaceCardPreviewsRoute() throws Exception {
        host.withPositioning().start();
        // Sets the user's position before the search, so the card can offer navigation from it.
        MapTestHost.locateAt(100, 1);
        type("Auro");
        host.tap(rows().getChildAt(0));
        MapTestHost.waitFor(() -> host.activity.events.contains("view CARD_VIEW"));
        View navigate = host.mapView().findViewById(R.id.sp_search_item_selected_panel_start_navigation_button);
        // The Navigate button turns on later, so the test polls until it is enabled before
        // tapping.
        MapTestHost.waitFor(navigate::isEnabled);

        // The finger lands on the button inside the Navigate frame.
        host.tap(host.mapView().findViewById(R.id.sp_search_item_selected_panel_start_navigation_button_impl));

        MapTestHost.waitFor(() -> host.activity.events.contains("view NAVIGATION_VIEW"));
        // The preview's badge text is filled in only once the route preview is shown.
        assertFalse(text(R.id.preview_badge_description).isEmpty());
    }

    @Test
    public void snapToFloorSwitchSetsMapOptions() throws Exception {
        host.start();
        host.tap(host.mapView().findViewById(R.id.settings_button));
        MapTestHost.idleFor(500);

        host.tap(host.mapView().findViewById(R.id.switch1));
        // Tapping the settings button again brings the sheet back, and it is read at the end.
        host.tap(host.mapView().findViewById(R.id.settings_button));
        MapTestHost.idleFor(500);

        // The map's options hold the choice, and the reopened sheet shows it.
        MapViewOptions options = host.fragment.getArguments().getParcelable("fenrelio-map-options");
        assertFalse(options.isSnapToFloor());
        assertFalse(((SwitchCompat) host.mapView().findViewById(R.id.switch1)).isChecked());
    }

    @Test
    public void backLeavesSettingsSheetForSearch() throws Exception {
        host.start();
        host.tap(host.mapView().findViewById(R.id.settings_button));
        MapTestHost.idleFor(500);

        // true means the fragment handled back itself, by leaving settings instead of the
        // activity.
        assertTrue(host.fragment.onBackPressed());
        MapTestHost.idleFor(500);

        // Only view events are considered, because sheet state events may come after the last view
        // change.
        assertEquals("view SEARCH_VIEW", last(host.activity.events, "view "));
        assertEquals(null, host.mapView().findViewById(R.id.sp_settings_snap_to_floor));
        // isShown also checks every ancestor's visibility, so a hidden sheet would fail here.
        assertTrue(host.mapView().findViewById(R.id.sp_search_edittext).isShown());
    }

    /** Opens the search (expanding the sheet), types the text and waits past the search pause. */
    private void type(String text) throws Exception {
        EditText input = host.mapView().findViewById(R.id.sp_search_edittext);
        // The click opens the search and expands the sheet, and the following 500 ms let that
        // settle before typing.
        input.performClick();
        MapTestHost.idleFor(500);
        input.setText(text);
        MapTestHost.idleFor(300);
        // The search runs off the main thread; its results arrive on the main looper.
        View empty = host.mapView().findViewById(R.id.sp_empty_view);
        // && binds tighter than ||, so the wait ends on either of two conditions. The first is a
        // non-empty list whose top row is no longer the "Meeting rooms" suggestion. The second is
        // the empty view showing, as for "zzzz".
        MapTestHost.waitFor(() -> !rowTexts().isEmpty() && !rowTexts().get(0).equals("Meeting rooms")
                || empty.getVisibility() == View.VISIBLE);
    }

    private RecyclerView rows() {
        return host.mapView().findViewById(R.id.sp_search_items_list);
    }

    /**
     * Reads only the rows the RecyclerView has laid out as children, not every adapter item.
     */
    private List<String> rowTexts() {
        List<String> texts = new ArrayList<>();
        RecyclerView rows = rows();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Result rows have a title text view and suggestion rows do not, so the suggestion
            // text is tried next.
            TextView title = rows.getChildAt(i).findViewById(R.id.sp_search_result_title_text);
            if (title == null) {
                title = rows.getChildAt(i).findViewById(R.id.search_suggestion_text);
            }
            texts.add(title.getText().toString());
        }
        return texts;
    }

    private String text(int id) {
        return ((TextView) host.mapView().findViewById(id)).getText().toString();
    }

    private MapboxMap mapboxMap() throws Exception {
        // The AtomicReference carries the map out of the getMapAsync callback to the polling loop
        // below.
        AtomicReference<MapboxMap> map = new AtomicReference<>();
        host.mapView().getMapAsync(map::set);
        MapTestHost.waitFor(() -> map.get() != null);
        return map.get();
    }

    /**
     * Counts exact matches only; for the events "view CARD_VIEW", "sheet 2", "view CARD_VIEW" it
     * returns 2.
     */
    private static int count(List<String> events, String event) {
        int count = 0;
        for (String e : events) {
            if (e.equals(event)) {
                count++;
            }
        }
        return count;
    }

    private static String last(List<String> events) {
        // An empty event list throws IndexOutOfBoundsException here.
        return events.get(events.size() - 1);
    }

    /**
     * Scans the whole list and keeps the latest event that starts with the prefix, or null if none
     * does.
     */
    private static String last(List<String> events, String prefix) {
        String last = null;
        for (String e : events) {
            if (e.startsWith(prefix)) {
                last = e;
            }
        }
        return last;
    }
}
