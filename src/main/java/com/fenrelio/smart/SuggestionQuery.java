/*
 * Holds one search suggestion built from a JSON entry: a localized title, short title and
 * description, an icon resource id, and an action with its type plus an optional tag list and
 * match mode. from resolves the text and the icon through ResourceLookup with the given Context.
 * The @Parcel annotation pairs the class with SuggestionQuery$$Parcelable, which reads and writes
 * these private fields by their names, so renaming a field breaks parceling.
 */
package com.fenrelio.smart;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

@Parcel
class SuggestionQuery extends BaseQuery<SuggestionQuery> implements PersonMarker, Query {

    public static final String TYPE_FREEBUSY = "show_free_live_rooms";
    public static final String TYPE_SHOW_POIS_WITH_TAGS = "show_pois_with_tags";

    private String title;
    private String shortTitle;
    private String description;
    private int iconRes;
    private String type;
    private int match;
    private String[] tags;

    /**
     * A missing title, shortTitle, description, iconName, action or action type throws
     * JSONException. allTags wins over anyTags when both exist and sets match 0, while anyTags
     * sets 1; with neither, tags stays null and match stays 0. For example, {"anyTags":["a"]}
     * gives tags {"a"} with match 1.
     */
    static SuggestionQuery from(@NonNull final Context context, @NonNull final JSONObject jsonObject) throws JSONException {
        SuggestionQuery query = new SuggestionQuery();
        query.title = ResourceLookup.getLocalizedString(context,jsonObject.getString("title"));
        query.shortTitle = ResourceLookup.getLocalizedString(context,jsonObject.getString("shortTitle"));
        query.description = ResourceLookup.getLocalizedString(context,jsonObject.getString("description"));
        query.iconRes = ResourceLookup.getIconResId(context, jsonObject.getString("iconName"));
        JSONObject actionObject = jsonObject.getJSONObject("action");
        query.type = actionObject.getString("type");
        if (actionObject.has("allTags")) {
            query.tags = populateArgsArray(actionObject.getJSONArray("allTags"));
            query.match = 0;
        } else if (actionObject.has("anyTags")) {
            query.tags = populateArgsArray(actionObject.getJSONArray("anyTags"));
            query.match = 1;
        }
        return query;
    }

    @Override
    protected SuggestionQuery getThis() {
        return this;
    }

    /**
     * Copies the JSON array into a String array of the same length; an element that getString
     * cannot return throws JSONException.
     */
    private static String[] populateArgsArray(final JSONArray argArray) throws JSONException {
        String[] argumentParams = new String[argArray.length()];
        for(int i = 0; i < argArray.length(); i++) {
            argumentParams[i] = argArray.getString(i);
        }
        return argumentParams;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getIconResId() {
        return iconRes;
    }

    @Override
    public int getItemType() {
        return 4;
    }

    /**
     * 0 for allTags, 1 for anyTags, and also 0 when no tags were given.
     */
    public int getMatch() {
        return match;
    }

    @Override
    public String getShortTitle() {
        return shortTitle;
    }

    @Override
    public String[] getTags() {
        return tags;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        // The type is printed under the label action.
        return ToStringHelper.format(this,
            "title=" + title,
            "shortTitle=" + shortTitle,
            "action=" + type,
            "match=" + match,
            "tags=" + Arrays.toString(tags),
            "freebusy=" + hasFreeBusyLocalRefs(),
            "language=" + getLanguage()
        );
    }
}
