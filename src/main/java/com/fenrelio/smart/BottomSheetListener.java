/*
 * Bottom sheet lifecycle and slide callbacks; each has an empty default body, so implementers
 * override only the events they need.
 */
package com.fenrelio.smart;

interface BottomSheetListener {
    default void onHidden() {

    }

    default void onOpened(BaseSheetView view) {

    }

    default void onSlide(BaseSheetView view, float distance) {

    }

    default void onAttached(BaseSheetView view) {

    }

    default void onExpanded(BaseSheetView view) {

    }

    default void onCollapsed(BaseSheetView view) {

    }
}
