/*
 * Holds the one LiveService used process-wide, and it starts as an inert stub. init installs and
 * enables a LiveClient when the config turns live on, and otherwise resets to a fresh stub.
 * disable turns off whichever instance is current without replacing it.
 */
package com.fenrelio.smart;

import android.content.Context;

class LiveManager {

    /**
     * Starts as the stub, so getInstance never returns null, even before init runs.
     */
    private static LiveService instance = createDisabled();

    static void init(Context context, SdkConfig options) {
        if (options.isLiveEnabled()) {
            instance = new LiveClient(context, options);
            instance.setEnabled(true);
        } else {
            instance = createDisabled();
        }
    }

    public static LiveService getInstance() {
        return instance;
    }

    static void disable(Context context) {
        // While the stub is installed this does nothing; an installed LiveClient stays in place,
        // only disabled, until the next init.
        instance.setEnabled(false);
    }

    private static LiveService createDisabled() {
        // Calls with callbacks get an error instead of silence, and isEnabled always reports false.
        return new LiveService() {
            @Override
            public void setEnabled(boolean active) {}

            @Override
            public void logout(LiveCallback callback) {
                if (callback != null) {
                    callback.onError("Live not enabled in SdkConfig");
                }
            }

            @Override
            public void getOccupancies(OccupancyCallback callback) {
                if (callback != null) {
                    callback.onError("Live not enabled in SdkConfig");
                }
            }

            @Override
            public void login(LiveLoginConfig config, LiveFilter filter, LiveCallback callback) {
                if (callback != null) {
                    callback.onError("Live not enabled in SdkConfig");
                }
            }

            // While disabled, subscribers are neither stored nor notified.
            @Override
            public void subscribe(DataSubscriber subscriber) {}

            @Override
            public void unsubscribe(DataSubscriber subscriber) {}

            @Override
            public boolean isEnabled() {
                return false;
            }

            @Override
            public boolean isLoggedIn() {
                return false;
            }
        };
    }

}
