/*
 * Holds the settings for a person-marker query as a fluent builder: each setter stores one value
 * and returns this, and self() also returns this for the BaseBuilder chain. Only setListener is
 * public; the other setters and all getters are package-private. Every field but the item list
 * starts null and is returned exactly as stored.
 */
package com.fenrelio.smart;

import java.util.ArrayList;
import java.util.List;

final class QueryBuilder extends BaseBuilder<QueryBuilder> {
    private List<PersonMarker> items = null;
    private BaseSheetView.Listener<PersonMarker> listener = null;
    private String[] projection = null;
    private SdkConfig filter = null;
    private Labeled languageProvider = null;
    private Repository pager;

    public QueryBuilder() {
    }
    public QueryBuilder setListener(final BaseSheetView.Listener<PersonMarker> listener) {
        this.listener = listener;
        return this;
    }


    String[] getProjection() {
        return this.projection;
    }

    BaseSheetView.Listener<PersonMarker> getSelectionHandler() {
        return this.listener;
    }

    Labeled getLanguageProvider() {
        return this.languageProvider;
    }

    SdkConfig getFilter() {
        return this.filter;
    }

    Repository getPager() {
        return this.pager;
    }

    List<PersonMarker> getItems() {
        // Creates the list on first read, so this never returns null; it returns the stored list
        // itself, so adding to it changes what the builder holds, and after setItems(null) the
        // next read starts a new empty list.
        if (this.items == null) {
            this.items = new ArrayList<PersonMarker>();
        }

        return this.items;
    }

    QueryBuilder setPager(final Repository pager) {
        this.pager = pager;
        return this;
    }

    QueryBuilder setItems(final List<PersonMarker> items) {
        this.items = items;
        return this;
    }

    QueryBuilder setProjection(final String[] projection) {
        this.projection = projection;
        return this;
    }

    QueryBuilder setFilter(final SdkConfig filter) {
        this.filter = filter;
        return this;
    }

    QueryBuilder setLanguageProvider(final Labeled languageProvider) {
        this.languageProvider = languageProvider;
        return this;
    }

    @Override
    protected QueryBuilder self() {
        return this;
    }
}
