/*
 * All logging methods funnel into write with an android.util.Log priority; the debug-level ones
 * drop out first unless debugEnabled is set. write always prints to Logcat under one tag, and it
 * appends to the session file only once logEnvironment has set logFile, so earlier lines reach
 * Logcat alone. The file helpers below serve the monitor dialog. They read the tail of the current
 * file, list earlier log files and older sample files, and delete those while sparing the files
 * being written.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's log: every line goes to android.util.Log and, once logEnvironment has enabled it, to a
 * per-session file in <files>/logs that LogMonitorDialog reads back, shares and deletes. Location
 * samples (LocationSampleRecorder) live in <files>/location-samples.
 */
public final class Logger {
    private static final String TAG = "FenrelioSDK";
    private static final String LOG_DIR = "logs";
    private static final String SAMPLE_DIR = "location-samples";
    /** The monitor shows at most this much of the end of the current log file. */
    private static final int MAX_READ = 64 * 1024;

    /**
     * Fixed when the class loads, so the header and the file name of one process share it; it has
     * one-second resolution.
     */
    private static final String sessionId = new SimpleDateFormat("yyyy-MM-dd'T'HHmmss", Locale.US).format(new Date());
    /**
     * Volatile because debug() reads it without a lock from any thread.
     */
    private static volatile boolean debugEnabled;
    /**
     * Null until logEnvironment opens a file; write reads it once into a local.
     */
    private static volatile File logFile;

    private Logger() {
    }

    /**
     * Sets debug output and, when writeToFile is true, opens this session's log file (keeping the
     * five newest older files), then writes the session header.
     */
    public static synchronized void logEnvironment(Context context, boolean debug, boolean writeToFile) {
        debugEnabled = debug;
        // Only the first call with writeToFile opens a file. Later calls only change the debug
        // flag and print the header again, and passing false does not close a file already open.
        if (writeToFile && logFile == null) {
            File dir = new File(context.getFilesDir(), LOG_DIR);
            dir.mkdirs();
            File[] old = dir.listFiles();
            // Pruning runs before this session's file exists, since FileWriter creates it on the
            // first write. With 8 older files, indexes 5 to 7 of the newest-first order are
            // deleted, leaving 5 plus the new one.
            if (old != null && old.length > 5) {
                Arrays.sort(old, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                for (int i = 5; i < old.length; i++) {
                    old[i].delete();
                }
            }
            logFile = new File(dir, "log_" + sessionId + ".txt");
        }
        // Logged after logFile is set, so the header is the first line of the file.
        info("[  SYS  ]", "session " + sessionId + ", debug=" + debug + ", file=" + logFile);
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static String sessionId() {
        return sessionId;
    }

    // --- output ---

    private static void write(int priority, String tag, String msg, Throwable tr) {
        // A null tag gives the bare message; otherwise the tag and a space come first.
        String text = (tag != null ? tag + " " : "") + msg;
        if (tr != null) {
            text += "\n" + Log.getStackTraceString(tr);
        }
        Log.println(priority, TAG, text);
        File file = logFile;
        if (file != null) {
            // A new SimpleDateFormat is made per line because that class is not thread-safe. The
            // letter comes from the priority: INFO (4) maps to index 3, giving 'I', and ERROR (6)
            // gives 'E', with the index clamped to 0..6.
            String line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " "
                    + "VVDIWEA".charAt(Math.max(0, Math.min(6, priority - 1))) + " " + text + "\n";
            // This is the same lock as the synchronized logEnvironment, so appends from different
            // threads never interleave within a line.
            synchronized (Logger.class) {
                try (FileWriter writer = new FileWriter(file, true)) {
                    writer.write(line);
                } catch (IOException e) {
                    Log.w(TAG, "log file not written: " + e);
                }
            }
        }
    }

    public static void log(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void log(String msg) {
        log(null, msg);
    }

    public static void log(Throwable e) {
        logException(e);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void info(String msg) {
        info(null, msg);
    }

    public static void info(String msg, Throwable e) {
        write(Log.INFO, null, msg, e);
    }

    public static void info(Throwable e) {
        info(String.valueOf(e), e);
    }

    public static void logInfo(String tag, String msg) {
        info(tag, msg);
    }

    public static void debug(String tag, String msg) {
        // With debug off nothing is written anywhere, Logcat included.
        if (debugEnabled) {
            write(Log.DEBUG, tag, msg, null);
        }
    }

    public static void debug(String msg) {
        debug(null, msg);
    }

    public static void logVerbose(String msg) {
        debug(msg);
    }

    public static void warn(String msg) {
        write(Log.WARN, null, msg, null);
    }

    public static void warning(String msg) {
        warn(msg);
    }

    public static void logWarning(String msg) {
        warn(msg);
    }

    public static void error(String msg) {
        write(Log.ERROR, null, msg, null);
    }

    public static void error(Throwable e) {
        logException(e);
    }

    public static void error(String msg, Throwable e) {
        write(Log.ERROR, null, msg, e);
    }

    public static void logError(String msg) {
        error(msg);
    }

    public static void logError(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void logError(Throwable e) {
        logException(e);
    }

    public static void logException(Throwable e) {
        write(Log.ERROR, null, String.valueOf(e), e);
    }

    public static void exception(Throwable e) {
        logException(e);
    }

    /** One line per network request: id or url, status, bytes, time and the network in use. */
    public static void logRequest(Context context, String id, long bytes, long durationMs, int code) {
        // Routed through debug, so request lines vanish entirely unless debug is enabled.
        debug("[  NET  ]", code + " " + id + ", " + bytes + " bytes, " + durationMs + " ms, "
                + AgentInfo.getNetworkInfo(context));
    }

    public static void reportUnauthorized() {
        error("Unauthorized API access from: " + getStackSummary());
    }

    // --- stacks ---

    public static Thread getCurrentThread() {
        return Thread.currentThread();
    }

    /** The caller's frames (outside Logger and Thread), one "Class.method:line" per line. */
    public static String getStackSummary() {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String name = element.getClassName();
            // Frames of Logger, Thread and dalvik.* (the VM's own stack call) are skipped, leaving
            // the caller's frames.
            if (!name.equals(Logger.class.getName()) && !name.equals(Thread.class.getName())
                    && !name.startsWith("dalvik.")) {
                // Only the simple class name is kept, for example "LiveObjects.onMessage:"
                // followed by the line.
                sb.append(name.substring(name.lastIndexOf('.') + 1)).append('.').append(element.getMethodName())
                        .append(':').append(element.getLineNumber()).append('\n');
            }
        }
        return sb.toString();
    }

    public static void logStackTrace() {
        write(Log.DEBUG, "[ TRACE ]", getCurrentThread().getName() + "\n" + getStackSummary(), null);
    }

    public static void trace() {
        logStackTrace();
    }

    public static void dump() {
        logStackTrace();
    }

    // --- files (LogMonitorDialog) ---

    /** Fills the reused buffer with the end of this session's log file and returns its text. */
    public static String readLogText(StringBuilder buffer) {
        buffer.setLength(0);
        File file = logFile;
        if (file != null && file.exists()) {
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                // For a 100,000-byte file the read starts at 34,464 and takes the last 65,536
                // bytes; a smaller file is read whole.
                long start = Math.max(0, in.length() - MAX_READ);
                byte[] bytes = new byte[(int) (in.length() - start)];
                in.seek(start);
                in.readFully(bytes);
                buffer.append(new String(bytes, "UTF-8"));
            } catch (IOException e) {
                // On a read error the exception text takes the place of the log.
                buffer.append(e);
            }
        }
        return buffer.toString();
    }

    private static File[] listFiles(Context context, String dirName) {
        return new File(context.getFilesDir(), dirName).listFiles();
    }

    /** Log files of earlier sessions; the current one is left out, so it is never deleted. */
    public static File[] logFiles(Context context) {
        File[] files = listFiles(context, LOG_DIR);
        List<File> result = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (!file.equals(logFile)) {
                    result.add(file);
                }
            }
        }
        return result.toArray(new File[0]);
    }

    /** Sample files but the newest, which is the one being recorded; null when there are none. */
    public static File[] sampleFiles(Context context) {
        File[] files = listFiles(context, SAMPLE_DIR);
        // Returns null, not an empty array, when the directory is missing or empty; deleteSamples
        // checks for this.
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        // Sorted newest first and index 0 dropped, so a single sample file yields an empty array.
        return Arrays.copyOfRange(files, 1, files.length);
    }

    /** Every log and sample file, the current ones included. */
    public static File[] shareFiles(Context context) {
        List<File> result = new ArrayList<>();
        // Log files come first, then sample files; a missing directory adds nothing.
        for (String dir : new String[] {LOG_DIR, SAMPLE_DIR}) {
            File[] files = listFiles(context, dir);
            if (files != null) {
                result.addAll(Arrays.asList(files));
            }
        }
        return result.toArray(new File[0]);
    }

    public static void deleteLogs(Context context) {
        for (File file : logFiles(context)) {
            file.delete();
        }
    }

    public static void deleteSamples(Context context) {
        // Going through sampleFiles keeps the newest sample file.
        File[] files = sampleFiles(context);
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
