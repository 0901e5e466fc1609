package com.fenrelio.smart;

import java.util.List;

/**
 * Changes of the live objects seen in the live feed.
 */
interface LiveObjectsCallback {
    void onObjectsAppeared(List<LiveObject> liveObjects);

    void onObjectsUpdated(List<LiveObject> liveObjects);

    void onObjectsDisappeared(List<LiveObject> liveObjects);
}
