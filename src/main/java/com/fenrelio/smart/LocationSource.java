/*
 * Turns the positioning engine's output into location callbacks for registered listeners, and
 * starts or stops positioning as listeners come and go. configure attaches a Bluetooth scanner to
 * the engine and starts the location store. The first addCallback, or configure with listeners
 * already present, then starts the orientation sensor, bundle watcher and scanner once the store
 * is ready. Valid fixes get their building and floor set and are delivered on the main thread,
 * while a one-second poll of the location store repeats until positioning stops. Removing the last
 * listener, or calling stop, tears positioning down.
 */
package com.fenrelio.smart;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class LocationSource extends GuideListener implements HealthMonitor.Reportable {
  /**
   * 0 means no valid fix yet; describe and toString print "NaN" in that case.
   */
  private long lastLocationTime = 0L;
  
  private final BundleWatcher bundleWatcher;
  
  private OptionsSetter positioningOptions;
  
  private ScannerControl scanner;
  
  private boolean started = false;
  
  private ScanResultListener scanCallback;
  
  private SdkConfig config;
  
  private Context context;
  
  private OrientationSensor orientationSensor;
  
  private Runnable pollTask;
  
  /**
   * Main-looper handler for polls and listener delivery. stopPositioning clears every pending task
   * on it, including deliveries already queued.
   */
  private Handler handler = new Handler(Looper.getMainLooper());
  
  /**
   * LinkedHashSet keeps listeners in registration order and ignores a second add of the same
   * listener.
   */
  private Set<SteerLocationListener> callbacks = new LinkedHashSet<>();
  
  /**
   * Holds the source weakly so a pending poll does not keep it alive; once the source is
   * collected, the chain of polls ends.
   */
  private static class PollTask implements Runnable {
    private final WeakReference<LocationSource> owner;
    
    private PollTask(LocationSource source) {
      this.owner = new WeakReference<>(source);
    }
    
    @Override
    public void run() {
      LocationSource source = owner.get();
      if (source != null) {
        LocationStore.getInstance().poll();
        source.schedulePoll();
      } 
    }
  }
  
  private void notifyCallbacksStopped() {
    for (SteerLocationListener cb : callbacks)
      cb.onLocationDue(); 
  }
  
  /**
   * The options and the engine are registered with LocationStore here, once, before any start.
   */
  LocationSource(Context context) {
    this.context = context;
    BeaconReporter lowLevelGuide = new LowLevelGuide();
    lowLevelGuide.initialize();
    this.orientationSensor = new OrientationSensor();
    this.positioningOptions = new PositioningOptions(context, this.orientationSensor);
    LocationStore.register(this.positioningOptions);
    LocationStore.register(lowLevelGuide);
    this.bundleWatcher = new BundleWatcher(context);
    // Each loaded bundle reapplies the positioning options and restarts the poll timer.
    this.bundleWatcher.setCallback(new GuideListener() {
          @Override
          public void onLoaded(File file, String err) {
            LocationSource.this.positioningOptions.applyOptions();
            LocationSource.this.schedulePoll();
          }
        });
    // Forwards raw BLE scan data to the positioning engine
    this.scanCallback = new ScanResultListener() {
        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
          lowLevelGuide.scanBeacon(device.getAddress(), scanRecord, rssi, timestampNanos);
        }
        
        @Override
        public void onScanResults(List<ScanResult> results) {
          lowLevelGuide.onScanResults(results);
        }
      };
    // Routes the engine's onLocation and onBeaconMatch to this object.
    lowLevelGuide.addListener(this);
    this.pollTask = new PollTask(this);
  }
  
  /**
   * Removing first keeps at most one poll pending, so repeated calls reset the one-second delay
   * instead of stacking polls.
   */
  private void schedulePoll() {
    this.handler.removeCallbacks(this.pollTask);
    this.handler.postDelayed(this.pollTask, 1000L);
  }
  
  /**
   * Guarded by started, so a second call does nothing.
   */
  private void stopPositioning() {
    if (this.started) {
      this.handler.removeCallbacksAndMessages(null);
      this.bundleWatcher.stop();
      this.orientationSensor.unregisterAll(this.context);
      if (this.scanner != null)
        this.scanner.destroy(); 
      this.started = false;
    } 
  }
  
  /**
   * Stops health reporting, detaches the scan listener and stops the store before tearing
   * positioning down. Registered listeners are kept, so a later configure or addCallback can
   * resume for them.
   */
  void stop() {
    HealthMonitor.unregister(this);
    if (this.scanner != null)
      this.scanner.removeListener(this.scanCallback); 
    LocationStore.getInstance().stop();
    stopPositioning();
  }
  
  @Override
  public String describe() {
    return DescriptionFormatter.describe("IpsLocationSource", this, new String[] { "isStarted=" + this.started, "callbacks=" + this.callbacks
          .size(), "last=" + ((this.lastLocationTime != 0L) ? DescriptionFormatter.formatTime(this.lastLocationTime) : "NaN") });
  }
  
  @Override
  public String toString() {
    return DescriptionFormatter.describe(this, new String[] { "isStarted=" + this.started, "callbacks=" + this.callbacks
          .size(), "last=" + ((this.lastLocationTime != 0L) ? DescriptionFormatter.formatTime(this.lastLocationTime) : "NaN") });
  }
  
  /**
   * Positioning starts here only if listeners were added before configuration; otherwise the first
   * addCallback starts it.
   */
  void configure(SdkConfig config) {
    this.config = config;
    if (StatusFlags.isMonitoringEnabled(config.getFlags()))
      HealthMonitor.register(this); 
    this.scanner = createScanner(this.context, config);
    if (this.scanner != null)
      this.scanner.addListener(this.scanCallback); 
    LocationStore.getInstance().start();
    if (!this.callbacks.isEmpty())
      startPositioning(config); 
  }
  
  boolean isStarted() {
    return this.started;
  }
  
  /**
   * When the store is not ready, a warning is logged and nothing retries until the next
   * addCallback or configure.
   */
  private void startPositioning(SdkConfig config) {
    if (!this.started)
      if (LocationStore.getInstance().isReady()) {
        Logger.info("[  IPS  ]", "Positioning wakes up");
        this.started = true;
        // Clears any earlier sensor registration before starting the sensor again.
        this.orientationSensor.unregisterAll(this.context);
        this.orientationSensor.start(this.context);
        this.bundleWatcher.start(config);
        if (this.scanner != null)
          this.scanner.start(); 
        // Polling starts right away only when a building is already known; otherwise a bundle load
        // starts it.
        if (!this.bundleWatcher.getBuildingState().equals("no-building"))
          schedulePoll(); 
      } else {
        Logger.warn("Positioning not started");
      }  
  }
  
  private void notifyLocationChanged(SteerLocation l) {
    for (SteerLocationListener call : this.callbacks)
      call.onLocationChanged(l); 
  }
  
  /**
   * Returns null when Bluetooth is unavailable. The BLE scanner flag selects BleScanner over the
   * controller's default source.
   */
  private static ScannerControl createScanner(Context context, SdkConfig config) {
    // Returns null when Bluetooth is unavailable; otherwise the BLE scanner flag selects
    // BleScanner over the controller's default scanner.
    if (!BluetoothController.isAvailable(context))
      return null; 
    if (StatusFlags.isBleScannerEnabled(config.getFlags()))
      return new BleScanner(context); 
    return BluetoothController.create(context);
  }
  
  /**
   * Positioning stops only when the set becomes empty; removing an unknown listener from an empty
   * set still calls stopPositioning, which then does nothing.
   */
  public void removeCallback(SteerLocationListener callback) {
    this.callbacks.remove(callback);
    if (this.callbacks.isEmpty()) {
      Logger.info("[  IPS  ]", "Positioning goes to sleep, so boring... zzZzzz");
      stopPositioning();
    } 
  }
  
  // Floor is derived from the altitude in steps of 3.0
  private void applyFloor(SteerLocation l) {
    l.setBuilding(this.bundleWatcher.getBuildingState());
    // An altitude of 7.5 gives floor 2; the cast truncates toward zero, so -2.0 gives floor 0.
    l.setFloor((int)(l.getAltitude() / 3.0D));
  }
  
  /**
   * event[0] is the beacon id and event[1] its use, which may be null. Only "beaconfence" events
   * are forwarded, with sourceType plus the options' RSSI correction when one is known. A null
   * event or missing notifier is ignored.
   */
  @Override
  public void onBeaconMatch(String[] event, int sourceType) {
    if (event != null) {
      String mac = event[0];
      if ("beaconfence".equals(event[1])) {
        BeaconFenceNotifier notifier = BeaconFenceNotifier.getInstance();
        int correction = this.positioningOptions.getRssiCorrection();
        if (notifier != null)
          notifier.onBeaconFenceEvent(this.context, mac, correction != Integer.MIN_VALUE ? sourceType + correction : sourceType); 
      } 
    } 
  }
  
  /**
   * Uses the stored config, which is null until configure has run.
   */
  public void addCallback(SteerLocationListener callback) {
    this.callbacks.add(callback);
    startPositioning(this.config);
  }
  
  @Override
  public void onLocation(SteerLocation l) {
    // Invalid fixes are dropped; listeners hear onLocationDue only when Bluetooth debugging is on.
    if (!l.isValid()) {
      if (BluetoothController.isDebugEnabled()) {
        Logger.info("[BLUEDOT]", "Bogus Indoor Location: " + this.scanner);
        this.handler.post(() -> notifyCallbacksStopped());
      } 
      return;
    } 
    applyFloor(l);
    this.lastLocationTime = System.currentTimeMillis();
    // The timestamp records when the fix was received, while delivery to listeners happens later
    // on the main thread.
    this.handler.post(() -> notifyLocationChanged(l));
  }
  
  /**
   * Calling stop first tears down any running positioning before registering with the store and
   * refreshing it.
   */
  void start() {
    stop();
    LocationStore.getInstance().register(this);
    LocationStore.getInstance().refresh();
  }
}
