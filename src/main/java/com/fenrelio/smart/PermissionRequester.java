/*
 * Checks the location permissions and, when any are missing, opens PermissionActivity to ask for
 * them.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.Intent;

class PermissionRequester {
  public static boolean checkAndRequestPermissions(Context context) {
    String[] missingPermissions = PermissionChecker.getMissingLocationPermissions(context);
    // Returns false as soon as the activity is started; the user's answer is not awaited, so
    // callers must check again later.
    if (missingPermissions.length > 0) {
      launchPermissionActivity(context, missingPermissions);
      return false;
    }
    return true;
  }

  private static void launchPermissionActivity(Context context, String[] permissions) {
    Intent intent = buildPermissionIntent(context, permissions);
    context.startActivity(intent);
  }

  private static Intent buildPermissionIntent(Context context, String[] missingPermissions) {

    // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context such as an
    // application or a service.
    return new Intent(context, PermissionActivity.class)
        .putExtra("com.fenrelio.sdk.EXTRAS_MISSING_PERMISSIONS", missingPermissions)
        .setAction("request_permissions")
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }
}
