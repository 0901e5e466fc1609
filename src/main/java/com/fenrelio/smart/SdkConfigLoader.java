/*
 * Finds, checks and parses the SDK config file whose name comes from the license token, and
 * reports the outcome through a ConfigCallback. loadConfig tries loadFromAssets first and
 * loadFromFilesystem second. Both run validateConfig on the raw text before handing the file to
 * SdkConfig for parsing. Each loadConfig call ends in exactly one callback: onLoaded, onNotFound,
 * onError, or onFallback when the token names no config.
 */
package com.fenrelio.smart;

import android.content.Context;

import java.io.File;

/**
 * Resolves the config file named in the license token, trying assets first, then the file store,
 * the client token's cache folder, then the app files directory.
 */
final class SdkConfigLoader {
  private final Context context;

  SdkConfigLoader(Context context) {
    this.context = context;
  }

  /**
   * Returns null when no location can be read, because read errors are swallowed. source
   * tracks the file actually read, so fromFile parses the same text that was validated.
   */
  private static SdkConfig.Builder loadFromFilesystem(Context context, LicenseToken token, String clientToken)
      throws SdkLoadException {
    String configFileName = token.getConfig();
    // Read failures from the file store leave configJson null, so the next location is tried.
    File source = FileServices.getFileStore().fetchFile(configFileName);

    String configJson = null;
    try {
      configJson = JsonFileLoader.readFileText(source);
    } catch (Exception e) {
      configJson = null;
    }

    // SmartSDK.start with config text writes it to the cache folder of the client token.
    if (configJson == null && clientToken != null) {
      try {
        source = new File(FileServices.getCacheDir(context, clientToken, null), configFileName);
        configJson = JsonFileLoader.readFileText(source);
      } catch (Exception e) {
        configJson = null;
      }
    }

    if (configJson == null) {
      try {
        // The last place tried is the config name directly under the app's files directory.
        File contextual = new File(context.getFilesDir() + File.separator + configFileName);
        source = contextual;
        configJson = JsonFileLoader.readFileText(contextual);
      } catch (Exception e) {
        configJson = null;
      }
    }

    if (configJson == null) {
      return null;
    }

    // The checksum is checked on the text actually read, and a mismatch throws before parsing.
    validateConfig(token, configJson);

    SdkConfig.Builder builder = SdkConfig.fromFile(source, token.getConfig());
    if (builder == null) {
      // Detail 3 marks a filesystem source, while loadFromAssets uses 2, so the two parse failures
      // can be told apart.
      throw new SdkLoadException(-301, 3, "malformed config json");
    }

    return builder;
  }

  void loadConfig(LicenseToken token, SdkConfig options, ConfigCallback callback) {
    if (token.hasConfig()) {
      SdkConfig.Builder assetsLoaded;
      try {
        assetsLoaded = loadFromAssets(context, token);
      } catch (SdkLoadException e) {
        callback.onError(e);
        return;
      }

      if (assetsLoaded != null) {
        callback.onLoaded(assetsLoaded);
        return;
      }

      SdkConfig.Builder fsConfig;
      try {
        // The API key of the passed options names the cache folder; with null options that
        // location is skipped.
        fsConfig = loadFromFilesystem(context, token, options != null ? options.getApiKey() : null);
      } catch (SdkLoadException e) {
        callback.onError(e);
        return;
      }

      if (fsConfig != null) {
        callback.onLoaded(fsConfig);
        return;
      } else if (fsConfig == null) {
        callback.onNotFound();
        return;
      } else {
        return;
      }
    }

    // Reached only when the token names no config; the options the caller passed, possibly null,
    // are handed back.
    callback.onFallback(options);
  }

  private static SdkConfig.Builder loadFromAssets(Context context, LicenseToken token)
      throws SdkLoadException {
    // Returns null only when the asset is absent. An asset that exists but fails the checksum or
    // the parse throws instead, so later locations are not tried.
    if (JsonFileLoader.assetExists(context, token.getConfig())) {
      String json =
          JsonFileLoader.readAssetText(context.getAssets(), token.getConfig());
      validateConfig(token, json);

      SdkConfig.Builder builder = SdkConfig.fromAssets(context, token.getConfig());
      if (builder == null) {
        throw new SdkLoadException(-301, 2, "malformed config json");
      }

      return builder;
    }

    return null;
  }

  private static void validateConfig(LicenseToken token, String json) throws SdkLoadException {
    boolean hashMatched = LicenseToken.verifyChecksum(token, json);

    // A token without a checksum skips the check, so any text passes.
    if (token.hasChecksum() && !hashMatched) {
      throw new SdkLoadException(-300, 1, "bad config");
    }
  }

  interface ConfigCallback {
    void onLoaded(SdkConfig.Builder builder);

    void onNotFound();

    void onError(SdkLoadException exception);

    void onFallback(SdkConfig options);
  }
}
