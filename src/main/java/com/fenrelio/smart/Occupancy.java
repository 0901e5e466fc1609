package com.fenrelio.smart;

/**
 * Occupancy of one room of the live feed: the room's reference and its status, e.g. "free".
 */
final class Occupancy {

    private final String id;
    private final String status;

    Occupancy(String id, String status) {
        this.id = id;
        this.status = status;
    }

    String getId() {
        return id;
    }

    String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "Occupancy{id=" + id + ", status=" + status + "}";
    }
}
