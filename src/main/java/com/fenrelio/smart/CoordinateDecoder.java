/*
 * Reads a latitude/longitude pair out of a packed byte payload, taken either from an
 * EncodedFixLocation or passed in directly. Both decodeCoordinates overloads read the trailing
 * double as a position counted in doubles and multiply it by 8 to get a byte offset. They then
 * read two consecutive native-order doubles starting at that offset.
 */
package com.fenrelio.smart;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class CoordinateDecoder {
  /**
   * Reads the first 8 bytes as a double in the device's native byte order, so the payload bytes
   * have to be laid out in that same order.
   */
  private static double readDouble(byte[] bytes) {
    ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
    return buffer.getDouble();
  }
  
  double[] decodeCoordinates(SteerLocation location) {
    double[] coordinates = new double[2];
    // Any SteerLocation that is not an EncodedFixLocation falls through and returns {0, 0}.
    if (location instanceof EncodedFixLocation) {
      byte[] encodedCoordinates = ((EncodedFixLocation)location).getPayload();
      if (encodedCoordinates != null) {
        // The last 8 bytes hold the index (in doubles) of the latitude/longitude pair
        byte[] pivotArray = Arrays.copyOfRange(encodedCoordinates, encodedCoordinates.length - 8, encodedCoordinates.length);
        // A trailing value of 2.0 gives pivot 16, so latitude comes from bytes 16–23 and longitude
        // from bytes 24–31. Any fraction is truncated by the int cast.
        int pivot = (int)(8.0D * readDouble(pivotArray));
        byte[] latArray = Arrays.copyOfRange(encodedCoordinates, pivot, pivot + 8);
        byte[] lonArray = Arrays.copyOfRange(encodedCoordinates, pivot + 8, pivot + 16);
        coordinates[0] = readDouble(latArray);
        coordinates[1] = readDouble(lonArray);
      } else {
        coordinates[0] = location.getLatitude();
        coordinates[1] = location.getLongitude();
      } 
    } 
    return coordinates;
  }
  
  double[] decodeCoordinates(byte[] encodedCoordinates) {
    double[] coordinates = new double[2];
    if (encodedCoordinates != null) {
      byte[] pivotArray = Arrays.copyOfRange(encodedCoordinates, encodedCoordinates.length - 8, encodedCoordinates.length);
      int pivot = (int)(8.0D * readDouble(pivotArray));
      byte[] latArray = Arrays.copyOfRange(encodedCoordinates, pivot, pivot + 8);
      byte[] lonArray = Arrays.copyOfRange(encodedCoordinates, pivot + 8, pivot + 16);
      coordinates[0] = readDouble(latArray);
      coordinates[1] = readDouble(lonArray);
    } 
    return coordinates;
  }
}
