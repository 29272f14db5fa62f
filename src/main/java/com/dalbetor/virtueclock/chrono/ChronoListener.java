/*
 * Callbacks ChronoContent sends to every registered listener on scan and signal events.
 */
package com.dalbetor.virtueclock.chrono;

public interface ChronoListener {
    void onGlobalScan();
    void onScanDone(int key);
    void onRssiUpdate(int key, int rssi);
}
