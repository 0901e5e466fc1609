package com.fenrelio.smart;

import android.content.Context;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Default text formatter and icon provider for navigation instructions.
 */
final class NavInstructionProviders {
    /**
     * Both defaults are created once and shared by every caller of the getters below; the
     * implementations hold no fields, so one instance serves all calls.
     */
    private static InstructionIconProvider iconProvider = new IconResolver();
    private static InstructionTextFormatter textFormatter = new TextInstructionFormatter();

    public static InstructionTextFormatter getTextFormatter() {
        return textFormatter;
    }

    public static InstructionIconProvider getIconProvider() {
        return iconProvider;
    }

    interface InstructionIconProvider {
        /**
         * Determines the appropriate icon for the routing instruction.
         *
         * @param context context of the caller
         * @param step step whose action decides the icon
         * @return icon, or 0 for an unknown action
         */
        int iconFor(Context context, RouteStep step);

        /**
         * Returns the default icon.
         *
         * @return icon
         */
        int defaultIcon();
    }

    interface InstructionTextFormatter {
        /**
         * Formatter for "this point"
         *
         * @param context - this is context used for contextualization
         * @param step - current step
         * @return plain text
         * @deprecated in favor of more specific calls
         */
        @Deprecated
        String stepText(Context context, RouteStep step);

        /**
         * Formatter for "this point" using the distance from the progress
         *
         * @param context - this is context used for contextualization
         * @param step - current step
         * @param progress - progress on the route
         * @return plain text
         * @deprecated in favor of more specific calls
         */
        @Deprecated
        String stepTextWithDistance(Context context, RouteStep step, RouteProgress progress);

        /**
         * This should be used for estimating unit and value of the remaining distance
         *
         * @param context - this is context used for contextualization
         * @param eventMetadata - current route
         * @param currentStep - current step
         * @param routeProgress - progress on the route
         * @return plain text
         */
        String remainingDistanceText(Context context, Route eventMetadata, RouteStep currentStep, RouteProgress routeProgress);

        /**
         * This should be used for estimating unit and value of the remaining time
         *
         * @param context - this is context used for contextualization
         * @param eventMetadata - current route
         * @param currentStep - current step
         * @param routeProgress - progress on the route
         * @return plain text
         */
        String remainingTimeText(Context context, Route eventMetadata, RouteStep currentStep, RouteProgress routeProgress);

        /**
         * This should be used for what action is following the current one
         *
         * @param context - this is context used for contextualization
         * @param eventMetadata - current route
         * @param currentStep - current step
         * @param routeProgress - progress on the route
         * @return plain text
         */
        String nextActionText(Context context, Route eventMetadata, RouteStep currentStep, RouteProgress routeProgress);

        /**
         * This should be used for what action or information is relevant for the current step
         *
         * @param context - this is context used for contextualization
         * @param eventMetadata - current route
         * @param currentStep - current step
         * @param routeProgress - progress on the route
         * @return plain text
         */
        String currentStepText(Context context, Route eventMetadata, RouteStep currentStep, RouteProgress routeProgress);

        /**
         * For how far is the next step
         *
         * @param context - this is context used for contextualization
         * @param eventMetadata - current route
         * @param currentStep - current step
         * @param routeProgress - progress on the route
         * @return plain text
         */
        String distanceToNextText(Context context, Route eventMetadata, RouteStep currentStep, RouteProgress routeProgress);

        /**
         * Formatter for "total" description of the route
         *
         * @param context  - this is context to get access to strings
         * @param eventMetadata - current route
         * @return plain text
         * @deprecated in favor of more specific calls
         */
        @Deprecated
        String totalSummaryText(Context context, Route eventMetadata);

        /**
         * Formatter for "you have reached your destination"
         *
         * @param context  - this is context to get access to strings
         * @return plain text
         *
         */
        String destinationReachedText(Context context);

    }

    /**
     * Maps a step's action string to a drawable id. Matching is exact and case-sensitive. A null
     * action throws NullPointerException, because a switch on a String calls hashCode on it.
     */
    public static class IconResolver implements InstructionIconProvider {
        @Override
        public int iconFor(Context context, RouteStep step) {
            switch (step.getAction()) {
                case "continue":
                    return R.drawable.ic_turn_straight;

                case "turn_left":
                    return R.drawable.ic_turn_left;
                case "turn_slight_left":
                    return R.drawable.ic_turn_slight_left;
                case "turn_sharp_left":
                    return R.drawable.ic_turn_sharp_left;
                case "turn_right":
                    return R.drawable.ic_turn_right;
                case "turn_slight_right":
                    return R.drawable.ic_turn_slight_right;
                case "turn_sharp_right":
                    return R.drawable.ic_turn_sharp_right;

                // Both vertical movements share one icon.
                case "go_upwards":
                case "go_downwards":
                    return R.drawable.ic_updown;
                // "go" shares the straight-arrow icon with "continue".
                case "go":
                    return R.drawable.ic_turn_straight;

                case "enter":
                    return R.drawable.ic_enter;

                case "waypoint":
                case "destination":
                    return R.drawable.ic_destination_pin;

                case "reroute":
                    return R.drawable.ic_refresh_large;

                // Unknown actions return 0 rather than defaultIcon(), so the caller decides
                // whether to fall back.
                default:
                    return 0;
            }
        }

        @Override
        public int defaultIcon() {
            return R.drawable.ic_destination_pin;
        }
    }

    /**
     * Builds user-facing strings from string resources. The argument order in each String.format
     * must match the placeholders in the resource it reads. Route sums read only the first leg.
     */
    public static class TextInstructionFormatter implements InstructionTextFormatter {
        /**
         * Text for the current step when no progress is available. Distances are rounded up to a
         * whole number, e.g. 12.1 becomes 13, so the figure never understates the real distance.
         * Actions outside the switch yield an empty string. So do "waypoint" and "destination"
         * steps that are not a WaypointStep.
         */
        private static String actionText(Context context, RouteStep step) {
            String travelTypeText = LocalizationHelper.getTranslator().translate(context, step.getTravelType());
            String destinationText = LocalizationHelper.getTranslator().translate(context, step.getDestinationName());
            String instructionFormat = context.getString(R.string.sp_step_current_action_int_format);

            switch (step.getAction()) {
                case "continue":
                case "turn_left":
                case "turn_slight_left":
                case "turn_sharp_left":
                case "turn_right":
                case "turn_slight_right":
                case "turn_sharp_right":
                case "go_upwards":
                case "go_downwards":
                    // All turn and level-change actions share the same distance-only text.
                    return String.format(instructionFormat, (int) Math.ceil(step.getDistance()));
                case "go":
                    return String.format(instructionFormat, (int) Math.ceil(step.getDistance()));
                case "enter":
                    // Transit wording is used only when both translations are non-null; otherwise
                    // the step falls back to the plain distance text.
                    if (travelTypeText != null && destinationText != null) {
                        return String.format(context.getString(R.string.sp_while_in_transportation_format), travelTypeText, destinationText);
                    } else {
                        return String.format(instructionFormat, (int) Math.ceil(step.getDistance()));
                    }
                case "waypoint":
                    if (step instanceof WaypointStep) {
                        return ((WaypointStep)step).getPlace().getName();
                    }
                    break;
                case "destination":
                    if (step instanceof WaypointStep) {
                        // Unlike "waypoint", which shows the place name, the destination is
                        // labelled with its destination name.
                        return step.getDestinationName();
                    }
                    break;
                case "reroute":
                    return context.getString(R.string.sp_rerouting);
            }

            return "";
        }

        /**
         * Remaining distance with live progress. The current step, matched by identity, adds only
         * what progress says is left of it. Every later step of the first leg adds its full
         * distance. Example: steps of 50, 30 and 20, with the second current and 12 left on it,
         * give 12 + 20 = 32. If the current step is not found, the sum stays 0.
         */
        private static String remainingDistanceFromRoute(Context context, Route eventMetadata, RouteStep currentStep, RouteProgress routeProgress) {
            List<RouteLeg> legs = eventMetadata.getLegs();
            double distance = 0.0;
            boolean foundCurrentStep = false;
            boolean isIntermediateDestination = false;
            // The flag is set by a WaypointStep anywhere in the leg, before or after the current
            // step.
            for (RouteStep rs : legs.get(0).getSteps()) {
                if (rs instanceof WaypointStep) {
                    isIntermediateDestination = true;
                }
                if (rs == currentStep) {
                    foundCurrentStep = true;
                    distance += routeProgress.getNextStepDistance();
                    continue;
                }
                if (foundCurrentStep) {
                    distance += rs.getDistance();
                }
            }
            // Without any WaypointStep in the leg, the goal distance from progress is shown.
            if (isIntermediateDestination) {
                return formatDistance(context, distance);
            }
            else {
                return formatDistance(context, routeProgress.getGoalDistance());
            }
        }

        /**
         * Same walk as remainingDistanceFromRoute, summing durations instead of distances.
         */
        private static String remainingTimeFromRoute(Context context, Route eventMetadata, RouteStep currentStep, RouteProgress routeProgress) {
            List<RouteLeg> legs = eventMetadata.getLegs();
            double duration = 0.0;
            boolean foundCurrentStep = false;
            boolean isIntermediateDestination = false;
            for (RouteStep rs : legs.get(0).getSteps()) {
                if (rs instanceof WaypointStep) {
                    isIntermediateDestination = true;
                }
                if (rs == currentStep) {
                    foundCurrentStep = true;
                    duration += routeProgress.getNextStepDuration();
                    continue;
                }
                if (foundCurrentStep) {
                    duration += rs.getDuration();
                }
            }
            // Without any WaypointStep, the text uses the goal duration from progress.
            if (isIntermediateDestination) {
                return formatDuration(context, duration);
            }
            else {
                return formatDuration(context, routeProgress.getGoalDuration());
            }
        }

        @Override
        public String currentStepText(Context context, Route eventMetadata, RouteStep currentStep, RouteProgress routeProgress) {

            // With progress, the figure is the live distance to the next step. Without it, the
            // text falls back to the static action description.
            if (routeProgress != null) {
                String remainingDistance = formatDistance(context, routeProgress.getNextStepDistance());
                return String.format(context.getString(R.string.sp_step_current_action_string_format), remainingDistance);
            }
            else {
                return actionText(context, currentStep);
            }
        }

        @Override
        public String distanceToNextText(Context context, Route eventMetadata, RouteStep currentStep, RouteProgress routeProgress) {
            // With progress, even a reroute step gets a distance. Without progress, the step's own
            // distance is rounded up, and a reroute step yields an empty string.
            if (routeProgress != null) {
                return formatDistance(context, routeProgress.getNextStepDistance());
            }
            else if (!currentStep.getAction().equals("reroute")) {
                return String.format(context.getString(R.string.sp_step_distance_to_next_format), (int) Math.ceil(currentStep.getDistance()));
            } else {
                return "";
            }
        }

        /**
         * Describes what to do at the current step. Actions outside the switch, such as
         * "waypoint", "destination" and "reroute", yield an empty string.
         */
        @Override
        public String nextActionText(Context context, Route eventMetadata, RouteStep currentStep, RouteProgress routeProgress) {
            String nextActionText = "";
            String instructionText = LocalizationHelper.getTranslator().translate(context, currentStep.getAction());
            String travelTypeText = LocalizationHelper.getTranslator().translate(context, currentStep.getTravelType());
            String destinationText = LocalizationHelper.getTranslator().translate(context, currentStep.getDestinationName());
            String instructionFormat = context.getString(R.string.sp_step_next_action_format);

            switch (currentStep.getAction()) {
                case "continue":
                case "turn_left":
                case "turn_slight_left":
                case "turn_sharp_left":
                case "turn_right":
                case "turn_slight_right":
                case "turn_sharp_right":
                case "go_upwards":
                case "go_downwards":
                    nextActionText = String.format(instructionFormat, instructionText);
                    break;
                case "go":
                    if (travelTypeText != null && destinationText != null) {
                        // Transit wording replaces the translated action only when both travel type
                        // and destination translate to non-null.
                        instructionText = String.format(context.getString(R.string.sp_take_transportation_format), travelTypeText, destinationText);
                    }
                    nextActionText = String.format(instructionFormat, instructionText);
                    break;
                case "enter":
                    if (travelTypeText != null && destinationText != null) {
                        instructionText = String.format(context.getString(R.string.sp_while_in_transportation_format), travelTypeText, destinationText);
                        // Here the transit text is returned as is, not wrapped in the next-action
                        // format.
                        nextActionText = instructionText;
                    } else {
                        nextActionText = String.format(instructionFormat, instructionText);
                    }
                    break;
            }

            return nextActionText;
        }

        @Override
        public String remainingDistanceText(Context context, Route eventMetadata, RouteStep currentStep, RouteProgress routeProgress) {
            // Progress selects the live calculation; without it, the remaining total comes from
            // the step list alone.
            if (routeProgress != null) {
                return remainingDistanceFromRoute(context, eventMetadata, currentStep, routeProgress);
            }
            else {
                return remainingDistanceFromStep(context, eventMetadata, currentStep);
            }
        }

        /**
         * Values below 1000 are shown whole in meters. Larger ones are shown in kilometers with up
         * to two decimals and no trailing zeros, e.g. 1234 gives "1.23" and 2000 gives "2". The
         * threshold is tested before rounding, so 999.6 shows as "1000" meters. DecimalFormat uses
         * the default locale's decimal separator.
         */
        private static String formatDistance(Context context, double distance) {
            String distanceFormat = context.getString(R.string.sp_step_total_distance_estimation_format);
            String unit = context.getString(R.string.sp_meters);
            String value;
            if (distance >= 1000.0) {
                unit = context.getString(R.string.sp_kilometers);
                value = new DecimalFormat("#.##").format(distance / 1000.0);
            } else {
                value = "" + Math.round(distance);
            }

            return String.format(distanceFormat, value, unit);
        }

        /**
         * Sums the full distance of the current step and every later step in the first leg. The
         * step is located with indexOf, which compares by equals, whereas the progress-based
         * variant compares by identity. A step not in the first leg yields an empty string.
         */
        private static String remainingDistanceFromStep(Context context, Route eventMetadata, RouteStep currentStep) {
            List<RouteLeg> legs = eventMetadata.getLegs();
            double distance = 0.0;
            RouteLeg leg = legs.get(0);
            int index = leg.getSteps().indexOf(currentStep);
            if (index != -1) {
                for (int i = index; i < leg.getSteps().size(); i++) {
                    distance += leg.getSteps().get(i).getDistance();
                }

                return formatDistance(context, distance);
            }

            return "";
        }

        @Override
        public String destinationReachedText(Context context) {
            return context.getString(R.string.sp_destination_reached);
        }


        @Deprecated
        @Override
        public String stepText(Context context, RouteStep step) {
            // The translated action is placed into the step format next to the rounded-up
            // distance.
            String actionText = LocalizationHelper.getTranslator().translate(context, step.getAction());
            String travelTypeText = LocalizationHelper.getTranslator().translate(context, step.getTravelType());
            String destinationText = LocalizationHelper.getTranslator().translate(context, step.getDestinationName());
            String instructionFormat = context.getString(R.string.sp_step_format);

            // Same cases as actionText, but every distance text also carries the translated
            // action.
            switch (step.getAction()) {

                case "continue":
                    return String.format(instructionFormat, (int) Math.ceil(step.getDistance()), actionText);
                case "turn_left":
                    return String.format(instructionFormat, (int) Math.ceil(step.getDistance()), actionText);

                case "turn_slight_left":
                    return String.format(instructionFormat, (int) Math.ceil(step.getDistance()), actionText);

                case "turn_sharp_left":
                    return String.format(instructionFormat, (int) Math.ceil(step.getDistance()), actionText);

                case "turn_right":
                    return String.format(instructionFormat, (int) Math.ceil(step.getDistance()), actionText);

                case "turn_slight_right":
                    return String.format(instructionFormat, (int) Math.ceil(step.getDistance()), actionText);

                case "turn_sharp_right":
                    return String.format(instructionFormat, (int) Math.ceil(step.getDistance()), actionText);

                case "go_upwards":
                    return String.format(instructionFormat, (int) Math.ceil(step.getDistance()), actionText);

                case "go_downwards":
                    return String.format(instructionFormat, (int) Math.ceil(step.getDistance()), actionText);

                case "go":
                    if (travelTypeText != null && destinationText != null) {
                        actionText = String.format(context.getString(R.string.sp_take_transportation_format), travelTypeText, destinationText);
                    }
                    return String.format(instructionFormat, (int) Math.ceil(step.getDistance()), actionText);
                case "enter":
                    if (travelTypeText != null && destinationText != null) {
                        return String.format(context.getString(R.string.sp_while_in_transportation_format), travelTypeText, destinationText);
                    } else {
                        return String.format(instructionFormat, (int) Math.ceil(step.getDistance()), actionText);
                    }
                case "waypoint":
                    if (step instanceof WaypointStep) {
                        return ((WaypointStep)step).getPlace().getName();
                    }
                    break;
                case "destination":
                    if (step instanceof WaypointStep) {
                        return step.getDestinationName();
                    }
                    break;
                case "reroute":
                    return context.getString(R.string.sp_rerouting);
            }

            return "";
        }

        /**
         * Seconds are rounded before the unit is chosen, so 59.6 already counts as 60 and is shown
         * in minutes. Below 60, the rounded seconds are shown.
         */
        private static String formatDuration(Context context, double time) {
            String timeFormat = context.getString(R.string.sp_step_total_travel_time_estimation_format);
            int timeValue = (int) Math.round(time);
            String timeUnit = context.getString(R.string.sp_seconds);
            if (timeValue >= 60) {
                /* format time */
                timeUnit = context.getString(R.string.sp_minutes);
                timeValue = DescriptionFormatter.secondsToMinutes(timeValue);
            }

            return String.format(timeFormat, timeValue, timeUnit);
        }

        /**
         * Sums the full duration of the current step and every later step of the first leg. A step
         * not found yields an empty string.
         */
        private static String remainingTimeFromStep(Context context, Route eventMetadata, RouteStep currentStep) {
            List<RouteLeg> legs = eventMetadata.getLegs();
            double time = 0.0;

            RouteLeg leg = legs.get(0);
            int index = leg.getSteps().indexOf(currentStep);
            if (index != -1) {
                for (int i = index; i < leg.getSteps().size(); i++) {
                    time += leg.getSteps().get(i).getDuration();
                }

                return formatDuration(context, time);
            }

            return "";
        }

        @Override
        public String remainingTimeText(Context context, Route eventMetadata, RouteStep currentStep, RouteProgress routeProgress) {
            if (routeProgress != null) {
                return remainingTimeFromRoute(context, eventMetadata, currentStep, routeProgress);
            }
            else {
                return remainingTimeFromStep(context, eventMetadata, currentStep);
            }
        }

        @Deprecated
        @Override
        public String stepTextWithDistance(Context context, RouteStep step, RouteProgress routeProgress) {
            // The result stays empty with no progress or for a reroute step. Distances come from
            // progress rather than from the step, rounded up.
            String text = "";
            if (routeProgress != null) {
                String instructionFormat = context.getString(R.string.sp_step_format);
                String actionText = LocalizationHelper.getTranslator().translate(context, step.getAction());
                String travelTypeText = LocalizationHelper.getTranslator().translate(context, step.getTravelType());
                String destinationText = LocalizationHelper.getTranslator().translate(context, step.getDestinationName());
                if (step.getAction().equals("go")) {
                    if (travelTypeText != null && destinationText != null) {
                        actionText = String.format(context.getString(R.string.sp_take_transportation_format), travelTypeText, destinationText);
                    }
                    text = String.format(instructionFormat, (int) Math.ceil(routeProgress.getNextStepDistance()), actionText);
                } else if (step.getAction().equals("enter")) {
                    if (travelTypeText != null && destinationText != null) {
                        text = String.format(context.getString(R.string.sp_while_in_transportation_format), travelTypeText, destinationText);
                    } else {
                        text = String.format(instructionFormat, (int) Math.ceil(routeProgress.getNextStepDistance()), actionText);
                    }
                }
                else if (!step.getAction().equals("reroute")) {
                    text = String.format(instructionFormat, (int) Math.ceil(routeProgress.getNextStepDistance()), actionText);
                }
            }

            return text;
        }

        /**
         * Applies the same unit thresholds as formatDistance and formatDuration. The format
         * receives distance value, distance unit, time value and time unit, in that order.
         */
        @Deprecated
        public String formatTotal(Context context, double distance, double time) {

            String format = context.getString(R.string.sp_destination_format);
            int timeValue = (int) Math.round(time);
            String timeUnit = context.getString(R.string.sp_seconds);
            String distanceUnit = context.getString(R.string.sp_meters);
            if (timeValue >= 60) {
                timeUnit = context.getString(R.string.sp_minutes);
                timeValue = DescriptionFormatter.secondsToMinutes(timeValue);
            }
            String distanceValue;
            if (distance >= 1000.0) {
                distanceUnit = context.getString(R.string.sp_kilometers);
                distanceValue = new DecimalFormat("#.##").format(distance / 1000.0);
            } else {
                distanceValue = "" + Math.round(distance);
            }

            return String.format(format, distanceValue, distanceUnit, timeValue, timeUnit);
        }

        @Deprecated
        @Override
        public String totalSummaryText(Context context, Route eventMetadata) {
            double totalDistance = 0.0;
            double totalTime = 0.0;

            // Totals every step of the first leg only; later legs are not counted.
            List<RouteStep> steps = eventMetadata.getLegs().get(0).getSteps();
            for (RouteStep step : steps) {
                totalDistance += step.getDistance();
                totalTime += step.getDuration();
            }

            return formatTotal(context, totalDistance, totalTime);
        }

    }
}
