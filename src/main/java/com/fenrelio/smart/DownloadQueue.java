package com.fenrelio.smart;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads FileRequests into their files with conditional GETs: the ETag the file store holds
 * for the URL is sent as If-None-Match while the file exists, a 304 keeps the file, a 200
 * replaces it. Each download is recorded in the file store under its URL. When the server can't
 * be reached, a stored copy of the file is returned instead.
 */
final class DownloadQueue extends BaseApiClient {

    interface FileCallback {
        void onSuccess(File file);

        void onFailure(FileRequest request, QueryException exception);
    }

    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cacheOnly = false;

    DownloadQueue() {
    }

    /**
     * With cacheOnly, a stored file is returned without asking the server; only missing files are
     * downloaded.
     */
    void configure(boolean cacheOnly) {
        this.cacheOnly = cacheOnly;
    }

    void shutdown() {
        executor.shutdown();
    }

    /**
     * Runs getFile on the queue's threads and answers on the main thread.
     */
    void getFileAsync(final FileRequest request, final FileCallback callback) {
        executor.execute(() -> {
            try {
                final File file = getFile(request);
                mainHandler.post(() -> callback.onSuccess(file));
            } catch (final QueryException e) {
                mainHandler.post(() -> callback.onFailure(request, e));
            }
        });
    }

    File getFile(FileRequest request) throws QueryException {
        File file = request.getFile();
        boolean stored = file != null && file.exists() && file.length() > 0;
        if (stored && cacheOnly) {
            return file;
        }
        HttpUrl url = HttpUrl.parse(request.buildUrl());
        if (url == null) {
            throw new QueryException(102, "Invalid url: " + request.buildUrl());
        }
        CacheStore store = FileServices.getFileStore();
        // Without the file a 304 would leave nothing to return, so the ETag is sent only with it.
        request.setToken(stored ? store.getEtag(url.toString()) : null);
        Request httpRequest = buildRequest(url, request);
        long started = System.currentTimeMillis();
        try (Response response = CLIENT.newCall(httpRequest).execute()) {
            String status = toStatus(response);
            if (status == "OK") {
                long size = writeBody(response, file);
                store.record(url.toString(), file, getEtag(response), System.currentTimeMillis(), lastModifiedMillis(request));
                NetworkStats.record(url.toString(), response.code(), size, System.currentTimeMillis() - started);
                Logger.info("[ CACHE ]", "downloaded: " + url + ", " + size + " bytes");
                return file;
            } else if (status == "NOT_MODIFIED" && stored) {
                store.record(url.toString(), file, null, System.currentTimeMillis(), lastModifiedMillis(request));
                NetworkStats.record(url.toString(), response.code(), 0, System.currentTimeMillis() - started);
                return file;
            }
            throw new QueryException(toErrorCode(status), "http response code: " + response.code() + ", " + url);
        } catch (IOException e) {
            if (stored) {
                Logger.warn("using stored " + file.getName() + ", download failed: " + e);
                return file;
            }
            throw new QueryException(104, "download failed: " + url + ", " + e.getMessage());
        }
    }

    /**
     * Writes to a temporary file first, so a broken download leaves the old file in place.
     */
    private static long writeBody(Response response, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File part = new File(file.getPath() + ".part");
        long size = 0;
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                size += n;
            }
        }
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("could not write " + file);
        }
        return size;
    }
}
