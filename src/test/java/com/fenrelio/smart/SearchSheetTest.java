package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchSheetTest {
    private final MapTestHost host = new MapTestHost();

    @After
    public void tearDown() {
        host.stop();
    }

    private void dump(String label) {
        RecyclerView list = host.mapView().findViewById(R.id.sp_search_items_list);
        if (list == null) { System.out.println(label + " no list; EVENTS " + host.activity.events); return; }
        StringBuilder sb = new StringBuilder(label + " rows=" + list.getChildCount() + " items=" + list.getAdapter().getItemCount() + ":");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(R.id.sp_search_result_title_text);
            if (t == null) t = row.findViewById(R.id.search_suggestion_text);
            sb.append(" [").append(t.getText()).append("]");
        }
        System.out.println(sb);
        System.out.println(label + " EVENTS " + host.activity.events);
    }

    @Test
    public void exploreSettings() throws Exception {
        host.start();
        MapTestHost.idleFor(500);
        host.mapView().findViewById(R.id.settings_button).performClick();
        MapTestHost.idleFor(500);
        System.out.println("SETTINGS EVENTS " + host.activity.events);
        SettingsItemView row = host.mapView().findViewById(R.id.sp_settings_snap_to_floor);
        System.out.println("ROW " + row + " " + (row == null ? "" : ((TextView) row.findViewById(R.id.title)).getText()));
        EditText input = host.mapView().findViewById(R.id.sp_search_edittext);
        System.out.println("INPUT " + input);
    }

    @Test
    public void exploreEmpty() throws Exception {
        host.start();
        MapTestHost.idleFor(500);
        EditText input = host.mapView().findViewById(R.id.sp_search_edittext);
        input.performClick();
        MapTestHost.idleFor(500);
        input.setText("zzzz");
        MapTestHost.idleFor(400);
        Thread.sleep(300);
        MapTestHost.idleFor(100);
        dump("NOHIT");
        System.out.println("EMPTYVIEW " + host.mapView().findViewById(R.id.sp_empty_view).getVisibility() + " ERR " + host.mapView().findViewById(R.id.sp_search_items_error_view).getVisibility());
        input.setText("");
        MapTestHost.idleFor(400);
        Thread.sleep(300);
        MapTestHost.idleFor(100);
        dump("EMPTY");
        System.out.println("EMPTYVIEW " + host.mapView().findViewById(R.id.sp_empty_view).getVisibility() + " ERR " + host.mapView().findViewById(R.id.sp_search_items_error_view).getVisibility());
        RecyclerView list = host.mapView().findViewById(R.id.sp_search_items_list);
        list.getChildAt(0).performClick();
        MapTestHost.idleFor(500);
        Thread.sleep(300);
        MapTestHost.idleFor(500);
        dump("SUGGESTION");
        System.out.println("INPUTTEXT " + input.getText());
    }

    @Test
    public void explore() throws Exception {
        host.start();
        MapTestHost.idleFor(1000);
        dump("START");
        EditText input = host.mapView().findViewById(R.id.sp_search_edittext);
        input.performClick();
        MapTestHost.idleFor(1000);
        dump("CLICK");
        input.setText("Auro");
        MapTestHost.idleFor(400);
        MapTestHost.waitFor(() -> true);
        Thread.sleep(500);
        MapTestHost.idleFor(400);
        dump("TYPED");
        RecyclerView list = host.mapView().findViewById(R.id.sp_search_items_list);
        host.mapView().getMapAsync(x -> x.addOnCameraMoveCancelListener(() -> new Throwable("CANCELLED at " + android.os.SystemClock.uptimeMillis()).printStackTrace(System.out)));
        host.mapView().getMapAsync(x -> x.addOnCameraIdleListener(() -> System.out.println("IDLE at " + android.os.SystemClock.uptimeMillis() + " " + x.getCameraPosition())));
        MapTestHost.idleFor(10);
        System.out.println("CLICK at " + android.os.SystemClock.uptimeMillis());
        if (list.getChildCount() > 0) {
            list.getChildAt(0).performClick();
            MapTestHost.idleFor(1500);
            dump("CHOSEN");
            TextView title = host.mapView().findViewById(R.id.sp_search_item_selected_panel_title);
            System.out.println("CARD " + (title == null ? null : title.getText()));
            int[] ids = {R.id.sp_search_item_selected_panel_subtitle, R.id.sp_search_item_selected_panel_building, R.id.sp_search_item_selected_panel_floor, R.id.sp_search_item_selected_panel_status_text, R.id.sp_search_item_selected_panel_start_navigation_button_impl, R.id.sp_search_item_selected_panel_action_button};
            for (int id : ids) { View v = host.mapView().findViewById(id); System.out.println("CARDV " + host.activity.getResources().getResourceEntryName(id) + " " + (v == null ? null : v.getVisibility() + " " + (v instanceof TextView ? ((TextView) v).getText() : ""))); }
            com.mapbox.mapboxsdk.maps.MapboxMap[] m = new com.mapbox.mapboxsdk.maps.MapboxMap[1];
            host.mapView().getMapAsync(x -> m[0] = x);
            MapTestHost.idleFor(10);
            System.out.println("CAMERA " + m[0].getCameraPosition());
            MapTestHost.idleFor(2000);
            System.out.println("CAMERA2 " + m[0].getCameraPosition());
            host.mapView().findViewById(R.id.sp_search_item_selected_panel_start_navigation_button).performClick();
            MapTestHost.idleFor(3000);
            System.out.println("NAV EVENTS " + host.activity.events);
            System.out.println("MARKER " + ((com.mapbox.mapboxsdk.style.sources.GeoJsonSource) m[0].getStyle().getSource("marker")).querySourceFeatures(null));
        }
    }
}
