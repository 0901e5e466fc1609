/*
 * Logs a health report once a minute on the main thread, listing describe() for each registered
 * Reportable. Listeners are held by weak reference, so registering does not keep them alive, and
 * each check drops entries whose object has been collected. start() clears the list and schedules
 * the first check; register and unregister act only while running, and stop() cancels the pending
 * check and clears the list.
 */
package com.fenrelio.smart;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class HealthMonitor {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static boolean running;

    private static List<WeakReference<Reportable>> listeners = new CopyOnWriteArrayList<>();

    private static HealthCheck checker = new HealthCheck();

    public static void stop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    public static void start() {
        running = true;
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
        // 60000 ms; HealthCheck.run reposts itself with the same delay, so checks continue until
        // stop() removes the callbacks.
        handler.postDelayed(checker, 1000 * 60);
    }

    public static void register(Reportable listener) {
        if (running) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    public static void unregister(Reportable listener) {
        if (running) {
            for (WeakReference<Reportable> ref : listeners) {
                if (ref.get() == listener) {
                    listeners.remove(ref);
                    break;
                }
            }
        }
    }

    private static class HealthCheck implements Runnable {

        private void logStatus() {
            if (!listeners.isEmpty()) {
                Logger.info("[  SYS  ]", "--- Health Check ---");
                for (WeakReference<Reportable> ref : listeners) {
                    Reportable listener = ref.get();
                    if (listener != null) {
                        Logger.info("[  SYS  ]", " * " + listener.describe());
                    } else {
                        Logger.info("[  SYS  ]", " * forgetting: " + ref);
                        // Removing inside the loop works because a CopyOnWriteArrayList iterator
                        // walks a snapshot.
                        listeners.remove(ref);
                    }
                }
            }
        }

        @Override
        public void run() {
            logStatus();
            handler.postDelayed(this, 1000 * 60);
        }

    }

    interface Reportable {
        String describe();
    }

}
