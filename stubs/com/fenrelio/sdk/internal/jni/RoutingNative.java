// Stands in for the maker's native library part RoutingNative: the route database (routes.db), kept as the route graph in JSON.
package com.fenrelio.sdk.internal.jni;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoutingNative {

    public static RouteDbHandle createHandle() {
        return new RouteDbHandle();
    }

    /**
     * Opens the database file, reading the graph it holds when it exists.
     */
    public static RouteDbHandle open(RouteDbHandle handle, String path, long nowMs, GuideOptions logger) {
        synchronized (handle) {
            handle.path = path;
            handle.logger = logger;
            handle.closed = false;
            handle.graph.clear();
            File file = new File(path);
            if (file.isFile() && file.length() > 0) {
                try {
                    JSONObject db = new JSONObject(read(file));
                    handle.graph.merge(db);
                    handle.graph.complete = db.optBoolean("complete", false);
                    JSONArray tiles = db.optJSONArray("tiles");
                    for (int k = 0; tiles != null && k < tiles.length(); k++) {
                        handle.graph.tiles.add(tiles.getLong(k));
                    }
                } catch (IOException | JSONException e) {
                    GuideOptions.log(logger, Log.WARN, "route database " + path + " not read, starting empty: " + e.getMessage());
                    handle.graph.clear();
                }
            }
            GuideOptions.info(GuideOptions.getCPtr(logger), "route database opened: " + handle.graph.nodes.size() + " nodes");
            return handle;
        }
    }

    /**
     * Applies a whole-venue route graph (all_routes) and stores the result. 0 = applied,
     * -1 = unreadable, -2 = not a route graph, -3 = database closed.
     */
    public static int applyUpdate(RouteDbHandle handle, String path) {
        synchronized (handle) {
            if (handle.closed) {
                return -3;
            }
            try {
                handle.graph.merge(new JSONObject(read(new File(path))));
                handle.graph.complete = true;
            } catch (IOException e) {
                return -1;
            } catch (JSONException e) {
                return -2;
            }
            store(handle);
            return 0;
        }
    }

    /**
     * Empties the database ahead of an update; until one is applied, searches load route tiles.
     */
    public static void flush(RouteDbHandle handle) {
        synchronized (handle) {
            handle.graph.clear();
            store(handle);
        }
    }

    public static void close(RouteDbHandle handle) {
        synchronized (handle) {
            if (!handle.closed) {
                store(handle);
                handle.closed = true;
                handle.graph.clear();
            }
        }
    }

    /** Writes the graph (with the tiles it took in) to the database file. */
    static void store(RouteDbHandle handle) {
        if (handle.path == null || handle.closed) {
            return;
        }
        try {
            File file = new File(handle.path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            Files.write(file.toPath(), handle.graph.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            GuideOptions.log(handle.logger, Log.ERROR, "route database " + handle.path + " not written: " + e.getMessage());
        }
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
