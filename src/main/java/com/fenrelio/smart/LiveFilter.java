package com.fenrelio.smart;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a logged-in live user receives: the groups whose users are shown (sent as "groups") and
 * whether the user's own position is shown too. Read from the "receive" object of the live JSON.
 */
final class LiveFilter {

    private final String[] tags;
    private final boolean showSelf;

    LiveFilter(String[] tags, boolean showSelf) {
        this.tags = tags;
        this.showSelf = showSelf;
    }

    /**
     * Throws JSONException when the JSON has no "receive" object.
     */
    static LiveFilter fromJson(JSONObject json) throws JSONException {
        JSONObject receive = json.getJSONObject("receive");
        return new LiveFilter(ToStringHelper.toStringArray(receive.optJSONArray("groups")),
                receive.optBoolean("showSelf", false));
    }

    String[] getTags() {
        return tags;
    }

    boolean isShowSelf() {
        return showSelf;
    }

    @Override
    public String toString() {
        return "LiveFilter{tags=" + Arrays.toString(tags) + ", showSelf=" + showSelf + "}";
    }
}
