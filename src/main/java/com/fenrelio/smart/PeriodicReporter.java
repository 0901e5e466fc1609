/*
 * Produces a status report about once a second while active and hands each text to a
 * ReportListener. startReporting notifies the listener and reports at once; each report then posts
 * the task again after 1000 ms, so the chain runs until stopReporting removes the pending post.
 * The text holds, one per line, the SDK version, a device description, the API key when one is
 * set, the current thread name and a stack summary.
 */
package com.fenrelio.smart;

import android.os.Handler;

import java.lang.ref.WeakReference;

class PeriodicReporter {
    /**
     * Created without a Looper argument, so it posts to the thread that built this reporter, and
     * that thread needs a Looper.
     */
    private final Handler handler = new Handler();
    private final ReportListener listener;

    private ReporterTask task;

    PeriodicReporter(ReportListener listener) {
        this.listener = listener;
        this.task = new ReporterTask(this);
    }

    private void reportStatus() {
        String apiKey = SdkConfig.getInstance().getApiKey();
        if (apiKey != null) {
            String msg = "android-smart-1.9.0\n" +
                    ToStringHelper.describeDevice() + "\n" +
                    apiKey + "\n" +
                    Logger.getCurrentThread().getName() + "\n" +
                    Logger.getStackSummary();
            listener.onReport(msg);
        } else {
            String msg = "android-smart-1.9.0\n" +
                    ToStringHelper.describeDevice() + "\n" +
                    Logger.getCurrentThread().getName() + "\n" +
                    Logger.getStackSummary();
            listener.onReport(msg);
        }
        // Re-arms the loop; only one post is pending at a time because startReporting clears the
        // old one first.
        handler.postDelayed(task, 1000);
    }

    void stopReporting() {
        listener.onActiveChanged(false);
        handler.removeCallbacks(task);
    }

    void startReporting() {
        handler.removeCallbacks(task);
        listener.onActiveChanged(true);
        reportStatus();
    }

    private static final class ReporterTask implements Runnable {
        /**
         * Weak so a pending post does not keep the reporter alive; once the reporter is collected,
         * run does nothing and the loop ends.
         */
        private final WeakReference<PeriodicReporter> reporter;

        @Override
        public void run() {
            PeriodicReporter owner = reporter.get();
            if (owner != null) {
                owner.reportStatus();
            }
        }

        private ReporterTask(PeriodicReporter owner) {
            reporter = new WeakReference<>(owner);
        }
    }

    interface ReportListener {
        void onReport(String message);
        void onActiveChanged(boolean isActive);
    }
}
