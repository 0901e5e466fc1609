package com.fenrelio.smart;

import java.util.List;

/**
 * Answer of LiveService.getOccupancies, on the main thread.
 */
interface OccupancyCallback {

    void onSuccess(List<Occupancy> occupancies);

    void onError(String message);
}
