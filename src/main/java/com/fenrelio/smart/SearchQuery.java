/*
 * Immutable search query holding one search word. toString reports that word with the language
 * from BaseQuery, and getThis returns this for the chained base methods.
 */
package com.fenrelio.smart;

final class SearchQuery extends BaseQuery<SearchQuery> implements Query {

    private final String searchWord;

    public SearchQuery(String searchWord) {
        this.searchWord = searchWord;
    }

    public String getSearchWord() {
        return searchWord;
    }

    @Override
    public String toString() {
        return ToStringHelper.build(this, "searchWord=" + searchWord, "locale=" + getLanguage());
    }

    @Override
    protected SearchQuery getThis() {
        return this;
    }
}
