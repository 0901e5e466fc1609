// Stand-in for the Mapbox Maps SDK class Annotation: something added to the map with an id.
package com.mapbox.mapboxsdk.annotations;

public abstract class Annotation {

    private long id = -1;

    protected Annotation() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
