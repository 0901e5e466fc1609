/*
 * Checks the geofence and beaconfence engines by calling them directly, with no Android runtime.
 * Each test creates a handle, adds fences to it, then either asks whether a point is inside one
 * fence or feeds timed fixes or beacon readings and reads the queued events back. Event reading
 * follows one pattern throughout: call nextEvent until it stops returning 0, read the id and
 * transition after each 0, then call endEvents.
 */
package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The fence engines' rules: circle by distance, polygon (with a hole) by point in polygon, both
 * only on the fence's floor; dwell after the loitering delay; a beaconfence by beacon signal.
 */
public class FenceEngineRulesTest {

    // A 100 m x 100 m square around (60.1696, 24.9382) with a hole in its middle, on floor 1.
    private static final double[] OUTER = {60.16915, 24.9373, 60.16915, 24.9391, 60.17005, 24.9391, 60.17005, 24.9373};
    /**
     * The hole is a 0.0001-degree by 0.0004-degree rectangle at the square's centre, so a point at
     * the square's centre lands in the hole and is outside the fence.
     */
    private static final double[] HOLE = {60.16955, 24.9380, 60.16955, 24.9384, 60.16965, 24.9384, 60.16965, 24.9380};

    /**
     * Collects every queued event as "id:transition" until nextEvent stops returning 0, then calls
     * endEvents to close the read, so an empty list means nothing was queued.
     */
    private static List<String> drain(GeofenceEngineHandle h) {
        List<String> events = new ArrayList<>();
        while (GeofenceEngine.nextEvent(h) == 0) {
            events.add(GeofenceEngine.eventId(h) + ":" + GeofenceEngine.eventTransition(h));
        }
        GeofenceEngine.endEvents(h);
        return events;
    }

    @Test
    public void circleAndPolygonContainFixesOnlyOnTheirFloor() {
        GeofenceEngineHandle h = GeofenceEngine.create();
        GeofenceEngine.init(h, "geofences.db", 0, null);
        GeofenceEngine.addCircle(h, "circle", 13, 60.1696, 24.9382, 20f, 0, 0, 0, 0, "c");
        GeofenceEngine.beginPolygon(h, "square", 13, 0, 1, 0, "s");
        GeofenceEngine.addOuterRing(h, OUTER, 4, 0);
        GeofenceEngine.addInnerRing(h, HOLE, 4, 0);
        GeofenceEngine.endPolygon(h);

        GeofenceEngineHandle.Fence circle = h.fences.get("circle");
        GeofenceEngineHandle.Fence square = h.fences.get("square");
        // 15 m north of the centre is inside the 20 m circle, 25 m is not
        assertTrue(GeofenceEngine.contains(circle, 60.1696 + 15 / 111195.0, 24.9382, 0));
        assertFalse(GeofenceEngine.contains(circle, 60.1696 + 25 / 111195.0, 24.9382, 0));
        assertFalse(GeofenceEngine.contains(circle, 60.1696, 24.9382, 1));
        // in the square but not in its hole, and only on floor 1
        assertTrue(GeofenceEngine.contains(square, 60.1693, 24.9376, 1));
        assertFalse(GeofenceEngine.contains(square, 60.1696, 24.9382, 1));
        assertFalse(GeofenceEngine.contains(square, 60.1693, 24.9376, 0));
        assertFalse(GeofenceEngine.contains(square, 60.1710, 24.9376, 1));

        // The query is on floor 1, so the circle on floor 0 is left out. The square contains the
        // point, so exactly one result comes back, and the second nextResult returns -1.
        GeofenceEngine.query(h, 60.1693, 24.9376, 5f, 1);
        assertEquals(0, GeofenceEngine.nextResult(h));
        assertEquals("square", GeofenceEngine.resultId(h));
        assertEquals(-1, GeofenceEngine.nextResult(h));
        GeofenceEngine.endResults(h);
    }

    @Test
    public void enterDwellAndExitFollowTheFixesAndTheLoiteringDelay() {
        GeofenceEngineHandle h = GeofenceEngine.create();
        GeofenceEngine.init(h, "geofences.db", 0, null);
        GeofenceEngine.beginPolygon(h, "square", GeofenceTransition.ENTER | GeofenceTransition.DWELL | GeofenceTransition.EXIT, 10000, 1, 0, "s");
        GeofenceEngine.addOuterRing(h, OUTER, 4, 0);
        GeofenceEngine.endPolygon(h);

        // Trace with the 10000 ms loitering delay: at 1000 the fix is north of the square and
        // nothing is queued. At 2000 it enters and 1 is queued. At 8000 only 6000 ms have passed
        // inside, so nothing is queued. At 12000 the 10000 ms are reached and 4 is queued.
        GeofenceEngine.update(h, 1000, 60.1710, 24.9376, 3f, 1);
        assertEquals(new ArrayList<>(), drain(h));
        GeofenceEngine.update(h, 2000, 60.1693, 24.9376, 3f, 1);
        assertEquals(List.of("square:1"), drain(h));
        GeofenceEngine.update(h, 8000, 60.1694, 24.9377, 3f, 1);
        assertEquals(new ArrayList<>(), drain(h));
        GeofenceEngine.update(h, 12000, 60.1694, 24.9377, 3f, 1);
        assertEquals(List.of("square:4"), drain(h));
        // the same place one floor down is outside
        GeofenceEngine.update(h, 13000, 60.1694, 24.9377, 3f, 0);
        assertEquals(List.of("square:8"), drain(h));
    }

    @Test
    public void transitionsNotInTheFenceBitsAreNotReported() {
        GeofenceEngineHandle h = GeofenceEngine.create();
        GeofenceEngine.addCircle(h, "circle", GeofenceTransition.EXIT, 60.1696, 24.9382, 20f, 0, 0, 0, 0, "c");
        // The first fix is about 44 m north, outside the 20 m circle. The move inside queues
        // nothing because only EXIT is in the circle's bits. Leaving again queues 8.
        GeofenceEngine.update(h, 1000, 60.1700, 24.9382, 3f, 0);
        GeofenceEngine.update(h, 2000, 60.1696, 24.9382, 3f, 0);
        assertEquals(new ArrayList<>(), drain(h));
        GeofenceEngine.update(h, 3000, 60.1700, 24.9382, 3f, 0);
        assertEquals(List.of("circle:8"), drain(h));
    }

    @Test
    public void beaconfenceDwellsOnAStrongBeaconAndExitsWhenItFades() {
        BeaconfenceEngineHandle h = BeaconfenceEngine.create();
        BeaconfenceEngine.init(h, "beaconfence.db", 100, null);
        assertEquals(0, BeaconfenceEngine.add(h, "BCN-G-1", 0, 3, 2, 0, "BCN-G-1"));

        // -59 dBm is 1 m away, within the 3 m radius; dwell after 2 s
        BeaconfenceEngine.setState(h, "BCN-G-1", -59, 100);
        // The first in-range reading at time 100 queues no event. The reading at 102, two units
        // later, reaches the dwell delay and queues DWELL.
        BeaconfenceEngine.update(h, 100);
        assertEquals(-1, BeaconfenceEngine.nextEvent(h));
        BeaconfenceEngine.setState(h, "BCN-G-1", -60, 102);
        BeaconfenceEngine.update(h, 102);
        assertEquals(0, BeaconfenceEngine.nextEvent(h));
        assertEquals("BCN-G-1", BeaconfenceEngine.eventId(h));
        assertEquals(BeaconfenceTransition.DWELL, BeaconfenceEngine.eventTransition(h));
        BeaconfenceEngine.endEvents(h);

        // -80 dBm is about 11 m away: outside
        BeaconfenceEngine.setState(h, "BCN-G-1", -80, 103);
        BeaconfenceEngine.update(h, 103);
        assertEquals(0, BeaconfenceEngine.nextEvent(h));
        assertEquals(BeaconfenceTransition.EXIT, BeaconfenceEngine.eventTransition(h));
        BeaconfenceEngine.endEvents(h);
    }
}
