/*
 * Places two coordinates in a 2216-byte buffer filled with random bytes. A random slot index from
 * 0 to 274 decides where they go: latitude at byte 8·index and longitude in the next 8 bytes, both
 * as native-order doubles. The index itself is widened to a double and written into the last 8
 * bytes.
 */
package com.fenrelio.smart;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

class PayloadEncoder {
    private static final Random random = new Random();

    static byte[] encode(double lat, double lng) {
        byte[] buffer = new byte[2216];
        random.nextBytes(buffer);

        int offset = random.nextInt(275);
        byte[] offsetBuffer = toBytes(offset);
        byte[] latBuffer = toBytes(lat);
        byte[] lngBuffer = toBytes(lng);

        buffer = copyInto(buffer, buffer.length - 8, offsetBuffer);
        // With index 274, latitude fills bytes 2192–2199 and longitude 2200–2207, just before the
        // index at 2208.
        buffer = copyInto(buffer, 8 * offset, latBuffer);
        buffer = copyInto(buffer, 8 * (offset + 1), lngBuffer);
        return buffer;
    }

    private static byte[] copyInto(byte[] target, int offset, byte[] payload) {
        for (int i = 0; i < payload.length; i++) {
            target[i + offset] = payload[i];
        }
        return target;
    }

    private static byte[] toBytes(double value) {
        ByteBuffer buffer = ByteBuffer.allocate(Double.BYTES).order(ByteOrder.nativeOrder());
        buffer.putDouble(value);
        return buffer.array();
    }
}
