/*
 * Holds one scanned Bluetooth LE device: its handle, advertised name, signal strength, an int type
 * code from the static constants, a firmware level and a triple-tap flag. ScanManager builds it
 * from a scan result, sets its type and, for named models, its level, then refreshes name, signal
 * and flag on later results.
 */
package com.dalbetor.virtuespire.scanner;

import android.bluetooth.BluetoothDevice;

import com.dalbetor.virtuespire.device.LuxeBroadcastParser;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class ScanDevice {

    public static int UNKNOWN = 0;
    public static int DFU = 1;
    public static int SPIRE3 = 2;
    public static int SPIRE4 = 3;
    public static int LUXE = 4;
    public static int IGNORE = 5;

    public int rssi;
    public final BluetoothDevice device;
    public String name;
    public int type = UNKNOWN;

    /**
     * Starts true, so the display name has no suffix until a LUXE record reports otherwise.
     */
    private boolean notTripleTap = true;

    private int level = 0;

    public ScanDevice(ScanResult result) {
        device = result.getDevice();
        name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        rssi = result.getRssi();
    }

    public String getDisplayName() {
        if (type == LUXE && !notTripleTap) {
            return name + " (triple tap)";
        } else {
            return name;
        }
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() { return this.level; }

    public void updateTripleTap(ScanRecord record) {
        if (record != null && type == LUXE && record.getBytes() != null) {
            // The flag turns false, adding " (triple tap)" to the display name, when the parsed
            // broadcast's getRssi is anything but -1. Other types and records without bytes leave
            // the flag unchanged.
            this.notTripleTap = LuxeBroadcastParser.parse(record.getBytes()).getRssi() == -1;
        }
    }

    /**
     * Identity is the Bluetooth address, so repeat sightings update the stored entry.
     */
    public boolean matchesResult(ScanResult result) {
        return this.device.getAddress().equals(result.getDevice().getAddress());
    }

    public boolean isNotTripleTap() {
        return this.notTripleTap;
    }
}
