package com.fenrelio.smart;

/**
 * Task the map starts itself when the user selects an object: show the item, and navigate to it
 * when asked.
 */
final class InternalUserTask implements UserTask {
    private final SmartMapObject object;
    private final PersonMarker item;

    InternalUserTask(SmartMapObject object, PersonMarker item) {
        this.object = object;
        this.item = item;
    }

    /**
     * @return the selected map object, whose marker belongs to this task
     */
    SmartMapObject getId() {
        return object;
    }

    PersonMarker getItem() {
        return item;
    }

    @Override
    public String toString() {
        return ToStringHelper.format(this, "object=" + object);
    }
}
