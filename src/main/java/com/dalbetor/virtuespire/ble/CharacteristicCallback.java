/*
 * Extends DeviceCallback with per-characteristic read, write and integer-value events, which the
 * GATT callbacks in this package pass on.
 */
package com.dalbetor.virtuespire.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public interface CharacteristicCallback extends DeviceCallback {
    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic);
    void onCharacteristicValue(BluetoothGattCharacteristic characteristic, int value);
    void onCharacteristicRead(BluetoothGattCharacteristic characteristic);
}
