package com.fenrelio.smart;

import java.util.UUID;

/**
 * Immutable geofence. A null requestId is replaced by a random UUID, so every instance has an id.
 */
final class Geofence implements Geofence3 {
  private final double latitude;
  private final double longitude;
  private final float radius;
  private final long expiration;
  private final int transitionTypes;
  private final String requestId;
  private final int priority;
  private final int initialTrigger;
  private final String info;

  Geofence(
      double latitude,
      double longitude,
      float radius,
      long expiration,
      int transitionTypes,
      int notificationResponsiveness,
      String requestId,
      int priority,
      int initialTrigger,
      String info) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.radius = radius;
    this.expiration = expiration;
    this.transitionTypes = transitionTypes;
    this.requestId = requestId != null ? requestId : UUID.randomUUID().toString();
    this.priority = priority;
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

  int getTransitionTypes() {
    return transitionTypes;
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
    return requestId;
  }

  @Override
  public String getInfo() {
    return this.info;
  }

  @Override
  public int getPriority() {
    return priority;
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
