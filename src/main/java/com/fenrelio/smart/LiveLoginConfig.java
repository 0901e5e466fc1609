/*
 * Holds login data: a required user id and password, plus an optional access token, title, user
 * groups and three geofence lists. fromJson reads these from a "transmit" object, and the chaining
 * setters reject null for the required fields. Being Parcelable, an instance passes through a
 * Parcel with writeToParcel and comes back through the private Parcel constructor, which reads the
 * fields in the same order.
 */
package com.fenrelio.smart;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LiveLoginConfig implements Parcelable {

    /**
     * Parcelable factory. Each instance is rebuilt through the private Parcel constructor.
     */
    public static final Parcelable.Creator<LiveLoginConfig> CREATOR
            = new Parcelable.Creator<LiveLoginConfig>() {

        @Override
        public LiveLoginConfig createFromParcel(Parcel source) {
            return new LiveLoginConfig(source);
        }

        @Override
        public LiveLoginConfig[] newArray(int size) {
            return new LiveLoginConfig[size];
        }
    };

    /**
     * fromJson never sets this, so it stays null unless setAccessToken is called.
     */
    @Nullable
    private String accessToken;

    /**
     * Annotated non-null, but the no-argument constructor leaves it null until setUserId runs.
     */
    @NonNull
    private String userId;

    @NonNull
    private String password;

    @Nullable
    private String title;

    @Nullable
    private String[] userGroups;

    @Nullable
    private String[] allowedGeofences;

    @Nullable
    private String[] neutralGeofences;

    @Nullable
    private String[] forbiddenGeofences;

    /**
     * Missing "transmit", "id" or "password" makes the org.json getters throw JSONException.
     * optString gives "" rather than null when "title" is absent, so the title is then empty.
     */
    public static LiveLoginConfig fromJson(JSONObject json) throws JSONException {
        JSONObject transmit = json.getJSONObject("transmit");
        String userId = transmit.getString("id");
        String password = transmit.getString("password");
        String title = transmit.optString("title");
        JSONArray groups = transmit.optJSONArray("groups");
        JSONObject geofences = transmit.optJSONObject("geofences");
        // Replaced by an empty object so the three optJSONArray lookups below run without null
        // checks and yield null arrays.
        if (geofences == null) {
            geofences = new JSONObject();
        }
        JSONArray neutral = geofences.optJSONArray("neutral");
        JSONArray allowed = geofences.optJSONArray("allowed");
        JSONArray forbidden = geofences.optJSONArray("forbidden");
        return new LiveLoginConfig()
                .setUserId(userId)
                .setPassword(password)
                .setTitle(title)
                .setUserGroups(ToStringHelper.toStringArray(groups))
                .setNeutralGeofences(ToStringHelper.toStringArray(neutral))
                .setAllowedGeofences(ToStringHelper.toStringArray(allowed))
                .setForbiddenGeofences(ToStringHelper.toStringArray(forbidden));
    }

    /**
     * The array passed in is stored as is, so later changes by the caller show through the getter.
     * The same holds for the other list setters.
     */
    public LiveLoginConfig setForbiddenGeofences(@Nullable String... forbiddenGeofences) {
        this.forbiddenGeofences = forbiddenGeofences;
        return this;
    }

    /**
     * The annotation is not enforced at runtime, so the explicit check is what rejects null with
     * IllegalArgumentException.
     */
    public LiveLoginConfig setAccessToken(@NonNull String accessToken) {
        if (accessToken == null) {
            throw new IllegalArgumentException("Access token is required for Acme Tracker");
        } else {
            this.accessToken = accessToken;
            return this;
        }
    }

    public LiveLoginConfig setPassword(@NonNull String password) {
        if (password == null) {
            throw new IllegalArgumentException("Password is required when logging into Acme Tracker");
        }

        this.password = password;
        return this;
    }

    public LiveLoginConfig setTitle(@Nullable String title) {
        this.title = title;
        return this;
    }

    public LiveLoginConfig setUserId(@NonNull String userId) {
        if (userId == null) {
            throw new IllegalArgumentException("User identifier is required when logging into Acme Tracker");
        }

        this.userId = userId;
        return this;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Nullable
    public String[] getAllowedGeofences() {
        return allowedGeofences;
    }

    @Nullable
    public String[] getForbiddenGeofences() {
        return forbiddenGeofences;
    }

    @Nullable
    public String[] getNeutralGeofences() {
        return neutralGeofences;
    }

    @NonNull
    public String getPassword() {
        return password;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String[] getUserGroups() {
        return userGroups;
    }

    @NonNull
    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return ToStringHelper.describe(this,
                "userId=" + userId,
                "title=" + title,
                "userGroups=" + Arrays.toString(userGroups),
                "allowedGeofences=" + Arrays.toString(allowedGeofences),
                "neutralGeofences=" + Arrays.toString(neutralGeofences),
                "forbiddenGeofences=" + Arrays.toString(forbiddenGeofences));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor. Null strings and null
        // arrays come back as null.
        dest.writeString(accessToken);
        dest.writeString(userId);
        dest.writeString(password);
        dest.writeString(title);
        dest.writeStringArray(userGroups);
        dest.writeStringArray(allowedGeofences);
        dest.writeStringArray(neutralGeofences);
        dest.writeStringArray(forbiddenGeofences);
    }

    @SuppressWarnings("all")
    private LiveLoginConfig(Parcel in) {
        accessToken = in.readString();
        userId = in.readString();
        password = in.readString();
        title = in.readString();
        userGroups = in.createStringArray();
        allowedGeofences = in.createStringArray();
        neutralGeofences = in.createStringArray();
        forbiddenGeofences = in.createStringArray();
    }

    @SuppressWarnings("unused")
    public LiveLoginConfig() {

    }

    public LiveLoginConfig setNeutralGeofences(@Nullable String... neutralGeofences) {
        this.neutralGeofences = neutralGeofences;
        return this;
    }

    public LiveLoginConfig setUserGroups(@Nullable String... userGroups) {
        this.userGroups = userGroups;
        return this;
    }

    public LiveLoginConfig setAllowedGeofences(@Nullable String... allowedGeofences) {
        this.allowedGeofences = allowedGeofences;
        return this;
    }
}
