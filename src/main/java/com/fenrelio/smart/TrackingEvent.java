/*
 * Fluent holder for a route tracking event: an event code plus the step, list of steps, progress
 * and route metadata it concerns. Setters return the same instance, through self() where
 * BaseBuilder needs it, so calls can be chained.
 */
package com.fenrelio.smart;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

class TrackingEvent extends BaseBuilder<TrackingEvent> {

    private RouteStep item;

    private List<RouteStep> items;
    private RouteProgress progress;
    private Route metadata;

    private int event;

    @SuppressWarnings("unused")
    @NonNull
    public RouteStep getItem() {
        return item;
    }

    @NonNull
    public Route getMetadata() {
        return metadata;
    }

    @SuppressWarnings("unused")
    public int getEvent() {
        return event;
    }

    @Nullable
    public RouteProgress getProgress() {
        return progress;
    }

    @Nullable
    public List<RouteStep> getItems() {
        return items;
    }

    @Override
    @NonNull
    public String toString() {
        // Only the event code appears in the description.
        return ToStringHelper.describe(this, "event=" + event);
    }

    TrackingEvent setItems(List<RouteStep> items) {
        this.items = items;
        return this;
    }

    TrackingEvent setItem(RouteStep item) {
        this.item = item;
        return this;
    }

    TrackingEvent setProgress(RouteProgress progress) {
        this.progress = progress;
        return this;
    }

    TrackingEvent setMetadata(Route metadata) {
        this.metadata = metadata;
        return this;
    }

    @SuppressWarnings("unused")
    @NonNull
    TrackingEvent setRecord(@NonNull RoutePlan rec) {
        return self();
    }

    TrackingEvent setEvent(int event) {
        this.event = event;
        return self();
    }

    @Override
    protected TrackingEvent self() {
        return this;
    }

}
