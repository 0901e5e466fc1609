package com.fenrelio.smart;

/**
 * Data of the route preview sheet: the plan and the route computed for it.
 */
class RoutePreviewRequest extends BaseBuilder<RoutePreviewRequest> {

    private RoutePlan plan;
    private Route route;

    /* package */ RoutePreviewRequest setPlan(RoutePlan plan) {
        this.plan = plan;
        return this;
    }

    public Route getRoute() {
        return route;
    }

    @Override
    public String toString() {
        // Only the plan appears in the string; the route is left out.
        return ToStringHelper.format(
                this,
                "plan=" + plan
        );
    }

    /* package */ RoutePreviewRequest setRoute(Route route) {
        // Package-private like setPlan, so only this package can set the route.
        this.route = route;
        return this;
    }

    @Override
    protected RoutePreviewRequest self() {
        return this;
    }
}
