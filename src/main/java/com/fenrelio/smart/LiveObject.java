package com.fenrelio.smart;

/**
 * One live object (a person of the live feed) as reported to the map's live object callback.
 */
final class LiveObject {

    private final String id;
    private final String name;
    private final String status;

    LiveObject(String id, String name, String status) {
        this.id = id;
        this.name = name;
        this.status = status;
    }

    String getId() { return id; }

    String getName() { return name; }

    String getStatus() { return status; }

    boolean sameAs(LiveObject other) {
        return other != null && id.equals(other.id)
                && String.valueOf(name).equals(String.valueOf(other.name))
                && String.valueOf(status).equals(String.valueOf(other.status));
    }
}
