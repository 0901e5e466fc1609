package com.fenrelio.smart;

/**
 * Every callback defaults to a no-op, so implementers override only what they need.
 */
interface RouteEvents {
    default void onCleared() {

    }

    default void onStepChanged(BaseSheetView view) {

    }

    default void onProgress(BaseSheetView view, float distance) {

    }

    default void onOffRoute(BaseSheetView view) {

    }

    default void onArrived(BaseSheetView view) {

    }

    default void onRerouteNeeded(BaseSheetView view) {

    }
}
