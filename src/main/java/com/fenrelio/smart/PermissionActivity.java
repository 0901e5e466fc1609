/*
 * Runs the permission request only on a fresh start. With the matching action and a non-empty list
 * it asks the system; otherwise it finishes at once. Either way, the result broadcast goes out
 * before the activity closes.
 */
package com.fenrelio.smart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Asks the user for the permissions named in the extra EXTRAS_MISSING_PERMISSIONS (action
 * "request_permissions"), then sends the local broadcast BROADCAST_PERMISSIONS_RESULT, on which
 * positioning requests its providers again, and closes.
 */
public class PermissionActivity extends Activity {

    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String[] permissions = intent != null
                ? intent.getStringArrayExtra("com.fenrelio.sdk.EXTRAS_MISSING_PERMISSIONS") : null;
        // The savedInstanceState check keeps a recreated activity from asking a second time while
        // the first request is pending.
        if (savedInstanceState == null && intent != null && "request_permissions".equals(intent.getAction())
                && permissions != null && permissions.length > 0) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
        } else if (savedInstanceState == null) {
            finishWithResult();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The broadcast carries no grant results, so receivers must check the permissions
        // themselves.
        if (requestCode == REQUEST_CODE) {
            finishWithResult();
        }
    }

    private void finishWithResult() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.fenrelio.sdk.BROADCAST_PERMISSIONS_RESULT"));
        finish();
    }
}
