package com.fenrelio.smart;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Keeps positioning running while the app is in the background (SmartSdk.setTracking): a
 * foreground service holding a location request of its own, so the positioning core keeps
 * producing fixes for the SDK's listeners (live sharing, telemetry, geofences) after the app's
 * screens have released theirs. Actions: REQUEST_START, REQUEST_UPDATE and REQUEST_STOP. In task
 * mode (EXTRAS_TASK in the ARGUMENT_EXTRAS bundle) the service ends with the app's task. Its
 * notification asks for the missing location permissions and is shown again when the permission
 * prompt reports back.
 */
public class BackgroundModeService extends Service {

    static final String ACTION_START = "com.fenrelio.sdk.location.REQUEST_START";
    static final String ACTION_UPDATE = "com.fenrelio.sdk.location.REQUEST_UPDATE";
    static final String ACTION_STOP = "com.fenrelio.sdk.location.REQUEST_STOP";

    private final SteerLocationListener listener = LocationListenerWrapper.wrap(location -> { });
    private boolean requesting = false;
    private boolean taskMode = false;
    private AssetNotificationHelper notifications;
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifications.showNotification(PermissionChecker.hasAllLocationPermissions(context));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        notifications = new AssetNotificationHelper(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(permissionReceiver,
                new IntentFilter("com.fenrelio.sdk.BROADCAST_PERMISSIONS_RESULT"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            stopTracking();
            stopSelf();
            return START_NOT_STICKY;
        }
        Bundle extras = intent != null ? intent.getBundleExtra("com.fenrelio.sdk.location.ARGUMENT_EXTRAS") : null;
        taskMode = extras != null && extras.getBoolean("com.fenrelio.sdk.location.EXTRAS_TASK", false);
        startForeground(2, notifications.getNotification(PermissionChecker.hasAllLocationPermissions(this)));
        if (!requesting) {
            try {
                SmartSdk.getCore().request(LocationRequest.createDefault(), listener);
                requesting = true;
            } catch (RuntimeException e) {
                Logger.logException(e);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (taskMode) {
            stopTracking();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionReceiver);
        stopTracking();
        super.onDestroy();
    }

    private void stopTracking() {
        if (requesting) {
            requesting = false;
            SmartSdk.getCore().removeRequest(listener);
        }
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
