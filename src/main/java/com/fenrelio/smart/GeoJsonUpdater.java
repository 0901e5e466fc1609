package com.fenrelio.smart;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the GeoJSON data given to the style's sources, so that it can be cleared from the map
 * (pause) and written again (resume, new style). Data for a source the style does not have yet
 * is kept and written on the next restore. A repeated tag for a source changes nothing.
 */
final class GeoJsonUpdater {

    interface Callback {
        /**
         * @return false when the style has no such source
         */
        boolean update(String id, String data);

        void clear(String id);
    }

    private final Callback callback;
    private final Map<String, SourceUpdate> updates = new LinkedHashMap<>();

    GeoJsonUpdater(Callback callback) {
        this.callback = callback;
    }

    void update(String id, String tag, String geoJson) {
        apply(new SourceUpdate(id, tag, geoJson));
    }

    void apply(SourceUpdate update) {
        SourceUpdate previous = updates.get(update.getSourceId());
        if (previous != null && previous.getTag() != null && previous.getTag().equals(update.getTag())) {
            return;
        }

        updates.put(update.getSourceId(), update);
        callback.update(update.getSourceId(), update.getGeoJson());
    }

    void clear() {
        for (String id : updates.keySet()) {
            callback.clear(id);
        }
    }

    void restore() {
        for (SourceUpdate update : updates.values()) {
            callback.update(update.getSourceId(), update.getGeoJson());
        }
    }
}
