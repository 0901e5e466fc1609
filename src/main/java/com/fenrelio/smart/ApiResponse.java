package com.fenrelio.smart;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Answer of a MetaQuery: the GeoJSON FeatureCollection and its parsed features, or an error
 * status. Status 0 is success; errors use 100 no network, 101 authentication failed, 102 invalid
 * query, 104 request failed, 105 internal, 106 bad JSON, 107 not found.
 */
final class ApiResponse {

    private final JSONObject json;
    private MetaQuery request;
    private int statusCode = 0;
    private String message;
    private List<VenueFeature> results = new ArrayList<>();

    ApiResponse(JSONObject json) {
        this.json = json;
    }

    void setRequest(MetaQuery request) {
        this.request = request;
    }

    MetaQuery getRequest() {
        return request;
    }

    void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    int getStatusCode() {
        return statusCode;
    }

    void setMessage(String message) {
        this.message = message;
    }

    void setResults(List<VenueFeature> results) {
        this.results = results != null ? results : new ArrayList<>();
    }

    /**
     * The parsed features; empty on error.
     */
    List<VenueFeature> getFeatures() {
        return results;
    }

    JSONObject getJson() {
        return json;
    }

    boolean isSuccess() {
        return statusCode == 0;
    }

    boolean isSuccessful() {
        return isSuccess();
    }

    boolean hasFailed() {
        return !isSuccess();
    }

    String getErrorMessage() {
        return message;
    }

    /**
     * "code: message" of a failed answer, null on success.
     */
    String getError() {
        return isSuccess() ? null : statusCode + ": " + message;
    }

    @Override
    public String toString() {
        return "ApiResponse{status=" + statusCode + ", message=" + message + ", features=" + results.size() + "}";
    }
}
