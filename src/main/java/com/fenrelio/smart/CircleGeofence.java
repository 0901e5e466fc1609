/*
 * Stores a circular region's center, radius, expiration, loiter delay, transition types, initial
 * trigger and an info string, all fixed at construction. Request id, info, transition types and
 * the enabled flag come through the Geofence interface; the other values have package-private
 * getters.
 */
package com.fenrelio.smart;

import java.util.UUID;

/**
 * Immutable geofence. A null requestId is replaced by a random UUID, so every instance has an id.
 */
final class CircleGeofence implements Geofence {
  private final double latitude;
  private final double longitude;
  private final float radius;
  private final long expiration;
  private final int loiterDelay;
  private final String requestId;
  private final int transitionTypes;
  private final int initialTrigger;
  private final String info;

  /**
   * Arguments are stored as given, without range checks, so a negative radius or an out-of-range
   * latitude is kept unchanged.
   */
  CircleGeofence(
      double latitude,
      double longitude,
      float radius,
      long expiration,
      int loiterDelay,
      int notificationResponsiveness,
      String requestId,
      int transitionTypes,
      int initialTrigger,
      String info) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.radius = radius;
    this.expiration = expiration;
    this.loiterDelay = loiterDelay;
    // Each null id gets a fresh UUID, so two geofences built with a null id end up with different
    // ids.
    this.requestId = requestId != null ? requestId : UUID.randomUUID().toString();
    this.transitionTypes = transitionTypes;
    this.initialTrigger = initialTrigger;
    this.info = info;
  }

  long getExpiration() {
    return expiration;
  }

  int getInitialTrigger() {
    return initialTrigger;
  }

  double getLatitude() {
    return latitude;
  }

  int getLoiterDelay() {
    return loiterDelay;
  }

  double getLongitude() {
    return longitude;
  }

  float getRadius() {
    return radius;
  }

  /**
   * Returns false for every instance.
   */
  @Override
  public boolean isEnabled() {
    return false;
  }

  @Override
  public String getRequestId() {
    // Never null, because the constructor replaces a null id.
    return requestId;
  }

  @Override
  public String getInfo() {
    return this.info;
  }

  @Override
  public int getTransitionTypes() {
    return transitionTypes;
  }

  /**
   * Only requestId and info are printed; coordinates and radius are left out.
   */
  @Override
  public String toString() {
    return ToStringHelper.describe(
        "Geofence", this, new String[] {"requestId=" + requestId, "info=" + info});
  }
}
