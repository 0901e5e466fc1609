package com.fenrelio.smart;

import org.json.JSONObject;

/**
 * Turns one GeoJSON feature into a VenueFeature. The parsers are in FeatureParsers.
 */
interface FeatureParser {
    VenueFeature parse(JSONObject featureJson);
}
