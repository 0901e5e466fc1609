package com.fenrelio.smart;

import com.fenrelio.sdk.internal.jni.RouteQuery;
import com.fenrelio.sdk.internal.jni.RoutingApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the leg the native search has just found (status LEG_FOUND) into FeatureRouteStep steps. The
 * native side hands the leg as a GeoJSON FeatureCollection with one Feature per step, and the
 * handle of the stop the leg ends at.
 */
final class RouteLegFactory {
    private final RouteQuery query;

    RouteLegFactory(RouteQuery query) {
        this.query = query;
    }

    /**
     * @param stopByHandle locations of the stops by the handles addSource/addDestination returned
     */
    RouteLeg createLeg(Map<Long, SteerLocation> stopByHandle) throws JSONException {
        SteerLocation destination = stopByHandle.get(RoutingApi.getLegDestination(query));
        JSONArray features = new JSONObject(RoutingApi.getLegGeoJson(query)).getJSONArray("features");
        List<RouteStep> steps = new ArrayList<>();
        for (int i = 0; i < features.length(); i++) {
            FeatureRouteStep step = new FeatureRouteStep(features.getJSONObject(i));
            if (destination != null) {
                step.setBuilding(destination.getBuilding());
            }
            steps.add(step);
        }
        return new CompositeRoute(destination, steps);
    }
}
