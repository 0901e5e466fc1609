package com.fenrelio.smart;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A helper class for tracking application lifecycle state.<br><br>
 *
 * Not meant for use outside this SDK.
 */
@Deprecated
class Foreground implements Application.ActivityLifecycleCallbacks
{
// Singleton ---------------------------------------------------------------------------------------
    private static Foreground instance;

    /**
     * Both flags start in the background/paused state, so the first resume reports foreground.
     */
    private boolean inForeground = false;
    private boolean paused = true ;
    /**
     * Uses the main looper, so the delayed background check runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingRunnable;

    /**
     * Copy-on-write lets listeners add or remove themselves during dispatch without a
     * ConcurrentModificationException.
     */
    private List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Fetches the current foreground state using the referenced application.
     * @param context Context object which provides the foreground tracker object a path to register
     *                itself via the application lifecycle callbacks.
     * @return Foreground singleton instance
     * @throws IllegalArgumentException when an invalid context object is provided.
     * @see Foreground#get()
     */
    public static Foreground get(Context context) {
        // Any other Context type, including a Service, throws.
        if (context instanceof Activity) {
            return register(((Activity)context).getApplication());
        } else if(context instanceof Application) {
            return register((Application) context);
        }
        throw new IllegalArgumentException();
    }

    /**
     * Only to be used directly if {@link Foreground#get(Context)} has been used before to
     * initialise the Foreground state tracking.<br><br>
     *
     * For internal SDK use only.
     * @return Foreground singleton instance
     * @throws IllegalStateException when foreground has not been initialised before.
     * @see Foreground#get(Context)
     */
    public static Foreground get() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not initialised - invoke at least once with parameterised init/get");
        }
        return instance;
    }

    /**
     * Fires only if no resume cleared paused during the delay, and only once per foreground
     * period.
     */
    private void dispatchBackground() {
        if (inForeground && paused) {
            inForeground = false;

            Logger.log("[  APP  ]", "enter Background");
            for (Listener l : listeners) {
                // An exception in one listener is logged and the remaining listeners are still
                // called.
                try {
                    l.onBecameBackground();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;

        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }

        // The 500 ms delay lets one activity's pause be followed by the next one's resume, which
        // cancels the check, so listeners see no background flicker. Each pause replaces any
        // pending check.
        handler.postDelayed(pendingRunnable = () -> dispatchBackground(), 500);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        // Listeners are notified only on a background-to-foreground transition, not on every
        // resume.
        boolean wasBackground = !inForeground;
        inForeground = true;

        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }

        if (wasBackground) {
            Logger.log("[  APP  ]", "enter Foreground");
            for (Listener l : listeners) {
                try {
                    l.onBecameForeground();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Deprecated
    interface Listener {
        default void onBecameForeground() {
        }

        default void onBecameBackground() {
        }
    }

    /**
     * The first Application registers the callbacks. Later calls return the existing instance
     * without registering again.
     */
    private static Foreground register(Application application) {
        if (instance == null) {
            instance = new Foreground();

            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    public void removeAllListeners() {
        listeners.clear();
    }
}
