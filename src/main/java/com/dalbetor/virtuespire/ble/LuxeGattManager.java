/*
 * Talks to a device that exposes the Luxe service and reports its reads and writes to a
 * CharacteristicCallback. It holds the service and characteristic UUIDs and the three references
 * that its LuxeGattCallback fills and clears.
 */
package com.dalbetor.virtuespire.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.UUID;

public class LuxeGattManager extends DeviceWriter<CharacteristicCallback> {

    /**
     * Created once per manager and returned by every createGattCallback call, so all connections
     * through this manager share one callback.
     */
    private final GattCallback gattCallback = new LuxeGattCallback(this);

    public final static UUID LUXE_SERVICE_UUID = UUID.fromString("99d81623-7858-5080-b847-b8838c32fd2e");
    public final static UUID LUXE_CHAR_A_UUID = UUID.fromString("99d81624-7858-5080-b847-b8838c32fd2e");
    public final static UUID LUXE_CHAR_B_UUID = UUID.fromString("99d81625-7858-5080-b847-b8838c32fd2e");
    public final static UUID LUXE_CHAR_C_UUID = UUID.fromString("99d81626-7858-5080-b847-b8838c32fd2e");

    /**
     * Package-private so LuxeGattCallback can assign and clear them.
     */
    BluetoothGattCharacteristic charACharacteristic, charBCharacteristic, charCCharacteristic;

    public LuxeGattManager(@NonNull final Context context) {
        super(context);
    }

    @NonNull
    @Override
    protected GattCallback createGattCallback() {
        Log.i("LuxeManager", "getGattCallback");
        return gattCallback;
    }




}
