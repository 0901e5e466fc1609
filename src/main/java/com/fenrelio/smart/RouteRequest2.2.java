package com.fenrelio.smart;

/**
 * Route request.
 */
class RouteRequest2 extends BaseBuilder<RouteRequest2> {

    private BuildingInfo plan;
    private EventMetadata route;

    /* package */ RouteRequest2 setPlan(BuildingInfo plan) {
        this.plan = plan;
        return this;
    }

    public EventMetadata getRoute() {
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

    /* package */ RouteRequest2 setRoute(EventMetadata route) {
        // Package-private like setPlan, so only this package can set the route.
        this.route = route;
        return this;
    }

    @Override
    protected RouteRequest2 self() {
        return this;
    }
}
