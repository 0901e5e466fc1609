package com.fenrelio.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Notes an update of the app (MY_PACKAGE_REPLACED) so the next start runs the offline setup
 * again. Only while enabled by the config flags (option 8); the switch and the note are kept in
 * the SDK's preferences, since the receiver runs in a fresh process after an update.
 */
public class OnUpgradeReceiver extends BroadcastReceiver {

    private static final String KEY_ENABLED = "upgrade-receiver-enabled";
    private static final String KEY_UPGRADED = "app-upgraded";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())
                && prefs(context).getBoolean(KEY_ENABLED, false)) {
            setUpgraded(context, true);
        }
    }

    /**
     * Needs PrefsStore to be initialised, which FenrelioClient does before the modules configure.
     */
    static void setEnabled(boolean enabled) {
        PrefsStore.getInstance().putBoolean(KEY_ENABLED, enabled);
    }

    static boolean wasUpgraded(Context context) {
        return prefs(context).getBoolean(KEY_UPGRADED, false);
    }

    static void setUpgraded(Context context, boolean upgraded) {
        prefs(context).edit().putBoolean(KEY_UPGRADED, upgraded).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("fenrelio-sdk-prefs", Context.MODE_PRIVATE);
    }
}
