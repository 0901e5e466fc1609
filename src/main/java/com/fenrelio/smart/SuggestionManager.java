package com.fenrelio.smart;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Initializes and holds common place suggestions store.
 *
 * @hide
 */
final class SuggestionManager {

    /**
     * Cleared and refilled in place by load, so a list obtained from getSuggestions sees later
     * loads.
     */
    private static List<PersonMarker> suggestions = new ArrayList<>();
    private static Repository store = null;
    private static String[] nonSearchableClasses = new String[0];
    /**
     * A set, so adding an equal listener twice has no effect.
     */
    private static Set<ActionListener> listeners = new HashSet<>();
    private static boolean active = false;
    private static PersonFeatureLoader featureLoader = null;

    /**
     * Loads the suggestions from the given options.
     *
     * @param context
     * @param options
     */
    static void load(Context context, SdkConfig options) {
        // options
        nonSearchableClasses = options.getNonSearchableCssClasses();

        buildSuggestions(context, options);
    }

    static void initStore(Context context) {
        store = createStore(context);
        // Replaces the listener set, so listeners added before initStore are dropped.
        listeners = new HashSet<>();
    }

    public static List<PersonMarker> getSuggestions() {
        return suggestions;
    }

    /**
     * Activation notifies start and deactivation notifies stop. addListener also starts listeners
     * added while active.
     */
    static void activate() {
        active = true;
        // Notify listeners:
        for (ActionListener listener : listeners) {
            listener.start();
        }
    }

    static void deactivate() {
        active = false;
        // Notify listeners:
        for (ActionListener listener : listeners) {
            listener.stop();
        }
    }

    public static Repository createStore(Context context) {
        return new PlaceSearch(context);
    }

    private static void buildSuggestions(Context context, SdkConfig options) {
        // Cache values:
        JSONArray features = options.getFeatures();
        String[] nonSearchableCssClasses = options.getNonSearchableCssClasses();
        boolean sortByDistance = options.isSortByDistance();

        // Clear old suggestions
        suggestions.clear();
        final int size = features.length();
        // A malformed feature is logged and skipped, so the list can be shorter than the features
        // array.
        for (int i = 0; i < size; ++i) {
            try {
                SuggestionQuery suggestion = SuggestionQuery.from(context, features.getJSONObject(i))
                        // Apply runtime configuration:
                        .sortByDistance(sortByDistance)
                        .withNonSearchableCssClasses(nonSearchableCssClasses);

                suggestions.add(suggestion);

            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
    }

    public static String[] getNonSearchableClasses() {
        return nonSearchableClasses;
    }

    public static void addListener(ActionListener listener) {
        listeners.add(listener);
        if (active) {
            // notify initial state:
            listener.start();
        }
    }

    /**
     * Keeps the loader of live persons as a listener, so it follows activate and deactivate. A
     * loader set earlier is stopped and dropped.
     */
    static void setFeatureLoader(PersonFeatureLoader loader) {
        if (featureLoader != null) {
            listeners.remove(featureLoader);
            featureLoader.stop();
        }
        featureLoader = loader;
        addListener(loader);
    }

    public static Repository getStore() {
        return store;
    }
}
