package com.fenrelio.smart;

import androidx.annotation.NonNull;

import org.parceler.Parcel;

/**
 * Task the app starts (SmartMapFragment.startUserTask) to navigate to a map object. The fragment
 * runs it with NavigationTaskRunner, in preview or active navigation per ARGUMENT_NAVIGATION_MODE.
 */
@Parcel
public class NavigationUserTask implements UserTask {

    SmartMapObject destination;

    NavigationUserTask() {
    }

    public NavigationUserTask(@NonNull SmartMapObject destination) {
        this.destination = destination;
    }

    public SmartMapObject getDestination() {
        return destination;
    }

    @Override
    public String toString() {
        return ToStringHelper.format(this, "destination=" + destination);
    }
}
