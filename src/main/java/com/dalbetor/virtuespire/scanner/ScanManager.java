/*
 * Collects BLE devices from batched scan results, classifies each by advertised name or service
 * UUID, and keeps the accepted ones in an ordered list that listeners and getDevice share.
 * startScan registers scanCallback. Each batch either creates a ScanDevice for an unseen address
 * and reports it through onDeviceFound, or refreshes the stored one and reports its list position
 * through onDeviceUpdated. The paused flag holds back new named SPIRE3, SPIRE4 and LUXE devices,
 * and clear empties the list so the next sighting counts as new.
 */
package com.dalbetor.virtuespire.scanner;

import android.app.Activity;
import android.os.ParcelUuid;
import android.util.Log;

import com.dalbetor.virtuespire.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class ScanManager {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static ScanManager instance;

    private ArrayList<ScanListener> listeners;
    /**
     * Accepted devices in discovery order; positions here are the indexes passed to
     * onDeviceUpdated and read by getDevice.
     */
    private final ArrayList<ScanDevice> devices;
    private boolean paused = false;
    /**
     * Tracks whether startScan has run since the last stopScan, so stopScan only calls the scanner
     * when a scan is on.
     */
    private boolean scanning = false;

    private ScanCallback scanCallback = new ScanCallback() {

        // Left empty because startScan sets a report delay, so results arrive in batches through
        // onBatchScanResults.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Results are matched by Bluetooth address, and devices are added inside this loop, so
            // a device appearing twice in one batch is created on the first result and updated on
            // the second.
            for (ScanResult result : results) {
                ScanDevice prev = findDevice(result);
                if (prev == null) {
                    ScanDevice device = new ScanDevice(result);
                    String label;
                    String firmwareVersionString;
                    // Null names become "N/A", which is not hex, so they fall through to the
                    // prefix and UUID checks.
                    String name = device.name != null ? device.name : "N/A";
                    try {
                        // A name that parses wholly as a hexadecimal number, such as "1A2B", marks
                        // a bootloader; this path also skips the triple-tap update below.
                        Long.parseLong(name, 16);
                        device.type = ScanDevice.DFU;
                        label = "BOOTLOADER (" + name + ")";
                    } catch (NumberFormatException e) {
                        // Default for names matching no prefix and no known service UUID; such
                        // devices are not stored, so they are classified again on every batch.
                        device.type = ScanDevice.IGNORE;
                        if (name.toUpperCase().startsWith("SPIRE3")) {
                            device.type = ScanDevice.SPIRE3;
                            // The label takes the two characters after the prefix, e.g.
                            // "SPIRE3_12" gives "1.2", and parseFirmwareVersion gives level 12; it
                            // reads the type, so the type must be set first.
                            firmwareVersionString = formatFirmwareVersion(name, 7);
                            label = name + " (Firmware version " + firmwareVersionString + ")";
                            device.setLevel(DeviceUtils.parseFirmwareVersion(device));
                            // While paused, named devices are not reported
                            if (paused) {
                                // Skipping here also skips storing the device, so it is classified
                                // and reported on the first batch after pausing ends.
                                continue;
                            }
                        } else if (name.toUpperCase().startsWith("SPIRE4")) {
                            device.type = ScanDevice.SPIRE4;
                            firmwareVersionString = formatFirmwareVersion(name, 7);
                            label = name + " (Firmware version " + firmwareVersionString + ")";
                            device.setLevel(DeviceUtils.parseFirmwareVersion(device));
                            if (paused) {
                                continue;
                            }
                        } else if (name.toUpperCase().startsWith("LUXE")) {
                            device.type = ScanDevice.LUXE;
                            // LUXE names carry the version at index 5, e.g. "LUXE_34" gives "3.4".
                            firmwareVersionString = formatFirmwareVersion(name, 5);
                            label = name + " (Firmware version " + firmwareVersionString + ")";
                            device.setLevel(DeviceUtils.parseFirmwareVersion(device));
                            if (paused) {
                                continue;
                            }
                        } else if (name.toUpperCase().startsWith("DFUTARG")) {
                            device.type = ScanDevice.DFU;
                            label = "BOOTLOADER (" + name + ")";
                        } else {
                            // Fallback for unrecognised names: the first advertised service UUID
                            // with a known prefix sets the type.
                            if (result.getScanRecord() != null) {
                                List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
                                if (uuids != null) {
                                    for (ParcelUuid uuid : uuids) {
                                        // Match SPIRE3
                                        if (uuid.toString().startsWith("00001623-1212-efde")) {
                                            Log.i("BluetoothScanner", "FOUND BY UUID " + uuid.toString());
                                            device.type = ScanDevice.SPIRE3;
                                            break;
                                        // Match LUXE
                                        } else if (uuid.toString().startsWith("99d81623-7858-5080")) {
                                            Log.i("BluetoothScanner", "FOUND BY UUID " + uuid.toString());
                                            device.type = ScanDevice.LUXE;
                                            break;
                                        }
                                    }

                                }
                            }
                        }

                        // Reached for every non-hex name, but only LUXE devices change their
                        // triple-tap flag.
                        device.updateTripleTap(result.getScanRecord());
                    }
                    // Listeners are told before the add, so during onDeviceFound getDeviceCount
                    // and getDevice do not yet include the new device.
                    if (device.type != ScanDevice.IGNORE) {
                        notifyDeviceFound(device);
                        devices.add(device);
                    } else continue;
                } else {
                    // Only name, signal strength and triple-tap state refresh; type and level stay
                    // as first classified, and the name becomes null if the record carries none.
                    prev.name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                    prev.rssi = result.getRssi();
                    prev.updateTripleTap(result.getScanRecord());
                    // Always finds a real position here, since prev came from the same list.
                    int index = indexOf(result);
                    notifyDeviceUpdated(prev, index);
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    };

    private ScanManager(Activity activity) {
        listeners = new ArrayList<>();
        devices = new ArrayList<>();
    }

    /**
     * The first call creates the instance; later calls return that same instance.
     */
    public static ScanManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new ScanManager(activity);
        }
        return instance;
    }

    /**
     * Returns "digit.digit" from the characters at index and index + 1, or "N/A" if the name is
     * shorter than index + 2 characters, e.g. an 8-character SPIRE name with index 7.
     */
    private static String formatFirmwareVersion(String name, int index) {
        if (name.length() <= index + 1) {
            return "N/A";
        }
        return Character.toString(name.charAt(index)) +
                "." + Character.toString(name.charAt(index + 1));
    }

    private ScanDevice findDevice(ScanResult result) {
        for (ScanDevice device : devices) {
            if (device.matchesResult(result)) {
                return device;
            }
        }
        return null;
    }

    private void notifyDeviceFound(ScanDevice device) {
        Log.i("BluetoothScanner", "onDeviceScan");
        for (ScanListener listener : listeners) {
            listener.onDeviceFound(device);
        }
    }

    private void notifyDeviceUpdated(ScanDevice device, int index) {
        Log.i("BluetoothScanner", "onDeviceUpdated");
        for (ScanListener listener : listeners) {
            listener.onDeviceUpdated(device, index);
        }
    }

    /**
     * Returns the list size when no device matches.
     */
    private int indexOf(ScanResult result) {
        int index = 0;
        for (ScanDevice device : devices) {
            if (device.matchesResult(result)) {
                return index;
            }
            index += 1;
        }
        return index;
    }

    public ScanDevice getDevice(int index) {
        return devices.get(index);
    }

    public void startScan() {

        Log.i("BluetoothScanner", "bluetoothStartScan()");
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();

        // Low-latency mode with a 1000 ms report delay and no hardware batching delivers results
        // about once a second through onBatchScanResults.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000)
                .setUseHardwareBatchingIfSupported(false)
                .build();

        List<ScanFilter> filters = new ArrayList<>();
        // A filter with no service UUID does not narrow results by service.
        filters.add(new ScanFilter.Builder().setServiceUuid(null).build());

        scanner.startScan(filters, settings, scanCallback);
        scanning = true;
    }

    public void addListener(ScanListener listener) {
        Log.i("BluetoothScanner", "addListener()");
        this.listeners.add(listener);
        Log.i("BluetoothScanner", "listeners " + listeners.size());
    }

    /**
     * While true, new named SPIRE3, SPIRE4 and LUXE devices are neither stored nor reported;
     * hex-named, DFUTARG and UUID-matched devices, and updates to stored ones, still go through.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void stopScan() {
        Log.i("BluetoothScanner", "bluetoothStopScan()");
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        if (scanning) {
            try {
                // Cleared before stopScan so an IllegalArgumentException from it still leaves the
                // manager marked as stopped.
                scanning = false;
                scanner.stopScan(scanCallback);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("BluetoothScanner", "TRYING TO STOP SCANNING WHEN SCANNER IS NOT ON!");
        }
    }

    public void removeListener(ScanListener listener) {
        Log.i("BluetoothScanner", "removeListener()");
        this.listeners.remove(listener);
        Log.i("BluetoothScanner", "listeners " + listeners.size());
    }

    /**
     * Does not stop the scan; devices seen afterwards are reported again through onDeviceFound
     * with fresh indexes.
     */
    public void clear() {
        devices.clear();
    }

    public int getDeviceCount() {
        return devices.size();
    }

    /**
     * onDeviceFound fires once per stored device; onDeviceUpdated fires for each later result for
     * that device, with its position in the list.
     */
    public static interface ScanListener {
        void onDeviceFound(ScanDevice device);
        void onDeviceUpdated(ScanDevice device, int index);
    }
}
