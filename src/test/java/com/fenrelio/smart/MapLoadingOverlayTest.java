package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The map added before the SDK was ever started (status 0, so this needs a JVM of its own, as the
 * build gives each test class) shows the loading overlay until the SDK has started and the map
 * has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class MapLoadingOverlayTest {
    private final PositioningTestSdk sdk = new PositioningTestSdk();
    private ActivityController<MapTestHost.HostActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        sdk.stop();
    }

    @Test
    public void loadingOverlayShowsUntilTheMapHasLoaded() throws Exception {
        assumeTrue(FenrelioClient.getInstance().getStatus() == 0);
        controller = Robolectric.buildActivity(MapTestHost.HostActivity.class).setup();
        MapTestHost.HostActivity activity = controller.get();
        SmartMapFragment fragment = SmartMapFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(MapTestHost.CONTAINER_ID, fragment).commitNow();
        MapTestHost.idleFor(500);
        View overlay = fragment.getView().findViewById(R.id.sp_map_overlay_screen);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        TextView text = overlay.findViewById(R.id.fenrelio_map_loading_screen_text);
        assertEquals(activity.getString(R.string.sp_mapview_init_in_progress), text.getText().toString());

        sdk.start(activity.getApplicationContext());
        MapTestHost.waitFor(() -> activity.events.contains("mapLoaded"));
        MapTestHost.idleFor(500);
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
