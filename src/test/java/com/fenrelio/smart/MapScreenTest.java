/*
 * Hosts SmartMapFragment in MapTestHost's activity and checks its public calls against the map the
 * fragment drives: calls replayed once the map loads, camera moves and their one-shot callbacks,
 * markers in the style's "marker" source, object lookup, selection and clicks. Each test starts
 * the host, and tearDown stops it. Camera and marker effects are read back from the MapboxMap and
 * its Style, and floor changes from "visibleFloor" strings the activity records. Callbacks push
 * into thread-safe lists that the tests poll with MapTestHost.waitFor; assertions made with no
 * wait before them show that the answer was already given when the call returned.
 */
package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenrelio.smart.listeners.MapEventListener;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The map screen through SmartMapFragment's public calls, hosted by an AppCompat activity against
 * the backend stand-in: the map loads (calls made before are replayed), the camera calls and their
 * callbacks, markers in the style's "marker" source, object lookup, selection and map clicks.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * A tap here hits P-CAFE in the venue data, as the click test checks.
     */
    private static final double CAFE_LAT = 60.1696;
    private static final double CAFE_LNG = 24.93875;

    /**
     * One host per test instance; JUnit creates a new instance for each test.
     */
    private final MapTestHost host = new MapTestHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void mapLoadsAndReplaysCallsMadeBeforeIt() throws Exception {
        SmartMapFragment fragment = SmartMapFragment.newInstance();
        // Before the map exists these are stored and replayed once it has loaded.
        fragment.addMarker(new SmartMapObject(60.1697, 24.9383, 0, "M1", "B1"));
        fragment.addMarker(new SmartMapObject(60.1698, 24.9384, 0, "M2", "B1"));
        // Removal matches by local ref and building only; the coordinates are ignored.
        fragment.removeMarker(new SmartMapObject(0, 0, 0, "M2", "B1"));
        fragment.setCamera(60.1697, 24.9383, 18.5);
        // Returns after the map has loaded, so the replayed calls are already applied.
        host.start(fragment);

        assertTrue(host.activity.events.contains("mapLoaded"));
        MapboxMap map = host.mapboxMap();
        Style style = map.getStyle();
        assertNotNull(style);
        // The downloaded style reaches the map through the SDK's local style server.
        assertTrue(style.getUri().startsWith("http://localhost:"));
        assertTrue(style.getSource("venue") instanceof GeoJsonSource);
        // Only M1 remains, so the stored add and remove were replayed in the order they were made.
        assertEquals(Arrays.asList("M1"), markerRefs(style));
        assertEquals(60.1697, map.getCameraPosition().target.getLatitude(), 1e-9);
        // The stored camera call was replayed too.
        assertEquals(18.5, map.getCameraPosition().zoom, 1e-9);
        // No loading or error overlay is left over the map.
        assertEquals(View.GONE, host.mapView().findViewById(R.id.sp_map_overlay_screen).getVisibility());
    }

    @Test
    public void cameraCallsMoveTheCameraAndAnswerOnce() throws Exception {
        host.start();
        MapboxMap map = host.mapboxMap();
        SmartMapFragment fragment = host.fragment;

        fragment.setCamera(60.1696, 24.9382, 19);
        // The three-argument form leaves bearing and tilt at 0.
        assertCamera(map, 60.1696, 24.9382, 19, 0, 0);
        fragment.setCamera(60.1697, 24.9383, 18, 45, 20);
        assertCamera(map, 60.1697, 24.9383, 18, 45, 20);

        // Animations arrive after 1500 ms.
        fragment.animateCamera(60.1698, 24.9384, 17);
        MapTestHost.idleFor(1000);
        // After 1000 ms the camera is unchanged, since animations end after 1500 ms.
        assertCamera(map, 60.1697, 24.9383, 18, 45, 20);
        MapTestHost.idleFor(600);
        // After 1600 ms in all it has arrived; the three-argument form kept bearing 45 and tilt
        // 20.
        assertCamera(map, 60.1698, 24.9384, 17, 45, 20);
        fragment.animateCamera(60.1696, 24.9385, 18, 90, 10);
        MapTestHost.idleFor(1600);
        assertCamera(map, 60.1696, 24.9385, 18, 90, 10);

        // With a building and floor the floor is switched too.
        fragment.setCamera(60.1699, 24.9382, 19, 0, 0, 1, "B1");
        assertCamera(map, 60.1699, 24.9382, 19, 0, 0);
        // The floor switch is reported after the camera move.
        MapTestHost.waitFor(() -> host.activity.events.contains("visibleFloor 1 B1"));
        fragment.animateCamera(60.1696, 24.9386, 19, 0, 0, 0, "B1");
        MapTestHost.idleFor(1600);
        assertCamera(map, 60.1696, 24.9386, 19, 0, 0);
        MapTestHost.waitFor(() -> host.activity.events.contains("visibleFloor 0 B1"));

        // The building: its bounds, then its bearing (30 in the sample data).
        List<String> answers = new CopyOnWriteArrayList<>();
        fragment.setCameraToBuildingRef("B1", answers::add);
        MapTestHost.waitFor(() -> answers.size() == 1);
        // The building call answers once, with SUCCESS.
        assertEquals("SUCCESS", answers.get(0));
        assertEquals(60.16975, map.getCameraPosition().target.getLatitude(), 1e-6);
        assertEquals(24.9385, map.getCameraPosition().target.getLongitude(), 1e-6);
        assertEquals(30, map.getCameraPosition().bearing, 1e-9);
        // An unknown building answers OBJECT_NOT_FOUND.
        fragment.animateCameraToBuildingRef("NO-SUCH-BUILDING", answers::add);
        MapTestHost.waitFor(() -> answers.size() == 2);
        assertEquals("OBJECT_NOT_FOUND", answers.get(1));

        // A POI on the first floor: the camera centres on it at the zoom and the floor follows.
        fragment.setCameraToObject("P-WC-1", "B1", 20, answers::add);
        MapTestHost.waitFor(() -> answers.size() == 3);
        assertEquals("SUCCESS", answers.get(2));
        assertEquals(20, map.getCameraPosition().zoom, 1e-9);
        assertEquals(30, map.getCameraPosition().bearing, 1e-9);
        // A floor 1 report comes after the earlier floor 0 one, so the floor followed the POI.
        MapTestHost.waitFor(() -> host.activity.events.lastIndexOf("visibleFloor 1 B1")
                > host.activity.events.indexOf("visibleFloor 0 B1"));
        fragment.animateCameraToObject("NO-SUCH-POI", "B1", 20, answers::add);
        MapTestHost.waitFor(() -> answers.size() == 4);
        assertEquals("OBJECT_NOT_FOUND", answers.get(3));
        // A marker with the object's refs stands in for it: its place and floor, no lookup.
        fragment.addMarker(new SmartMapObject(60.1697, 24.9386, 0, "P-WC-1", "B1"));
        fragment.animateCameraToObject("P-WC-1", "B1", 19, answers::add);
        // Answered before any wait, as no lookup is needed.
        assertEquals("SUCCESS", answers.get(4));
        MapTestHost.idleFor(1600);
        // Bearing 30 is kept from the earlier building camera, as the marker gives none.
        assertCamera(map, 60.1697, 24.9386, 19, 30, 0);
        // The newest event shows floor 0, the marker's layer index.
        assertEquals("visibleFloor 0 B1", host.activity.events.get(host.activity.events.size() - 1));
        MapTestHost.idleFor(2000);
        // No second answer arrives within 2000 ms.
        assertEquals(5, answers.size());
    }

    @Test
    public void cameraToObjectIsANetworkErrorWhenStaleDataCannotBeFetched() throws Exception {
        host.start();
        MapboxMap map = host.mapboxMap();
        CameraPosition before = map.getCameraPosition();
        // From here the building data cannot be downloaded.
        host.stopServer();
        // A stale cache (older than 24 hours) makes the building lookup download again, which fails.
        FileServices.getFileStore().store("http://api.eu.localhost/buildings?tags_any="
                + SdkConfig.getCurrent().getApiKey(), null, null, 0, 0);

        // The buildings URL's cache entry is replaced so it looks stale, forcing a download.
        List<String> answers = new CopyOnWriteArrayList<>();
        host.fragment.animateCameraToObject("P-WC-1", "B1", 20, answers::add);
        MapTestHost.waitFor(() -> !answers.isEmpty());
        MapTestHost.idleFor(1600);

        // One answer only, NETWORK_ERROR.
        assertEquals(Arrays.asList("NETWORK_ERROR"), answers);
        // The camera did not move on failure.
        assertCamera(map, before.target.getLatitude(), before.target.getLongitude(), before.zoom, before.bearing, before.tilt);
    }

    @Test
    public void aLayerAddedTwiceAfterASourceOnlyItemIsKeptOnce() throws Exception {
        host.start();
        // Reads the fragment's private map field to call createAnnotation directly.
        Field field = SmartMapFragment.class.getDeclaredField("map");
        field.setAccessible(true);
        MapController map = (MapController) field.get(host.fragment);
        // An item that only adds the "extra" source, before the layer on it.
        map.createAnnotation(new MapItemOptions.Builder()
                .withLayerOptions(new StyleLayerConfig().setSource(new GeoJsonSource("extra"))).build());
        MapItemOptions layer = new MapItemOptions.Builder()
                .withLayerOptions(new StyleLayerConfig().setLayer(new SymbolLayer("extra-symbols", "extra"))).build();

        EmptyAnnotation first = map.createAnnotation(layer);
        // The second add of the same layer returns the first annotation, not a new one.
        assertSame(first, map.createAnnotation(layer));
    }

    @Test
    public void markersAreWrittenIntoTheMarkerSource() throws Exception {
        host.start();
        Style style = host.mapboxMap().getStyle();
        SmartMapFragment fragment = host.fragment;

        // The image is registered with the style under its name.
        fragment.addIconImage("star", R.drawable.ic_explore);
        assertNotNull(style.getImage("star"));

        fragment.addMarker(new SmartMapObject(60.1696, 24.9382, 0, "M1", "B1"));
        Feature first = markers(style).get(0);
        // A plain marker gets the default icon and MARKER source, with its building and layer
        // index.
        assertEquals("category_marker", first.getStringProperty("iconImage"));
        assertEquals("MARKER", first.getStringProperty("optional"));
        assertEquals("B1", first.getStringProperty("buildingRef"));
        assertEquals(0, first.getNumberProperty("layerIndex").intValue());

        // The same local ref in the same building replaces the earlier marker.
        fragment.addMarker(new SmartMapObject(60.1698, 24.9386, 1, "M1", "B1"), "label", "star", "#112233", "#ffffff");
        assertEquals(1, markers(style).size());
        Feature replaced = markers(style).get(0);
        assertEquals("star", replaced.getStringProperty("iconImage"));
        assertEquals("#112233", replaced.getStringProperty("textColor"));
        assertEquals("label", replaced.getStringProperty("textLayout"));
        assertEquals(1, replaced.getNumberProperty("layerIndex").intValue());
        assertEquals(24.9386, ((Point) replaced.geometry()).longitude(), 1e-9);

        // Another building's M1 is another marker.
        fragment.addMarkers(Arrays.asList(
                new SmartMapObject(60.1696, 24.9383, 0, "M1", "B2"),
                new SmartMapObject(60.1696, 24.9384, 0, "M3", "B1")));
        fragment.addMarkers(Arrays.asList(new SmartMapObject(60.1697, 24.9384, 0, "M4", "B1")),
                "", "star", null, null);
        // Markers keep insertion order; B2's M1 stands apart from B1's.
        assertEquals(Arrays.asList("M1", "M1", "M3", "M4"), markerRefs(style));

        fragment.removeMarker(new SmartMapObject(0, 0, 0, "M1", "B1"));
        // Only B1's M1 is removed; B2's stays.
        assertEquals(Arrays.asList("M1", "M3", "M4"), markerRefs(style));
        fragment.removeMarkers(Arrays.asList(new SmartMapObject(0, 0, 0, "M3", "B1"),
                new SmartMapObject(0, 0, 0, "M4", "B1")));
        assertEquals(Arrays.asList("M1"), markerRefs(style));
        fragment.removeAllMarkers();
        // removeAllMarkers empties the source.
        assertTrue(markers(style).isEmpty());
    }

    @Test
    public void objectsAreFoundSelectedAndClicked() throws Exception {
        host.start();
        MapboxMap map = host.mapboxMap();
        SmartMapFragment fragment = host.fragment;
        List<Object[]> replies = new CopyOnWriteArrayList<>();

        // A STATIC object is looked up in the venue data asynchronously.
        fragment.getMapObject("P-CAFE", "B1", "STATIC", (object, status) -> replies.add(new Object[] {object, status}));
        MapTestHost.waitFor(() -> replies.size() == 1);
        assertEquals("SUCCESS", replies.get(0)[1]);
        assertEquals("Harbour Cafe", ((SmartMapObject) replies.get(0)[0]).getTitle());
        // Other types are looked up among the added markers.
        fragment.addMarker(new SmartMapObject(60.1696, 24.9382, 0, "M1", "B1"));
        fragment.getMapObject("M1", "B1", "MARKER", (object, status) -> replies.add(new Object[] {object, status}));
        fragment.getMapObject("M9", "B1", "MARKER", (object, status) -> replies.add(new Object[] {object, status}));
        assertEquals("MARKER", ((SmartMapObject) replies.get(1)[0]).getSource());
        // Marker lookups answer at once, with no wait before these checks.
        assertEquals("OBJECT_NOT_FOUND", replies.get(2)[1]);

        HashMap<String, Object> properties = new HashMap<>();
        properties.put("css_class", "meeting_room");
        properties.put("capacity", 8);
        // The object must match every given property.
        fragment.getMapObjectByProperties(properties, (object, status) -> replies.add(new Object[] {object, status}));
        MapTestHost.waitFor(() -> replies.size() == 4);
        assertEquals("R-AURORA", ((SmartMapObject) replies.get(3)[0]).getLocalRef());
        properties.put("capacity", 9);
        fragment.getMapObjectByProperties(properties, (object, status) -> replies.add(new Object[] {object, status}));
        MapTestHost.waitFor(() -> replies.size() == 5);
        // No object has capacity 9, so the lookup fails.
        assertEquals("OBJECT_NOT_FOUND", replies.get(4)[1]);

        // Selection by refs: the object gets the selection marker and its card task; selecting
        // another object replaces both.
        fragment.removeAllMarkers();
        fragment.selectMapObject("P-RECEPTION", "B1");
        MapTestHost.waitFor(() -> "P-RECEPTION".equals(selected(fragment)));
        assertEquals(Arrays.asList("P-RECEPTION"), markerRefs(map.getStyle()));
        // Selecting by object rather than refs takes effect at once.
        fragment.selectMapObject(new SmartMapObject(60.16975, 24.9381, 0, "P-STAIRS-G", "B1"));
        assertEquals("P-STAIRS-G", selected(fragment));
        // The previous selection's marker went with it.
        assertEquals(Arrays.asList("P-STAIRS-G"), markerRefs(map.getStyle()));

        // A tap on the cafe: the listener gets the objects there, named ones first (an unnamed
        // marker lies on top); returning true keeps the default selection from running.
        fragment.addMarker(new SmartMapObject(CAFE_LAT, CAFE_LNG, 0, "", "B1"));
        List<List<SmartMapObject>> clicks = new CopyOnWriteArrayList<>();
        fragment.setMapEventListener(new MapEventListener() {
            @Override
            public boolean onMapClick(List<SmartMapObject> objects) {
                clicks.add(objects);
                // Consumes only the first click.
                return clicks.size() == 1;
            }
        });
        tap(map, CAFE_LAT, CAFE_LNG);
        MapTestHost.waitFor(() -> clicks.size() == 1);
        List<SmartMapObject> objects = clicks.get(0);
        // A named object comes first although the unnamed marker lies on top.
        assertFalse(objects.get(0).getLocalRef().isEmpty());
        assertTrue(refs(objects).contains("P-CAFE"));
        SmartMapObject last = objects.get(objects.size() - 1);
        assertEquals("", last.getLocalRef());
        assertEquals("MARKER", last.getSource());
        // The consumed click left the selection unchanged.
        assertEquals("P-STAIRS-G", selected(fragment));

        // Not consumed: the default selection takes the first named object.
        tap(map, CAFE_LAT, CAFE_LNG);
        MapTestHost.waitFor(() -> clicks.size() == 2);
        // The unconsumed click selects the first object in the listener's list.
        assertEquals(clicks.get(1).get(0).getLocalRef(), selected(fragment));
    }

    private static String selected(SmartMapFragment fragment) {
        UserTask task = fragment.getCurrentUserTask();
        // null when there is no task or the task is not an InternalUserTask.
        return task instanceof InternalUserTask ? ((InternalUserTask) task).getId().getLocalRef() : null;
    }

    private void tap(MapboxMap map, double lat, double lng) {
        PointF p = map.getProjection().toScreenLocation(new LatLng(lat, lng));
        long t = SystemClock.uptimeMillis();
        host.mapView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        // DOWN and UP at the same point 50 ms apart read as one click.
        host.mapView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Lets the click and any selection it starts run.
        MapTestHost.idleFor(400);
    }

    private static void assertCamera(MapboxMap map, double lat, double lng, double zoom, double bearing, double tilt) {
        CameraPosition camera = map.getCameraPosition();
        assertEquals(lat, camera.target.getLatitude(), 1e-9);
        assertEquals(lng, camera.target.getLongitude(), 1e-9);
        assertEquals(zoom, camera.zoom, 1e-9);
        assertEquals(bearing, camera.bearing, 1e-9);
        // Every camera field is compared with a tolerance of 1e-9.
        assertEquals(tilt, camera.tilt, 1e-9);
    }

    private static List<Feature> markers(Style style) {
        // A null filter returns every feature in the marker source.
        return ((GeoJsonSource) style.getSource("marker")).querySourceFeatures(null);
    }

    private static List<String> markerRefs(Style style) {
        List<String> refs = new ArrayList<>();
        for (Feature feature : markers(style)) {
            refs.add(feature.getStringProperty("localRef"));
        }
        return refs;
    }

    private static List<String> refs(List<SmartMapObject> objects) {
        List<String> refs = new ArrayList<>();
        for (SmartMapObject object : objects) {
            refs.add(object.getLocalRef());
        }
        return refs;
    }
}
