package com.fenrelio.smart;

/**
 * Keeps a location's encoded coordinate payload on the location itself (EncodedFixLocation).
 * Other SteerLocation types keep none.
 */
final class PayloadStore {

    private PayloadStore() {
    }

    static void write(SteerLocation location, byte[] data) {
        if (location instanceof EncodedFixLocation) {
            ((EncodedFixLocation) location).setPayload(data);
        }
    }

    /**
     * The stored payload, or null when there is none.
     */
    static byte[] read(SteerLocation location) {
        if (location instanceof EncodedFixLocation) {
            return ((EncodedFixLocation) location).getPayload();
        }
        return null;
    }
}
