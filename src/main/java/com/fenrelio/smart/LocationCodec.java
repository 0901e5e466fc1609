package com.fenrelio.smart;

/**
 * Keeps and reads the encoded coordinate payload of locations (the 2216-byte format of
 * PayloadEncoder) and wraps location listeners. GeoCodec is the implementation; it registers
 * itself when its class is loaded. The public methods are the facade the SDK calls through
 * getInstance().
 */
abstract class LocationCodec {

    private static LocationCodec instance;

    static void register(LocationCodec codec) {
        instance = codec;
    }

    /**
     * Loads GeoCodec when no codec is registered yet.
     */
    static LocationCodec getInstance() {
        if (instance == null) {
            try {
                Class.forName(GeoCodec.class.getName(), true, GeoCodec.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                Logger.logException(e);
            }
        }
        return instance;
    }

    protected abstract void store(SteerLocation location, byte[] data);

    protected abstract byte[] load(SteerLocation location);

    protected abstract double[] loadValues(SteerLocation location);

    protected abstract double[] parseValues(byte[] data);

    protected abstract byte[] encode(double lat, double lon);

    protected abstract SteerLocationListener transform(SteerLocationListener listener);

    /**
     * The payload kept for the location; empty when there is none.
     */
    byte[] findCoordinates(SteerLocation location) {
        byte[] data = load(location);
        return data != null ? data : new byte[0];
    }

    void storeCoordinates(SteerLocation location, byte[] data) {
        store(location, data);
    }

    byte[] buildCoordinates(double lat, double lon) {
        return encode(lat, lon);
    }

    /**
     * {lat, lon} decoded from the payload kept for the location, or from the location itself.
     */
    double[] computeCoordinates(SteerLocation location) {
        byte[] data = findCoordinates(location);
        return data.length > 0 ? parseValues(data) : loadValues(location);
    }

    SteerLocationListener wrap(SteerLocationListener listener) {
        return transform(listener);
    }
}
