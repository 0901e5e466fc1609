/*
 * Builds the ongoing notification for the asset gateway service, worded by whether location
 * permissions are granted. getNotification and showNotification both rebuild it through
 * updateNotification into the shared notification field; showNotification also posts it. On API 26
 * and later the platform builder is used with the "asset_gateway" channel at maximum importance,
 * and on older versions NotificationCompat with a priority. When permissions are missing, a "give
 * permission" action opens PermissionActivity with the missing permission names as an extra.
 */
package com.fenrelio.smart;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

class AssetNotificationHelper {

  private Context context;
  private Notification notification;
  /**
   * Used only by showNotification; createChannel looks up its own manager.
   */
  private NotificationManager notificationManager;

  AssetNotificationHelper(Context context) {
    this.context = context;
    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * The permission prompt and action are added only when location permissions are not granted.
   */
  private void updateNotification(boolean hasLocationPermissions) {
    String content;
    boolean needsPermission = !hasLocationPermissions;
    // The intent and PendingIntent are built on every rebuild, even when permissions are granted;
    // they are attached only when needsPermission is true.
    Intent requestIntent = permissionIntent(PermissionChecker.getMissingLocationPermissions(context));
    String requestTag = "Missing permissions.";
    // The request code is the hash of a fixed tag, so every rebuild addresses the same
    // PendingIntent. FLAG_UPDATE_CURRENT replaces its extras with the current missing-permission
    // list, and FLAG_ONE_SHOT lets it fire only once.
    PendingIntent requestPermission = PendingIntent.getActivity(context, requestTag.hashCode(), requestIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // createChannel runs on each rebuild, so the channel is registered again every time the
      // notification is refreshed.
      Notification.Builder builder = new Notification.Builder(context, createChannel(NotificationManager.IMPORTANCE_MAX))
          .setContentTitle("Fenrelio Asset Gateway");
      if (needsPermission) {
        content = "Needs permission to use device's location.";
      } else {
        content = "Service running.";
      }

      if (needsPermission) {
        builder.addAction(R.drawable.location_pointer, "GIVE PERMISSION", requestPermission);
      }
      builder.setContentText(content)
          .setSmallIcon(R.drawable.ic_notification_icon)
          .setColor(context.getColor(R.color.notification_icon))
          .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
          .setOngoing(true);
      notification = builder.build();
    } else {
      // The pre-O path has no channels, so the priority set below decides how prominent the
      // notification is: high when permission is needed, default otherwise.
      NotificationCompat.Builder compat = new NotificationCompat.Builder(context)
          .setContentTitle("Fenrelio Asset Gateway")
          .setSmallIcon(R.drawable.ic_notification_icon)
          .setColor(context.getResources().getColor(R.color.notification_icon))
          .setOngoing(true);
      if (needsPermission) {
        // On older versions tapping the notification body also opens the permission request, not
        // only the action button.
        compat.setContentIntent(requestPermission);
        compat.setPriority(NotificationCompat.PRIORITY_HIGH);
        compat.setContentText("Needs permission to use device's location.");
        compat.addAction(R.drawable.location_pointer, "GIVE PERMISSIONS", requestPermission);
      } else {
        compat.setPriority(Notification.PRIORITY_DEFAULT);
        compat.setContentText("Service running.");
      }
      notification = compat.build();
    }
  }

  /**
   * Returns a freshly built notification without posting it.
   */
  Notification getNotification(boolean hasLocationPermissions) {
    updateNotification(hasLocationPermissions);
    return notification;
  }

  void showNotification(boolean hasLocationPermissions) {
    updateNotification(hasLocationPermissions);
    // The id is fixed at 2, so each call replaces the notification already shown instead of adding
    // another.
    notificationManager.notify(2, notification);
  }

  private Intent permissionIntent(String[] missingPermissions) {
    return new Intent(context, PermissionActivity.class)
        .putExtra("com.fenrelio.sdk.EXTRAS_MISSING_PERMISSIONS", missingPermissions)
        .setAction("request_permissions")
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  /**
   * Reached only on API 26 and later, where NotificationChannel exists; the returned id is what
   * the builder is tied to.
   */
  private String createChannel(int importance) {
    String channel = "asset_gateway";
    CharSequence channelName = "Fenrelio Asset Gateway";
    NotificationChannel notificationChannel = new NotificationChannel(channel, channelName, importance);
    notificationChannel.setDescription("Asset Gateway Service. Scans asset beacons and sends data to server.");
    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    if (notificationManager != null) {
      notificationManager.createNotificationChannel(notificationChannel);
    }
    return channel;
  }

}
