package com.fenrelio.smart;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Rewrites style layer filters for one building and floor: every "==" clause on buildingRef gets
 * the building id and every "==" clause on layerIndex the floor, in the legacy form
 * ["==","layerIndex",0] and in the expression form ["==",["get","layerIndex"],0], nested in
 * all/any as deep as they go.
 */
final class FilterExpressions {

    private FilterExpressions() {
    }

    static Expression forBuildingAndFloor(String filterJson, String buildingId, int floor) {
        try {
            JSONArray filter = withBuildingAndFloor(new JSONArray(filterJson), buildingId, floor);
            return Expression.raw(filter.toString());
        } catch (JSONException e) {
            Logger.warn("invalid filter: " + filterJson);
            return Expression.raw(filterJson);
        }
    }

    /**
     * Edits the filter in place and returns it.
     */
    static JSONArray withBuildingAndFloor(JSONArray filter, String buildingId, int floor) throws JSONException {
        if (filter.length() == 3 && "==".equals(filter.opt(0))) {
            String key = keyOf(filter.get(1));
            if ("buildingRef".equals(key)) {
                filter.put(2, buildingId);
            } else if ("layerIndex".equals(key)) {
                filter.put(2, floor);
            }
            return filter;
        }

        for (int i = 0; i < filter.length(); i++) {
            Object element = filter.get(i);
            if (element instanceof JSONArray) {
                withBuildingAndFloor((JSONArray) element, buildingId, floor);
            }
        }

        return filter;
    }

    private static String keyOf(Object operand) throws JSONException {
        if (operand instanceof String) {
            return (String) operand;
        }

        if (operand instanceof JSONArray) {
            JSONArray get = (JSONArray) operand;
            if (get.length() == 2 && "get".equals(get.opt(0))) {
                return get.getString(1);
            }
        }

        return null;
    }
}
