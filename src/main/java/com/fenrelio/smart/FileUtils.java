package com.fenrelio.smart;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers. Failures are logged and reported by the return value, not thrown.
 */
final class FileUtils {
    private FileUtils() {
    }

    static String formatSize(Context context, File file) {
        return Formatter.formatShortFileSize(context, file.length());
    }

    static long sizeOf(String text) {
        return text.getBytes(StandardCharsets.UTF_8).length;
    }

    /** Writes the text as UTF-8, replacing the file and creating its directory if needed. */
    static boolean writeText(File file, String text) {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Logger.warn("failed to write " + file + ": " + e);
            return false;
        }
    }

    /** Like writeText, but does nothing without a file (e.g. sample storage off). */
    static boolean write(File file, String text) {
        return file != null && writeText(file, text);
    }

    /** Deletes the named file of the SDK's file store. */
    static boolean deleteFile(Context context, String name) {
        return deleteFile(FileServices.getFileStore().getFile(name));
    }

    static boolean deleteFile(File file) {
        return delete(file);
    }

    /** Deletes a file, or a directory with all its content. */
    static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /** Renames from to to, replacing to; copies and deletes where renaming fails (other volume). */
    static boolean moveFile(File from, File to) {
        to.delete();
        if (from.renameTo(to)) {
            return true;
        }
        try (InputStream in = new FileInputStream(from)) {
            return copy(in, to) && from.delete();
        } catch (IOException e) {
            Logger.warn("failed to move " + from + " to " + to + ": " + e);
            return false;
        }
    }

    static boolean copyRawResource(Context context, int resId, File to) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            return copy(in, to);
        } catch (IOException e) {
            Logger.warn("failed to copy raw resource to " + to + ": " + e);
            return false;
        }
    }

    private static boolean copy(InputStream in, File to) throws IOException {
        try (OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        }
    }
}
