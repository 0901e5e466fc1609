/*
 * Keeps an in-memory set of PersonMarker places and answers text and tag-suggestion queries
 * against it asynchronously. findAsync picks a reference location, then builds a TextSearch or
 * SuggestionSearch whose Android Filter scans the shared set, keeping places that pass the
 * non-searchable-class and title checks and match the query, optionally computing distances.
 * publishResults then sorts the matches and hands them to the query's callback. The set itself is
 * the lock: adds, removes, counts, filter scans and sorts all synchronize on it, because the
 * search tasks hold that same collection.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class PlaceSearch implements Repository, Filter.FilterListener {

    /**
     * When true, each candidate's built search text goes to the verbose log during filtering;
     * nothing in this class sets it.
     */
    private static boolean logResults = false;

    /**
     * A HashSet, so adding a marker already present by equals and hashCode leaves one copy; this
     * same object is handed to every search task as items, which is why it also serves as the
     * lock.
     */
    private Set<PersonMarker> places;
    private TagTranslator localizer;

    PlaceSearch(Context context) {
        places = new HashSet<>();
        localizer = new TagTranslator(context);
    }

    /**
     * Repository entry points cast to PersonMarker, so any other object type fails with
     * ClassCastException.
     */
    @Override
    public void add(Object item) {
        addPlace((PersonMarker) item);
    }

    @Override
    public void remove(Object item) {
        remove((PersonMarker) item);
    }

    /**
     * Only the asynchronous search is supported; both synchronous lookups always throw.
     */
    @Override
    public PersonMarker findOne(Query query) throws QueryException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<PersonMarker> findAll(Query query) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int count() {
        synchronized (places) {
            return places.size();
        }
    }

    public void addPlace(PersonMarker m) {
        synchronized (places) {
            places.add(m);
        }
    }

    public void remove(PersonMarker place) {
        synchronized (places) {
            places.remove(place);
        }
    }

    /**
     * Elements are added without a type check; the search loops then treat each one as a
     * PersonMarker.
     */
    @Override
    public void insertAll(List items) {
        synchronized (places) {
            places.addAll(items);
        }
    }

    @Override
    public void findAsync(Query query, QueryCallback listener) {
        // If the SDK has not started, the exception is swallowed and location stays null, which
        // later turns off both distance computing and distance sorting.
        SteerLocation location = null;
        try {
            location = SmartSdk.getDelegate().getLastLocation();
        } catch (SdkNotStartedRuntimeException ignore) {

        }
        // A location given with the query takes the place of the SDK's last one.
        if (query instanceof BaseQuery && ((BaseQuery) query).getLocation() != null) {
            location = ((BaseQuery) query).getLocation();
        }

        // Any other query type is ignored and its callback is never invoked.
        if (query instanceof SuggestionQuery) {
            searchSuggestions((SuggestionQuery) query, location, listener);
        } else if (query instanceof SearchQuery) {
            searchText((SearchQuery) query, location, listener);
        }
    }

    private void searchText(SearchQuery query, SteerLocation location, QueryCallback listener) {
        Logger.log("[ QUERY ]", "searching... " + query);
        TextSearch textSearch = new TextSearch(query, places, location, localizer, listener);
        // Android's Filter runs performFiltering on a worker thread and publishResults on the UI
        // thread; results reach the caller through the QueryCallback held by TextSearch.
        textSearch.getFilter().filter(query.getSearchWord(), this);
    }

    private void searchSuggestions(SuggestionQuery query, SteerLocation location, QueryCallback listener) {
        Logger.log("[ QUERY ]", "searching... " + query);
        SuggestionSearch suggestionSearch = new SuggestionSearch(query, places, location, localizer, listener);
        // The constraint is null because suggestions match on the query's tags and this filter
        // never reads its constraint.
        suggestionSearch.getFilter().filter(null, this);
    }

    /**
     * Runs after publishResults; nothing is left to do because each task already delivered its
     * results to the query's callback.
     */
    @Override
    public void onFilterComplete(int i) {
    }


    /**
     * Matches places against the tags of a SuggestionQuery.
     */
    private static class SuggestionSearch extends SearchTask implements Filterable {
        private final SuggestionQuery query;

        private SuggestionSearch(SuggestionQuery query, Collection<PersonMarker> items, SteerLocation location, TagTranslator localizer, QueryCallback listener) {
            super(items, location, localizer, listener);
            this.query = query;
        }

        /**
         * Requires exact equality of the marker's reference with one of the query's references.
         * Only reached after requiresFreeBusy, so the marker's reference is non-empty.
         */
        private static boolean matchesFreeBusyRef(BaseQuery query, PersonMarker marker) {
            String[] fbRefs = query.getFreeBusyLocalRefs();
            for (String value : fbRefs) {
                if (value.compareTo(marker.getFreeBusyLocalRef()) == 0)
                    return true;
            }

            return false;
        }

        /**
         * Availability is checked only when the query lists references and the marker has one; a
         * marker without a reference is accepted on tags alone.
         */
        private static boolean requiresFreeBusy(BaseQuery query, PersonMarker marker) {
            return query.hasFreeBusyLocalRefs() && PlaceSearch.isNotEmpty(marker.getFreeBusyLocalRef());
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    // Read by publishResults to log how long the whole search took.
                    startTime = System.currentTimeMillis();

                    final FilterResults results = new FilterResults();
                    List<PersonMarker> resultList = new ArrayList<>();
                    // Held for the whole scan so add or remove calls, which lock the same set,
                    // cannot change it mid-iteration.
                    synchronized (items) {
                        for (PersonMarker pm : items) {
                            if (!passesCssFilter(query, pm)) {
                                continue;
                            }

                            if (!matchesText(query, pm)) {
                                continue;
                            }

                            final String searchText = buildSearchText(query, pm, localizer);

                            if (logResults) {
                                Logger.logVerbose("... " + searchText);
                            }

                            // match mode 0 requires all tags, otherwise any tag is enough
                            boolean matchesTags = query.getMatch() == 0 ? containsAllTags(query.getTags(), searchText) : containsAnyTag(query.getTags(), searchText);
                            boolean matchesAvail = true;
                            if (matchesTags && requiresFreeBusy(query, pm)) {
                                matchesAvail = matchesFreeBusyRef(query, pm);
                            }

                            // setDistance writes onto the marker itself, so it is done only for
                            // accepted markers and only when distance sorting is asked for.
                            if (matchesTags && matchesAvail) {
                                if (query.isSortByDistance()) {
                                    setDistance(location, pm);
                                }
                                resultList.add(pm);
                            }

                            // Assign the data to the FilterResults
                            results.values = resultList;
                            // Assigned on every pass, so values and count describe the list so
                            // far; with an empty set the loop never runs, values stays null and
                            // count 0, and publishResults delivers an empty list.
                            results.count = resultList.size();
                        }
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, final FilterResults results) {
                    List<PersonMarker> pmList = new ArrayList<>();
                    // Only PersonMarker entries are copied, then sorted; with no matches sorting
                    // is skipped but the empty list is still delivered.
                    if (results.count > 0) {
                        List list = (List) results.values;
                        for (int i = 0; i < results.count; i++) {
                            if (list.get(i) instanceof PersonMarker) {
                                pmList.add((PersonMarker) list.get(i));
                            }
                        }
                        pmList = sortResults(query, pmList);
                    }

                    Logger.log("[ QUERY ]", "... found " + pmList.size() + ", took: " + ToStringHelper.elapsedSince(startTime));
                    if (listener != null)
                        listener.onResults(query, pmList);
                }
            };
        }

        /**
         * Suggestion text comes from tags only, translated for the query's language or else joined
         * with |, then lowercased with the default locale; tags {"Cafe","WiFi"} with no language
         * give "cafe|wifi". A marker without tags yields an empty string, which fails both tag
         * checks for any non-empty tag.
         */
        private static String buildSearchText(SuggestionQuery query, PersonMarker pm, TagTranslator localizer) {
            final StringBuilder sb = new StringBuilder();
            if (hasTags(pm)) {
                if (query.hasLanguage()) {
                    sb.append(localizer.translate(query.getLanguage(), pm.getTags()));
                } else {
                    sb.append(TextUtils.join("|", pm.getTags()));
                }
            }
            return sb.toString().toLowerCase(Locale.getDefault());
        }
    }

    private static class SearchTask {
        protected final Collection<PersonMarker> items;
        protected final SteerLocation location;
        protected final QueryCallback listener;
        protected final TagTranslator localizer;

        protected long startTime;

        private SearchTask(Collection<PersonMarker> items, SteerLocation location, TagTranslator localizer, QueryCallback listener) {
            this.items = items;
            this.location = location;
            this.listener = listener;
            this.localizer = localizer;
        }

        /**
         * Distance order is used only under the same location and provider check as setDistance,
         * so compared distances were just set by this search; otherwise titles are compared
         * case-insensitively, localized when the query names a language.
         */
        protected List<PersonMarker> sortResults(BaseQuery query, List<PersonMarker> results) {
            final Comparator<PersonMarker> comparator;
            if (query.isSortByDistance() && location != null && location.getProvider().contains("Fenrelio")) {
                comparator = SearchTask::compareDistance;
            } else if (query.hasLanguage()) {
                // alphabetical order (ascending)
                final String language = query.getLanguage();
                comparator = (PersonMarker o1, PersonMarker o2) ->
                        compareLocalized(language, o1, o2);
            } else {
                // alphabetical order (ascending)
                comparator = SearchTask::compareTitles;
            }
            // Under the lock of the filter passes, so no other search sets distances mid-sort.
            synchronized (items) {
                Collections.sort(results, comparator);
            }
            return results;
        }

        private static int compareDistance(PersonMarker o1, PersonMarker o2) {
            // Ascending, nearest first; Integer.compare gives the right sign even for far-apart
            // values.
            return Integer.compare(o1.getDistance(), o2.getDistance());
        }

        private static int compareTitles(PersonMarker o1, PersonMarker o2) {
            return o1.getTitle().compareToIgnoreCase(o2.getTitle());
        }

        private static int compareLocalized(String language, PersonMarker o1, PersonMarker o2) {
            return o1.getLocalizedTitle(language).compareToIgnoreCase(o2.getLocalizedTitle(language));
        }
    }

    /**
     * Matches places whose search text contains the query string.
     */
    private static class TextSearch extends SearchTask implements Filterable {

        private final SearchQuery query;
        /**
         * Set during filtering; each search builds a new TextSearch, so searches never share it.
         */
        private String lowerQuery;

        private TextSearch(SearchQuery query, Collection<PersonMarker> items, SteerLocation location, TagTranslator localizer, QueryCallback listener) {
            super(items, location, localizer, listener);
            this.query = query;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    startTime = System.currentTimeMillis();

                    final FilterResults results = new FilterResults();

                    // Lowercased with the default locale like buildSearchText, so matching ignores
                    // case: query "Cafe" becomes "cafe" and is found in "main cafe|wifi".
                    lowerQuery = charSequence.toString().toLowerCase(Locale.getDefault());
                    List<PersonMarker> resultList = new ArrayList<>();
                    // do nothing if there is no query string
                    if (!TextUtils.isEmpty(lowerQuery)) {
                        synchronized (items) {
                            for (PersonMarker pm : items) {
                                if (!passesCssFilter(query, pm)) {
                                    continue;
                                }

                                if (!matchesText(query, pm)) {
                                    continue;
                                }

                                final String searchText = buildSearchText(query, pm, localizer);

                                if (logResults) {
                                    Logger.logVerbose("... " + searchText);
                                }

                                // see if the search text contains the query string
                                if (searchText.contains(lowerQuery)) {
                                    if (query.isSortByDistance()) {
                                        setDistance(location, pm);
                                    }
                                    resultList.add(pm);
                                }
                            }
                        }
                        // No matches are reported as null values with count 0, the same as an
                        // empty query string, and publishResults turns both into an empty list.
                        if (resultList.size() > 0) {
                            results.values = resultList;
                            results.count = resultList.size();
                        } else {
                            results.values = null;
                            results.count = 0;
                        }
                    } else {
                        results.values = null;
                        results.count = 0;
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, final FilterResults results) {
                    List<PersonMarker> pmList = new ArrayList<>();
                    // Same copy-and-sort as the suggestion filter; the listener gets an empty list
                    // when nothing matched.
                    if (results.count > 0) {
                        List list = (List) results.values;
                        for (int i = 0; i < results.count; i++) {
                            if (list.get(i) instanceof PersonMarker) {
                                pmList.add((PersonMarker) list.get(i));
                            }
                        }
                        pmList = sortResults(query, pmList);
                    }
                    Logger.log("[ QUERY ]", "... found " + pmList.size() + ", took: " + ToStringHelper.elapsedSince(startTime));
                    if (listener != null)
                        listener.onResults(query, pmList);
                }
            };
        }

        /**
         * Fields are joined with | into one lowercase string that the query is looked for in as a
         * substring. With a language, localized title, description and keywords plus translated
         * tags are used; otherwise default title, description, keywords and raw tags. Empty parts
         * are left out, so title "Cafe" with tags {"wifi"} gives "cafe|wifi".
         */
        private static String buildSearchText(SearchQuery query, PersonMarker pm, TagTranslator localizer) {
            final StringBuilder sb = new StringBuilder();
            if (query.hasLanguage()) {
                // localized
                if (hasLocalizedName(query, pm)) {
                    sb.append(localizedName(query, pm));
                    sb.append("|");
                }

                if (hasLocalizedDescription(query, pm)) {
                    sb.append(localizedDescription(query, pm));
                    sb.append("|");
                }

                if (hasLocalizedTags(query, pm)) {
                    sb.append(joinLocalizedTags(query, pm));
                    sb.append("|");
                }

                if (hasTags(pm)) {
                    sb.append(localizer.translate(query.getLanguage(), pm.getTags()));
                }
            } else {
                // default name and tags
                if (hasTitle(pm)) {
                    sb.append(titleOf(pm));
                    sb.append("|");
                }

                if (hasDescription(pm)) {
                    sb.append(descriptionOf(pm));
                    sb.append("|");
                }

                if (hasAliases(pm)) {
                    sb.append(TextUtils.join("|", pm.getKeywords()));
                    sb.append("|");
                }

                if (hasTags(pm)) {
                    sb.append(TextUtils.join("|", pm.getTags()));
                }
            }
            return sb.toString().toLowerCase(Locale.getDefault());
        }
    }

    private static String localizedName(BaseQuery query, PersonMarker pm) {
        return pm.getLocalizedTitle(query.getLanguage());
    }

    private static String localizedDescription(BaseQuery query, PersonMarker pm) {
        return pm.getLocalizedDescription(query.getLanguage());
    }

    /**
     * Writes a separator after every element except the last and reads lang[0] unconditionally, so
     * callers first check hasLocalizedTags; keywords {"a","b"} give "a|b".
     */
    private static String joinLocalizedTags(BaseQuery query, PersonMarker pm) {
        final StringBuilder sb = new StringBuilder();
        String[] lang = pm.getLocalizedKeywords(query.getLanguage());
        int last = lang.length - 1;
        for (int i = 0; ; i++) {
            sb.append(lang[i]);
            if (i == last) {
                break;
            }
            sb.append("|");
        }
        return sb.toString();
    }

    private static String descriptionOf(PersonMarker pm) {
        return pm.getDescription();
    }

    private static String titleOf(PersonMarker pm) {
        return pm.getTitle();
    }

    /**
     * Every tag must appear as a substring of the lowercase target; one null or empty tag makes
     * the whole check fail, while an empty tags array passes. Tags {"Cafe","wifi"} against
     * "cafe|wifi|print" give true.
     */
    private static boolean containsAllTags(String[] tags, String target) {
        if (tags == null || target == null) {
            return false;
        }

        for (String tag : tags) {
            if (tag != null && !tag.isEmpty())  // empty tags never match
            {
                if (!target.contains(tag.toLowerCase(Locale.getDefault()))) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * One non-empty tag found in the target is enough; null or empty tags are skipped, so an array
     * holding only those gives false. Tags {"", "Print"} against "cafe|print" give true.
     */
    private static boolean containsAnyTag(String[] tags, String target) {
        if (tags == null || target == null) {
            return false;
        }

        for (String tag : tags) {
            if (tag != null && !tag.isEmpty())  // empty tags are skipped
            {
                if (target.contains(tag.toLowerCase(Locale.getDefault()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A marker with neither a title nor a description, localized when the query names a language,
     * is never a result of either search.
     */
    private static boolean matchesText(BaseQuery query, PersonMarker pm) {
        if (query.hasLanguage()) {
            final String language = query.getLanguage();
            final String title = pm.getLocalizedTitle(language);
            final String desc = pm.getLocalizedDescription(language);
            if (isNotEmpty(title) || isNotEmpty(desc)) {
                return true;
            }
        } else {
            if (isNotEmpty(pm.getTitle()) || isNotEmpty(pm.getDescription())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rejects a marker when any of its tags appears as a substring of the query's non-searchable
     * classes joined with |. Classes {"Hidden","Staff"} give "hidden|staff", so tag "staff"
     * excludes the marker; a marker with no tags always passes.
     */
    private static boolean passesCssFilter(BaseQuery query, PersonMarker pm) {
        final String[] nsc = query.getNonSearchableCssClasses();
        if (nsc != null && nsc.length > 0) {
            return !containsAnyTag(pm.getTags(), joinLowercase(nsc));
        }
        return true;
    }

    private static boolean hasLocalizedTags(BaseQuery query, PersonMarker pm) {
        return hasItems(pm.getLocalizedKeywords(query.getLanguage()));
    }

    private static boolean hasLocalizedName(BaseQuery query, PersonMarker pm) {
        return isNotEmpty(pm.getLocalizedTitle(query.getLanguage()));
    }

    private static boolean hasLocalizedDescription(BaseQuery query, PersonMarker pm) {
        return isNotEmpty(pm.getLocalizedDescription(query.getLanguage()));
    }

    private static String joinLowercase(String[] values) {
        return "" + TextUtils.join("|", values).toLowerCase(Locale.getDefault());
    }

    private static boolean hasTags(PersonMarker pm) {
        return pm.getTags() != null && pm.getTags().length > 0;
    }

    private static boolean hasAliases(PersonMarker pm) {
        return hasItems(pm.getKeywords());
    }

    private static boolean hasDescription(PersonMarker pm) {
        return isNotEmpty(pm.getDescription());
    }

    private static boolean hasTitle(PersonMarker pm) {
        return isNotEmpty(pm.getTitle());
    }

    private static boolean hasItems(String[] values) {
        return values != null && values.length > 0;
    }

    private static boolean isNotEmpty(String val) {
        return !TextUtils.isEmpty(val);
    }

    /**
     * Stores the rounded distance on the marker for compareDistance; with no location or a failed
     * provider check nothing is written and the marker keeps whatever distance it held.
     */
    private static void setDistance(SteerLocation location, PersonMarker pm) {
        if (location == null || !location.getProvider().contains("Fenrelio")) {
            return;
        }
        double oX = location.getLatitude();
        double oY = location.getLongitude();
        double dX = pm.getLocation().getLatitude();
        double dY = pm.getLocation().getLongitude();
        float[] results = new float[2];
        SteerLocation.distanceBetween(oX, oY, dX, dY, results);
        float distance = results[0];
        // on different floors the distance is scaled by the floor difference
        if (location.getFloor() != pm.getLocation().getFloor()) {
            // With floors 1 and 3 and a flat distance of 40, the result is 120. Floors one apart
            // are multiplied by 2, so they count twice as far as the same floor.
            distance *= Math.abs(location.getFloor() - pm.getLocation().getFloor()) + 1;
        }
        // Math.round of a float returns an int, so 12.5 becomes 13.
        pm.setDistance(Math.round(distance));
    }
}
