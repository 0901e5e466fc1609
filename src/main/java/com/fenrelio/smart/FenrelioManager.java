/*
 * Wraps a GeofenceMonitor as a process-wide geofence service. It starts the monitor on
 * construction and forwards geofence and listener calls to it. It also pauses or resumes the
 * monitor's location listening when local broadcasts announce a location provider change. Public
 * addGeofence, addListener and findGeofences first consult IntegrityChecks and throw
 * UnauthorizedApiAccessRuntimeException when a checksum token is present and no suspicious frame
 * is reported. The package-private registerGeofence and queryGeofences skip that check.
 */
package com.fenrelio.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

final class FenrelioManager {
  private static FenrelioManager instance;
  private BroadcastReceiver providerReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_WILL_CHANGE")) {
        FenrelioManager.this.locationEngine.stopListening();
      } else if (intent.getAction().equals("com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_CHANGED")) {
        FenrelioManager.this.locationEngine.startListening();
      }

    }
  };
  private GeofenceMonitor locationEngine;

  public FenrelioManager(Context context, String apiKey) {
    this.locationEngine = new GeofenceMonitor(context, apiKey);
    this.locationEngine.start();
    this.registerReceivers(context);
  }

  /**
   * Each action gets its own IntentFilter, but both deliver to the same receiver, which tells them
   * apart by action.
   */
  private void registerReceivers(Context context) {
    LocalBroadcastManager.getInstance(context).registerReceiver(this.providerReceiver, new IntentFilter("com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_WILL_CHANGE"));
    LocalBroadcastManager.getInstance(context).registerReceiver(this.providerReceiver, new IntentFilter("com.fenrelio.sdk.STATUS_LOCATION_PROVIDER_CHANGED"));
  }

  public void stop() {
    this.locationEngine.unregisterAll();
  }

  void applyConfig(SdkConfig options) {
    this.locationEngine.setLocationSource(options);
  }

  /**
   * The shared instance is created on the first call with a null API key; later calls ignore the
   * context passed in.
   */
  public static FenrelioManager getInstance(Context context) {
    if (instance == null) {
      instance = new FenrelioManager(context, null);
    }

    return instance;
  }

  public void removeListener(GeofenceListener listener) {
    this.locationEngine.removeListener(listener);
  }

  void registerGeofence(Geofence geofence) {
    this.locationEngine.addGeofence(geofence);
  }

  public List<Geofence> findGeofences(SteerLocation location) {
    if (IntegrityChecks.hasChecksumToken() && !IntegrityChecks.hasSuspiciousFrame()) {
      throw new UnauthorizedApiAccessRuntimeException();
    } else {
      return this.queryGeofences(location);
    }
  }

  public void addListener(GeofenceListener listener) {
    if (IntegrityChecks.hasChecksumToken() && !IntegrityChecks.hasSuspiciousFrame()) {
      throw new UnauthorizedApiAccessRuntimeException();
    } else {
      this.locationEngine.addListenerDeferred(listener);
    }
  }

  void start() {
    this.locationEngine.clearAll();
  }

  public void addGeofence(Geofence geofence) {
    if (IntegrityChecks.hasChecksumToken() && !IntegrityChecks.hasSuspiciousFrame()) {
      // Only addGeofence also reports the rejection through Logger before throwing.
      Logger.reportUnauthorized();
      throw new UnauthorizedApiAccessRuntimeException();
    } else {
      this.registerGeofence(geofence);
    }
  }

  public void removeGeofence(String requestId) {
    this.locationEngine.removeGeofence(requestId);
  }

  List<Geofence> queryGeofences(SteerLocation location) {
    return this.locationEngine.getGeofencesAt(location);
  }

  public List<Geofence> getAllGeofences() {
    return this.locationEngine.getAllGeofences();
  }

  void setBeaconState(String key, int scan) {
    this.locationEngine.setBeaconState(key, scan);
  }

  static {
    // Runs once when the class is initialized, before the constructor or getInstance can run.
    LibraryLoader.load();
  }
}
