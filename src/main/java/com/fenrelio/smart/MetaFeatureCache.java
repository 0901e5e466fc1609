/*
 * Keeps venue features in memory in three tables (buildings, assets and points of interest) and
 * answers MetaQuery searches over them. addFeature, insertAll and add sort each feature into a
 * table by its type and category, and remove uses the same test to find it again. findAll filters
 * a copy of one table on the calling thread. findAsync hands that copy to an Android Filter, so
 * the matching runs on a worker thread and the result reaches a QueryCallback. Both paths share
 * filterFeatures, which keeps a feature only when it passes every constraint the query sets.
 */
package com.fenrelio.smart;

import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Internal MetaFeature cache.
 */

class MetaFeatureCache implements Repository, Filter.FilterListener {

    /**
     * Each table is keyed by feature id (see keyOf), so adding a feature with an id already
     * present replaces the old entry.
     */
    private Hashtable<String, VenueFeature> buildings = new Hashtable<>();
    /**
     * Uses the same keying rule as buildings and holds features that are not buildings and have no
     * category.
     */
    private Hashtable<String, VenueFeature> pois = new Hashtable<>();
    private Hashtable<String, VenueFeature> assets = new Hashtable<>();

    /**
     * A feature without an id (GeoJSON's id is optional) is keyed by its building and local ref,
     * so such features do not replace each other.
     */
    private static String keyOf(VenueFeature feature) {
        // For example, a feature with id "abc" gets key "abc", while an id-less feature with
        // building ref B1 and local ref 12 gets "B1/12".
        return feature.getId().isEmpty() ? feature.getBuildingRef() + "/" + feature.getLocalRef() : feature.getId();
    }

    private void putAsset(VenueFeature feature) {
        assets.put(keyOf(feature), feature);
    }

    private void putBuilding(VenueFeature feature) {
        buildings.put(keyOf(feature), feature);
    }

    private void putPoi(VenueFeature feature) {
        pois.put(keyOf(feature), feature);
    }

    /**
     * Removes the feature from the table addFeature puts it in.
     */
    public void remove(VenueFeature feature) {
        // The tests must run in the same order as in addFeature: "building" type first, then a
        // non-empty category for assets, else POI. Otherwise the key is looked up in the wrong
        // table and nothing is removed.
        if (feature.getFeatureType().compareTo("building")==0) {
            buildings.remove(keyOf(feature));
        } else if (!feature.getCategory().isEmpty()) {
            assets.remove(keyOf(feature));
        } else {
            pois.remove(keyOf(feature));
        }
    }

    @Override
    public void remove(Object item) {
        // Any item that is not a VenueFeature throws ClassCastException here.
        remove((VenueFeature) item);
    }

    @Override
    public String toString() {
        return DescriptionFormatter.describe("MetaFeatureCache", this,
                "buildings=" + buildings.size(),
                "pois=" + pois.size(),
                "assets=" + assets.size()
        );
    }

    /**
     * Returns the distance in meters for one degree change in latitude.
     * This varies depending on current latitude.
     *
     * @param latitude latitude in degrees
     * @param longitude not used
     * @return meters per one degree of latitude
     */
    static double metersPerDegreeLat(double latitude, double longitude) {
        // At latitude 0 both cosines are 1, giving 111132.954 - 559.822 + 1.175 = 110574.307
        // meters per degree. At 90 degrees, cos(180°) = -1 and cos(360°) = 1 give 111693.951.
        final double latitudeRadians = latitude * Math.PI / 180;
        return 111132.954
                - 559.822 * Math.cos(2 * latitudeRadians)
                + 1.175 * Math.cos(4 * latitudeRadians);
    }

    static double metersPerDegreeLng(double latitude, double longitude) {
        // Formula why meters/longitude changes at different latitudes
        final double latitudeRadians = latitude * Math.PI / 180;
        // At latitude 0 the sine is 0 and the cosine 1, so the result is 2.0037508342789244E7 /
        // 180 ≈ 111319.49 meters. It shrinks toward 0 near the poles along with the cosine.
        double sinLatitudeRadians = Math.sin(latitudeRadians);
        double sin2 = sinLatitudeRadians * sinLatitudeRadians;
        return Math.cos(latitudeRadians) * 2.0037508342789244E7
                / (Math.sqrt(1.0 - sin2 * 0.006694380004260827) * 180.0);
    }

    @Override
    public void add(Object item) {
        addFeature((VenueFeature) item);
    }

    @Override
    public Object findOne(Query specification) throws QueryException {
        return queryFeature(specification);
    }

    @Override
    public List<VenueFeature> findAll(Query spec) {
        // Only MetaQuery is accepted; any other Query throws IllegalArgumentException.
        if (!(spec instanceof MetaQuery)) {
            throw new IllegalArgumentException("Specification must be instance of MetaQuery");
        }
        MetaQuery q = (MetaQuery) spec;
        // The query type picks the table: POINTS_OF_INTEREST reads pois, BUILDINGS reads
        // buildings, and BEACONS reads assets, the features with a category.
        if (q.getType() == MetaQuery.QueryType.POINTS_OF_INTEREST) {
            return filterFeatures(q, valuesOf(pois));
        }
        if (q.getType() == MetaQuery.QueryType.BUILDINGS) {
            return filterFeatures(q, valuesOf(buildings));
        }
        if (q.getType() == MetaQuery.QueryType.BEACONS) {
            return filterFeatures(q, valuesOf(assets));
        }
        throw new IllegalArgumentException("Unknown MetaQuery data type: " + spec);
    }

    public void addFeature(VenueFeature feature) {
        // The first matching rule wins, so a feature of type "building" goes to buildings even if
        // it also has a category.
        if (feature.getFeatureType().compareTo("building")==0) {
            putBuilding(feature);
        } else if (!feature.getCategory().isEmpty()) {
            putAsset(feature);
        } else {
            putPoi(feature);
        }
    }

    @Override
    public void insertAll(List items) {
        // The cast is unchecked. An element that is not a VenueFeature throws ClassCastException at
        // that point, and the elements before it stay added.
        for (VenueFeature feature : (List<VenueFeature>) items) {
            addFeature(feature);
        }

        // Logs the list's full size and the table counts from toString; replaced entries are not
        // counted apart.
        Logger.info("[ CACHE ]", "added " + items.size() + " item(s), " + toString());
    }

    public VenueFeature queryFeature(Query specification) throws QueryException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void findAsync(Query spec, QueryCallback callback) {
        if (!(spec instanceof MetaQuery)) {
            throw new IllegalArgumentException("Specification must be instance of MetaQuery");
        }
        MetaQuery q = (MetaQuery) spec;
        if (q.getType() == MetaQuery.QueryType.POINTS_OF_INTEREST) {
            // filter runs performFiltering on Android's filter worker thread and delivers
            // publishResults, and with it the callback, through a Handler on the thread that
            // created the Filter, here the caller's thread, which needs a Looper. The empty
            // constraint is ignored by FeatureFilter, and onFilterComplete on this listener does
            // nothing.
            new FeatureFilter(q, valuesOf(pois), callback).getFilter().filter("", this);
        } else if (q.getType() == MetaQuery.QueryType.BUILDINGS) {
            new FeatureFilter(q, valuesOf(buildings), callback).getFilter().filter("", this);
        } else if (q.getType() == MetaQuery.QueryType.BEACONS) {
            new FeatureFilter(q, valuesOf(assets), callback).getFilter().filter("", this);
        } else {
            throw new IllegalArgumentException("Unknown MetaQuery data type: " + spec);
        }
    }

    /**
     * A null query field leaves its check true, so a query with no fields set returns every
     * feature. The result keeps the order of src, and for a Hashtable copy that order is
     * unspecified.
     */
    private static List<VenueFeature> filterFeatures(MetaQuery q, List<VenueFeature> src) {
        List<VenueFeature> list = new ArrayList<>();
        for (VenueFeature feature : src) {

            // check rank
            boolean checkRank = true;
            if (q.getLimit() != null) {
                // The feature's rank must equal this value exactly; here the limit is compared
                // with the rank and does not cap how many results come back.
                checkRank = (feature.getRank() == q.getLimit());
            }

            // check opening hours
            boolean checkOpenNow = true;
            if (q.getOpenNow() != null) {
                // A query value of false keeps only features that are not open now.
                checkOpenNow = (feature.isOpenNow() == q.getOpenNow());
            }

            // check tags
            boolean checkTags = true;
            String[] checkKey = q.getTags();
            String[] checkArr = q.getNames();
            // Tags take precedence, so names are ignored when both are set. With tags
            // ["Cafe","wifi"], a feature tagged ["cafe","WiFi","open"] passes. With names
            // ["shop",""], the feature needs a tag equal to "shop", because empty names are
            // skipped.
            if (checkKey != null) {
                checkTags = containsAll(checkKey, feature.getTags().toArray(new String[0]));
            } else if (checkArr != null) {
                checkTags = containsAny(checkArr, feature.getTags().toArray(new String[0]));
            }

            // check category
            boolean checkCategories = true;
            String[] categories = q.getCategories();
            if (categories != null) {
                // Each listed category is matched exactly and case-sensitively, and any one match
                // is enough. An empty array matches nothing and drops every feature.
                checkCategories = false;
                for (String category : categories) {
                    if (feature.getCategory().compareTo(category) == 0) {
                        checkCategories = true;
                        break;
                    }
                }
            }

            // check keyword
            boolean checkSearchField = true;
            String kw = q.getKeyword();
            if (kw != null) {
                // The keyword is a building ref (sent as "building" to the server) or, as the
                // server also reads it, a category such as "beaconfence"; it must equal one of
                // them exactly.
                checkSearchField = (feature.getBuildingRef().compareTo(kw) == 0
                        || feature.getCategory().compareTo(kw) == 0);
            }

            // check local ref
            boolean checkType = true;
            String sortkey = q.getSortKey();
            if (sortkey != null) {
                // The sort key must equal the feature's local ref exactly.
                checkType = (feature.getLocalRef().compareTo(sortkey) == 0);
            }

            // check location
            Double lat = q.getLatitude();
            Double lng = q.getLongitude();
            Double radius = q.getRadius();

            // check area coordinates
            boolean checkLatLng = true;
            if (lat != null && lng != null && radius != null) {
                // These hold degrees per meter (the reciprocals below), so radius times each gives
                // a degree offset. For example, radius 100 at latitude 0 gives 100 / 110574.307 ≈
                // 0.000904° of latitude and 100 / 111319.49 ≈ 0.000898° of longitude.
                double metersPerLat = degreesLatPerMeter(lat, lng);
                double metersPerLng = degreesLngPerMeter(lat, lng);
                double minLat = lat - (radius * metersPerLat);
                double minLng = lng - (radius * metersPerLng);
                double maxLat = lat + (radius * metersPerLat);
                double maxLng = lng + (radius * metersPerLng);
                // The area is a box in degrees around the center, not a circle, so its corners lie
                // about 1.41 times the radius away. The strict comparisons exclude features lying
                // exactly on an edge.
                checkLatLng = feature.getLatitude() > minLat
                        && feature.getLatitude() < maxLat
                        && feature.getLongitude() > minLng
                        && feature.getLongitude() < maxLng;
            }

            // check bounds coordinates
            boolean checkViewport = true;
            double[] view = q.getCoordinates();
            if (view != null) {
                // The array is read as [minLng, minLat, maxLng, maxLat] and needs at least four
                // entries, or indexing throws ArrayIndexOutOfBoundsException. Features on an edge
                // are again excluded.
                double minLng = view[0];
                double minLat = view[1];
                double maxLng = view[2];
                double maxLat = view[3];
                checkViewport = feature.getLatitude() > minLat
                        && feature.getLatitude() < maxLat
                        && feature.getLongitude() > minLng
                        && feature.getLongitude() < maxLng;
            }

            // All checks are joined with AND, so a single failing constraint drops the feature.
            if (checkRank && checkOpenNow && checkTags && checkCategories
                    && checkSearchField && checkType && checkLatLng && checkViewport) {
                list.add(feature);
            }
        }
        return list;
    }

    static double degreesLatPerMeter(double latitude, double longitude) {
        return 1.0 / metersPerDegreeLat(latitude, longitude);
    }

    static double degreesLngPerMeter(double latitude, double longitude) {
        return 1.0 / metersPerDegreeLng(latitude, longitude);
    }

    private static boolean containsAny(String[] transform, String[] first) {
        if (transform != null && first != null) {
            for (String s : transform) {
                // Empty query names are skipped, so an array holding only empty strings matches
                // nothing. A null on either side also gives false.
                if (!s.isEmpty() && containsIgnoreCase(s, first)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean containsAll(String[] transform, String[] first) {
        // Every query tag must be found among the feature's tags. An empty query array yields
        // true, while a null array yields false.
        if (transform != null && first != null) {
            for (String s : transform) {
                if (!containsIgnoreCase(s, first)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static boolean containsIgnoreCase(String a, String... b) {
        for (String s : b) {
            // Both sides are lowercased with the device's default locale, so matching follows that
            // locale's case rules.
            if (a.toLowerCase(Locale.getDefault()).compareTo(s.toLowerCase(Locale.getDefault())) == 0) {
                return true;
            }
        }
        return false;
    }

    private List<VenueFeature> valuesOf(Hashtable<String, VenueFeature> src) {
        // Callers get a copy, including an in-flight findAsync, so later add or remove calls do
        // not change what they iterate.
        return new ArrayList<>(src.values());
    }

    @Override
    public int count() {
        // A feature replaced under the same key counts once.
        return buildings.size() + pois.size() + assets.size();
    }

    @Override
    public void onFilterComplete(int count) {

    }

    /**
     * Adapts one MetaQuery and a snapshot of features to Android's Filter, so that findAsync
     * can filter off the calling thread.
     */
    private static class FeatureFilter implements Filterable {

        private List<VenueFeature> features;
        private QueryCallback callback;
        private MetaQuery q;

        private FeatureFilter(MetaQuery query, List<VenueFeature> src, QueryCallback cb) {
            q = query;
            features = src;
            callback = cb;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults results = new FilterResults();
                    // Runs on the filter worker thread and reads only the snapshot and query
                    // passed in, never the cache tables.
                    List<VenueFeature> list = filterFeatures(q, features);
                    results.values = list;
                    results.count = list.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    List<VenueFeature> list = new ArrayList<>();
                    if (filterResults.count > 0) {
                        // The count set in performFiltering equals the list size, so indexes up to
                        // count stay in range.
                        List<VenueFeature> features = (List) filterResults.values;
                        for (int i = 0; i < filterResults.count; i++) {
                            // Drops any element that is not a VenueFeature, including null.
                            if (features.get(i) instanceof VenueFeature) {
                                list.add((VenueFeature) features.get(i));
                            }
                        }
                    }
                    // With a null callback the filtering still runs and its result is simply
                    // dropped.
                    if (callback != null) {
                        callback.onResult(q, list);
                    }
                }
            };
        }
    }

}
