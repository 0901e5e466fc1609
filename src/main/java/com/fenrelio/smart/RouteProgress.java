/*
 * Holds an immutable snapshot of navigation progress: the distance and duration to the next step
 * and to the goal, plus a level count, all set once in the constructor and read through getters.
 * toString prints distances with one decimal and durations rounded to whole seconds.
 */
package com.fenrelio.smart;

import java.util.Locale;

final class RouteProgress {
    private final float nextStepDistance;
    private final float nextStepDuration;
    private final float goalDistance;
    private final float goalDuration;
    private final int levelCount;

    public RouteProgress(float nextStepDistance, float nextStepDuration, float goalDistance, float goalDuration, int levelCount) {
        this.nextStepDistance = nextStepDistance;
        this.nextStepDuration = nextStepDuration;
        this.goalDistance = goalDistance;
        this.goalDuration = goalDuration;
        this.levelCount = levelCount;
    }

    public float getNextStepDistance() {
        return nextStepDistance;
    }

    public float getNextStepDuration() {
        return nextStepDuration;
    }

    public float getGoalDistance() {
        return goalDistance;
    }

    public int getLevelCount() {
        return levelCount;
    }

    public float getGoalDuration() {
        return goalDuration;
    }

    @Override
    public String toString() {
        // Locale.US keeps the decimal point a period whatever the device locale; for example a
        // next step of 12.34f and 7.6f prints as "12.3m (8s)".
        return String.format(Locale.US, "<Progress next step: %.1fm (%.0fs), goal: %.1fm (%.0fs) and %d levels>",
                getNextStepDistance(), getNextStepDuration(), getGoalDistance(), getGoalDuration(), getLevelCount());
    }
}
