/*
 * Checks EID access for every known building on each describe() call and keeps a text summary of
 * the last finished round. The first call, or any call while the list is empty, only starts an
 * asynchronous building load. The load adds new ids and starts a check round. Each answer goes
 * straight to the SDK broadcast. The summary text is rebuilt only when the round's map has one
 * answer for every building.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Reports EID check results per building, and hands each to the SDK, which sends it as the
 * valid-EID status. Checks run asynchronously, so describe() always returns the result of an
 * earlier round.
 */
final class EidMonitor implements HealthMonitor.Reportable {
    /**
     * Ids are unique, because onBuildingsLoaded skips ids it already holds.
     */
    private LinkedList<String> buildingIds = new LinkedList<>();
    private String statusText = "";
    private Context appContext;

    public EidMonitor(Context context) {
        appContext = context.getApplicationContext();
    }

    private void checkEids() {
        // A new map for each round keeps answers from different rounds apart. If one building
        // never answers, that round never updates statusText.
        final HashMap<String, Boolean> statuses = new HashMap<>();
        for (final String buildingId : buildingIds) {
            LocationStore.getReporter().queryAccess(buildingId, System.currentTimeMillis(), new GuideListener() {
                @Override public void onAccessResult(boolean result) {
                    // Each single result is broadcast at once, before the round is complete.
                    SdkInstanceHolder.getInstance().broadcastLocationValid(appContext, result);
                    statuses.put(buildingId, result);
                    // The map is keyed by building id, so a repeated answer for the same building
                    // cannot make the count reach the total early.
                    if (statuses.size() == buildingIds.size()) {
                        // All checks done
                        updateStatus(statuses);
                    }
                }
            });
        }
    }

    @Override public String describe() {
        // The list is still empty after a failed load or a load with no buildings, so every
        // describe() asks for the buildings again.
        if (buildingIds.isEmpty()) {
            loadBuildings();
        } else {
            checkEids();
        }

        return DescriptionFormatter.describe("EidMonitor", this, statusText);
    }

    @Override public String toString() {
        return EidMonitor.class.getSimpleName() + "@" + Integer.toHexString(hashCode()) + statusText;
    }

    private void loadBuildings() {
        MetaQuery request = new MetaQuery.Builder(appContext, MetaQuery.QueryType.BUILDINGS).build();
        MetaQueryCache.query(request, response -> onBuildingsLoaded(response));
    }

    private void onBuildingsLoaded(ApiResponse response) {
        if (!response.hasFailed()) {
            for (VenueFeature feature : response.getFeatures()) {
                // Loads asked for again before the first answered bring the same buildings.
                if (!buildingIds.contains(feature.getId())) {
                    buildingIds.add(feature.getId());
                }
            }
            checkEids();
        } else {
            Logger.error("failed to init EidMonitor: " + response.getErrorMessage());
        }
    }

    private void updateStatus(HashMap<String, Boolean> statuses) {
        StringBuilder sb = new StringBuilder();
        sb.append(" [");
        int i = 0;
        for (Map.Entry<String, Boolean> entry : statuses.entrySet()) {
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
            // A separator is added after every entry but the last. For example, {a=true, b=false}
            // becomes " [a=true, b=false]".
            if (++i < statuses.size()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        statusText = sb.toString();
    }
}
