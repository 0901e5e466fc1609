/*
 * Reads text, bytes and JSON from files, raw resources and assets, either directly or through an
 * AsyncTask on the shared thread pool. Each async entry point builds a LoadTask with a numeric
 * mode that chooses the reader to run in the background. onPostExecute then sends the result to
 * the callback's onResult, or to onError when the background step returned an Exception. The JSON
 * readers fall back to an empty JSONObject or JSONArray when reading or parsing fails, so async
 * callers mostly get onResult even for a missing file.
 */
package com.fenrelio.smart;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonFileLoader {

    /**
     * Both methods are invoked from onPostExecute, which AsyncTask runs on the main thread.
     * Because onError does nothing by default, an implementer that overrides only onResult drops
     * failures silently.
     */
    interface LoadCallback<T> {
        void onResult(T result);

        default void onError(Exception ex) {
        }
    }

    /**
     * readJsonArray catches every exception, so this path never reaches onError; a missing or
     * malformed file arrives as an empty array.
     */
    public static void loadJsonArrayAsync(File file, LoadCallback<JSONArray> cb) {
        new LoadTask(file, 0, cb).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * readFileText throws on failure, so a missing or unreadable file reaches cb.onError instead
     * of onResult.
     */
    public static void loadStringAsync(File file, LoadCallback<String> cb) {
        new LoadTask(file, 2, cb).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressWarnings("unchecked")
    private static class LoadTask extends AsyncTask<Void, Void, Object> {

        private final File file;
        private final Context context;
        private final int mode;
        /**
         * Kept as a raw type so the untyped Object result can be passed to onResult; this is why
         * the class suppresses unchecked warnings.
         */
        private final LoadCallback callback;
        private final int resourceId;

        /**
         * Used by the file modes 0 to 2, which never read context or resourceId.
         */
        private LoadTask(File file, int mode, LoadCallback callback) {
            this.context = null;
            this.file = file;
            this.mode = mode;
            this.callback = callback;
            this.resourceId = 0;
        }

        /**
         * Used by the raw resource modes 3 and 4, which never read file.
         */
        private LoadTask(Context context, int resourceId, int mode, LoadCallback callback) {
            this.context = context;
            this.file = null;
            this.mode = mode;
            this.callback = callback;
            this.resourceId = resourceId;
        }

        @Override
        protected Object doInBackground(Void... voids) {
            // Modes: 0 is a file JSON array, 1 a file JSON object, 2 file text, 3 a raw resource
            // JSON array and 4 a raw resource JSON object. Exceptions are returned rather than
            // thrown so that onPostExecute can tell them apart from results.
            if (this.mode == 0) {
                return readJsonArray(this.file);
            }
            if (this.mode == 1) {
                try {
                    return readJsonObject(this.file);
                } catch (Exception ex) {
                    return ex;
                }
            }
            if (this.mode == 2) {
                try {
                    return readFileText(this.file);
                } catch (Exception ex) {
                    return ex;
                }
            }
            if (this.mode == 3) {
                try {
                    return readRawJsonArray(this.context, this.resourceId);
                } catch (Exception ex) {
                    return ex;
                }
            }
            if (this.mode == 4) {
                try {
                    return readRawJsonObject(this.context, this.resourceId);
                } catch (Exception ex) {
                    return ex;
                }
            }

            // Any other mode yields null, and onPostExecute hands that null to onResult because it
            // is not an Exception.
            Logger.error("Unsupported task: " + this.mode);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // With no callback, the result is discarded.
            if (callback != null) {
                if (result instanceof Exception) {
                    callback.onError((Exception) result);
                } else {
                    callback.onResult(result);
                }
            }
        }
    }

    /**
     * Read or parse failures return an empty object, so a missing file gives {} and not an
     * exception.
     */
    public static JSONObject readJsonObject(File file) {
        try {
            String text = readFileText(file);
            return new JSONObject(text);
        } catch (Exception ignored) {
        }

        return new JSONObject();
    }

    public static String readFileText(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return readStreamText(in);
        }
    }

    public static void loadRawJsonArrayAsync(Context context, int resourceId, LoadCallback<JSONArray> cb) {
        new LoadTask(context, resourceId, 3, cb).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void loadRawJsonObjectAsync(Context context, int resourceId, LoadCallback<JSONObject> cb) {
        new LoadTask(context, resourceId, 4, cb).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each line gets a trailing "\n" because readLine strips line terminators, so "a\r\nb" becomes
     * "a\nb\n". The reader decodes with the platform default charset.
     */
    private static String readStreamText(InputStream inputStream) throws Exception {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String readLine;
        StringBuilder result = new StringBuilder();
        while (((readLine = bufferedReader.readLine()) != null)) {
            result.append(readLine);
            result.append("\n");
        }
        bufferedReader.close();

        return result.toString();
    }

    public static JSONArray readJsonArray(File file) {
        try {
            String text = readFileText(file);
            return new JSONArray(text);
        } catch (Exception ignored) {
        }

        return new JSONArray();
    }

    /**
     * Lines are joined with no separator, so "1\n2" becomes "12". A read error is printed, and
     * whatever text was read up to that point is returned. A failure in openRawResource happens
     * outside the try and propagates to the caller.
     */
    private static String readRawResourceText(Context context, int resourceId) {
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        Writer writer = new StringWriter();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = reader.readLine();
            while (line != null) {
                writer.write(line);
                line = reader.readLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return writer.toString();
    }

    /**
     * Only JSONException is caught. An error while opening the resource propagates, and inside
     * LoadTask it reaches onError.
     */
    public static JSONObject readRawJsonObject(Context context, int resourceId) {
        try {
            return new JSONObject(readRawResourceText(context, resourceId));
        } catch (JSONException e) {
            Logger.exception(e);
            return new JSONObject();
        }
    }

    public static JSONArray readRawJsonArray(Context context, int resourceId) {
        try {
            return new JSONArray(readRawResourceText(context, resourceId));
        } catch (JSONException e) {
            Logger.exception(e);
            return new JSONArray();
        }
    }

    /**
     * result stays "" if open fails. For an empty asset, the first readLine returns null, so the
     * method returns null. Otherwise the lines are rejoined with "\n" and no trailing newline.
     */
    public static String readAssetText(AssetManager assetManager, String filePath) {
        String result = "";
        InputStream stream = null;
        BufferedReader reader = null;

        try {
            stream = assetManager.open(filePath);

            reader = new BufferedReader(new InputStreamReader(stream));
            result = reader.readLine();

            String nextLine = reader.readLine();
            while (nextLine != null) {
                result += "\n" + nextLine;
                nextLine = reader.readLine();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }

        return result;
    }

    /**
     * Reads 1024-byte chunks until read returns -1. Any IOException propagates after finally
     * closes the stream.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        InputStream in = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in = new FileInputStream(file);
            int bytesRead;
            byte[] b = new byte[1024];
            while ((bytesRead = in.read(b)) != -1) {
                bytes.write(b, 0, bytesRead);
            }

            bytes.flush();
            return bytes.toByteArray();
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Opening the asset is itself the existence test. Any IOException, not only a missing path, is
     * reported as false.
     */
    public static boolean assetExists(Context context, String assetPath) {
        AssetManager manager = context.getAssets();
        InputStream stream = null;

        try {
            stream = manager.open(assetPath);
            return stream != null;
        } catch (IOException e) {
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Unlike readJsonObject, invalid JSON or an empty asset throws JSONException here.
     */
    public static JSONObject readAssetJsonObject(AssetManager assetManager, String filePath) throws JSONException {
        // A failed open also produces "", so a missing asset ends in JSONException from the parser
        // as well.
        String text = readAssetText(assetManager, filePath);
        return new JSONObject(text != null ? text : "");
    }
}
