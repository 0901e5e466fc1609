/*
 * Runs the SDK lifecycle through a single process-wide instance. start checks the status, injects
 * credentials if they are missing, and hands off to SdkLoader, whose listener callbacks then drive
 * the status field and the shared list of lifecycle modules. Step 1 has every module create itself
 * and registers a network callback that fans connectivity changes out to the modules only while
 * status is 5. Failures set status -1 and keep the error, and shutdown from status 5 tears the
 * modules down and returns to status 2. The load listener and state observers hear about the
 * loaded config, success and failure.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import com.jaredrummler.android.device.DeviceName;
import com.mapbox.mapboxsdk.Mapbox;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import javax.inject.Inject;

final class FenrelioClient {
  /**
   * Insertion order here is the order in which every lifecycle loop in this class reaches the
   * modules.
   */
  private static final List<SdkLifecycleModule> modules;
  
  /**
   * Values seen here: 0 initially, 3 while loading starts, then each loader step number, 5 when
   * started, 2 after shutdown and -1 after a failure.
   */
  private int status = 0;
  
  private SdkLoadException error = null;
  
  private final StateObservable stateObservable = new StateObservable();
  
  private static FenrelioClient instance;
  
  private Context context;
  
  private LoadListener listener = null;
  
  private ConnectivityManager.NetworkCallback networkCallback = null;
  
  @Inject
  String apiKey;
  
  @Inject
  Integer projectId;
  
  /**
   * Observable.setChanged is protected and notifyObservers delivers nothing unless it was called,
   * so this subclass exposes it for the notify methods below.
   */
  private static final class StateObservable extends Observable {
    void markChanged() {
      super.setChanged();
    }
  }
  
  /**
   * status follows each loader step. Step 1 creates modules and watches the network, unless a
   * failed start already does; shutdown stops watching. Step 5
   * configures modules with the current options, runs the start trigger and reports success.
   */
  private SdkLoader.Listener createLoadListener() {
    return new SdkLoader.Listener() {
        @Override
        public void onStep(int step) {
          FenrelioClient.this.status = step;
          if (step == 1) {
            initializeModules(FenrelioClient.this.context);
            if (FenrelioClient.this.networkCallback == null) {
              FenrelioClient.this.networkCallback = FenrelioClient.this.createNetworkCallback();
              registerNetworkCallback(FenrelioClient.this.context, FenrelioClient.this.networkCallback);
            } 
          } else if (step == 5) {
            SdkConfig config = SdkConfig.getCurrent();
            initModulesWithConfig(FenrelioClient.this.context, config);
            triggerStartAction(FenrelioClient.this.context, config);
            FenrelioClient.this.onStarted();
          } 
        }
        
        @Override
        public void onConfigLoaded(SdkConfig config) {
          warnOldDomains(config);
          FenrelioClient.this.notifyConfigLoaded(config);
        }
        
        @Override
        public void onError(SdkLoadException e) {
          FenrelioClient.this.onStartFailed(e);
        }
      };
  }
  
  /**
   * Only logs; a config whose hosts end in ".com" still loads normally.
   */
  private static void warnOldDomains(SdkConfig config) {
    // The list holds null for the URIs a config may leave out (elevation, geocode).
    for (Uri uri : config.getDomainUris()) {
      if (uri != null && uri.getHost().endsWith(".com"))
        Logger.debug("using old domain: " + uri.toString()); 
    } 
  }
  
  static {
    // Runs once on first use of the class, before the constructor can add any module.
    LibraryLoader.load();
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    modules = new ArrayList<>();
  }
  
  private static void initModulesWithConfig(Context context, SdkConfig config) {
    for (SdkLifecycleModule module : modules)
      module.onConfigure(context, config); 
  }
  
  /**
   * Permissions are requested at start only when the start trigger equals "on_sdk_start" exactly;
   * any other value skips the request here.
   */
  private static void triggerStartAction(Context context, SdkConfig config) {
    if (config.getStartTrigger().compareTo("on_sdk_start") == 0)
      PermissionRequester.checkAndRequestPermissions(context); 
  }
  
  private void releaseModules() {
    for (SdkLifecycleModule module : modules)
      module.onShutdown(); 
  }
  
  /**
   * Reached only through getInstance, so the modules are added once, in the order listed.
   */
  private FenrelioClient() {
    modules.add(CoreModule.create());
    modules.add(new FeatureModule());
    modules.add(SdkInstanceHolder.getInstance());
    modules.add(Progress.create());
    modules.add(NetworkModule.create());
    modules.add(RouteDatabaseModule.create());
    modules.add(ServiceModule.create());
    modules.add(LocationModule.create());
    modules.add(MapModule.create());
    modules.add(new RouteModule());
    modules.add(PreferenceService.getInstance());
  }
  
  /**
   * Creates the instance, and with it the module list, on the first call; later calls return the
   * same object.
   */
  public static FenrelioClient getInstance() {
    if (instance == null)
      instance = new FenrelioClient(); 
    return instance;
  }
  
  private void registerInstance() {
    SdkComponentImpl.create().inject(getInstance());
  }
  
  /**
   * The load listener hears onLoaded once and is then dropped, so a later start needs its own
   * listener. Observers receive the Integer status, which is 5 at this point.
   */
  private void onStarted() {
    Logger.info("[  SDK  ]", "=========== ALL SYSTEMS NOMINAL ============");
    if (this.listener != null) {
      this.listener.onLoaded();
      this.listener = null;
    } 
    this.stateObservable.markChanged();
    this.stateObservable.notifyObservers(Integer.valueOf(this.status));
  }
  
  /**
   * Injection is repeated only while either value is null; once both are set they are kept across
   * restarts.
   */
  private boolean isCredentialsMissing() {
    return (this.apiKey == null || this.projectId == null);
  }
  
  private void detachModules() {
    for (SdkLifecycleModule module : modules)
      module.onDestroy(this.context); 
  }
  
  /**
   * Only acts in status 5. Afterwards status 2 lets start run again, which watches the network
   * again.
   */
  public void shutdown() {
    if (this.status == 5) {
      Logger.info("[SERVICE]", "========== FENRELIO SDK SHUTDOWN ==========");
      // Modules get onDestroy with the context first, then onShutdown.
      detachModules();
      releaseModules();
      ((ConnectivityManager)this.context.getSystemService("connectivity")).unregisterNetworkCallback(this.networkCallback);
      this.networkCallback = null;
      SdkConfig.setCurrent(null);
      Foreground.get().removeAllListeners();
      setStatus(2);
    } 
  }
  
  /**
   * Observers may receive an Integer status, a SdkConfig or an SdkLoadException, so they must
   * check the argument type.
   */
  public Observable getStateObservable() {
    return this.stateObservable;
  }
  
  public int getStatus() {
    return this.status;
  }
  
  /**
   * Creates the Mapbox instance only if none exists yet and, unlike the start path, does not
   * switch to the main thread.
   */
  public static void initMapbox(Context context) {
    if (!Mapbox.hasInstance())
      initMapboxInstance(context); 
  }
  
  /**
   * Keeps the application context, so the singleton does not hold the caller's Context. onFinish
   * fires right after loading is kicked off, not when loading completes, and not when loading has
   * already failed (key or checksum check). A call while loading or started only invokes onStart.
   */
  public void start(Context context, SdkConfig config, LoadListener listener) {
    // Only idle (0), shut-down (2) or failed (-1) states may start.
    if (this.status == 0 || this.status == 2 || this.status == -1) {
      this.context = context.getApplicationContext();
      this.listener = listener;
      if (isCredentialsMissing())
        registerInstance(); 
      // Status 3 is set before loading begins, so a second start during loading takes the else
      // branch.
      setStatus(3);
      // Clears the previous failure so getError reflects only this attempt.
      this.error = null;
      startLoading(context, config, createLoadListener());
      if (listener != null && this.status != -1)
        listener.onFinish(); 
    } else {
      Logger.info("FenrelioClient not restarted. Call stop() first.");
      if (listener != null)
        listener.onStart();
    } 
  }
  
  private void notifyConfigLoaded(SdkConfig config) {
    this.stateObservable.markChanged();
    this.stateObservable.notifyObservers(config);
  }
  
  /**
   * Both callbacks do nothing unless status is 5, so network changes during loading, after a
   * failure or after shutdown never reach the modules.
   */
  private ConnectivityManager.NetworkCallback createNetworkCallback() {
    return new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          if (FenrelioClient.this.status == 5) {
            Logger.info("[NETWORK]", "Network available");
            for (SdkLifecycleModule module : FenrelioClient.modules)
              module.onNetworkAvailable(); 
          } 
        }
        
        @Override
        public void onLost(Network network) {
          if (FenrelioClient.this.status == 5) {
            Logger.info("[NETWORK]", "Network lost");
            for (SdkLifecycleModule module : FenrelioClient.modules)
              module.onNetworkLost(); 
          } 
        }
      };
  }
  
  public SdkLoadException getError() {
    return this.error;
  }
  
  private static void initializeModules(Context context) {
    for (SdkLifecycleModule module : modules)
      module.onCreate(context); 
    Foreground.get(context);
  }
  
  /**
   * From API 24 the callback follows the system default network; on earlier versions it is
   * registered with a request for capability 12.
   */
  private static void registerNetworkCallback(Context context, ConnectivityManager.NetworkCallback callback) {
    ConnectivityManager manager = (ConnectivityManager)context.getSystemService("connectivity");
    if (Build.VERSION.SDK_INT >= 24) {
      manager.registerDefaultNetworkCallback(callback);
    } else {
      NetworkRequest req = (new NetworkRequest.Builder()).addCapability(12).build();
      manager.registerNetworkCallback(req, callback);
    } 
  }
  
  // Mapbox has to be initialized on the main thread
  private void initMapboxOnMainThread(Context context) {
    // From a background thread the init is posted to the main looper and runs later, so it may not
    // have happened yet when SdkLoader starts right after.
    if (DescriptionFormatter.isBackgroundThread()) {
      (new Handler(Looper.getMainLooper())).post(() -> initMapboxInstance(context));
    } else {
      Mapbox.getInstance(context, "");
    } 
  }
  
  private static void initMapboxInstance(Context context) {
    Mapbox.getInstance(context, "");
  }
  
  private void setStatus(int status) {
    this.status = status;
    Logger.debug("[  SDK  ]", "status: " + status + ", " + getInstance());
  }
  
  /**
   * Preferences are initialized before logging reads the flags, and Mapbox is set up before the
   * loader runs. The loader's listener then drives all further state.
   */
  private void startLoading(Context context, SdkConfig config, SdkLoader.Listener loadListener) {
    PrefsStore.getInstance().init(context);
    Logger.logEnvironment(context, StatusFlags.isDebugEnabled(config.getFlags()), true);
    logSdkInfo(context);
    requestDeviceName(context);
    initMapboxOnMainThread(context);
    (new SdkLoader()).start(context, config, loadListener);
  }
  
  private static void logSdkInfo(Context context) {
    Logger.debug("[  SDK  ]", "=============== FENRELIO SDK ==============");
    Logger.debug("[  SDK  ]", "SDK version: " + SdkInfo.getSdkVersion());
    Logger.debug("[  SDK  ]", "SDK version code: " + SdkInfo.getBuildCode());
    Logger.debug("[  SDK  ]", "SDK artifact: " + SdkInfo.getSdkName());
    Logger.debug("[  SDK  ]", "Map SDK version: " + SdkInfo.getMapboxVersion());
    Logger.debug("[  SDK  ]", "process: " + DescriptionFormatter.processName(context));
    Logger.debug("[  SDK  ]", "app version: " + DescriptionFormatter.appVersion(context));
    Logger.debug("[  SDK  ]", "pid: " + android.os.Process.myPid());
    Logger.debug("[  SDK  ]", "API level: " + Build.VERSION.SDK_INT);
    Logger.debug("[  SDK  ]", "network info: " + AgentInfo.getNetworkInfo(context));
    Logger.debug("[  SDK  ]", "architecture info: " + Build.CPU_ABI);
  }
  
  /**
   * The result arrives through logDeviceInfo. A lookup that yields no info logs nothing and its
   * error is dropped.
   */
  private static void requestDeviceName(Context context) {
    DeviceName.with(context).request(FenrelioClient::logDeviceInfo);
  }
  
  private static void logDeviceInfo(DeviceName.DeviceInfo info, Exception error) {
    if (info != null) {
      Logger.info("[ PHONE ]", "Device info:");
      Logger.info("[ PHONE ]", "... manufacturer: " + Build.MANUFACTURER);
      Logger.info("[ PHONE ]", "... market name: " + info.marketName);
      Logger.info("[ PHONE ]", "... model: " + info.model);
      Logger.info("[ PHONE ]", "... code name: " + info.codename);
      Logger.info("[ PHONE ]", "... device name: " + info.getName());
      Logger.info("[ PHONE ]", "... id: " + DescriptionFormatter.deviceId());
    } 
  }
  
  /**
   * Status and error are set before anyone is notified, so a listener or observer calling
   * getStatus or getError sees -1 and this exception. Unlike on success, the listener is kept.
   */
  private void onStartFailed(SdkLoadException e) {
    Logger.warn("=================== ERROR ==================");
    Logger.warn("Fenrelio SDK FAILED to start:" + e);
    Logger.warn("(ง⌐□ل͜□)ง");
    Logger.info(e);
    setStatus(-1);
    this.error = e;
    if (this.listener != null)
      this.listener.onError(e); 
    this.stateObservable.markChanged();
    this.stateObservable.notifyObservers(e);
  }
}
