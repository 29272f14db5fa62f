/*
 * Gives default behaviour for a device's settings, where each setting sits on a characteristic and
 * holds one unsigned byte at offset 0. create picks the subclass by model number, and subclass
 * constructors fill settings. onRead copies values read from the device into settings by UUID, and
 * the plus/minus handlers write a setting's value back one byte at a time.
 */
package com.dalbetor.virtuespire.device;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dalbetor.virtuespire.R;
import com.dalbetor.virtuespire.ble.DeviceWriter;

import java.util.ArrayList;
import java.util.UUID;

public class Profile {

    ArrayList<RangeSetting> settings;

    Profile() {
        settings = new ArrayList<>();
    }

    /**
     * 2 gives SpireIIIProfile, 3 gives SpireIVProfile and 4 gives LuxeProfile. Any other number
     * falls back to SpireIIIProfile.
     */
    public static Profile create(int modelVersion) {
        switch (modelVersion) {
            case 2:
                return new SpireIIIProfile();
            case 3:
                return new SpireIVProfile();
            case 4:
                return new LuxeProfile();
            default:
                return new SpireIIIProfile();
        }
    }

    public int getLayoutId() {
        return R.layout.profile_spire;
    }

    /**
     * Every setting whose UUID matches gets the first byte read as unsigned, so values run from 0
     * to 255.
     */
    public void onRead(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        for (RangeSetting setting : settings) {
            if (setting.getUuid().compareTo(uuid) == 0) {
                setting.setValue(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
            }
        }
    }

    public ArrayList<RangeSetting> getSettings() {
        return settings;
    }

    /**
     * Writes to every characteristic whose UUID matches, not only the first; the value is set as
     * one byte before each write.
     */
    public void minusClicked(DeviceWriter deviceWriter, ArrayList<BluetoothGattCharacteristic> characteristics, RangeSetting rangeSetting) {
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (characteristic.getUuid().compareTo(rangeSetting.getUuid()) == 0) {
                characteristic.setValue(rangeSetting.getValue(), BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                deviceWriter.writeCharacteristic(characteristic);
            }
        }
    }

    public void plusClicked(DeviceWriter deviceWriter, ArrayList<BluetoothGattCharacteristic> characteristics, RangeSetting rangeSetting) {
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (characteristic.getUuid().compareTo(rangeSetting.getUuid()) == 0) {
                characteristic.setValue(rangeSetting.getValue(), BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                deviceWriter.writeCharacteristic(characteristic);
            }
        }
    }
}
