/*
 * Serves file lookups by handing FileRequest queries to a DownloadQueue, either synchronously
 * through findOne or asynchronously through findAsync. Any other query type fails with a
 * QueryException of code 102, which findAsync passes to the callback instead of throwing. The
 * storage and listing methods add, insertAll, remove, findAll and count all throw
 * UnsupportedOperationException, so the repository is read-only.
 */
package com.fenrelio.smart;

import java.io.File;
import java.util.List;

/**
 * Repository of files that resolves file requests through a download queue.
 */
class FileDataSource implements Repository<File> {

    private final DownloadQueue queue;

    FileDataSource(DownloadQueue queue) {
        this.queue = queue;
    }

    @Override
    public void add(File item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void insertAll(List<File> items) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(File item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<File> findAll(Query specification) {
        throw new UnsupportedOperationException();
    }

    @Override
    public File findOne(Query specification) throws QueryException {
        if (specification instanceof FileRequest) {
            return queue.getFile((FileRequest) specification);
        } else {
            // Otherwise not supported
            throw new QueryException(102,
                    "Unsupported Specification: " + specification);
        }
    }

    @Override
    public void findAsync(final Query specification, final QueryCallback<File> callback) {
        if (specification instanceof FileRequest) {
            queue.getFileAsync((FileRequest) specification, new DownloadQueue.FileCallback() {
                @Override
                public void onSuccess(File file) {
                    // The result is reported against the caller's original specification, while a
                    // failure carries the FileRequest that the queue hands back.
                    callback.onResult(specification, file);
                }

                @Override
                public void onFailure(FileRequest request, QueryException exception) {
                    callback.onError(request, exception);
                }
            });
        } else {
            // An unsupported query is reported through onError instead of being thrown, so async
            // callers see both outcomes through the callback.
            callback.onError(specification,
                    new QueryException(102,
                        "Unsupported Specification: " + specification));
        }
    }

    @Override
    public int count() {
        throw new UnsupportedOperationException();
    }

}
