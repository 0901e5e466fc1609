/*
 * Checks that an offline bundle matches the servers and region of the active SDK config.
 * validateUris compares five endpoint pairs and either logs or throws, depending on the strict
 * flag. validateRegion always throws on a mismatch. Both throw SdkLoadException code -200, with a
 * detail number naming the failed check: 1–5 for the URIs and 6 for the region.
 */
package com.fenrelio.smart;

import android.net.Uri;

class UriValidator {
  /**
   * Checks five bundle URIs in a fixed order. Each matches when its host equals the config host,
   * ignoring the last label, or when the config URI contains the bundle string. A null bundle URI
   * counts as a mismatch. Strict mode (isStrictUriCheck) throws code -200 with detail 1–5 on the first
   * mismatch; otherwise each mismatch is only logged.
   */
  static void validateUris(SdkConfig config, OfflineBundle bundle) throws SdkLoadException {
    boolean isStrict = StatusFlags.isStrictUriCheck(config.getFlags());
    String errMsg;
    // When the hosts differ, the check still passes if the bundle string appears anywhere in the
    // config URI's text.
    if (bundle.getPositioningNddUri() == null || (
      !sameHost(config.getNddUri(), bundle.getPositioningNddUri()) && 
      !config.getNddUri().toString().contains(bundle.getPositioningNddUri()))) {
      errMsg = "uri mismatch. OfflineBundle uses: " + bundle.getPositioningNddUri() + ", but Config uses: " + config.getNddUri().toString();
      if (isStrict)
        throw new SdkLoadException(-200, 1, errMsg); 
      Logger.debug(errMsg);
    } 
    if (bundle.getPositioningBeaconsUri() == null || (
      !sameHost(config.getBeaconsUri(), bundle.getPositioningBeaconsUri()) && 
      !config.getBeaconsUri().toString().contains(bundle.getPositioningBeaconsUri()))) {
      errMsg = "uri mismatch. OfflineBundle uses: " + bundle.getPositioningBeaconsUri() + ", but Config uses: " + config.getBeaconsUri().toString();
      if (isStrict)
        throw new SdkLoadException(-200, 2, errMsg); 
      Logger.debug(errMsg);
    } 
    if (bundle.getMapDataUri() == null || (
      !sameHost(config.getMapDataUri(), bundle.getMapDataUri()) && 
      !config.getMapDataUri().toString().contains(bundle.getMapDataUri()))) {
      errMsg = "uri mismatch. OfflineBundle uses: " + bundle.getMapDataUri() + ", but Config uses: " + config.getMapDataUri().toString();
      if (isStrict)
        throw new SdkLoadException(-200, 3, errMsg); 
      Logger.debug(errMsg);
    } 
    if (bundle.getMapRouteDataUri() == null || (
      !sameHost(config.getMapRouteDataUri(), bundle.getMapRouteDataUri()) && 
      !config.getMapRouteDataUri().toString().contains(bundle.getMapRouteDataUri()))) {
      errMsg = "uri mismatch. OfflineBundle uses: " + bundle.getMapRouteDataUri() + ", but Config uses: " + config.getMapRouteDataUri().toString();
      if (isStrict)
        throw new SdkLoadException(-200, 4, errMsg); 
      Logger.debug(errMsg);
    } 
    if (bundle.getMetaDataUri() == null || (
      !sameHost(config.getMetaDataUri(), bundle.getMetaDataUri()) && 
      !config.getMetaDataUri().toString().contains(bundle.getMetaDataUri()))) {
      errMsg = "uri mismatch. OfflineBundle uses: " + bundle.getMetaDataUri() + ", but Config uses: " + config.getMetaDataUri().toString();
      if (isStrict)
        throw new SdkLoadException(-200, 5, errMsg); 
      Logger.debug(errMsg);
    } 
  }
  
  /**
   * compareTo is case-sensitive, so regions "EU" and "eu" do not match; a null bundle region
   * always counts as a mismatch.
   */
  static void validateRegion(SdkConfig config, OfflineBundle bundle) throws SdkLoadException {
    String configRegion = config.getRegion();
    String bundleRegion = bundle.getRegion();
    boolean isRegionMismatch = (bundleRegion == null || configRegion.compareTo(bundleRegion) != 0);
    if (isRegionMismatch)
      throw new SdkLoadException(-200, 6, "region mismatch. OfflineBundle uses: " + bundle.getRegion() + ", but StartConfig uses: " + configRegion); 
  }
  
  // Compares the hosts without their top-level domain
  private static boolean sameHost(Uri uri1, String uriString) {
    // Hosts maps.host.one and maps.host.two both reduce to "maps.host" and match. A host without a
    // dot makes lastIndexOf return -1, and substring then throws.
    Uri uri2 = Uri.parse(uriString);
    String host1 = uri1.getHost().substring(0, uri1.getHost().lastIndexOf("."));
    String host2 = uri2.getHost().substring(0, uri2.getHost().lastIndexOf("."));
    return (host1.compareTo(host2) == 0);
  }
}
