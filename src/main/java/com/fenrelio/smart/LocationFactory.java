package com.fenrelio.smart;

/**
 * Creates the SDK's locations. Each one is an EncodedFixLocation, so a coordinate payload can be
 * kept on any fix.
 */
final class LocationFactory {

    private LocationFactory() {
    }

    static SteerLocation create(String provider) {
        return new EncodedFixLocation(provider);
    }

    static SteerLocation create(String provider, double latitude, double longitude, String building, int floor) {
        SteerLocation location = create(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        if (building != null) {
            location.setBuilding(building);
        }
        location.setFloor(floor);
        return location;
    }

    /**
     * The position of a venue feature: its coordinates, building and floor.
     */
    static SteerLocation fromFeature(VenueFeature feature) {
        return create("feature", feature.getLatitude(), feature.getLongitude(), feature.getBuildingRef(), feature.getFloorIndex());
    }
}
