/*
 * Parses a license token string into the config file name and checksum it carries, and checks a
 * config text against that checksum. parse reads the middle dot-separated segment as
 * Base64-encoded JSON. verifyChecksum compares ToStringHelper.hash of the text, in three variants,
 * with the stored checksum.
 */
package com.fenrelio.smart;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

final class LicenseToken {
  private final String config;
  private final String checksum;

  private LicenseToken(String config, String checksum) {
    this.config = config;
    this.checksum = checksum;
  }

  private static boolean matchesHash(LicenseToken token, String json) {
    String calculated = ToStringHelper.hash(json);
    return calculated.compareTo(token.checksum) == 0;
  }

  String getConfig() {
    return this.config;
  }

  boolean hasConfig() {
    return !this.config.isEmpty();
  }

  boolean hasChecksum() {
    return !this.checksum.isEmpty();
  }

  static LicenseToken parse(String rawToken) {
    // The payload lies between the first and last dot, so the token needs at least two dots; with
    // fewer, substring throws before the try.
    int startIndex = rawToken.indexOf(".");
    int endIndex = rawToken.lastIndexOf(".");
    // Flag 0 is Base64.DEFAULT.
    byte[] decoded = Base64.decode(rawToken.substring(startIndex + 1, endIndex), 0);

    try {
      String decodedString = new String(decoded, "UTF-8");
      JSONObject tokenObject = new JSONObject(decodedString);

      // A missing cfg or checksum becomes empty, which hasConfig and hasChecksum report as absent.
      String config = "";
      if (tokenObject.has("cfg")) {
        config = tokenObject.getString("cfg");
      }

      String checksum = tokenObject.optString("checksum", "");
      return new LicenseToken(config, checksum);

    } catch (UnsupportedEncodingException e) {
      Logger.error(e);
    } catch (JSONException e) {
      Logger.error(e);
    }

    // Decoding or JSON failures are logged and yield a token with neither a config nor a checksum.
    return new LicenseToken("", "");
  }

  private static boolean matchesHashWithNewline(LicenseToken token, String json) {
    String calculated = ToStringHelper.hash(json + "\n");
    return calculated.compareTo(token.checksum) == 0;
  }

  private static boolean matchesHashTrimmed(LicenseToken token, String json) {
    String calculated = ToStringHelper.hash(json.trim());
    return calculated.compareTo(token.checksum) == 0;
  }

  /**
   * Trying the text with a newline added, trimmed, and as is lets a file that differs only in
   * trailing whitespace or a final newline still match.
   */
  static boolean verifyChecksum(LicenseToken token, String json) {
    return matchesHashWithNewline(token, json)
        || matchesHashTrimmed(token, json)
        || matchesHash(token, json);
  }
}
