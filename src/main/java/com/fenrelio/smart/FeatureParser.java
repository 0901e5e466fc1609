package com.fenrelio.smart;

import org.json.JSONObject;

/**
 * Turns one GeoJSON feature into a Feature2. The parsers are in FeatureParsers.
 */
interface FeatureParser {
    Feature2 parse(JSONObject featureJson);
}
