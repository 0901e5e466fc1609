// Stand-in for the Mapbox Maps SDK class GeoJsonSource: holds the features it was given.
package com.mapbox.mapboxsdk.style.sources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoJsonSource extends Source {

    private volatile List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id) {
        super(id);
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        setGeoJson(features);
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        List<Feature> list = featureCollection != null ? featureCollection.features() : null;
        features = list != null ? new ArrayList<>(list) : Collections.emptyList();
    }

    public void setGeoJson(Feature feature) {
        features = Collections.singletonList(feature);
    }

    /** Takes a FeatureCollection, a Feature or a bare geometry written as GeoJSON. */
    public void setGeoJson(String json) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        String type = object.get("type").getAsString();
        if ("FeatureCollection".equals(type)) {
            setGeoJson(FeatureCollection.fromJson(json));
        } else if ("Feature".equals(type)) {
            setGeoJson(Feature.fromJson(json));
        } else {
            setGeoJson(Feature.fromJson("{\"type\":\"Feature\",\"geometry\":" + json + "}"));
        }
    }

    /** The source's features that pass the filter (all of them for a null filter). */
    public List<Feature> querySourceFeatures(Expression filter) {
        // Filters the features held in this object, in Java; the SDK instead queries the source's
        // data in loaded tiles, so its result holds only features in those tiles and may hold one
        // feature more than once.
        List<Feature> result = new ArrayList<>();
        for (Feature feature : features) {
            if (filter == null || !Boolean.FALSE.equals(evaluate(filter.toArray(), feature))) {
                result.add(feature);
            }
        }
        return result;
    }

    // Evaluates the expression and legacy filter operators that style filters use. An operator it
    // does not know gives null, which lets the feature pass.
    private static Object evaluate(Object expression, Feature feature) {
        if (!(expression instanceof Object[])) {
            return expression;
        }
        Object[] e = (Object[]) expression;
        String op = String.valueOf(e[0]);
        // Legacy filters name the property as a plain string: ["==", "layerIndex", 2].
        boolean legacy = e.length > 1 && e[1] instanceof String;
        switch (op) {
            case "literal":
                return e[1];
            case "get":
                return property(feature, (String) evaluate(e[1], feature));
            case "has":
                return feature.hasProperty(String.valueOf(evaluate(e[1], feature)));
            case "!has":
                return !feature.hasProperty(String.valueOf(e[1]));
            case "geometry-type":
                return geometryType(feature);
            case "!":
                return !Boolean.TRUE.equals(evaluate(e[1], feature));
            case "all":
            case "any":
            case "none":
                for (int i = 1; i < e.length; i++) {
                    boolean value = !Boolean.FALSE.equals(evaluate(e[i], feature));
                    if (op.equals("all") && !value) {
                        return false;
                    } else if (!op.equals("all") && value) {
                        return op.equals("any");
                    }
                }
                return !op.equals("any");
            case "in":
            case "!in":
                if (legacy) {
                    Object value = property(feature, (String) e[1]);
                    boolean found = false;
                    for (int i = 2; i < e.length; i++) {
                        found |= same(value, e[i]);
                    }
                    return found == op.equals("in");
                }
                // The expression form of in (not the legacy form) is not evaluated: null lets
                // every feature pass, where the SDK tests whether the value is in the list.
                return null;
            case "match":
                Object input = evaluate(e[1], feature);
                for (int i = 2; i + 1 < e.length; i += 2) {
                    Object labels = e[i];
                    if (labels instanceof Object[] && !"literal".equals(((Object[]) labels)[0])) {
                        for (Object label : (Object[]) labels) {
                            if (same(input, label)) {
                                return evaluate(e[i + 1], feature);
                            }
                        }
                    } else if (same(input, evaluate(labels, feature))) {
                        return evaluate(e[i + 1], feature);
                    }
                }
                return evaluate(e[e.length - 1], feature);
            case "==":
            case "!=":
            case "<":
            case "<=":
            case ">":
            case ">=":
                Object left = legacy ? legacyProperty(feature, (String) e[1]) : evaluate(e[1], feature);
                Object right = evaluate(e[2], feature);
                if (op.equals("==") || op.equals("!=")) {
                    return same(left, right) == op.equals("==");
                }
                if (left instanceof Number && right instanceof Number) {
                    int c = Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
                    return op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
                }
                if (left instanceof String && right instanceof String) {
                    int c = ((String) left).compareTo((String) right);
                    return op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
                }
                return false;
            default:
                return null;
        }
    }

    private static Object legacyProperty(Feature feature, String key) {
        if ("$type".equals(key)) {
            return geometryType(feature);
        } else if ("$id".equals(key)) {
            return feature.id();
        }
        return property(feature, key);
    }

    private static Object property(Feature feature, String key) {
        // Object and array property values come back as their JSON text, so a filter compares them
        // as strings, whereas the SDK's get yields the array or object itself.
        JsonElement element = feature.hasNonNullValueForProperty(key) ? feature.getProperty(key) : null;
        if (element == null || !element.isJsonPrimitive()) {
            return element == null ? null : element.toString();
        } else if (element.getAsJsonPrimitive().isNumber()) {
            return element.getAsDouble();
        } else if (element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean();
        }
        return element.getAsString();
    }

    private static String geometryType(Feature feature) {
        String type = feature.geometry() != null ? feature.geometry().type() : "";
        return type.replace("Multi", "");
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }
}
