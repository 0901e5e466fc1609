/*
 * Boots the SDK from a signed token and drives live login and logout. Each start overload checks
 * the token's signature against an RSA public key and pulls out its client_token claim. doStart
 * then builds an SdkConfig and starts FenrelioClient, unless the same token is already current.
 * Live calls made while the client status is not 5 are queued and replayed once the client reports
 * it has loaded. When the client finishes, dependencies are injected, the geofence manager is
 * initialised, and the current SdkConfig is applied or awaited through the client's state
 * observable. Live outcomes are sent as local broadcasts of the two action strings.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the Smart SDK.
 *
 */
public final class SmartSDK {

    /**
     * Actions of the local broadcasts sent after each live login or logout outcome;
     * package-private so code in this package can register receivers for them.
     */
    static final String BROADCAST_LIVE_LOGIN = "com.fenrelio.smart.BROADCAST_LIVE_LOGIN";
    static final String BROADCAST_LIVE_LOGOUT = "com.fenrelio.smart.BROADCAST_LIVE_LOGOUT";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static SmartSDK instance;

    /**
     * Bound to the main looper, so SdkConfig updates from the core observable are applied on the
     * main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Live calls queued while the client status is not 5; null when nothing is queued, created on
     * the first add and reset to null after runPendingTasks has run them.
     */
    private @Nullable List<Runnable> pendingTasks = null;

    /**
     * Filled by inject() only while it is still null, then passed to SmartGeofenceManager.init.
     */
    @Inject RouteRequester routeRequester;
    /**
     * The observable currently watched and its observer, kept so observeCoreSdk can detach the old
     * observer before attaching a new one.
     */
    private Observable coreSdkObservable;
    private Observer coreSdkObserver;

    private SmartSDK() {}

    /**
     * Returns the Smart SDK object
     *
     * @return instance of SmartSDK
     */
    public static SmartSDK getInstance() {
        if (instance == null) {
            instance = new SmartSDK();
        }
        return instance;
    }

    /**
     * Get the list of current versions
     *
     * @return JSONObject containing the current versions
     */
    public static JSONObject getVersions() {
        // A JSONException is only printed, so the returned object can lack one or both version
        // keys.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("smartSDKVersion", SdkInfo.getSdkVersion());
            jsonObject.put("mapboxSDKVersion", SdkInfo.getMapboxVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Set Language for Smart SDK
     *
     * @param language  language code
     */
    public void setLanguage(final String language) {
        PreferenceService.setLanguage(language);
    }

    /**
     * Used to initialize Smart SDK
     *
     * @param context   Context
     */
    public void start(@NonNull final Context context, @NonNull final String token) {
        String clientToken = validateJWS(token);
        // validateJWS returns null on a bad signature, a parse failure or an unusable key, so each
        // overload rejects such a token before any config is built.
        if (clientToken == null) {
            throw new UnauthorizedApiAccessRuntimeException("Invalid API key. Contact support@vendor.example.");
        }

        doStart(context, clientToken, SdkConfig.newBuilder(context));
    }

    /**
     * Used to initialize Smart SDK using local configuration file.
     * Provides more options for developers to apply configuration for smart sdk.
     *
     * @param context   Context
     */
    public void start(@NonNull final Context context, @NonNull final String token, @NonNull final File configFile) {
        String clientToken = validateJWS(token);
        if (clientToken == null) {
            throw new UnauthorizedApiAccessRuntimeException("Invalid API key. Contact support@vendor.example.");
        }

        // Config is read from the given file, and the file's own name is passed as the config
        // name.
        doStart(context, clientToken, SdkConfig.newBuilderFromFile(configFile, configFile.getName()));
    }

    /**
     * Used to initialize Smart SDK using local configuration text.
     * Provides more options for developers to apply configuration for smart sdk.
     * This builds a local configuration file for smart sdk used.
     *
     * @param context   Context
     */
    public void start(@NonNull final Context context, @NonNull final String token, @NonNull String defaultConfig) {
        String clientToken = validateJWS(token);
        if (clientToken == null) {
            throw new UnauthorizedApiAccessRuntimeException("Invalid API key. Contact support@vendor.example.");
        }
        // The text is written into the cache directory for this client token, under the name from
        // getConfigFileName, and that file is then loaded the same way as in the File overload.
        File baseCacheDir = FileServices.getCacheDir(context, clientToken, null);
        File defaultConfigFile = new File(baseCacheDir + File.separator + getConfigFileName(clientToken));
        FileUtils.writeText(defaultConfigFile,defaultConfig);
        // start with new file
        doStart(context, clientToken, SdkConfig.newBuilderFromFile(defaultConfigFile, defaultConfigFile.getName()));
    }

    /**
     * Reads an asset file as text
     *
     * @param context   the context to read asset
     * @param assetFile the asset file name
     * @return contents of the asset file
     */
    public static String readAsset(@NonNull Context context, @NonNull String assetFile) {
        return JsonFileLoader.readAssetText(context.getAssets(), assetFile);
    }

    /**
     * DEPRECATED
     * Initiate connection to the live service and logins the user.
     *
     * @param json  is null to stop live service; otherwise pass live config data for using live services.
     */
    @Deprecated
    public void setLiveConfiguration(@NonNull final Context context, @Nullable final JSONObject json) {
        // A null json stops the live service and broadcasts logout; otherwise the config is shown
        // now when status is 5, or queued until the client loads.
        if (json != null) {
            if (FenrelioClient.getInstance().getStatus() == 5) {
                showLiveContent(context, SdkConfig.getCurrent(), json);
            } else {
                // The queued lambda reads SdkConfig.getCurrent when it runs, not when it is
                // queued.
                addPendingTask(() -> showLiveConfig(context, json));
            }
        } else {
            stopLiveService(context);
        }
    }

    /**
     * Initiate connection to the live service and logins the user.
     *
     * @param json live configuration data
     */
    public void loginToLive(@NonNull final Context context, @Nullable final JSONObject json) {
        // A null json is ignored; when status is 5 the login runs now, otherwise it waits in
        // pendingTasks and uses the config that is current at replay time.
        if (json != null) {
            if (FenrelioClient.getInstance().getStatus() == 5) {
                doLogin(context, SdkConfig.getCurrent(), json);
            } else {
                addPendingTask(() -> loginWithConfig(context, json));
            }
        }
    }

    /**
     * Logouts the user from the live service.
     */
    public void logoutFromLive(@NonNull final Context context) {
        if (FenrelioClient.getInstance().getStatus() == 5) {
            doLogout(context);
        } else {
            // Queued like the login path, and replayed only from onLoaded.
            addPendingTask(() -> logoutLive(context));
        }
    }

    /**
     * Unchecked cast; onCoreSdkChanged checks with instanceof before passing the value here.
     */
    private static void applySdkConfig(Object object) {
        SmartGeofenceManager.setSdkConfig((SdkConfig) object);
    }

    private static String validateJWS(@NonNull final String token) {
        PublicKey publicKey = createPublicKey(com.fenrelio.sdk.internal.jni.c.a());
        // If createPublicKey returns null, no token can pass and null is returned.
        if (publicKey != null) {
            try {
                // parseClaimsJws verifies the signature with the key and throws JwtException when
                // it does not match or the token is malformed; the client_token claim is returned,
                // or null when the claim is absent.
                Jws<Claims> of = Jwts.parser().setSigningKey(publicKey).parseClaimsJws(token);
                Claims body = of.getBody();
                return (String) body.get("client_token");
            } catch (JwtException | IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    private static PublicKey createPublicKey(@NonNull final String publicKey) {
        try {
            // Expects Base64 of an X.509 encoded RSA public key; a bad encoding or key spec falls
            // into the catch and yields null.
            byte[] byteKey = Base64.decode(publicKey, Base64.DEFAULT);
            X509EncodedKeySpec X509publicKey = new X509EncodedKeySpec(byteKey);
            KeyFactory kf;
            kf = KeyFactory.getInstance("RSA");
            return kf.generatePublic(X509publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void showLiveConfig(final Context context, final JSONObject json) {
        showLiveContent(context, SdkConfig.getCurrent(), json);
    }

    /**
     * Parse failures are logged, not thrown, and login happens only when LiveLoginConfig parsed;
     * defaultFilter may be null. Unlike showLiveContent, a config that fails to parse leads to no
     * call at all.
     */
    private static void doLogin(@NonNull final Context context, @NonNull final SdkConfig sdkConfig,
                                @NonNull final JSONObject json) {
        LiveLoginConfig liveLoginConfig = null;
        try {
            liveLoginConfig = LiveLoginConfig.fromJson(json);
            // Attaches the access token of the current SdkConfig to the login config.
            liveLoginConfig.setAccessToken(sdkConfig.getAccessToken());
        } catch (JSONException e) {
            Logger.warning("live config: " + e.getMessage());
        }

        LiveFilter defaultFilter = null;
        try {
            defaultFilter = LiveFilter.fromJson(json);
        } catch (JSONException e) {
            Logger.warning("live config: " + e.getMessage());
        }
        if (liveLoginConfig != null) {
            loginToLive(context, liveLoginConfig, defaultFilter);
        }
    }

    @Deprecated
    private static void showLiveContent(Context context, SdkConfig sdkConfig, JSONObject json) {
        LiveLoginConfig liveLoginConfig = null;
        try {
            liveLoginConfig = LiveLoginConfig.fromJson(json);
            liveLoginConfig.setAccessToken(sdkConfig.getAccessToken());
        } catch (JSONException e) {
            Logger.warning("live config: " + e.getMessage());
        }

        LiveFilter defaultFilter = null;
        try {
            defaultFilter = LiveFilter.fromJson(json);
        } catch (JSONException e) {
            Logger.warning("live config: " + e.getMessage());
        }

        // A json that does not parse as LiveLoginConfig logs the user out instead.
        if (liveLoginConfig != null) {
            loginToLive(context, liveLoginConfig, defaultFilter);
        } else {
            doLogout(context);
        }
    }

    private static void doLogout(Context context) {
        // Both outcomes broadcast logout, so listeners see a logged-out state even when logout
        // reports an error.
        LiveManager.getInstance().logout(new LiveCallback() {
            @Override
            public void onError(String reason) {
                Logger.error(reason);
                notifyLiveStatusChanged(context, BROADCAST_LIVE_LOGOUT);
            }

            @Override
            public void onLoggedOut() {
                notifyLiveStatusChanged(context, BROADCAST_LIVE_LOGOUT);
            }
        });
    }

    private static void loginToLive(final Context context, final LiveLoginConfig config, final LiveFilter defaultFilter) {
        // Success broadcasts login; an error is logged and broadcast as logout.
        LiveManager.getInstance().login(config, defaultFilter, new LiveCallback() {
            @Override
            public void onLoggedIn() {
                notifyLiveStatusChanged(context, BROADCAST_LIVE_LOGIN);
            }

            @Override
            public void onError(String reason) {
                Logger.error(reason);
                notifyLiveStatusChanged(context, BROADCAST_LIVE_LOGOUT);
            }
        });
    }

    private static void notifyLiveStatusChanged(Context context, String intentAction) {
        Intent intent = new Intent(intentAction);
        // LocalBroadcastManager delivers the intent only to receivers inside this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Deprecated
    private static void stopLiveService(Context context) {
        // Disables the live manager and broadcasts logout at once, without waiting for any
        // callback.
        LiveManager.getInstance().setEnabled(false);
        notifyLiveStatusChanged(context, BROADCAST_LIVE_LOGOUT);
    }

    private static void loginWithConfig(final Context context, final JSONObject json) {
        doLogin(context, SdkConfig.getCurrent(), json);
    }

    private static void logoutLive(final Context context) {
        doLogout(context);
    }

    private void doStart(
        @NonNull final Context context,
        @NonNull final String token,
        @NonNull final SdkConfig.Builder builder) {

        // needsRestart is false when a config is current with the same api key, so a repeat start
        // with the same token does nothing.
        if (needsRestart(token)) {

            // Logging flags are set only when the manifest meta-data SDK_LOGGING_ENABLED reads as
            // true.
            if (getSdkLoggingEnabledInfo(context)) {
                builder.setLoggingFlags(StatusFlags.getVersion());
            }

            // Passed to setSenderId as null on every start.
            String senderId = null;

            FenrelioClient.getInstance().start(
                context,
                builder
                    .setClientToken(token)
                    .setSenderId(senderId)
                    .setOfflineBundle(getOfflineBundleInfo(context))
                    .setOfflineBundleVersion(getOfflineBundleVersionInfo(context))
                    .build(),
                new LoadListener() {

                    // Load errors are ignored, and queued live calls stay queued because only
                    // onLoaded runs them.
                    @Override
                    public void onError(SdkLoadException e) {
                        // Do nothing
                    }

                    // Shuts the client down and re-runs doStart with the same builder;
                    // needsRestart decides whether it starts again. shutdown acts only on a
                    // started client, so a start made while loading is dropped here instead of
                    // being retried without end.
                    @Override
                    public void onStart() {
                        FenrelioClient.getInstance().shutdown();
                        if (FenrelioClient.getInstance().getStatus() == 2) {
                            doStart(context, token, builder);
                        }
                    }

                    @Override
                    public void onLoaded() {
                        // Replays queued live calls once the client has loaded, in the order they
                        // were added.
                        runPendingTasks();
                    }

                    @Override
                    public void onFinish() {
                        // Finishing triggers dependency injection, geofence setup and SdkConfig
                        // application.
                        continueLoading(context);
                    }
                });
        }
    }

    private static boolean getSdkLoggingEnabledInfo(@NonNull final Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                Object loggingEnabled = appInfo.metaData.get("SDK_LOGGING_ENABLED");
                if (loggingEnabled != null) {
                    // Boolean.parseBoolean is true only for the text true in any letter case, so a
                    // boolean true or the string TRUE enable logging; any other value, missing
                    // meta-data or a failed package lookup gives false.
                    return Boolean.parseBoolean(loggingEnabled.toString());
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {}
        return false;
    }

    /**
     * Returns the SP_OFFLINE_DATA meta-data as text, or null when it is absent or the package
     * lookup fails.
     */
    private static String getOfflineBundleInfo(@NonNull final Context context) {
        try {
            if (context.getPackageManager() != null) {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.metaData != null) {
                    Object offlineBundle = appInfo.metaData.get("SP_OFFLINE_DATA");
                    if (offlineBundle != null) {
                        return offlineBundle.toString();
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {}
        return null;
    }

    /**
     * Missing meta-data gives 1, and a value such as 3 is parsed from its text; non-numeric text
     * throws NumberFormatException, which is not caught here.
     */
    private static int getOfflineBundleVersionInfo(@NonNull final Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                Object offlineBundleVersion = appInfo.metaData.get("SP_OFFLINE_DATA_VERSION");
                if (offlineBundleVersion != null) {
                    return Integer.parseInt(offlineBundleVersion.toString());
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {}
        // Default version
        return 1;
    }

    private static boolean needsRestart(final String token) {
        // For example, a current api key k1 with token k1 gives false and no restart; token k2, or
        // no current config, gives true.
        return !SdkConfig.hasCurrent() || SdkConfig.getCurrent().getApiKey().compareTo(token) != 0;
    }

    /**
     * Uses the cfg value of the decoded payload as the file name; a payload that fails to decode,
     * or that has no cfg key, gives user-config.json.
     */
    private static String getConfigFileName(String client_token){
        JSONObject payload = getDecodedJWTPayload(client_token);
        if (payload != null){
            try {
                if (payload.has("cfg")) {return payload.getString("cfg");}
            } catch (JSONException e) {
                // do nothing
            }
        }
        return "user-config.json";
    }

    private static JSONObject getDecodedJWTPayload(String jwt) {
        // Takes the text between the first and the last dot, so the input needs at least two dots;
        // the URL-safe Base64 payload is decoded as UTF-8, and text that is not JSON returns null.
        String base64Url = jwt.substring(jwt.indexOf(".") + 1, jwt.lastIndexOf("."));
        byte[] decoded = Base64.decode(base64Url, Base64.URL_SAFE);
        try {
            return new JSONObject(new String(decoded, "UTF-8"));
        } catch (UnsupportedEncodingException | JSONException ex) {
            return null;
        }
    }

    private void inject() {
        // Injects into the shared singleton, which sets routeRequester so later calls skip
        // injection.
        SdkInjectorImpl.create().injectMembers(SmartSDK.getInstance());
    }

    /**
     * Injection happens once, since routeRequester stays non-null afterwards; SmartGeofenceManager.init
     * needs the injected routeRequester.
     */
    private void continueLoading(@NonNull final Context context) {
        if (shouldInjectDependencies()) {
            inject();
        }
        SmartGeofenceManager.init(context, routeRequester);

        // A current config is applied at once; otherwise applySdkConfig waits until the client's
        // state observable publishes an SdkConfig.
        if (SdkConfig.hasCurrent()) {
            applySdkConfig(SdkConfig.getCurrent());
        } else {
            observeCoreSdk();
        }
    }

    private boolean shouldInjectDependencies() {
        return routeRequester == null;
    }

    private void onCoreSdkChanged(Observable obs, Object arg) {
        // Other notification values are ignored; the apply is posted to the main-looper handler.
        if (arg instanceof SdkConfig) {
            handler.post(() -> applySdkConfig(arg));
        }
    }

    private void observeCoreSdk() {
        // Detaching the previous observer keeps repeated calls from registering duplicate
        // observers.
        if (coreSdkObservable != null) {
            coreSdkObservable.deleteObserver(coreSdkObserver);
        }
        coreSdkObserver = this::onCoreSdkChanged;
        coreSdkObservable = FenrelioClient.getInstance().getStateObservable();
        coreSdkObservable.addObserver(coreSdkObserver);
    }

    private void addPendingTask(@NonNull Runnable task) {
        if (pendingTasks == null) {
            pendingTasks = new ArrayList<>();
        }
        pendingTasks.add(task);
    }

    private void runPendingTasks() {
        // Tasks run in insertion order on the calling thread; the list is then dropped, so later
        // queuing starts a fresh list.
        if (pendingTasks != null && !pendingTasks.isEmpty()) {
            for (Runnable pendingTask : pendingTasks) {
                pendingTask.run();
            }
            pendingTasks = null;
        }
    }
}
