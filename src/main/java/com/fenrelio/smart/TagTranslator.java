/*
 * Translates tag lists into keyword strings per language, using a JSON object read from a raw
 * resource. The resource is loaded in the constructor, synchronously when
 * ToStringHelper.isAvailable() and otherwise in the background with applyTranslations as the
 * callback. Until that callback runs, translate() returns an empty string.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class TagTranslator {

    private JSONObject translations;

    TagTranslator(Context context) {
        loadTranslations(context);
    }

    private void loadTranslations(Context context) {
        if (ToStringHelper.isAvailable()) {
            translations = JsonFileLoader.readRawJsonObject(context, R.raw.tag_to_keyword_translations);
            logVersion();
        } else {
            JsonFileLoader.loadRawJsonObjectAsync(context, R.raw.tag_to_keyword_translations, TagTranslator.this::applyTranslations);
        }
    }

    private void applyTranslations(JSONObject o) {
        translations = o;
        logVersion();
    }

    /**
     * The object's "version" value is logged after each load; a missing key is logged as an error,
     * not thrown.
     */
    private void logVersion() {
        try {
            Logger.info( "Tag translations: " + translations.getString("version"));
        } catch (JSONException ex) {
            Logger.error(ex);
        }
    }

    /**
     * Maps tags through the language's "tags" object and joins them with "|". An unknown language
     * returns the tags joined unchanged. With a->"x|", tags {"a","b"} give "x|b", because no bar
     * is added after a value that already ends in one.
     */
    String translate(String language, String[] tags) {
        if (tags == null || translations == null) {
            return "";
        }
        if (!translations.has(language)) {
            return TextUtils.join("|", tags);
        }
        JSONObject categoryTags = null;
        try {
            // A language entry without a "tags" object leaves categoryTags null, which is handled
            // below as a malformed resource.
            categoryTags = translations.getJSONObject(language).getJSONObject("tags");
        } catch (JSONException ex) {
            Logger.error(ex);
        }
        if (categoryTags != null) {
            StringBuilder modified = new StringBuilder();
            for (int i = 0; i < tags.length; i++) {
                String tag = tags[i];
                try {
                    // A tag missing from the map throws here and is kept untranslated: with only
                    // a->"x" mapped, {"a","q"} gives "x|q".
                    String mapped = categoryTags.getString(tag);
                    modified.append(mapped);
                    if (!mapped.endsWith("|") && i < (tags.length - 1)) {
                        modified.append("|");
                    }
                } catch (JSONException | NullPointerException ex) {
                    Logger.error(ex);
                    modified.append(tag);
                    // Unlike the mapped branch, this always adds a bar between items, even after a
                    // tag that ends in one.
                    if (i < (tags.length - 1)) {
                        modified.append("|");
                    }
                }
            }
            return modified.toString();
        } else {
            Logger.warn("Erroneous R.raw.tag_to_keyword_translations");
            return TextUtils.join("|", tags);
        }
    }

}
