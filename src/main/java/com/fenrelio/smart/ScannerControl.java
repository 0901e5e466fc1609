package com.fenrelio.smart;

/**
 * A BLE scanner that passes what it hears to its listeners.
 */
interface ScannerControl {

    void addListener(ScanResultListener listener);

    void removeListener(ScanResultListener listener);

    void start();

    void destroy();
}
