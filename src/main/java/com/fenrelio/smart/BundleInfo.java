package com.fenrelio.smart;

/**
 * Where an offline bundle comes from, read from the SP_OFFLINE_DATA reference: an http(s) URL is
 * downloaded (type 3), "file://<name>" names a file in the file store (type 2), anything else is
 * an asset of the app (type 1).
 */
final class BundleInfo {

    static final int TYPE_ASSET = 1;
    static final int TYPE_FILE = 2;
    static final int TYPE_DOWNLOAD = 3;

    private final int type;
    private final String reference;

    private BundleInfo(int type, String reference) {
        this.type = type;
        this.reference = reference;
    }

    static BundleInfo from(String reference) {
        if (reference == null) {
            return null;
        }
        if (reference.startsWith("http://") || reference.startsWith("https://")) {
            return new BundleInfo(TYPE_DOWNLOAD, reference);
        } else if (reference.startsWith("file://")) {
            return new BundleInfo(TYPE_FILE, reference.substring("file://".length()));
        }
        return new BundleInfo(TYPE_ASSET, reference);
    }

    int getType() {
        return type;
    }

    String getAssetName() {
        return reference;
    }

    String getFilePath() {
        return reference;
    }

    String getDownloadUrl() {
        return reference;
    }

    /**
     * The last path segment of the reference.
     */
    String getName() {
        return reference.substring(reference.lastIndexOf('/') + 1);
    }

    @Override
    public String toString() {
        return "BundleInfo{type=" + type + ", reference=" + reference + "}";
    }
}
