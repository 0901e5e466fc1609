package com.fenrelio.smart;

/**
 * Receives the answer of a MetaQuery (MetaQueryCache.query) or of an AssetDataStore operation as
 * an ApiResponse: success, or an error status with its message.
 */
interface ResultCallback {
    void onResult(ApiResponse response);
}
