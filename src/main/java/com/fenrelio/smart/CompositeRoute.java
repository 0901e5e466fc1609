package com.fenrelio.smart;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * A route leg made of a list of steps, ending at a location.
 */
final class CompositeRoute implements RouteLeg {
    private final SteerLocation location;
    private final List<RouteStep> steps;

    /**
     * @throws JSONException when a step that carries a polyline has no geometry coordinates
     */
    CompositeRoute(SteerLocation location, List<RouteStep> steps) throws JSONException {
        for (RouteStep step : steps) {
            if (step.getPolyline() != null) {
                step.getPolyline().getJSONObject("geometry").getJSONArray("coordinates");
            }
        }
        this.location = location;
        this.steps = new ArrayList<>(steps);
    }

    @Override
    public SteerLocation getLocation() {
        return location;
    }

    @Override
    public List<RouteStep> getSteps() {
        return steps;
    }

    @Override
    public String toString() {
        return ToStringHelper.format(this, "steps=" + steps.size());
    }
}
