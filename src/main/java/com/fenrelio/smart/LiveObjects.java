/*
 * Turns each full snapshot of the live feed into three diffs against the previous snapshot, which
 * is held in known. Each message builds a fresh map, compares it with known in both directions,
 * then replaces known before notifying. Setting a first non-null callback subscribes to
 * LiveManager. Setting null unsubscribes and forgets known, so after a later subscription every
 * object is reported as appeared again. Overrides are never cleared, so they outlive stop and
 * restart.
 */
package com.fenrelio.smart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Follows the live feed for MapController and tells its callback which live objects appeared,
 * changed or disappeared since the previous message. Each message holds the whole set (a
 * FeatureCollection whose "person" features carry id, title and status). Info set through update()
 * replaces the feed's name and status for that id.
 */
final class LiveObjects implements DataSubscriber {

    private LiveObjectsCallback callback;
    private Map<String, LiveObject> known = new HashMap<>();
    private final Map<String, LiveObject> overrides = new HashMap<>();

    void setCallback(LiveObjectsCallback callback) {
        // Only the switch from no callback to a callback subscribes, so replacing one callback
        // with another does not subscribe twice.
        if (callback == null) {
            stop();
        } else if (this.callback == null) {
            start();
        }

        this.callback = callback;
    }

    void update(String id, String name, String status) {
        LiveObject object = new LiveObject(id, name, status);
        // The override is stored even for an id not yet seen, and it takes effect when that id
        // first arrives in a message.
        overrides.put(id, object);

        // An unknown id is not reported here; it appears through onMessage instead.
        if (known.containsKey(id) && !object.sameAs(known.get(id))) {
            known.put(id, object);
            List<LiveObject> updated = new ArrayList<>();
            updated.add(object);
            if (callback != null) {
                callback.onObjectsUpdated(updated);
            }
        }
    }

    @Override
    public void start() {
        LiveManager.getInstance().subscribe(this);
    }

    @Override
    public void stop() {
        LiveManager.getInstance().unsubscribe(this);
        // Clearing known while keeping overrides makes the next subscription report the full set
        // as appeared.
        known = new HashMap<>();
    }

    @Override
    public void onMessage(String json) {
        Map<String, LiveObject> current = new HashMap<>();
        try {
            JSONArray features = new JSONObject(json).getJSONArray("features");
            for (int i = 0; i < features.length(); i++) {
                JSONObject feature = features.getJSONObject(i);
                JSONObject properties = feature.optJSONObject("properties");
                if (properties == null || !"person".equals(properties.optString("subType"))) {
                    continue;
                }

                // The feature's own id is preferred, with the properties' id used as a fallback.
                String id = feature.optString("id", properties.optString("id"));
                LiveObject object = overrides.containsKey(id) ? overrides.get(id)
                        : new LiveObject(id, properties.optString("title"), properties.optString("status", "unknown"));
                current.put(id, object);
            }
        } catch (JSONException e) {
            // On a malformed message known is left as it was and no callback runs.
            Logger.logException(e);
            return;
        }

        List<LiveObject> appeared = new ArrayList<>();
        List<LiveObject> updated = new ArrayList<>();
        List<LiveObject> disappeared = new ArrayList<>();
        for (LiveObject object : current.values()) {
            LiveObject previous = known.get(object.getId());
            if (previous == null) {
                appeared.add(object);
            } else if (!previous.sameAs(object)) {
                updated.add(object);
            }
        }

        for (LiveObject object : known.values()) {
            if (!current.containsKey(object.getId())) {
                disappeared.add(object);
            }
        }

        known = current;

        if (callback != null) {
            // Callbacks run in the order appeared, updated, disappeared, and empty lists are
            // skipped.
            if (!appeared.isEmpty()) callback.onObjectsAppeared(appeared);
            if (!updated.isEmpty()) callback.onObjectsUpdated(updated);
            if (!disappeared.isEmpty()) callback.onObjectsDisappeared(disappeared);
        }
    }

    @Override
    public void onStatus(String json) {
    }
}
