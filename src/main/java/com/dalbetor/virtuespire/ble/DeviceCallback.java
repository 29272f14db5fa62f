package com.dalbetor.virtuespire.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Listener for one BluetoothDevice's scan, connection, bonding, battery and read/write events.
 * isDeviceSupported is the only member that returns a value to the caller.
 */
public interface DeviceCallback {
    void onDeviceDisconnected(BluetoothDevice device);
    void onError(BluetoothDevice device, String message, int code);
    void onBatteryValueReceived(BluetoothDevice device,int value);
    void onServicesDiscovered(BluetoothDevice device,boolean attemptBond);
    void onDeviceDisconnecting(BluetoothDevice device);
    void onDeviceReady(BluetoothDevice device);
    void onDeviceNotSupported(BluetoothDevice device);
    void onDeviceConnecting(BluetoothDevice device);
    void onDeviceConnected(BluetoothDevice device);
    void onBondingRequired(BluetoothDevice device);
    boolean isDeviceSupported(BluetoothDevice device);
    void onWriteComplete(BluetoothDevice device);
    void onBonded(BluetoothDevice device);

}
