/*
 * Lets a client in the same process bind to this service and, after initialize() has fetched the
 * Bluetooth adapter, connect to one LE device by address. It reads one fixed characteristic and
 * reports each step as a system broadcast. connect() opens or reuses a GATT client, and
 * gattCallback then runs the chain: connected, service discovery, lookup of the target service and
 * characteristic, read, broadcast of the hex-encoded value, and disconnect. The public methods and
 * the callback share btGatt, bluetoothDeviceAddress and connectionState. close(), run on unbind,
 * releases the client and announces ACTION_GATT_CLOSED.
 */
package com.fenrelio.smart;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * Service for interacting with an BT LE device via the
 * Bluetooth LE API.
 */
@SuppressWarnings("WeakerAccess")
public class BluetoothGattService extends Service {
    /**
     * Service looked up after discovery; if the device offers no service with this UUID, nothing
     * is read.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final UUID TARGET_SERVICE_UUID         = UUID.fromString("669a9001-0008-968f-e311-6050400907b3");
    /**
     * Characteristic within that service whose value is read and broadcast, provided its
     * properties include PROPERTY_READ.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final UUID TARGET_CHARACTERISTICS_UUID = UUID.fromString("669a9040-0008-968f-e311-6050400907b3");

    // Intent actions emitted to listeners ---------------------------------------------------------
    final static String ACTION_GATT_CONNECTED       = "com.fenrelio.sdk.assettracking.ACTION_GATT_CONNECTED";
    final static String ACTION_GATT_DISCONNECTED    = "com.fenrelio.sdk.assettracking.ACTION_GATT_DISCONNECTED";
    final static String ACTION_GATT_SERVICES_DISCOVERED = "com.fenrelio.sdk.assettracking.ACTION_GATT_SERVICES_DISCOVERED";
    /**
     * Sent after a successful characteristic read; when the value is non-empty it carries the
     * value under EXTRA_DATA as uppercase hex with no separators.
     */
    final static String ACTION_DATA_AVAILABLE       = "com.fenrelio.sdk.assettracking.ACTION_DATA_AVAILABLE";
    /**
     * Sent by close() only when a GATT client existed and was released.
     */
    final static String ACTION_GATT_CLOSED          = "com.fenrelio.sdk.assettracking.ACTION_GATT_CLOSED";
    final static String EXTRA_DATA                  = "com.fenrelio.sdk.assettracking.EXTRA_DATA";

    private static final String TAG = BluetoothGattService.class.getSimpleName();

    /**
     * connect() sets CONNECTING, the callback sets CONNECTED or DISCONNECTED, and close() only
     * checks whether the state differs from DISCONNECTED.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING   = 1;
    private static final int STATE_CONNECTED    = 2;

    private int connectionState = STATE_DISCONNECTED;

    /**
     * Returned by every onBind, so bound clients can cast it to LocalBinder and call the
     * package-private methods directly.
     */
    private final IBinder binder = new LocalBinder();

    private BluetoothAdapter  btAdapter;
    private BluetoothManager  btManager;
    private BluetoothGatt     btGatt;
    /**
     * Address of the last device passed to connect(); a later connect() with the same address
     * reuses btGatt instead of creating a new client.
     */
    private String            bluetoothDeviceAddress;

    // GATT callbacks -------------------------------------------------------------------------------
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not checked: only the new state picks the branch, and
            // intermediate states such as connecting or disconnecting are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.log("[G A T T]", "Connected to " + bluetoothDeviceAddress);

                connectionState = STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_CONNECTED);

                // Discovery starts only once connected; its result arrives in
                // onServicesDiscovered, which drives the read.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.log("[G A T T]", "Disconnected from: " + bluetoothDeviceAddress);

                connectionState = STATE_DISCONNECTED;
                // btGatt stays open here, so connect() with the same address can reconnect it
                // through btGatt.connect().
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // This broadcast goes out on any successful discovery, even if the target service
                // turns out to be absent.
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);

                android.bluetooth.BluetoothGattService gattService = gatt.getService(TARGET_SERVICE_UUID);
                if (gattService == null) {
                    return;
                }
                BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(TARGET_CHARACTERISTICS_UUID);

                // Bitwise test of the read property; a characteristic without it is left unread
                // and the connection stays open.
                if (gattCharacteristic != null
                        && (gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    readCharacteristic(gattCharacteristic);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.log("[G A T T]", "Data read from: " + bluetoothDeviceAddress);
                // Only a successful read is broadcast and followed by a disconnect; after a failed
                // read the connection is left as it is.
                broadcastUpdate(characteristic);

                // disconnect once the data has been read
                disconnect();
            }
        }
    };

    // Observers and callbacks ----------------------------------------------------------------------
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);

        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            // Each byte becomes two uppercase hex digits and a space, and the spaces are stripped
            // afterwards. For bytes 0x0A and -1 the builder holds "0A FF " and the extra becomes
            // "0AFF".
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data) {
                stringBuilder.append(String.format("%02X ", byteChar));
            }

            intent.putExtra(EXTRA_DATA, removeSpaces(stringBuilder.toString()));
        }
        // Sent even when the value is null or empty; in that case the intent has no EXTRA_DATA.
        sendBroadcast(intent);
    }

    // Service instance -----------------------------------------------------------------------------
    class LocalBinder extends Binder {
        BluetoothGattService getService() {
            // Hands out the running instance itself, so every bound caller shares its GATT state.
            return BluetoothGattService.this;
        }
    }

    // Override methods -----------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // close() is invoked to ensure no resources are left open
        close();
        return super.onUnbind(intent);
    }

    // Implementation methods -----------------------------------------------------------------------
    private void close() {
        // Nothing to release when connect() never created a client or close() has already run.
        if (btGatt == null) {
            return;
        }

        // Disconnect is requested only while the state is not DISCONNECTED; the client is then
        // closed whatever state it was in.
        if (connectionState != STATE_DISCONNECTED) {
            btGatt.disconnect();
        }

        btGatt.close();
        // Nulling btGatt makes the next connect() build a fresh client, even for the same address.
        btGatt = null;

        broadcastUpdate(ACTION_GATT_CLOSED);
    }

    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Guard for a call before initialize() or after close(); a read that does start reports
        // back through onCharacteristicRead.
        if (btAdapter == null || btGatt == null) {
            Logger.log("[G A T T]", "Failed to read characteristics, BluetoothAdapter not initialized");
            return;
        }

        btGatt.readCharacteristic(characteristic);
    }

    private static String removeSpaces(String input) {
        // replaceAll takes a regular expression, and a single space matches only literal spaces.
        return input.replaceAll(" ", "");
    }

    // Public methods -------------------------------------------------------------------------------
    boolean connect(String address) {
        // initialize() must have succeeded first; otherwise btAdapter is null and every connect
        // fails.
        if (btAdapter == null || address == null) {
            Logger.log("[G A T T]", "Failed to connect. BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // previously connected device
        if (address.equals(bluetoothDeviceAddress) && btGatt != null) {
            // if gatt backend reports if can establish connection to already existing BT address
            if (btGatt.connect()) {
                // The state becomes CONNECTED only when the callback reports it.
                connectionState = STATE_CONNECTING;
                return true;
            }

            // Returns false when the existing client cannot start reconnecting, and the old client
            // is kept.
            return false;
        }

        final BluetoothDevice btDevice = btAdapter.getRemoteDevice(address);
        if (btDevice == null) {
            Logger.log("[G A T T]", bluetoothDeviceAddress + " device not found.  Unable to connect.");
            return false;
        }

        // connect to GATT backend, closing the client of the previous address first
        if (btGatt != null) {
            btGatt.close();
        }
        // autoConnect false asks for a direct connection attempt, and every event for this client
        // reaches gattCallback.
        btGatt = btDevice.connectGatt(this, false, gattCallback);
        bluetoothDeviceAddress = address;
        connectionState = STATE_CONNECTING;

        return true;
    }

    @SuppressWarnings("SameParameterValue")
    boolean initialize() {
        // initializes a reference to the local BT adapter
        if (btManager == null) {
            // The manager is fetched once and cached, while the adapter below is read again on
            // every call.
            btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (btManager == null) {
                Logger.log("[G A T T]", TAG + " unable to initialize BluetoothManager");
                return false;
            }
        }

        btAdapter = btManager.getAdapter();
        if (btAdapter == null) {
            Logger.log("[G A T T]", TAG + " unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Only requests a disconnect: the client stays open until close(), and the callback then
     * broadcasts ACTION_GATT_DISCONNECTED.
     */
    void disconnect() {
        if (btAdapter == null || btGatt == null) {
            Logger.log("[G A T T]", "Failed to disconnect, BluetoothAdapter not initialized");
            return;
        }

        btGatt.disconnect();
    }
}
