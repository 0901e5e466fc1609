// Stands in for the maker's native library part that holds the route graph: nodes and edges from routes.db, all_routes and route tiles.
package com.fenrelio.sdk.internal.jni;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The graph's JSON form (as all_routes and the route tiles hold it): {"nodes": [{id, lat, lon,
 * level, buildingRef}], "edges": [{from, to, kind, bidirectional}]}. A graph is complete once a
 * whole-venue update was applied; until then the parts of it come tile by tile.
 */
final class RouteGraph {
    /** Web Mercator zoom of the route tiles: a tile id is x * 2^16 + y of its z16 tile. */
    static final int TILE_ZOOM = 16;

    static final class Node {
        final String id;
        final double lat;
        final double lng;
        final int level;
        final String building;

        Node(String id, double lat, double lng, int level, String building) {
            this.id = id;
            this.lat = lat;
            this.lng = lng;
            this.level = level;
            this.building = building;
        }
    }

    static final class Edge {
        final Node from;
        final Node to;
        final String kind;
        final boolean bidirectional;

        Edge(Node from, Node to, String kind, boolean bidirectional) {
            this.from = from;
            this.to = to;
            this.kind = kind;
            this.bidirectional = bidirectional;
        }

        String key() {
            return from.id + "\n" + to.id + "\n" + kind;
        }
    }

    final Map<String, Node> nodes = new LinkedHashMap<>();
    final Map<String, Edge> edges = new LinkedHashMap<>();
    final Map<String, List<Edge>> edgesAt = new HashMap<>();
    final Set<Long> tiles = new HashSet<>();
    boolean complete;

    void clear() {
        nodes.clear();
        edges.clear();
        edgesAt.clear();
        tiles.clear();
        complete = false;
    }

    boolean isEmpty() {
        return nodes.isEmpty();
    }

    /**
     * Adds the nodes and edges of a graph in JSON form; nodes replace those of the same id, edges
     * to nodes the graph does not hold are skipped.
     */
    void merge(JSONObject graph) throws JSONException {
        JSONArray nodeArray = graph.getJSONArray("nodes");
        for (int k = 0; k < nodeArray.length(); k++) {
            JSONObject o = nodeArray.getJSONObject(k);
            Node node = new Node(o.getString("id"), o.getDouble("lat"), o.has("lon") ? o.getDouble("lon") : o.getDouble("lng"),
                    o.optInt("level", 0), o.optString("buildingRef", null));
            nodes.put(node.id, node);
        }
        JSONArray edgeArray = graph.optJSONArray("edges");
        for (int k = 0; edgeArray != null && k < edgeArray.length(); k++) {
            JSONObject o = edgeArray.getJSONObject(k);
            Node from = nodes.get(o.getString("from"));
            Node to = nodes.get(o.getString("to"));
            if (from == null || to == null) {
                continue;
            }
            Edge edge = new Edge(from, to, o.optString("kind", "walk"), o.optBoolean("bidirectional", true));
            edges.put(edge.key(), edge);
        }
        // re-link every edge to the current node objects
        edgesAt.clear();
        for (Map.Entry<String, Edge> e : new ArrayList<>(edges.entrySet())) {
            Edge old = e.getValue();
            Edge edge = new Edge(nodes.get(old.from.id), nodes.get(old.to.id), old.kind, old.bidirectional);
            e.setValue(edge);
            edgesAt.computeIfAbsent(edge.from.id, id -> new ArrayList<>()).add(edge);
            edgesAt.computeIfAbsent(edge.to.id, id -> new ArrayList<>()).add(edge);
        }
    }

    JSONObject toJson() throws JSONException {
        JSONArray nodeArray = new JSONArray();
        for (Node n : nodes.values()) {
            JSONObject o = new JSONObject();
            o.put("id", n.id);
            o.put("lat", n.lat);
            o.put("lon", n.lng);
            o.put("level", n.level);
            o.putOpt("buildingRef", n.building);
            nodeArray.put(o);
        }
        JSONArray edgeArray = new JSONArray();
        for (Edge e : edges.values()) {
            JSONObject o = new JSONObject();
            o.put("from", e.from.id);
            o.put("to", e.to.id);
            o.put("kind", e.kind);
            o.put("bidirectional", e.bidirectional);
            edgeArray.put(o);
        }
        JSONArray tileArray = new JSONArray();
        for (Long t : tiles) {
            tileArray.put(t);
        }
        return new JSONObject().put("complete", complete).put("tiles", tileArray).put("nodes", nodeArray).put("edges", edgeArray);
    }

    /**
     * Id of the z16 Web Mercator tile holding the position.
     */
    static long tileId(double lat, double lng) {
        int n = 1 << TILE_ZOOM;
        long x = (long) Math.floor((lng + 180.0) / 360.0 * n);
        double latRad = Math.toRadians(lat);
        long y = (long) Math.floor((1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * n);
        x = Math.max(0, Math.min(n - 1, x));
        y = Math.max(0, Math.min(n - 1, y));
        return x * n + y;
    }
}
