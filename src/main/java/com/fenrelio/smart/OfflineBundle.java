package com.fenrelio.smart;

import org.parceler.Parcel;

/**
 * A class to store information about a bundle and the URIs of its offline
 * files.
 */
@Parcel
final class OfflineBundle {

    /**
     * There are no setters, so these values change only at construction or when Parceler injects
     * them.
     */
    private String bundleName;
    private String region;
    private String positioningNddUri;
    private String positioningBeaconsUri;
    private String mapDataUri;
    private String mapRouteDataUri;
    private String metaDataUri;

    /**
     * An empty constructor required for the Parcelable implementation.
     */
    @SuppressWarnings("unused")
    OfflineBundle() {
        ;
    }

    /**
     * Factory initializer for the object.
     *
     * @param request the bundle request providing the name
     * @param uris actual file storage URIs joined in an inner class
     * @return a new instance
     */
    static OfflineBundle create(BundleInfo request, BundleUris uris) {
        // The name comes from the request and everything else from uris. Null URI fields are
        // stored as null.
        return new OfflineBundle(request, uris);
    }

    String getMapDataUri()           { return this.mapDataUri; }
    String getMapRouteDataUri()      { return this.mapRouteDataUri; }
    String getMetaDataUri()          { return this.metaDataUri; }
    public String getName()          { return this.bundleName; }
    String getPositioningBeaconsUri(){ return this.positioningBeaconsUri; }
    String getPositioningNddUri()    { return this.positioningNddUri; }
    String getRegion()               { return this.region; }

    @Override
    public String toString() {
        return ToStringHelper.toStringOf(this,
                "name=" + bundleName);
    }

    /**
     * Neither argument is kept, so later changes to uris do not reach this instance.
     */
    private OfflineBundle(BundleInfo request, BundleUris uris) {
        this.bundleName = request.getName();
        this.region = uris.region;
        this.positioningNddUri = uris.positioningNddUri;
        this.positioningBeaconsUri = uris.positioningBeaconsUri;
        this.mapDataUri = uris.mapDataUri;
        this.mapRouteDataUri = uris.mapRouteDataUri;
        this.metaDataUri = uris.metaDataUri;
    }

    /**
     * A class for joining bundle URIs
     */
    static class BundleUris {
        /**
         * A plain holder with no defaults. Unassigned fields stay null.
         */
        String region;
        String positioningNddUri;
        String positioningBeaconsUri;
        String mapDataUri;
        String mapRouteDataUri;
        String metaDataUri;
    }
}
