/*
 * Supplies the GATT hooks for the loader service on behalf of one LoaderGattManager.
 * hasRequiredServices looks up the service's characteristics into the manager's fields,
 * createOperationQueue turns those fields into setup operations, and clearCharacteristics nulls
 * them again. Notified, read and write events are passed to the manager's characteristicCallback,
 * with notifications reduced to their first byte as an unsigned number. The class holds no state
 * of its own: the characteristic references and the notification flag all live on the manager it
 * is built with.
 */
package com.dalbetor.virtuespire.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Deque;
import java.util.LinkedList;

class LoaderGattCallback extends DeviceWriter<CharacteristicCallback>.GattCallback {
    final LoaderGattManager manager;

    /**
     * The qualified super call makes the given manager the enclosing DeviceWriter instance of this
     * inner GattCallback, so base-class code and the manager field below refer to the same object.
     */
    LoaderGattCallback(LoaderGattManager loaderGattManager){
        loaderGattManager.super();
        manager = loaderGattManager;

    }

    /**
     * Builds the setup deque from the fields filled by hasRequiredServices. Each push inserts at
     * the head, so the finished deque starts with the battery read, runs back through time,
     * control, config, sensor and status, and ends with the notification enable when one was
     * queued; taken from the head, the operations run in reverse of the code order.
     */
    @NonNull
    @Override
    protected Deque<DeviceWriter.GattOperation> createOperationQueue(@NonNull BluetoothGatt gatt) {

        Log.i("LoaderManager","initGatt");

        final LinkedList<DeviceWriter.GattOperation> operationQueue = new LinkedList<>();

        // Notifications are queued only when the device has the notify characteristic and
        // setNotificationsEnabled(true) was called on the manager before this queue was built.
        if (manager.notifyCharacteristic != null && manager.notificationsEnabled) {
            Log.i("LoaderManager","Enable notifications: " + manager.notifyCharacteristic.getUuid());
            operationQueue.push(DeviceWriter.GattOperation.enableNotifications(manager.notifyCharacteristic));
        }

        operationQueue.push(DeviceWriter.GattOperation.read(manager.statusCharacteristic));
        operationQueue.push(DeviceWriter.GattOperation.read(manager.sensorCharacteristic));
        operationQueue.push(DeviceWriter.GattOperation.read(manager.configCharacteristic));
        operationQueue.push(DeviceWriter.GattOperation.read(manager.controlCharacteristic));
        operationQueue.push(DeviceWriter.GattOperation.read(manager.timeCharacteristic));
        operationQueue.push(DeviceWriter.GattOperation.read(manager.batteryCharacteristic));

        return operationQueue;
    }

    /**
     * Resets all eight references, including the optional notify and value ones, so
     * getValueCharacteristic returns null until the next lookup assigns it.
     */
    @Override
    protected void clearCharacteristics() {
        manager.notifyCharacteristic = null;
        manager.statusCharacteristic = null;
        manager.sensorCharacteristic = null;
        manager.configCharacteristic = null;
        manager.controlCharacteristic = null;
        manager.timeCharacteristic = null;
        manager.batteryCharacteristic = null;
        manager.valueCharacteristic = null;
    }

    @Override
    protected void onCharacteristicIndicated(
            @NonNull final BluetoothGatt gatt,
            @NonNull final BluetoothGattCharacteristic characteristic) {
        Log.i("LoaderManager","onCharacteristicIndicated");

    }

    @Override
    protected void onDeviceReady(){
        super.onDeviceReady();

        Log.i("LoaderManager","onDeviceReady");
    }

    @Override
    protected void onCharacteristicNotified(
            @NonNull final BluetoothGatt gatt,
            @NonNull final BluetoothGattCharacteristic characteristic) {
        Log.i("LoaderManager","onCharacteristicNotified");

        // The first byte is read as unsigned 8-bit, so values range from 0 to 255 and a byte 0xFF
        // arrives as 255, not -1; any further bytes are ignored. An empty value makes getIntValue
        // return null, and unboxing that into int throws NullPointerException.
        int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        Log.i("LoaderManager", "value: " + value);
        // Only notifications produce onCharacteristicValue calls; reads and writes pass the
        // characteristic without a decoded value.
        manager.characteristicCallback.onCharacteristicValue(characteristic, value);

    }

    @Override
    protected void onCharacteristicRead(
            @NonNull final BluetoothGatt gatt,
            @NonNull final BluetoothGattCharacteristic characteristic) {
        Log.i("LoaderManager","onCharacteristicRead");
        manager.characteristicCallback.onCharacteristicRead(characteristic);
    }

    // All characteristics except the notify and value ones are required.
    @Override
    protected boolean hasRequiredServices(@NonNull BluetoothGatt gatt) {
        Log.i("LoaderManager","isRequiredServiceSupported");

        // Each lookup stores straight into the manager field that createOperationQueue and
        // clearCharacteristics later use; when the service is missing, none of the fields is
        // assigned here.
        final BluetoothGattService service = gatt.getService(LoaderGattManager.LOADER_SERVICE_UUID);
        if (service != null) {
            manager.notifyCharacteristic = service.getCharacteristic(LoaderGattManager.NOTIFY_UUID);
            if (manager.notifyCharacteristic != null) Log.i("LoaderManager",manager.notifyCharacteristic.getUuid().toString());
            manager.statusCharacteristic = service.getCharacteristic(LoaderGattManager.STATUS_UUID);
            if (manager.statusCharacteristic != null) Log.i("LoaderManager",manager.statusCharacteristic.getUuid().toString());
            manager.sensorCharacteristic = service.getCharacteristic(LoaderGattManager.SENSOR_UUID);
            if (manager.sensorCharacteristic != null) Log.i("LoaderManager",manager.sensorCharacteristic.getUuid().toString());
            manager.configCharacteristic = service.getCharacteristic(LoaderGattManager.CONFIG_UUID);
            if (manager.configCharacteristic != null) Log.i("LoaderManager",manager.configCharacteristic.getUuid().toString());
            manager.controlCharacteristic = service.getCharacteristic(LoaderGattManager.CONTROL_UUID);
            if (manager.controlCharacteristic != null) Log.i("LoaderManager",manager.controlCharacteristic.getUuid().toString());
            manager.timeCharacteristic = service.getCharacteristic(LoaderGattManager.TIME_UUID);
            if (manager.timeCharacteristic != null) Log.i("LoaderManager",manager.timeCharacteristic.getUuid().toString());
            manager.batteryCharacteristic = service.getCharacteristic(LoaderGattManager.BATTERY_UUID);
            if (manager.batteryCharacteristic != null) Log.i("LoaderManager",manager.batteryCharacteristic.getUuid().toString());
            // Any exception from this optional lookup is swallowed and leaves the field
            // unassigned; the value characteristic plays no part in the result below.
            try {
                manager.valueCharacteristic = service.getCharacteristic(LoaderGattManager.VALUE_UUID);
            } catch (Exception ignored) {}
        }

        return manager.statusCharacteristic != null && manager.sensorCharacteristic != null
                && manager.configCharacteristic != null && manager.controlCharacteristic != null
                && manager.timeCharacteristic != null && manager.batteryCharacteristic != null;
    }

    /**
     * Write completions are passed on unchanged to the manager's characteristicCallback; no other
     * handling happens here.
     */
    @Override
    protected void onCharacteristicWrite(@NonNull final BluetoothGatt gatt,
                                         @NonNull final BluetoothGattCharacteristic characteristic) {
        Log.i("LoaderManager","onCharacteristicWrite");
        manager.characteristicCallback.onCharacteristicWrite(characteristic);

    }
}
