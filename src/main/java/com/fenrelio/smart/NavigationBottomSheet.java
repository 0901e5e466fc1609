/*
 * Shows turn-by-turn navigation in a bottom sheet built from an inflated layout, with text views
 * and a step badge filled from a TrackingEvent through the formatter and icon provider in
 * NavInstructionProviders. The constructor fills the texts, wires the cancel button and the list
 * of remaining steps, and disables the host's settings while navigation runs. Each bind acts on
 * the event's status code: codes 3 and 4 refresh the texts and speak a summary or the next action,
 * and code 5 shows the arrived state. After that, bind reloads the remaining-steps list.
 */
package com.fenrelio.smart;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

@SuppressWarnings("WeakerAccess")
class NavigationBottomSheet extends BaseSheetView {
    private TextView distanceToNextText;
    private ImageView badgeImage;
    private TextView directionsFirstText;
    private TextView directionsSecondText;
    private TextView totalDistanceText;
    private TextView totalTimeText;
    private DirectionsAdapter directionsAdapter;

    private View rootView;

    public NavigationBottomSheet(Context context, BaseBuilder builder) {
        super(context, builder);
        // The builder must be a TrackingEvent; any other BaseBuilder fails here with
        // ClassCastException.
        TrackingEvent event = (TrackingEvent) builder;

        // Inflated with a null parent, so the layout root's own layout params are not applied;
        // only child views are used below.
        ViewGroup rootView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.sp_bottom_sheet_navigation, null, false);

        badgeImage = rootView.findViewById(R.id.step_badge_image);
        distanceToNextText = rootView.findViewById(R.id.step_badge_distance_to_next_step);
        directionsFirstText = rootView.findViewById(R.id.step_badge_directions_first_part);
        directionsSecondText = rootView.findViewById(R.id.step_badge_directions_second_part);
        totalDistanceText = rootView.findViewById(R.id.step_badge_total_distance_estimation);
        totalTimeText = rootView.findViewById(R.id.step_badge_total_time_estimation);

        // Kept in the field because the local variable shadows it and the accessibility
        // announcements later need the root.
        this.rootView = rootView;
        updateTexts(context, event);

        ImageButton cancelRoute = rootView.findViewById(R.id.cancel_directions_button);
        // Stops navigation and re-enables the settings that the constructor disables below.
        cancelRoute.setOnClickListener((v) -> cancelNavigation(event, v));

        directionsAdapter = new DirectionsAdapter(context);
        // Tapping a listed step shows that step on the event's map.
        directionsAdapter.setListener((routeStep) -> showStepMarker(event, routeStep));

        RecyclerView directionsRecyclerView = rootView.findViewById(R.id.directions_recycler_view);
        directionsRecyclerView.setAdapter(directionsAdapter);
        directionsRecyclerView.setLayoutManager(new LinearLayoutManager(directionsRecyclerView.getContext()));

        // Unlike bind, this also requires a current step before loading the list.
        if (!event.getItems().isEmpty() && event.getItem() != null) {
            refreshDirections(event);
        }

        // The content view is a child of the inflated root, while the whole root is registered
        // separately.
        setContentView(rootView.findViewById(R.id.sp_bottom_sheet_navigation_content));
        setRootView(this.rootView);

        if(builder.getHost() != null) {
            builder.getHost().setSettingsEnabled(false);
        }

    }

    /**
     * Undoes the setSettingsEnabled(false) from the constructor, after navigation is stopped.
     */
    private static void cancelNavigation(TrackingEvent e, View v) {
        e.getHost().stopNavigation();
        e.getHost().setSettingsEnabled(true);
    }

    /**
     * Speaks the current step and the next action joined by a space, both formatted with null
     * progress, unlike the on-screen texts.
     */
    private void announceSummary(Context context, TrackingEvent event) {
        Route metadata = event.getMetadata();
        RouteStep routeStep = event.getItem();
        String currentText = NavInstructionProviders.getTextFormatter()
                .currentStepText(context, metadata, routeStep, null);
        String nextText = NavInstructionProviders.getTextFormatter()
                .nextActionText(context, metadata, routeStep, null);
        //noinspection ConstantConditions
        rootView.announceForAccessibility(currentText + " " + nextText);
    }

    /**
     * Status codes other than 3, 4 and 5 change nothing here.
     */
    private void handleStatus(Context context, TrackingEvent event) {
        switch (event.getEvent()) {
            case 3:
                updateTexts(context, event);
                announceSummary(context, event);
                break;
            case 4:
                updateTexts(context, event);
                announceDistance(context, event);
                break;
            case 5:
                showArrived(context);
                //noinspection ConstantConditions
                rootView.announceForAccessibility(context.getString(R.string.sp_destination_reached));
                break;
        }
    }

    private void updateTexts(Context context, TrackingEvent event) {
        Route metadata = event.getMetadata();
        RouteStep routeStep = event.getItem();
        RouteProgress progress = event.getProgress();

        // Goes through setBadgeImage so a changed icon cross-fades instead of switching at once.
        setBadgeImage(badgeImage, NavInstructionProviders.getIconProvider().iconFor(context, event.getItem()));
        distanceToNextText.setText(NavInstructionProviders.getTextFormatter()
                .distanceToNextText(context, metadata, routeStep, progress));
        directionsFirstText.setText(NavInstructionProviders.getTextFormatter()
                .currentStepText(context, metadata, routeStep, progress));
        directionsSecondText.setText(NavInstructionProviders.getTextFormatter()
                .nextActionText(context, metadata, routeStep, progress));
        totalDistanceText.setText(NavInstructionProviders.getTextFormatter()
                .remainingDistanceText(context, metadata, routeStep, progress));
        totalTimeText.setText(NavInstructionProviders.getTextFormatter()
                .remainingTimeText(context, metadata, routeStep, progress));
    }

    private static void showStepMarker(TrackingEvent e, RouteStep t) {
        NavigationMapHelper.showStep(e.getMap(), t);
    }

    @Override
    public void bind(Context context, BaseBuilder builder) {
        TrackingEvent event = (TrackingEvent) builder;
        handleStatus(context, event);
        // Runs on every bind whatever the status, so the step list also updates when nothing is
        // announced. An empty step list is skipped, as in the constructor.
        if (!event.getItems().isEmpty()) {
            refreshDirections(event);
        }
    }

    @SuppressWarnings("Convert2streamapi")
    private void announceDistance(Context context, TrackingEvent event) {
        Route metadata = event.getMetadata();
        RouteStep routeStep = event.getItem();
        RouteProgress progress = event.getProgress();
        StringBuilder builder = new StringBuilder();
        // announce what user sees
        String distanceText = NavInstructionProviders.getTextFormatter()
                .distanceToNextText(context, metadata, routeStep, progress);
        if (distanceText.compareTo("0 m") == 0) {
            builder.append(NavInstructionProviders.getTextFormatter()
                    .nextActionText(context, metadata, routeStep, null));
            //noinspection ConstantConditions
            rootView.announceForAccessibility(builder.toString());
        }
    }

    /**
     * Shows the default icon and the destination-reached text, and blanks the other three texts.
     */
    private void showArrived(Context context) {
        setBadgeImage(badgeImage, NavInstructionProviders.getIconProvider()
                .defaultIcon());
        directionsFirstText.setText(NavInstructionProviders.getTextFormatter()
                .destinationReachedText(context));
        directionsSecondText.setText("");
        totalDistanceText.setText("");
        totalTimeText.setText("");

    }

    /**
     * The view's tag holds the last resource id set, so the first call (tag null) or a repeat of
     * the same id sets the image directly, while a new id fades out over 300 ms, swaps, then fades
     * in over 300 ms, 600 ms in total. The Integer is unboxed in the comparison, so ids are
     * compared by value.
     */
    private static void setBadgeImage(ImageView image, int resId) {
        Integer previousResId = (Integer) image.getTag();
        boolean replaceIcon = previousResId != null && previousResId != resId;
        if (replaceIcon) {
            image.setAlpha(1f);
            image.setVisibility(View.VISIBLE);
            image.animate()
                    .alpha(0)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            image.setImageResource(resId);
                            // ViewPropertyAnimator keeps its listener between animations, so it is
                            // cleared here; otherwise the fade-in's end would run this callback
                            // again.
                            image.animate()
                                    .alpha(1)
                                    .setDuration(300)
                                    .setListener(null);
                        }
                    });
        } else {
            image.setImageResource(resId);
        }
        // The tag is updated at once, so a call made during a fade is compared with the new id.
        image.setTag(resId);
    }

    /**
     * Lists only the steps after the current one: with 5 steps and current index 2, subList(3, 5)
     * shows two steps, and at the last index 4 it shows subList(4, 5), the last step itself. If
     * the current step is not in the list, indexOf returns -1 and the whole list is shown. The
     * list must not be empty, since -1 >= -1 would then call subList(-1, 0), which throws.
     */
    private void refreshDirections(TrackingEvent event) {
        int currentRouteStepIndex = event.getItems().indexOf(event.getItem());
        if (currentRouteStepIndex >= event.getItems().size() - 1) {
            directionsAdapter.setItems(event.getItems().subList(currentRouteStepIndex, event.getItems().size()));
        } else {
            directionsAdapter.setItems(event.getItems().subList(currentRouteStepIndex + 1, event.getItems().size()));
        }
        directionsAdapter.setProgress(event.getProgress());
        directionsAdapter.notifyDataSetChanged();
    }
}
