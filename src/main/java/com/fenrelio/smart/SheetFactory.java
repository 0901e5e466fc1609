package com.fenrelio.smart;

import android.content.Context;

/**
 * Creates the sheet for a builder: search (QueryBuilder), place card (MapRequest), navigation
 * (TrackingEvent), route preview (RoutePreviewRequest), settings (ObjectInfoBuilder). Null for any
 * other builder.
 */
final class SheetFactory {

    private SheetFactory() {
    }

    static BaseSheetView create(Context context, BaseBuilder builder) {
        if (builder instanceof QueryBuilder) {
            return new SearchBottomSheet(context, builder);
        }
        if (builder instanceof MapRequest) {
            return new SearchItemSheet(context, builder);
        }
        if (builder instanceof TrackingEvent) {
            return new NavigationBottomSheet(context, builder);
        }
        if (builder instanceof RoutePreviewRequest) {
            return new RoutePreviewSheet(context, builder);
        }
        if (builder instanceof ObjectInfoBuilder) {
            return new SettingsSheet(context, builder);
        }

        return null;
    }
}
