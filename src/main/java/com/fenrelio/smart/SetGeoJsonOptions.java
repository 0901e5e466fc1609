package com.fenrelio.smart;

import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * A setGeoJson request: the data for one GeoJSON source of the style. The JSON is kept as text so
 * that it can be parcelled.
 */
@Parcel
class SetGeoJsonOptions extends BaseOptions {

    String sourceId;
    String geoJson;

    SetGeoJsonOptions() {
    }

    SetGeoJsonOptions(JSONObject geoJson, String sourceId) {
        this.geoJson = geoJson == null ? null : geoJson.toString();
        this.sourceId = sourceId;
    }

    String getSourceId() { return sourceId; }

    String getGeoJsonAsString() { return geoJson; }
}
