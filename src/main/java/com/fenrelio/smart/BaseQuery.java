package com.fenrelio.smart;

/**
 * Common settings of the search queries. The field names are read and written by name by
 * SuggestionQuery$$Parcelable, so they must not be renamed. The location is not parcelled.
 */
abstract class BaseQuery<T extends BaseQuery<T>> {

    private String id;
    private String language;
    private boolean sortByDistance;
    private String[] nonSearchableCssClasses;
    private String[] localRefs;
    private transient SteerLocation location;

    BaseQuery() {
    }

    protected abstract T getThis();

    public String getId() {
        return id;
    }

    public String getLanguage() {
        return language;
    }

    public boolean hasLanguage() {
        return language != null && !language.isEmpty();
    }

    public T withLanguage(String language) {
        this.language = language;
        return getThis();
    }

    public boolean isSortByDistance() {
        return sortByDistance;
    }

    public T sortByDistance(boolean sortByDistance) {
        this.sortByDistance = sortByDistance;
        return getThis();
    }

    /**
     * Sorts by the distance to the given location; null turns distance sorting off.
     */
    public T sortByDistance(SteerLocation location) {
        this.location = location;
        this.sortByDistance = location != null;
        return getThis();
    }

    /**
     * The location given to sortByDistance, or null.
     */
    public SteerLocation getLocation() {
        return location;
    }

    public T withNonSearchableCssClasses(String[] nonSearchableCssClasses) {
        this.nonSearchableCssClasses = nonSearchableCssClasses;
        return getThis();
    }

    public String[] getNonSearchableCssClasses() {
        return nonSearchableCssClasses;
    }

    /**
     * Local refs of the rooms that are free; places with a free-busy ref outside this list are
     * left out.
     */
    public T withFreeBusy(String[] localRefs) {
        this.localRefs = localRefs;
        return getThis();
    }

    public String[] getFreeBusyLocalRefs() {
        return localRefs;
    }

    public boolean hasFreeBusyLocalRefs() {
        return localRefs != null;
    }
}
