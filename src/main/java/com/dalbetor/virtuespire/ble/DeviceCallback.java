package com.dalbetor.virtuespire.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Listener for one BluetoothDevice's scan, connection, bonding, RSSI and read/write events.
 * isDeviceSupported is the only member that returns a value to the caller.
 */
public interface DeviceCallback {
    void onConnected(BluetoothDevice device);
    void onScanResult2(BluetoothDevice device, String address, int code);
    void onRssiChanged(BluetoothDevice device,int rssi);
    void onBondStateChanged(BluetoothDevice device,boolean attemptBond);
    void onDisconnected(BluetoothDevice device);
    void onConnecting(BluetoothDevice device);
    void onServicesDiscovered(BluetoothDevice device);
    void onDeviceReady(BluetoothDevice device);
    void onDeviceError(BluetoothDevice device);
    void onDeviceTimeout(BluetoothDevice device);
    boolean isDeviceSupported(BluetoothDevice device);
    void onWriteComplete(BluetoothDevice device);
    void onReadComplete(BluetoothDevice device);

}
