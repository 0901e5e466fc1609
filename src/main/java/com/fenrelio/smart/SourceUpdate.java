package com.fenrelio.smart;

/**
 * New GeoJSON data for one source of the style, with a tag naming the data's version.
 */
final class SourceUpdate {

    private final String sourceId;
    private final String tag;
    private final String geoJson;

    SourceUpdate(String sourceId, String tag, String geoJson) {
        this.sourceId = sourceId;
        this.tag = tag;
        this.geoJson = geoJson;
    }

    String getSourceId() { return sourceId; }

    String getTag() { return tag; }

    String getGeoJson() { return geoJson; }
}
