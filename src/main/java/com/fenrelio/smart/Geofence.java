/*
 * Declares the geofence contract and a builder that collects either polygon rings or a beacon
 * region and turns them into a concrete geofence. The builder's type field locks in the first
 * shape kind used. addOuterRing and addInnerRing set it to polygon, setRegion sets it to region,
 * and mixing the two kinds throws. fromGeoJson walks a GeoJSON tree recursively and sends every
 * polygon ring through parseRing. parseRing swaps the coordinate order and routes the first ring
 * of each polygon to the outer list and the rest to the inner list. build then picks the
 * implementation from type.
 */
package com.fenrelio.smart;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

interface Geofence {
    boolean isEnabled();

    String getRequestId();

    String getInfo();

    int getTransitionTypes();

    final class GeofenceBuilder {
        // 0 = none, 1 = circular, 2 = polygon, 3 = region
        private int type = 0;
        /**
         * Latitude and longitude start as NaN and are passed only to CircleGeofence.
         */
        private double latitude = Double.NaN;
        private double longitude = Double.NaN;
        /**
         * The default of 50 is kept unless setRegion overrides it; build passes it to the circle
         * and beacon geofences.
         */
        private float radius = 50;
        private long expirationMillis = 0;
        private int loiterDelay = 0;
        private int responsiveness = 0;
        private String requestId = "";
        private int transitionTypes = 5;
        private int initialTrigger = 0;
        private String info = "";
        private List<double[][]> outerRings = new LinkedList<>();
        private List<double[][]> innerRings = new LinkedList<>();
        private String regionName;
        private int range;
        private int floor = 0;

        /**
         * Any type other than 0, 1 or 2 falls through to the beacon branch, which is where
         * setRegion's type 3 ends up.
         */
        public Geofence build() {
            if (type == 0) {
                throw new IllegalStateException("No region information specified.");
            } else if (type == 2) {
                return new PolygonGeofence(outerRings, innerRings, expirationMillis, loiterDelay, responsiveness, requestId,
                        transitionTypes, initialTrigger, info, floor);
            } else if (type == 1) {
                return new CircleGeofence(latitude, longitude, radius, expirationMillis, loiterDelay, responsiveness, requestId,
                        transitionTypes, initialTrigger, info);
            } else {
                return new BeaconGeofence(regionName, range, radius, expirationMillis, loiterDelay, requestId, transitionTypes, info);
            }
        }

        /**
         * Every pair is checked before type or the list changes, so a rejected call leaves the
         * builder as it was. The array itself is stored, not a copy, so later changes by the
         * caller show up in the list.
         */
        public GeofenceBuilder addInnerRing(double[][] coordinates) {
            if (type != 0 && type != 2) {
                throw new IllegalArgumentException("Cannot change or combine geofence type");
            } else {
                for (double[] coord : coordinates) {
                    if (coord.length != 2) {
                        throw new IllegalArgumentException("The array must contain pairs");
                    }
                }
                type = 2;
                innerRings.add(coordinates);
                return this;
            }
        }

        public GeofenceBuilder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public GeofenceBuilder setLoiterDelay(int loiterDelay) {
            if (loiterDelay < 0) {
                throw new IllegalArgumentException("Loitering delay cannot be negative. ");
            }
            this.loiterDelay = loiterDelay;
            return this;
        }

        public GeofenceBuilder setRequestId(String requestId) {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID cannot be null");
            }
            this.requestId = requestId;
            return this;
        }

        public GeofenceBuilder setInfo(String info) {
            if (info == null) {
                throw new IllegalArgumentException("Info cannot be null");
            }
            this.info = info;
            return this;
        }

        /**
         * Same checks as addInnerRing; a polygon may have several outer rings, each appended in
         * call order.
         */
        public GeofenceBuilder addOuterRing(double[][] coordinates) {
            if (type != 0 && type != 2) {
                throw new IllegalArgumentException("Cannot change or combine geofence type");
            } else {
                for (double[] coord : coordinates) {
                    if (coord.length != 2) {
                        throw new IllegalArgumentException("The array must contain pairs");
                    }
                }
                type = 2;
                outerRings.add(coordinates);
                return this;
            }
        }

        /**
         * Calling this again replaces the earlier name, range and radius, since type 3 may be set
         * repeatedly.
         */
        public GeofenceBuilder setRegion(String regionName, int range, float radius) {
            if (type != 0 && type != 3) {
                throw new IllegalArgumentException("Cannot change or combine geofence type");
            } else {
                type = 3;
                this.regionName = regionName;
                this.range = range;
                this.radius = radius;
                return this;
            }
        }

        /**
         * The floor of a polygon geofence; fixes on other floors are outside it.
         */
        public GeofenceBuilder setFloor(int floor) {
            this.floor = floor;
            return this;
        }

        public GeofenceBuilder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        /**
         * GeoJSON positions are [longitude, latitude], and they are stored swapped, so [13.4,
         * 52.5] becomes {52.5, 13.4}. In GeoJSON, ring 0 of a polygon is its exterior and goes to
         * outerRings; any later index is a hole and goes to innerRings. A position with a third
         * value keeps only its first two.
         */
        private void parseRing(JSONArray input, int index) throws JSONException {
            double[][] coords = new double[input.length()][2];
            for (int idx = 0; idx < input.length(); idx++) {
                coords[idx][0] = input.getJSONArray(idx).getDouble(1);
                coords[idx][1] = input.getJSONArray(idx).getDouble(0);
            }
            if (index == 0) {
                addOuterRing(coords);
            } else {
                addInnerRing(coords);
            }
        }

        /**
         * Returns this builder for chaining, and each call adds to the rings from earlier calls
         * rather than replacing them.
         */
        public GeofenceBuilder fromGeoJson(JSONObject geoJson) throws JSONException {
            String type = geoJson.optString("type");

            // Maps the type string onto a switchable enum; any type not listed, such as Point,
            // lands in _UNKNOWN.
            enum GeoJsonTypes {FEATURECOLLECTION, GEOMETRYCOLLECTION, FEATURE, POLYGON, MULTIPOLYGON, _UNKNOWN}

            GeoJsonTypes jsonType;
            switch (type) {
                case "FeatureCollection":
                    jsonType = GeoJsonTypes.FEATURECOLLECTION;
                    break;
                case "GeometryCollection":
                    jsonType = GeoJsonTypes.GEOMETRYCOLLECTION;
                    break;
                case "Feature":
                    jsonType = GeoJsonTypes.FEATURE;
                    break;
                case "Polygon":
                    jsonType = GeoJsonTypes.POLYGON;
                    break;
                case "MultiPolygon":
                    jsonType = GeoJsonTypes.MULTIPOLYGON;
                    break;
                default:
                    jsonType = GeoJsonTypes._UNKNOWN;
            }

            switch (jsonType) {
                // Collections and features recurse, so nesting of any depth ends in Polygon or
                // MultiPolygon leaves.
                case FEATURECOLLECTION:
                    for (int i = 0; i < geoJson.getJSONArray("features").length(); i++) {
                        fromGeoJson(geoJson.getJSONArray("features").getJSONObject(i));
                    }
                    break;
                case GEOMETRYCOLLECTION:
                    for (int i = 0; i < geoJson.getJSONArray("geometries").length(); i++) {
                        fromGeoJson(geoJson.getJSONArray("geometries").getJSONObject(i));
                    }
                    break;
                case FEATURE:
                    fromGeoJson(geoJson.getJSONObject("geometry"));
                    break;
                case POLYGON:
                    for (int i = 0; i < geoJson.getJSONArray("coordinates").length(); i++) {
                        JSONArray ring = geoJson.getJSONArray("coordinates").getJSONArray(i);
                        parseRing(ring, i);
                    }
                    break;
                case MULTIPOLYGON:
                    // Rings of every polygon go into the same two lists, so a hole is not tied to
                    // its own polygon. j restarts at 0, so the first ring of each polygon counts
                    // as outer.
                    for (int i = 0; i < geoJson.getJSONArray("coordinates").length(); i++) {
                        JSONArray mPolygon = geoJson.getJSONArray("coordinates").getJSONArray(i);
                        for (int j = 0; j < mPolygon.length(); j++) {
                            JSONArray ring = mPolygon.getJSONArray(j);
                            parseRing(ring, j);
                        }
                    }
                    break;
                default:
                    // Point, LineString and unknown types stop parsing here, but rings added by
                    // earlier siblings in a collection stay in the builder.
                    throw new JSONException("Unsupported geojson type " + type);
            }

            return this;
        }
    }
}
