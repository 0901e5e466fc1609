/*
 * Runs continuous low-latency BLE scans on the system adapter and passes each result to the
 * registered listeners while recovering from failures. start registers an adapter-state receiver,
 * begins scanning and registers with the health monitor; destroy undoes all three. Scan failures,
 * a missing scanner and inactivity warnings from the base watchdog lead to a scan restart, an
 * adapter disable/enable cycle driven by the state receiver through the shared restarting flag, or
 * a broadcast recommending a restart. Each delivered result resets the failure counters and
 * refreshes lastScanTime, which the watchdog reads.
 */
package com.fenrelio.smart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class BleScanner extends BaseBleScanner implements ScannerControl, HealthMonitor.Reportable {

	private Context context;
	private BluetoothLeScanner leScanner;
	private BluetoothAdapter bluetoothAdapter;
	private ScanCallback scanCallback;
	private List<ScanFilter> scanFilters;
	private ScanSettings scanSettings;
	/**
	 * Listeners are called in registration order; adding the same listener twice makes it receive
	 * every result twice, and removeListener drops only one occurrence.
	 */
	private List<ScanResultListener> listeners = new ArrayList<ScanResultListener>();
	/**
	 * Adapter restarts since the last delivered result; restartAdapter stops cycling the adapter
	 * once this reaches three.
	 */
	private int restartAttempts = 0;
	/**
	 * Registration failures since the last delivered result; counts 0 and 1 recommend a Bluetooth
	 * restart, later ones report a fatal stack error.
	 */
	private int scanFailureCount = 0;
	/**
	 * The no-argument Handler binds to the looper of the constructing thread, so the scanner must
	 * be built on a thread that has one.
	 */
	private Handler faultTestHandler = new Handler();
	/**
	 * While set, incoming results are turned into a single simulated registration failure instead
	 * of being delivered.
	 */
	private boolean forceScanError = false;
	private boolean errorReported = false;
	private boolean stopped = false;

	BleScanner(Context context) {
		super(context);
		this.context = context;
		scanSettings = createScanSettings();
		scanFilters = new ArrayList<ScanFilter>();
		bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// Null while the adapter is off; the STATE_ON branch of the state receiver tries again to
		// obtain it.
		leScanner = bluetoothAdapter.getBluetoothLeScanner();
		Logger.log("[ PHONE ]", "multiple advertisement=" + bluetoothAdapter.isMultipleAdvertisementSupported() + ", offloaded filtering=" + bluetoothAdapter.isOffloadedFilteringSupported() + ", offloaded batching=" + bluetoothAdapter.isOffloadedScanBatchingSupported());
		if (leScanner == null) {
			Logger.log("[ ERROR ]", "failed to initialize BluetoothLeScanner!");
		}
		scanCallback = createScanCallback();
	}

	private void scheduleFaultTest() {
		forceScanError = false;
		errorReported = false;
		// Clearing pending posts first means each call restarts the 30 s countdown instead of
		// stacking timers.
		faultTestHandler.removeCallbacksAndMessages(null);
		faultTestHandler.postDelayed(() -> forceScanError(), 30000);
	}

	private void startScan() {
		Logger.log("[SCANNER]", "start scan: " + this);
		if (leScanner != null) {
			if (bluetoothAdapter.isEnabled()) {
				leScanner.startScan(scanFilters, scanSettings, scanCallback);
			} else {
				Logger.log("[ ERROR ]", "could not start scan: adapter is disabled");
			}
			// Scheduled even when the adapter is disabled, but the watchdog only warns once the
			// adapter reports STATE_ON.
			scheduleWatchdog();
		} else {
			Logger.log("[ ERROR ]", "could not start scan: no bluetooth scanner");
		}
	}

	private void stopScan() {
		Logger.log("[SCANNER]", "stop scan: " + this);
		if (leScanner != null) {
			if (bluetoothAdapter.isEnabled()) {
				leScanner.stopScan(scanCallback);
			} else {
				Logger.log("[ ERROR ]", "could not stop scan: adapter is disabled");
			}
		} else {
			Logger.log("[ ERROR ]", "could not stop scan: no bluetooth scanner");
		}
		// Cancelled in every branch, so a stopped scanner raises no inactivity warnings.
		cancelWatchdog();
	}

	private void unregisterStateReceiver() {
		try {
			context.unregisterReceiver(stateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used when the adapter reports off, where stopScan can throw IllegalStateException; that
	 * exception is ignored and the watchdog is still cancelled.
	 */
	private void stopScanQuietly() {
		try {
			if (leScanner != null) {
				leScanner.stopScan(scanCallback);
			}
		} catch (IllegalStateException e) {
		}
		cancelWatchdog();
	}

	@Override
	public String toString() {
		return ToStringHelper.describe(this, "state=" + stateName(bluetoothAdapter), "callbacks=" + listeners.size(), "last=" + ToStringHelper.formatTime(lastScanTime));
	}

	private ScanCallback createScanCallback() {
		return new ScanCallback() {

			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				// Drops a batch that arrives sooner than the report delay minus 5 ms after the
				// previous one: with a 5000 ms delay and the last batch at 10000, a batch at 12000
				// gives 10000 > 7005 and is skipped. With the settings built here the delay is 0,
				// so this only rejects a lastScanTime more than 5 ms in the future.
				if (lastScanTime > (System.currentTimeMillis() - scanSettings.getReportDelayMillis()) + 5) {
					return;
				}
				lastScanTime = System.currentTimeMillis();
				if (results.size() > 0) {
					for (ScanResultListener scanResultListener : listeners) {
						scanResultListener.onScanResults(results);
					}
				}
			}

			@Override
			public void onScanFailed(int errorCode) {
				super.onScanFailed(errorCode);
				Logger.log("[ ERROR ]", "Bluetooth scan failure: " + errorCode);
				// ALREADY_STARTED is answered with a stop followed by a fresh start.
				if(errorCode == SCAN_FAILED_ALREADY_STARTED) {
					restartScan();
				}
				else if(errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
					// Each registration failure broadcasts reason 4 with the error code and stops
					// scanning; the first two recommend a restart, from the third on a fatal stack
					// error is reported.
					Intent intent;
					if(scanFailureCount < 2)
						//broadcast bluetooth restart
						intent = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
					else
						//broadcast bluetooth adapter error
						intent = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_STACK_FATAL_ERROR");
					scanFailureCount++;
					intent.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 4);
					intent.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", errorCode);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					stopScan();
					return;
				}
				else {
					// Settings from createScanSettings keep the default ALL_MATCHES callback type,
					// so after they are rebuilt a repeated failure skips this branch and reaches
					// the adapter restart path.
					if (scanSettings.getCallbackType() != ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
						// old radios do not support hardware callback types
						Logger.log("[ PHONE ]", "hw callback types not supported");
						scanSettings = createScanSettings();
						restartScan();
						return;
					}
					if (BluetoothController.isAutoRestartEnabled()) {
						restartAdapter();
					} else {
						//broadcast bluetooth restart
						Intent intent = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
						intent.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 1);
						intent.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", errorCode);
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
						stopScan();
						return;
					}
				}
			}

			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				// A forced error or the stopped flag produces exactly one simulated registration
				// failure; errorReported suppresses repeats until scheduleFaultTest clears both
				// flags.
				if(forceScanError || stopped) {
					if(!errorReported) {
						onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
						errorReported = true;
					}
					return;
				}
				// A delivered result shows the stack works again, so the registration failure
				// escalation and the adapter restart count start over.
				scanFailureCount = 0;
				restartAttempts = 0;
				lastScanTime = System.currentTimeMillis();
				for (ScanResultListener scanResultListener : listeners) {
					// A missing scan record is passed on as an empty byte array, so listeners
					// never receive null bytes.
					scanResultListener.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord() != null ? result.getScanRecord().getBytes() : new byte[0], result.getTimestampNanos());
				}
			}
		};
	}

	private static ScanSettings createScanSettings() {
		// Low-latency mode with no report delay, so results arrive one by one through onScanResult
		// rather than in batches.
		return new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
	}

	/**
	 * Makes the next scan results report a simulated scan failure.
	 */
	private void forceScanError() {
		Logger.log("[ DEBUG ]", "FAKING BLUETOOTH SCAN ERROR NOW");
		forceScanError = true;
	}

	private void registerStateReceiver() {
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
		intentfilter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
		intentfilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
		try {
			context.registerReceiver(stateReceiver, intentfilter);
		} catch (Exception exception) {
			Logger.log("[ ERROR ]", "failed to register bluetooth status listener: " + exception.getLocalizedMessage());
		}
	}

	private void restartAdapter() {
		// Allows up to three disable/enable cycles without a scan result in between; restarting
		// makes the STATE_OFF handler switch the adapter back on.
		if(restartAttempts < 3) {
			// The log reads as attempt n of 3, with n counted from 1.
			Logger.log("[ DEBUG ]", "BluetoothAdapter auto restart " + (restartAttempts+1) + File.separator + "3");
			restartAttempts++;
			stopScan();
			restarting = true;
			bluetoothAdapter.disable();
		}
		else {
			// After three attempts this branch disables the adapter without setting restarting,
			// and recommends a restart with reason 0 and error code 3.
			Logger.log("[ DEBUG ]", "BluetoothAdapter auto restart failed. Tried 3 times.");
			stopScan();
			bluetoothAdapter.disable();
			//broadcast bluetooth restart
			Intent intent = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
			intent.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 0);
			intent.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", 3);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	/**
	 * Only STATE_CHANGED is acted on; the discovery actions are registered but ignored.
	 */
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("android.bluetooth.adapter.action.DISCOVERY_FINISHED")) {
				// discovery events are not handled
			} else if (action.equals("android.bluetooth.adapter.action.DISCOVERY_STARTED")) {
				// discovery events are not handled
			} else if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
				// Integer.MIN_VALUE marks an intent without a state extra, which the else branch
				// below treats as a Bluetooth error.
				int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
				if (state != Integer.MIN_VALUE) {
					switch (state) {
					case BluetoothAdapter.STATE_OFF:
						Logger.log("[SCANNER]", "Bluetooth OFF");
						stopScanQuietly();
						if(restarting) {
							// Completes a restart cycle begun by restartAdapter: the adapter comes
							// back on and the STATE_ON branch resumes scanning.
							bluetoothAdapter.enable();
						}
						break;

					case BluetoothAdapter.STATE_ON:
						Logger.log("[SCANNER]", "Bluetooth ON");
						// Cleared first, so a restart started below still re-enables the adapter.
						restarting = false;
						if (leScanner == null) {
							leScanner = bluetoothAdapter.getBluetoothLeScanner();
							if (leScanner != null) {
								Logger.log("[ DEBUG ]", "obtained BluetoothLeScanner");
							} else {
								// The scanner can be null even though the adapter is on:
								// restart the adapter again or recommend a restart.
								if (BluetoothController.isAutoRestartEnabled()) {
									restartAdapter();
								} else {
									Logger.log("[ DEBUG ]", "failed to obtain BluetoothLeScanner");
									Intent intent1 = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
									intent1.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 2);
									intent1.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", 2);
									LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
								}
							}
						}
						// Runs even if no scanner could be obtained; startScan then only logs an
						// error.
						startScan();
						break;

					case BluetoothAdapter.STATE_TURNING_OFF:
						Logger.log("[SCANNER]", "Bluetooth TURNING OFF");
						break;

					case BluetoothAdapter.STATE_TURNING_ON:
						Logger.log("[SCANNER]", "Bluetooth TURNING ON");
						break;

					default:
						Logger.log("[SCANNER]", "WARNING - unhandled event: " + state);
						break;
					}
				} else {
					// A missing state extra leads to an adapter restart, or to a restart
					// recommendation with reason 0 and error code 0.
					Logger.log("[SCANNER]", "Bluetooth ERROR");
					if (BluetoothController.isAutoRestartEnabled()) {
						restartAdapter();
					} else {
						//broadcast bluetooth restart
						Intent intent1 = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_RESTART_RECOMMENDED");
						intent1.putExtra("com.fenrelio.sdk.location.bluetoothservices.REASON", 0);
						intent1.putExtra("com.fenrelio.sdk.location.bluetoothservices.ERROR_CODE", 0);
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
					}

				}
			}
		}

	};

	@Override
	public void addListener(ScanResultListener listener) {
		listeners.add(listener);
	}

	@Override
	protected BluetoothAdapter getBluetoothAdapter() {
		return bluetoothAdapter;
	}

	@Override
	protected void onInactivityWarning() {
		Logger.log("[SCANNER]", "Bluetooth inactivity warning");
		Intent intent = new Intent("com.fenrelio.sdk.STATUS_BLUETOOTH_INACTIVITY_WARNING");
		// Sent through the context as a normal broadcast, unlike the other status intents here,
		// which go through LocalBroadcastManager.
		context.sendBroadcast(intent);
		restartScan();
	}

	@Override
	public String describe() {
		return toString();
	}

	/**
	 * Also called from the scan callback and the inactivity warning; startScan schedules a fresh
	 * watchdog after stopScan cancelled the old one.
	 */
	public void restartScan() {
		Logger.log("[SCANNER]", "restarting scan...");
		stopScan();
		startScan();
	}

	@Override
	public void destroy() {
		unregisterStateReceiver();
		stopScan();
		HealthMonitor.unregister(this);
	}

	/**
	 * Unknown state values are returned with their number appended, e.g. NOT_HANDLED-5.
	 */
	private static String stateName(BluetoothAdapter adapter) {
		if (adapter != null) {
			int state = adapter.getState();
			switch (state) {
			case BluetoothAdapter.STATE_OFF:
				return "OFF";
			case BluetoothAdapter.STATE_TURNING_OFF:
				return "TURNING_OFF";
			case BluetoothAdapter.STATE_ON:
				return "ON";
			case BluetoothAdapter.STATE_TURNING_ON:
				return "TURNING_ON";
			default:
				return "NOT_HANDLED-" + state;
			}
		} else {
			return "adapter not initialized";
		}
	}

	@Override
	public void removeListener(ScanResultListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void start() {
		registerStateReceiver();
		startScan();
		HealthMonitor.register(this);
	}

}
