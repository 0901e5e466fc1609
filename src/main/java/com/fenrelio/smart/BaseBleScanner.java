/*
 * Watches a Bluetooth LE scanner for stalls: a main-thread handler repeatedly runs a watchdog that
 * calls the subclass's warning hook whenever the adapter is on and lastScanTime is older than the
 * inactivity threshold. Subclasses supply the adapter, stamp lastScanTime on results, and schedule
 * or cancel the watchdog around their scans. The threshold starts at 15000 ms and can be replaced
 * once the device name resolves asynchronously and a matching entry is found in a bundled JSON
 * config.
 */
package com.fenrelio.smart;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jaredrummler.android.device.DeviceName;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseBleScanner {

	protected boolean restarting = false;
	/**
	 * -1 means no result has arrived yet, so the first check after the adapter is on counts as
	 * inactive, since now minus -1 exceeds any threshold.
	 */
	protected long lastScanTime = -1;
	private Handler handler = new Handler(Looper.getMainLooper());
	// an inactivity warning is raised when no scan results arrive within this many milliseconds
	private int inactivityThresholdMs = 15000;

	/**
	 * Returns false when there is no adapter or it is not fully on, so switching Bluetooth off
	 * never raises warnings.
	 */
	private boolean isInactive() {
		BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
		if (bluetoothAdapter == null) {
			return false;
		}
		return (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON && (System.currentTimeMillis() - lastScanTime) > inactivityThresholdMs);
	}

	/**
	 * Holds the scanner weakly so a pending post does not keep it alive; once it is collected, the
	 * chain of reposts ends.
	 */
	private static class InactivityWatchdog implements Runnable {

		private WeakReference<BaseBleScanner> base;

		private InactivityWatchdog(BaseBleScanner base) {
			this.base = new WeakReference<BaseBleScanner>(base);
		}

		@Override
		public void run() {
			BaseBleScanner scanner = base.get();
			if (scanner != null) {
				if (scanner.isInactive()) {
					scanner.onInactivityWarning();
				}
				// Reposting after every check keeps the watchdog running until cancelWatchdog
				// clears the handler, whether or not a warning fired.
				scanner.postWatchdog(this);
			}
		}

	}

	protected void scheduleWatchdog() {
		postWatchdog(new InactivityWatchdog(this));
	}

	protected void cancelWatchdog() {
		// A null token removes every pending post on this handler, including a watchdog waiting to
		// run.
		handler.removeCallbacksAndMessages(null);
	}

	protected abstract BluetoothAdapter getBluetoothAdapter();

	protected abstract void onInactivityWarning();

	protected BaseBleScanner(Context context) {
		loadDeviceConfig(context);
	}

	private void loadDeviceConfig(Context context) {
		DeviceName.with(context)
				  .request((info, error) -> onDeviceNameResult(context, info, error));
	}

	private void onDeviceNameResult(Context context, DeviceName.DeviceInfo info, Exception error) {
		if (info != null) {
			loadScanConfig(context, info.getName());
		}
	}

	private void applyThreshold(String marketName, JSONArray array) {
		parseThreshold(array, marketName);
	}

	private void loadScanConfig(Context context, String marketName) {
		JsonFileLoader.loadRawJsonArrayAsync(context, R.raw.ble_scan_config, array -> applyThreshold(marketName, array));
	}

	/**
	 * Takes the first entry whose marketName equals the device name exactly and whose
	 * inactivityThreshold is at least 1000; an entry of 800 is skipped and the search goes on.
	 * Entries lacking either key or failing to parse are skipped, and if none qualifies the 15000
	 * ms default is restored.
	 */
	private void parseThreshold(JSONArray scanConfig, String marketName) {
		boolean found = false;
		for (int i = 0; i < scanConfig.length(); i++) {
			try {
				JSONObject object = scanConfig.getJSONObject(i);
				if (!object.has("marketName") || !object.has("inactivityThreshold")) {
					continue;
				}
				if (object.getString("marketName")
						  .compareTo(marketName) == 0) {
					int threshold = object.getInt("inactivityThreshold");
					if (threshold >= 1000) {
						this.inactivityThresholdMs = threshold;
						found = true;
						break;
					}
				}
			} catch (JSONException e) {
				Logger.logException(e);
			}
		}
		if (!found) {
			this.inactivityThresholdMs = 15000;
		} else {
			Logger.log("[SCANNER]", "inactivity threshold: " + this.inactivityThresholdMs);
		}
	}

	private void postWatchdog(Runnable runnable) {
		// Clearing first keeps at most one watchdog pending; the delay is read at posting time, so
		// a newly loaded threshold takes effect from the next post.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(runnable, inactivityThresholdMs);
	}

}
