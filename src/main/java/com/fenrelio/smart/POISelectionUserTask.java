package com.fenrelio.smart;

import androidx.annotation.Nullable;

import org.parceler.Parcel;

/**
 * Task the app starts (SmartMapFragment.startUserTask) to let the user pick a place on the map.
 * PoiTaskRunner runs it: the next tap on a map object selects it and the task answers COMPLETED,
 * after which getSelection() holds the object.
 */
@Parcel
public class POISelectionUserTask implements UserTask {

    SmartMapObject selection = null;

    public POISelectionUserTask() {
    }

    /**
     * @return the object the user picked, null until the task is COMPLETED
     */
    public @Nullable SmartMapObject getSelection() {
        return selection;
    }

    void setSelection(SmartMapObject selection) {
        this.selection = selection;
    }

    @Override
    public String toString() {
        return ToStringHelper.format(this, "selection=" + selection);
    }
}
