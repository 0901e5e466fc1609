/*
 * Declares the operations of an asset data store. They cover lifecycle calls (init, pause, resume,
 * flush, shutdown, release, reset), timing settings, and saving BLE scan results, location fixes,
 * thermistor readings and reports. Clear, load, sync, upload and gateway-report sending answer
 * through a ResultCallback, and stored items are addressed by report id or by file.
 */
package com.fenrelio.smart;

import android.bluetooth.le.ScanResult;

import java.io.File;
import java.util.List;

/**
 * Keeps the compiler from warning about members of this interface that nothing calls.
 */
@SuppressWarnings("unused")
interface AssetDataStore {
  void saveFixLocation(SteerLocation fixLocation);
  void init();
  void release();
  void setMinute(int minute);
  void onScanResults(List<ScanResult> scanResults);
  void clear(ResultCallback callback);
  void pause();
  boolean isRunning();
  void flush();
  void resume();
  void shutdown();
  void reset();
  void saveThermistors(float[] thermistors);
  void saveReports(String gatewayReport, String assetReport, long timestamp);
  void sendReports(String gatewayReport, String assetReport, long timestamp);
  void sendGatewayReport(String gatewayReport, long timestamp, ResultCallback callback);
  void putReport(String reportId, Object object);
  void uploadFile(File file, ResultCallback callback);
  void setInterval(int intervalMinutes);
  void save(Object object);
  void load(ResultCallback callback);
  void sync(ResultCallback callback);
  void saveRawReport(String gatewayReport, byte[] byteArray, int length, long timestamp);
  void delete(String reportId);
  void moveFile(File file, String newFile);
}
