/*
 * Builds the route preview badge from a RoutePreviewRequest. It inflates the badge layout, fills
 * the summary text and the accessibility description from the request's route, and wires the
 * confirm button to acceptRoute and the cancel button to stopNavigation. The finished view is
 * handed to the base sheet. The route controller's settings are switched off here and switched
 * back on only by cancel.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Modal route preview. The route controller stays disabled while the preview is shown, until the
 * user confirms or cancels.
 */
class RoutePreviewSheet extends BaseSheetView {

    public RoutePreviewSheet(Context ctx, BaseBuilder data) {
        super(ctx, data);

        // data must be a RoutePreviewRequest; any other builder throws ClassCastException.
        RoutePreviewRequest routeRequest = (RoutePreviewRequest) data;

        ViewGroup routeBadge = (ViewGroup) ((LayoutInflater) ctx.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.route_preview_badge, null, false);

        TextView previewDescription = routeBadge.findViewById(R.id.preview_badge_description);
        // The summary covers the whole route, while the content description set next covers only
        // its first step.
        previewDescription.setText(NavInstructionProviders.getTextFormatter().totalSummaryText(ctx, routeRequest.getRoute()));
        setAccessibilityDescription(ctx, routeRequest, previewDescription);
        // The handlers fetch the route controller when they are clicked, not when the sheet is
        // built.
        routeBadge.findViewById(R.id.get_directions_button).setOnClickListener((v) -> onGetDirections(routeRequest, v));
        ImageButton backBtn = routeBadge.findViewById(R.id.cancel_directions_button);
        backBtn.setOnClickListener((v) -> onCancelDirections(routeRequest, v));

        refreshView(routeBadge);
        setView(routeBadge);

        // Only cancel re-enables the controller; confirm leaves it disabled.
        if(data.getRouteController() != null) {
            data.getRouteController().setSettingsEnabled(false);
        }
    }

    private static void onGetDirections(RoutePreviewRequest data, View v) {
        data.getRouteController().acceptRoute();
    }

    private static void onCancelDirections(RoutePreviewRequest data, View v) {
        // Navigation is stopped before the settings are enabled again, so the controller is idle
        // when the user can change settings.
        data.getRouteController().stopNavigation();
        data.getRouteController().setSettingsEnabled(true);
    }

    private void setAccessibilityDescription(Context context, RoutePreviewRequest data, TextView previewDescription) {
        // Needs at least one leg with one step; an empty route throws IndexOutOfBoundsException.
        RouteStep step = data.getRoute().getLegs().get(0).getSteps().get(0);
        String primaryString = NavInstructionProviders.getTextFormatter().currentStepText(context, data.getRoute(), step, null);
        String secondaryString = NavInstructionProviders.getTextFormatter().nextActionText(context, data.getRoute(), step, null);

        // The current-step text and the next-action text for the first step fill the first and
        // second placeholders of the preview template.
        String accessibilityDescription = String.format(context.getResources().getString(R.string.sp_accessibility_route_preview),
                primaryString, secondaryString);
        previewDescription.setContentDescription(accessibilityDescription);
    }

    @Override
    public boolean isModal() {
        return true;
    }
}
