package com.fenrelio.smart;

/**
 * Describes current navigation mode.
 */

final class NavigationMode {

    final RoutePlan plan;
    final int mode;

    private boolean multiBuilding = false;

    /**
     * multiBuilding is computed here and recomputed only by refresh.
     */
    public NavigationMode(RoutePlan plan, int mode, SteerLocation current) {
        this.plan = plan;
        this.mode = mode;
        updateMultiBuilding(current);
    }

    private static boolean buildingChanged(SteerLocation previous, SteerLocation current) {
        return !previous.getBuilding().equals(current.getBuilding());
    }

    /**
     * Compares plan.startLocation, or current when that is null, against the destination. With a
     * null plan, or both locations null, the previous value is kept.
     */
    private void updateMultiBuilding(SteerLocation current) {
        if (plan != null) {
            if (plan.startLocation != null) {
                multiBuilding = buildingChanged(plan.startLocation, plan.destination);
            } else if (current != null) {
                multiBuilding = buildingChanged(current, plan.destination);
            }
        }
    }

    public boolean isPreview() {
        // Mode 0 is preview; every other value counts as navigation, as in toString.
        return mode == 0;
    }

    /**
     * Indicates if this mode spans multiple buildings.
     * @return true if the locations compared belong to different buildings
     */
    public boolean isMultiBuilding() {
        return multiBuilding;
    }

    public RoutePlan getPlan() {
        return plan;
    }

    @Override
    public String toString() {
        return DescriptionFormatter.describe(this,
                "mode=" + ((mode == 0) ? "preview" : "navigation"),
                "multi-building=" + multiBuilding
        );
    }

    public void refresh(SteerLocation current) {
        updateMultiBuilding(current);
    }

}
