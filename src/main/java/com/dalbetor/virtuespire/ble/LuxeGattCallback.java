/*
 * Supplies the GATT hooks for the Luxe service on behalf of one LuxeGattManager.
 * hasRequiredServices stores the service's three characteristics on the manager,
 * createOperationQueue queues one read for each, and clearCharacteristics nulls them. Reads and
 * writes go on to the manager's characteristicCallback; notifications and indications are only
 * logged.
 */
package com.dalbetor.virtuespire.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Deque;
import java.util.LinkedList;

class LuxeGattCallback extends DeviceWriter<CharacteristicCallback>.GattCallback {
    final LuxeGattManager manager;

    /**
     * The qualified super call makes the given manager the enclosing DeviceWriter instance of this
     * inner GattCallback, so base-class code and the manager field refer to the same object.
     */
    LuxeGattCallback(LuxeGattManager luxeGattManager){
        luxeGattManager.super();
        manager = luxeGattManager;

    }

    /**
     * add appends at the tail, so the deque holds the reads in code order A, B, C from its head;
     * no notification enable is queued, unlike the loader callback.
     */
    @NonNull
    @Override
    protected Deque<DeviceWriter.GattOperation> createOperationQueue(@NonNull BluetoothGatt gatt) {

        Log.i("LuxeManager","initGatt");

        final LinkedList<DeviceWriter.GattOperation> operationQueue = new LinkedList<>();

        operationQueue.add(DeviceWriter.GattOperation.read(manager.charACharacteristic));
        operationQueue.add(DeviceWriter.GattOperation.read(manager.charBCharacteristic));
        operationQueue.add(DeviceWriter.GattOperation.read(manager.charCCharacteristic));

        return operationQueue;
    }

    /**
     * Nulls all three references the manager holds; none of them is optional.
     */
    @Override
    protected void clearCharacteristics() {
        manager.charACharacteristic = null;
        manager.charBCharacteristic = null;
        manager.charCCharacteristic = null;
    }

    @Override
    protected void onCharacteristicIndicated(
            @NonNull final BluetoothGatt gatt,
            @NonNull final BluetoothGattCharacteristic characteristic) {
        Log.i("LuxeManager","onCharacteristicIndicated");

    }

    @Override
    protected void onDeviceReady(){
        super.onDeviceReady();

        Log.i("LuxeManager","onDeviceReady");
    }

    /**
     * Nothing reaches characteristicCallback from here, so this class never makes
     * onCharacteristicValue calls.
     */
    @Override
    protected void onCharacteristicNotified(
            @NonNull final BluetoothGatt gatt,
            @NonNull final BluetoothGattCharacteristic characteristic) {
        Log.i("LuxeManager","onCharacteristicNotified");

    }

    @Override
    protected void onCharacteristicRead(
            @NonNull final BluetoothGatt gatt,
            @NonNull final BluetoothGattCharacteristic characteristic) {
        Log.i("LuxeManager","onCharacteristicRead");
        manager.characteristicCallback.onCharacteristicRead(characteristic);
    }

    // All three characteristics of the service are required.
    @Override
    protected boolean hasRequiredServices(@NonNull BluetoothGatt gatt) {
        Log.i("LuxeManager","isRequiredServiceSupported");

        // Lookups store straight into the manager fields read by createOperationQueue; when the
        // service is missing, none of them is assigned here.
        final BluetoothGattService service = gatt.getService(LuxeGattManager.LUXE_SERVICE_UUID);
        if (service != null) {
            manager.charACharacteristic = service.getCharacteristic(LuxeGattManager.LUXE_CHAR_A_UUID);
            if (manager.charACharacteristic != null) Log.i("LuxeManager",manager.charACharacteristic.getUuid().toString());
            manager.charBCharacteristic = service.getCharacteristic(LuxeGattManager.LUXE_CHAR_B_UUID);
            if (manager.charBCharacteristic != null) Log.i("LuxeManager",manager.charBCharacteristic.getUuid().toString());
            manager.charCCharacteristic = service.getCharacteristic(LuxeGattManager.LUXE_CHAR_C_UUID);
            if (manager.charCCharacteristic != null) Log.i("LuxeManager",manager.charCCharacteristic.getUuid().toString());
        }

        return manager.charACharacteristic != null && manager.charBCharacteristic != null && manager.charCCharacteristic != null;
    }

    @Override
    protected void onCharacteristicWrite(@NonNull final BluetoothGatt gatt,
                                         @NonNull final BluetoothGattCharacteristic characteristic) {
        Log.i("LuxeManager","onCharacteristicWrite");
        manager.characteristicCallback.onCharacteristicWrite(characteristic);

    }
}
