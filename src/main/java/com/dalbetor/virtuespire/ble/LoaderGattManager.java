/*
 * Talks to a device that exposes the loader service and reports its events to a
 * CharacteristicCallback. It holds the service and characteristic UUIDs, the characteristic
 * references that its LoaderGattCallback fills and clears, and the flag that decides whether
 * notifications are enabled during setup.
 */
package com.dalbetor.virtuespire.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.UUID;

public class LoaderGattManager extends DeviceWriter<CharacteristicCallback> {

    /**
     * Created once per manager and returned by every createGattCallback call, so all connections
     * made through this manager share one callback object.
     */
    private final GattCallback gattCallback = new LoaderGattCallback(this);

    public final static UUID LOADER_SERVICE_UUID = UUID.fromString("00001623-1212-efde-1623-785feabbd224");
    public final static UUID NOTIFY_UUID = UUID.fromString("00001624-1212-efde-1623-785feabbd224");
    public final static UUID STATUS_UUID = UUID.fromString("00001625-1212-efde-1623-785feabbd224");
    public final static UUID SENSOR_UUID = UUID.fromString("00001626-1212-efde-1623-785feabbd224");
    public final static UUID CONFIG_UUID = UUID.fromString("00001627-1212-efde-1623-785feabbd224");
    public final static UUID CONTROL_UUID = UUID.fromString("00001628-1212-efde-1623-785feabbd224");
    public final static UUID TIME_UUID = UUID.fromString("00001629-1212-efde-1623-785feabbd224");
    public final static UUID BATTERY_UUID = UUID.fromString("0000162A-1212-efde-1623-785feabbd224");
    public final static UUID VALUE_UUID = UUID.fromString("0000162B-1212-efde-1623-785feabbd224");

    /**
     * Package-private so LoaderGattCallback can assign and clear them; each stays null until
     * hasRequiredServices finds it on the loader service.
     */
    BluetoothGattCharacteristic notifyCharacteristic, statusCharacteristic, sensorCharacteristic
            , configCharacteristic, controlCharacteristic, timeCharacteristic,
            batteryCharacteristic, valueCharacteristic;

    /**
     * Read only when createOperationQueue builds a queue, so a change applies to the next queue
     * built, not to one already created.
     */
    boolean notificationsEnabled = false;

    public LoaderGattManager(@NonNull final Context context) {
        super(context);
    }

    public void setNotificationsEnabled(boolean enable){
        notificationsEnabled = enable;
    }

    @NonNull
    @Override
    protected DeviceWriter<CharacteristicCallback>.GattCallback createGattCallback() {
        Log.i("LoaderManager", "getGattCallback");
        return gattCallback;
    }

    /**
     * Returns null before the lookup, when the device lacks the value characteristic, when its
     * lookup threw, or after clearCharacteristics.
     */
    public BluetoothGattCharacteristic getValueCharacteristic(){
        return valueCharacteristic;
    }




}
