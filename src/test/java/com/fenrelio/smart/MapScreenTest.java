package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    private final MapTestHost host = new MapTestHost();

    @After
    public void tearDown() {
        host.stop();
    }

    private MapboxMap mapboxMap() throws Exception {
        AtomicReference<MapboxMap> map = new AtomicReference<>();
        host.mapView().getMapAsync(map::set);
        MapTestHost.waitFor(() -> map.get() != null);
        return map.get();
    }

    @Test
    public void explore() throws Exception {
        host.start();
        MapboxMap map = mapboxMap();
        Style style = map.getStyle();
        System.out.println("STYLE " + style.getUri() + " sources " + style.getSources().size() + " layers " + style.getLayers().size());
        System.out.println("CAMERA " + map.getCameraPosition());
        System.out.println("VIEW " + host.mapView().getWidth() + "x" + host.mapView().getHeight());
        List<String> responses = new ArrayList<>();
        host.fragment.setCameraToBuildingRef("B1", responses::add);
        MapTestHost.waitFor(() -> responses.size() == 1);
        System.out.println("B1 " + responses + " " + map.getCameraPosition());
        host.fragment.setCameraToObject("P-CAFE", "B1", 19, responses::add);
        MapTestHost.waitFor(() -> responses.size() == 2);
        System.out.println("CAFE " + responses + " " + map.getCameraPosition() + " " + host.activity.events);
        host.fragment.animateCameraToObject("P-NONE", "B1", 19, responses::add);
        MapTestHost.waitFor(() -> responses.size() == 3);
        System.out.println("NONE " + responses);
        host.fragment.addMarker(new SmartMapObject(60.1696, 24.9382, 0, "M1", "B1"));
        GeoJsonSource marker = (GeoJsonSource) style.getSource("marker");
        for (Feature f : marker.querySourceFeatures(null)) System.out.println("MARKER " + f.toJson());
        PointF p = map.getProjection().toScreenLocation(new LatLng(60.1696, 24.93875));
        long t = SystemClock.uptimeMillis();
        host.mapView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        host.mapView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        MapTestHost.idleFor(500);
        System.out.println("EVENTS " + host.activity.events + " task " + host.fragment.getCurrentUserTask());
    }
}
