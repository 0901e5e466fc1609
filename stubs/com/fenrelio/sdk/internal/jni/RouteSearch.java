// Stands in for the maker's native library part that finds routes: shortest path over the route graph (Dijkstra) and the leg's steps as GeoJSON.
package com.fenrelio.sdk.internal.jni;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stop joins the graph at the nearest point of the nearest edge on its floor (or the nearest
 * node there when the floor has no edge). Cost is time when the query prefers fast routes,
 * otherwise distance (a level counting 3 m). Steps split the path where it turns by 30 degrees or
 * more and where it changes level.
 */
final class RouteSearch {
    static final String START = "\u0000start";
    static final String GOAL = "\u0000goal";
    private static final double METRES_PER_LEVEL = 3.0;
    private static final double ELEVATOR_WAIT = 25.0;
    private static final double ELEVATOR_PER_LEVEL = 5.0;
    private static final double TURN_THRESHOLD = 30.0;
    private static final double SAME_POINT = 0.05;

    /** A point of the path: where, and by what kind of edge it was reached. */
    static final class Point {
        final double lat;
        final double lng;
        final int level;
        final String kind;

        Point(double lat, double lng, int level, String kind) {
            this.lat = lat;
            this.lng = lng;
            this.level = level;
            this.kind = kind;
        }
    }

    private static final class Link {
        final String to;
        final double cost;
        final List<Point> points;

        Link(String to, double cost, List<Point> points) {
            this.to = to;
            this.cost = cost;
            this.points = points;
        }
    }

    /** Where a stop joins the graph. */
    private static final class Join {
        RouteGraph.Edge edge;
        RouteGraph.Node node;
        double t;
        double footLat;
        double footLng;
    }

    /** The outcome of one leg search: a path, a tile to load first, or nothing. */
    static final class Result {
        List<Point> path;
        long neededTile = -1;
    }

    private final RouteGraph graph;
    private final boolean preferFast;
    private final Set<Long> missingTiles;

    RouteSearch(RouteGraph graph, boolean preferFast, Set<Long> missingTiles) {
        this.graph = graph;
        this.preferFast = preferFast;
        this.missingTiles = missingTiles;
    }

    /** The tile that holds the position when the graph still lacks it, else -1. */
    long tileNeededAt(double lat, double lng) {
        long tile = RouteGraph.tileId(lat, lng);
        return graph.complete || graph.tiles.contains(tile) || missingTiles.contains(tile) ? -1 : tile;
    }

    Result search(RouteQuery.Stop from, RouteQuery.Stop to) {
        Result result = new Result();
        Join start = join(from);
        Join goal = join(to);
        if (start == null || goal == null) {
            return result;
        }
        Map<String, Double> cost = new HashMap<>();
        Map<String, String> previous = new HashMap<>();
        Map<String, List<Point>> via = new HashMap<>();
        Set<String> done = new HashSet<>();
        PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
        cost.put(START, 0.0);
        queue.add(new Object[]{START, 0.0});
        while (!queue.isEmpty()) {
            Object[] head = queue.poll();
            String key = (String) head[0];
            if (!done.add(key)) {
                continue;
            }
            if (key.equals(GOAL)) {
                break;
            }
            if (!key.equals(START)) {
                RouteGraph.Node node = graph.nodes.get(key);
                long tile = tileNeededAt(node.lat, node.lng);
                if (tile >= 0) {
                    // the node's other edges may lie in a tile not loaded yet
                    result.neededTile = tile;
                    return result;
                }
            }
            for (Link link : links(key, from, to, start, goal)) {
                double c = cost.get(key) + link.cost;
                Double known = cost.get(link.to);
                if (!done.contains(link.to) && (known == null || c < known)) {
                    cost.put(link.to, c);
                    previous.put(link.to, key);
                    via.put(link.to, link.points);
                    queue.add(new Object[]{link.to, c});
                }
            }
        }
        if (!done.contains(GOAL)) {
            return result;
        }
        List<List<Point>> pieces = new ArrayList<>();
        for (String key = GOAL; !key.equals(START); key = previous.get(key)) {
            pieces.add(via.get(key));
        }
        Collections.reverse(pieces);
        List<Point> path = new ArrayList<>();
        path.add(new Point(from.lat, from.lng, from.floor, "walk"));
        for (List<Point> piece : pieces) {
            for (Point p : piece) {
                Point last = path.get(path.size() - 1);
                // points a few centimetres apart on one level are one point
                if (p.level != last.level || Geodesy.distance(last.lat, last.lng, p.lat, p.lng) > SAME_POINT) {
                    path.add(p);
                }
            }
        }
        result.path = path;
        return result;
    }

    private Join join(RouteQuery.Stop stop) {
        Geodesy.Plane plane = new Geodesy.Plane(stop.lat, stop.lng);
        Join best = null;
        double bestDistance = Double.MAX_VALUE;
        for (RouteGraph.Edge edge : graph.edges.values()) {
            if (edge.from.level != stop.floor || edge.to.level != stop.floor) {
                continue;
            }
            double[] a = plane.toXY(edge.from.lat, edge.from.lng);
            double[] b = plane.toXY(edge.to.lat, edge.to.lng);
            double t = Geodesy.footFraction(0, 0, a[0], a[1], b[0], b[1]);
            double fx = a[0] + t * (b[0] - a[0]);
            double fy = a[1] + t * (b[1] - a[1]);
            double d = Math.hypot(fx, fy);
            if (d < bestDistance) {
                bestDistance = d;
                best = new Join();
                best.edge = edge;
                best.t = t;
                double[] foot = plane.toLatLng(fx, fy);
                best.footLat = foot[0];
                best.footLng = foot[1];
            }
        }
        if (best != null) {
            return best;
        }
        for (RouteGraph.Node node : graph.nodes.values()) {
            double d = Geodesy.distance(stop.lat, stop.lng, node.lat, node.lng);
            if (node.level == stop.floor && d < bestDistance) {
                bestDistance = d;
                best = new Join();
                best.node = node;
            }
        }
        return best;
    }

    private List<Link> links(String key, RouteQuery.Stop from, RouteQuery.Stop to, Join start, Join goal) {
        List<Link> links = new ArrayList<>();
        if (key.equals(START)) {
            if (start.node != null) {
                links.add(walk(start.node.id, from.floor, from.lat, from.lng, start.node.lat, start.node.lng));
            } else {
                RouteGraph.Edge e = start.edge;
                Point foot = new Point(start.footLat, start.footLng, from.floor, "walk");
                links.add(walk(e.to.id, from.floor, from.lat, from.lng, foot, e.to.lat, e.to.lng));
                if (e.bidirectional) {
                    links.add(walk(e.from.id, from.floor, from.lat, from.lng, foot, e.from.lat, e.from.lng));
                }
                // both stops on the same edge: straight along it
                if (goal.edge == e && (e.bidirectional || start.t <= goal.t)) {
                    links.add(walk(GOAL, from.floor, from.lat, from.lng, foot, new Point(goal.footLat, goal.footLng, to.floor, "walk"), to.lat, to.lng));
                }
            }
            return links;
        }
        RouteGraph.Node node = graph.nodes.get(key);
        List<RouteGraph.Edge> edges = graph.edgesAt.get(key);
        for (int k = 0; edges != null && k < edges.size(); k++) {
            RouteGraph.Edge e = edges.get(k);
            RouteGraph.Node other = e.from == node ? e.to : e.to == node && e.bidirectional ? e.from : null;
            if (other == null) {
                continue;
            }
            double horizontal = Geodesy.distance(node.lat, node.lng, other.lat, other.lng);
            int levels = Math.abs(other.level - node.level);
            links.add(new Link(other.id, cost(horizontal, levels, e.kind),
                    Collections.singletonList(new Point(other.lat, other.lng, other.level, e.kind))));
        }
        // into the goal from the node(s) of the edge it joins
        if (goal.node == node) {
            links.add(walk(GOAL, to.floor, node.lat, node.lng, to.lat, to.lng));
        } else if (goal.edge != null && (goal.edge.from == node || (goal.edge.to == node && goal.edge.bidirectional))) {
            Point foot = new Point(goal.footLat, goal.footLng, to.floor, "walk");
            links.add(walk(GOAL, to.floor, node.lat, node.lng, foot, to.lat, to.lng));
        }
        return links;
    }

    /** A link walked on one floor from (lat, lng) through the points given, ending at the last pair. */
    private Link walk(String target, int floor, double lat, double lng, Object... rest) {
        List<Point> points = new ArrayList<>();
        double length = 0;
        double pLat = lat;
        double pLng = lng;
        for (int k = 0; k < rest.length; k++) {
            Point p;
            if (rest[k] instanceof Point) {
                p = (Point) rest[k];
            } else {
                p = new Point((Double) rest[k], (Double) rest[k + 1], floor, "walk");
                k++;
            }
            length += Geodesy.distance(pLat, pLng, p.lat, p.lng);
            points.add(p);
            pLat = p.lat;
            pLng = p.lng;
        }
        return new Link(target, cost(length, 0, "walk"), points);
    }

    private double cost(double horizontal, int levels, String kind) {
        if (preferFast) {
            return duration(horizontal, levels, kind);
        }
        return horizontal + levels * METRES_PER_LEVEL;
    }

    /** Seconds to cover the distance and change the levels by that kind of edge. */
    static double duration(double horizontal, int levels, String kind) {
        double time = horizontal / i.WALKING_SPEED;
        if (levels > 0) {
            time += "elevator".equals(kind) ? ELEVATOR_WAIT + levels * ELEVATOR_PER_LEVEL : levels * i.LEVEL_CHANGE_TIME;
        }
        return time;
    }

    /**
     * The path as a GeoJSON FeatureCollection of steps: properties action, distance (m), duration
     * (s) and for lifts action_properties {travel_type, destination}; coordinates [lng, lat, level].
     */
    static String toGeoJson(List<Point> path) throws JSONException {
        if (path.size() == 1) {
            path = new ArrayList<>(path);
            path.add(path.get(0));
        }
        JSONArray features = new JSONArray();
        int stepStart = 0;
        String action = "continue";
        double previousBearing = Double.NaN;
        for (int k = 0; k < path.size() - 1; k++) {
            Point a = path.get(k);
            Point b = path.get(k + 1);
            boolean vertical = a.level != b.level;
            boolean previousVertical = k > 0 && path.get(k - 1).level != a.level;
            String segmentAction = null;
            if (vertical) {
                if (!previousVertical || !b.kind.equals(a.kind)) {
                    segmentAction = "elevator".equals(b.kind) ? "go" : b.level > a.level ? "go_upwards" : "go_downwards";
                }
            } else {
                double bearing = Geodesy.bearing(
                        Math.toRadians(b.lng - a.lng) * Math.cos(Math.toRadians(a.lat)), Math.toRadians(b.lat - a.lat));
                if (previousVertical) {
                    segmentAction = "continue";
                } else if (!Double.isNaN(previousBearing)) {
                    double turn = ((bearing - previousBearing) % 360 + 540) % 360 - 180;
                    if (Math.abs(turn) >= TURN_THRESHOLD) {
                        String side = turn > 0 ? "right" : "left";
                        segmentAction = Math.abs(turn) < 60 ? "turn_slight_" + side : Math.abs(turn) < 135 ? "turn_" + side : "turn_sharp_" + side;
                    }
                }
                if (a.lat != b.lat || a.lng != b.lng) {
                    previousBearing = bearing;
                }
            }
            if (segmentAction != null && k > stepStart) {
                features.put(step(path, stepStart, k, action));
                stepStart = k;
            }
            if (segmentAction != null) {
                action = segmentAction;
            }
        }
        features.put(step(path, stepStart, path.size() - 1, action));
        return new JSONObject().put("type", "FeatureCollection").put("features", features).toString();
    }

    private static JSONObject step(List<Point> path, int first, int last, String action) throws JSONException {
        JSONArray coordinates = new JSONArray();
        double distance = 0;
        double duration = 0;
        for (int k = first; k <= last; k++) {
            Point p = path.get(k);
            coordinates.put(new JSONArray().put(p.lng).put(p.lat).put(p.level));
            if (k > first) {
                Point q = path.get(k - 1);
                double horizontal = Geodesy.distance(q.lat, q.lng, p.lat, p.lng);
                distance += horizontal;
                duration += duration(horizontal, Math.abs(p.level - q.level), p.kind);
            }
        }
        JSONObject properties = new JSONObject().put("action", action).put("distance", distance).put("duration", duration);
        if (action.equals("go")) {
            properties.put("action_properties", new JSONObject()
                    .put("travel_type", path.get(last).kind)
                    .put("destination", String.valueOf(path.get(last).level)));
        }
        return new JSONObject().put("type", "Feature").put("properties", properties)
                .put("geometry", new JSONObject().put("type", "LineString").put("coordinates", coordinates));
    }
}
