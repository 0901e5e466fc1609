/*
 * Plugs a coordinate codec into LocationCodec: loading the class registers an instance, and each
 * overridden hook delegates to one helper, with PayloadStore keeping raw bytes, CoordinateDecoder
 * turning a location or bytes into values, PayloadEncoder packing latitude and longitude, and
 * LocationListenerWrapper wrapping listeners.
 */
package com.fenrelio.smart;

/**
 * Encodes and decodes location payloads.
 */
class GeoCodec extends LocationCodec {

    private CoordinateDecoder converter = new CoordinateDecoder();

    static {
        // when loaded, register an instance of this codec
        LocationCodec.register(new GeoCodec());
    }

    /**
     * Private, so the static block's registration is the only instance made here.
     */
    private GeoCodec() {
        super();
    }

    @Override
    protected void store(SteerLocation loc, byte[] data) {
        PayloadStore.write(loc, data);
    }

    @Override
    protected byte[] load(SteerLocation location) {
        return PayloadStore.read(location);
    }

    @Override
    protected double[] loadValues(SteerLocation location) {
        return converter.decodeCoordinates(location);
    }

    @Override
    protected double[] parseValues(byte[] data) {
        return converter.decodeCoordinates(data);
    }

    @Override
    protected byte[] encode(double lat, double lon) {
        return PayloadEncoder.encode(lat, lon);
    }

    @Override
    protected SteerLocationListener transform(SteerLocationListener listener) {
        return LocationListenerWrapper.wrap(listener);
    }
}
