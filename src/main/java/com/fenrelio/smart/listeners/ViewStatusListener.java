package com.fenrelio.smart.listeners;

import com.fenrelio.smart.SmartMapObject;

/**
 * View events of the map screen: the view shown (MAP_ONLY, NAVIGATION_VIEW, ERROR_VIEW,
 * SEARCH_VIEW, CARD_VIEW, SETTINGS_VIEW or INVALID) and the bottom sheet state (0 to 3).
 */
public interface ViewStatusListener {
    default void onViewStatusChanged(String viewStatus, SmartMapObject payload) {
    }

    default void onBottomSheetStateChanged(int state) {
    }
}
