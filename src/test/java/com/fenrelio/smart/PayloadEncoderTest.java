/*
 * Checks that an encoded payload of two coordinates is 2216 bytes long, and that its trailing
 * double, times eight, gives the byte offset where the latitude sits, with the longitude after it.
 */
package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

public class PayloadEncoderTest {

    private static double readDouble(byte[] data, int at) {
        return ByteBuffer.wrap(data, at, 8).order(ByteOrder.nativeOrder()).getDouble();
    }

    @Test
    public void payloadHoldsTheCoordinatesAtTheIndexItsLastEightBytesGive() {
        for (int i = 0; i < 50; i++) {
            byte[] payload = PayloadEncoder.encode(60.1699, 24.9384);

            assertEquals(2216, payload.length);
            // The trailing double counts 8-byte slots, and the cast truncates the product to a
            // byte offset.
            int pivot = (int) (8 * readDouble(payload, payload.length - 8));
            assertEquals(60.1699, readDouble(payload, pivot), 0);
            assertEquals(24.9384, readDouble(payload, pivot + 8), 0);
        }
    }
}
