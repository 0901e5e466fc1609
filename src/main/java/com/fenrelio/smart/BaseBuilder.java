package com.fenrelio.smart;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * Base of the sheet contents' builders (QueryBuilder, MapRequest, TrackingEvent, ...). The bottom
 * sheet controller sets a Listener; the sheet built from this builder reaches the controller
 * through getSheetController() and getSheetHost(), and the map through getMap().
 */
abstract class BaseBuilder<T extends BaseBuilder<T>> {

    /**
     * Requests from the sheet to the bottom sheet controller.
     */
    interface Listener {
        void onSaveState(Bundle savedState);

        void onExpandRequested();

        void onCollapseRequested();

        void onPeekHeightChanged();

        void onHalfExpandRequested();

        void onDismissRequested();
    }

    /**
     * Moves of the sheet as the content asks for them: expand (fully open), collapse (peek
     * height), halfExpand (collapsed height).
     */
    interface SheetController {
        void expand();

        void collapse();

        void halfExpand();

        void refreshPeekHeight();

        void deliverResult(Bundle result);
    }

    interface SheetHost {
        void close();

        void notifyShown();
    }

    private Listener listener;
    private MapController mapController;
    private FenrelioMapView host;

    protected abstract T self();

    Listener getListener() {
        return listener;
    }

    T setListener(Listener listener) {
        this.listener = listener;
        return self();
    }

    T setMapController(MapController mapController) {
        this.mapController = mapController;
        return self();
    }

    T attachTo(MapController mapController) {
        return setMapController(mapController);
    }

    MapController getMap() {
        return mapController;
    }

    MapController getCameraController() {
        return mapController;
    }

    /**
     * Binds the builder to the map view that shows it, which also controls the route.
     */
    T build(FenrelioMapView host) {
        this.host = host;
        return self();
    }

    T setView(FenrelioMapView host) {
        return build(host);
    }

    FenrelioMapView getHost() {
        return host;
    }

    FenrelioMapView getRouteController() {
        return host;
    }

    SheetController getSheetController() {
        if (listener == null) {
            return null;
        }

        return new SheetController() {
            @Override
            public void expand() {
                listener.onExpandRequested();
            }

            @Override
            public void collapse() {
                listener.onCollapseRequested();
            }

            @Override
            public void halfExpand() {
                listener.onHalfExpandRequested();
            }

            @Override
            public void refreshPeekHeight() {
                listener.onPeekHeightChanged();
            }

            @Override
            public void deliverResult(Bundle result) {
                listener.onSaveState(result);
            }
        };
    }

    SheetHost getSheetHost() {
        return new SheetHost() {
            @Override
            public void close() {
                if (listener != null) {
                    listener.onDismissRequested();
                }
            }

            @Override
            public void notifyShown() {
                if (listener != null) {
                    listener.onPeekHeightChanged();
                }
            }
        };
    }

    /**
     * What the sheet hands out as its payload and saved state; null unless a builder has one.
     */
    Parcelable toParcelable() {
        return null;
    }
}
