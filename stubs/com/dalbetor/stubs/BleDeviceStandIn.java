// STAND-IN for the BLE devices, which are not rebuilt: see the class comment and the README.
package com.dalbetor.stubs;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dalbetor.virtuespire.ble.LoaderGattManager;
import com.dalbetor.virtuespire.ble.LuxeGattManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN, not the real thing: the BLE devices (loaders, markers, chronos, bootloaders) can't be
 * had here, so this plays one of them through Robolectric's Bluetooth shadows. It advertises a
 * name, service UUIDs and manufacturer bytes to the app's running scan, and as a GATT peripheral
 * serves the characteristics it was given: reads return the bytes it holds, writes are kept, and
 * notifications go out only once the app has switched them on.
 */
public class BleDeviceStandIn {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final String name;
    private final List<UUID> advertisedServices = new ArrayList<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private byte[] manufacturerData;
    private BluetoothGatt gatt;

    /**
     * The phone's side: BLE present and on, location on and its permission granted.
     */
    public static void bluetoothOn(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    /**
     * name null advertises no name field.
     */
    public BleDeviceStandIn(String address, String name) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(final BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
    }

    /**
     * A loader (Spire III or IV): STATUS, SENSOR, CONFIG, CONTROL, TIME and BATTERY hold the six
     * setting bytes given, NOTIFY sends sensor values, VALUE takes feed commands.
     */
    public static BleDeviceStandIn loader(String address, String name, int... settings) {
        UUID[] uuids = {LoaderGattManager.STATUS_UUID, LoaderGattManager.SENSOR_UUID, LoaderGattManager.CONFIG_UUID,
                LoaderGattManager.CONTROL_UUID, LoaderGattManager.TIME_UUID, LoaderGattManager.BATTERY_UUID};
        UUID service = LoaderGattManager.LOADER_SERVICE_UUID;
        BleDeviceStandIn loader = new BleDeviceStandIn(address, name).advertiseService(service)
                .characteristic(service, LoaderGattManager.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                .characteristic(service, LoaderGattManager.VALUE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        for (int i = 0; i < uuids.length; i++) {
            loader.characteristic(service, uuids[i], BluetoothGattCharacteristic.PROPERTY_READ
                    | BluetoothGattCharacteristic.PROPERTY_WRITE, (byte) settings[i]);
        }
        return loader;
    }

    /**
     * A marker: A holds the register block, B the game points, and C, read at connection too,
     * takes the register commands.
     */
    public static BleDeviceStandIn marker(String address, String name, byte[] registers, byte[] points) {
        UUID service = LuxeGattManager.LUXE_SERVICE_UUID;
        return new BleDeviceStandIn(address, name).advertiseService(service)
                .characteristic(service, LuxeGattManager.LUXE_CHAR_A_UUID, BluetoothGattCharacteristic.PROPERTY_READ, registers)
                .characteristic(service, LuxeGattManager.LUXE_CHAR_B_UUID, BluetoothGattCharacteristic.PROPERTY_READ, points)
                .characteristic(service, LuxeGattManager.LUXE_CHAR_C_UUID, BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE);
    }

    public BleDeviceStandIn advertiseService(UUID uuid) {
        advertisedServices.add(uuid);
        return this;
    }

    /**
     * The data bytes follow the two company id bytes, which go little-endian first.
     */
    public BleDeviceStandIn manufacturerData(int companyId, int... data) {
        manufacturerData = new byte[data.length + 2];
        manufacturerData[0] = (byte) companyId;
        manufacturerData[1] = (byte) (companyId >> 8);
        for (int i = 0; i < data.length; i++) {
            manufacturerData[i + 2] = (byte) data[i];
        }
        return this;
    }

    /**
     * Adds a characteristic to the service (made on first use); a readable one holds value, and one
     * that notifies gets its client configuration descriptor.
     */
    public BleDeviceStandIn characteristic(UUID serviceUuid, UUID uuid, int properties, byte... value) {
        BluetoothGattService service = null;
        for (BluetoothGattService s : services) {
            if (s.getUuid().equals(serviceUuid)) service = s;
        }
        if (service == null) {
            service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.add(service);
        }
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        // The app shares this object: one it never reads starts with no value, as on a phone.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            characteristic.setValue(value);
        }
        service.addCharacteristic(characteristic);
        return this;
    }

    /**
     * Sends one advertisement, which the scans running now receive.
     */
    public void advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * The bytes the characteristic holds: as read out, or as last written by the app.
     */
    public byte[] value(UUID uuid) {
        return find(uuid).getValue();
    }

    /**
     * Sends value as a notification; false, and nothing sent, unless the app is connected and has
     * switched notifications on for it.
     */
    public boolean notify(UUID uuid, byte... value) {
        BluetoothGattCharacteristic characteristic = find(uuid);
        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (!isConnected() || config == null
                || !Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        return true;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /**
     * A new connection: its services become discoverable and the link comes up on the main looper,
     * as a device answers after a moment.
     */
    private void accept(final BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowGatt.allowCharacteristicNotification(characteristic);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                shadowGatt.notifyConnection(device.getAddress());
            }
        });
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) return characteristic;
        }
        throw new IllegalArgumentException("no characteristic " + uuid);
    }

    /**
     * The raw advertising record: name, 128-bit service UUIDs, manufacturer data, each as
     * [length][type][bytes].
     */
    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (name != null) {
            field(out, 0x09, name.getBytes(StandardCharsets.UTF_8));
        }
        if (!advertisedServices.isEmpty()) {
            ByteBuffer uuids = ByteBuffer.allocate(16 * advertisedServices.size()).order(ByteOrder.LITTLE_ENDIAN);
            for (UUID uuid : advertisedServices) {
                uuids.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
            }
            field(out, 0x07, uuids.array());
        }
        if (manufacturerData != null) {
            field(out, 0xFF, manufacturerData);
        }
        return out.toByteArray();
    }

    private static void field(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }
}
