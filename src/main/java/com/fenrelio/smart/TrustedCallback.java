package com.fenrelio.smart;

/**
 * Marks the SDK's own location listeners. While the token carries a checksum claim, only these
 * may request locations.
 */
interface TrustedCallback extends SteerLocationListener {
}
