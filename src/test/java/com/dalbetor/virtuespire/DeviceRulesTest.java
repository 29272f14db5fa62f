/*
 * Robolectric tests of device-level rules. They check which advertisers ScanManager keeps and how
 * it types and updates them, and how RangeSetting bounds values. They check how the Luxe profile
 * reads settings from a 48-byte block and turns changes into write commands, and that GamePoint
 * ordering is consistent. They also check the event order a LoaderGattManager reports. The GATT
 * tests record every CharacteristicCallback call through a dynamic proxy and compare the whole
 * list.
 */
package com.dalbetor.virtuespire;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dalbetor.stubs.BleDeviceStandIn;
import com.dalbetor.virtuespire.ble.CharacteristicCallback;
import com.dalbetor.virtuespire.ble.LoaderGattManager;
import com.dalbetor.virtuespire.ble.LuxeGattManager;
import com.dalbetor.virtuespire.device.GamePoint;
import com.dalbetor.virtuespire.device.Profile;
import com.dalbetor.virtuespire.device.RangeSetting;
import com.dalbetor.virtuespire.scanner.ScanDevice;
import com.dalbetor.virtuespire.scanner.ScanManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {

    @Test
    public void scanManagerKeepsDevicesKnownByNameUuidOrHexAndUpdatesThemByAddress() {
        BleDeviceStandIn.bluetoothOn(RuntimeEnvironment.getApplication());
        final Map<String, ScanDevice> found = new HashMap<>();
        final List<Integer> updated = new ArrayList<>();
        ScanManager.ScanListener listener = new ScanManager.ScanListener() {
            public void onDeviceFound(ScanDevice device) { found.put(device.device.getAddress(), device); }
            public void onDeviceUpdated(ScanDevice device, int index) { updated.add(index); }
        };
        ScanManager manager = ScanManager.getInstance(null);
        manager.addListener(listener);
        // Emptied before scanning, so the counts below cover only these eight advertisers.
        manager.clear();
        manager.startScan();
        new BleDeviceStandIn("00:00:00:00:00:01", "SPIRE3_46").advertise();
        new BleDeviceStandIn("00:00:00:00:00:02", "spire4_51").advertise();
        new BleDeviceStandIn("00:00:00:00:00:03", "1A2B").advertise();
        new BleDeviceStandIn("00:00:00:00:00:04", "DFUTARG").advertise();
        new BleDeviceStandIn("00:00:00:00:00:05", null).advertiseService(LoaderGattManager.LOADER_SERVICE_UUID).advertise();
        new BleDeviceStandIn("00:00:00:00:00:06", null).advertiseService(LuxeGattManager.LUXE_SERVICE_UUID).advertise();
        new BleDeviceStandIn("00:00:00:00:00:07", "LUXE_11").manufacturerData(0x1234, 11, 0xFF).advertise();
        new BleDeviceStandIn("00:00:00:00:00:08", "Headphones").advertise();
        Screens.wait(1000);

        // Eight advertisers, seven kept: only "Headphones" is dropped.
        assertEquals(7, found.size());
        // Entry i is the expected type for address ...0(i + 1). The lowercase spire4 name and the
        // bare hex name 1A2B are both recognised. The two nameless devices get their type from the
        // advertised service.
        int[] types = {ScanDevice.SPIRE3, ScanDevice.SPIRE4, ScanDevice.DFU, ScanDevice.DFU, ScanDevice.SPIRE3, ScanDevice.LUXE, ScanDevice.LUXE};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], found.get("00:00:00:00:00:0" + (i + 1)).type);
        }
        // For these names the level is the number after the underscore: SPIRE3_46 gives 46.
        assertEquals(46, found.get("00:00:00:00:00:01").getLevel());
        assertEquals(51, found.get("00:00:00:00:00:02").getLevel());
        assertEquals("LUXE_11", found.get("00:00:00:00:00:07").getDisplayName());
        assertEquals(11, found.get("00:00:00:00:00:07").getLevel());

        // Re-advertising a known address updates that entry in place: the name becomes SPIRE3_47,
        // the level stays 46 and the count stays 7.
        new BleDeviceStandIn("00:00:00:00:00:01", "SPIRE3_47").advertise();
        Screens.wait(1000);
        ScanDevice spire = found.get("00:00:00:00:00:01");
        // The index reported on update points back at the same entry.
        assertEquals(spire, manager.getDevice(updated.get(0)));
        assertEquals("SPIRE3_47", spire.name);
        assertEquals(46, spire.getLevel());
        assertEquals(7, manager.getDeviceCount());
        manager.stopScan();
        manager.removeListener(listener);
    }

    @Test
    public void rangeSettingClampsNarrowSpansAndWrapsWideOnes() {
        RangeSetting options = new RangeSetting(1, "A", new String[]{"a", "b", "c", "d", "e"}, 0, "", null);
        // With five options, 7 is clamped to 5, and 0 selects the first option, "a".
        options.setValue(7);
        assertEquals(5, options.getValue());
        options.setValue(0);
        assertEquals("a", options.getOption());

        RangeSetting wide = new RangeSetting(2, "B", null, 0, 0, 30, "", null);
        // The 0..30 span holds 31 values. Small overshoots wrap: 32 gives 32 − 31 = 1 and −2 gives
        // −2 + 31 = 29. 70 ends at 30.
        wide.setValue(32);
        assertEquals(1, wide.getValue());
        wide.setValue(-2);
        assertEquals(29, wide.getValue());
        wide.setValue(70);
        assertEquals(30, wide.getValue());
    }

    @Test
    public void luxeRegistersReadAndWriteAtTheirBlockOffsets() {
        Profile luxe = Profile.create(4);
        byte[] block = new byte[48];
        // 0xFA is 250, expected as "25.0bps".
        block[6] = (byte) 0xFA;
        // Bytes 34 and 35 hold 600, low byte first (0x58 + 0x02 × 256), expected as "10:00".
        block[34] = 0x58;
        block[35] = 0x02;
        block[47] = 30;
        // Properties and permissions are 0; only the UUID and the value matter here.
        BluetoothGattCharacteristic a = new BluetoothGattCharacteristic(LuxeGattManager.LUXE_CHAR_A_UUID, 0, 0);
        a.setValue(block);
        luxe.onRead(a);
        RangeSetting nxl = RangeSetting.findById(luxe.getSettings(), 2);
        RangeSetting gameTimer = RangeSetting.findById(luxe.getSettings(), 19);
        RangeSetting tone = RangeSetting.findById(luxe.getSettings(), 24);
        assertEquals("25.0bps", nxl.getOption());
        assertEquals("10:00", gameTimer.getOption());
        assertEquals(30, tone.getValue());

        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(LuxeGattManager.LUXE_CHAR_C_UUID, 0, 0);
        ArrayList<BluetoothGattCharacteristic> read = new ArrayList<>(Arrays.asList(a, c));
        LuxeGattManager writer = new LuxeGattManager(RuntimeEnvironment.getApplication());
        // 601 is 0x0259, so the write below carries 0x59, 0x02 after offset 34.
        gameTimer.setValue(601);
        luxe.plusClicked(writer, read, gameTimer);
        // The command is the fixed byte 0xAA, the register's offset in the block, then the value,
        // low byte first; the one-byte tone register at 47 sends just 29.
        assertArrayEquals(new byte[]{(byte) 0xAA, 34, 0x59, 0x02}, c.getValue());
        tone.setValue(29);
        luxe.minusClicked(writer, read, tone);
        assertArrayEquals(new byte[]{(byte) 0xAA, 47, 29}, c.getValue());
    }

    @Test
    public void gamePointsOfEqualFeetOrderByColumnTheSameBothWays() {
        GamePoint first = new GamePoint(1, 0, 40, null);
        GamePoint second = new GamePoint(2, 0, 40, null);
        // With equal feet, swapping the operands must flip the sign of the result.
        assertEquals(-second.compareTo(first), first.compareTo(second));
    }

    private static CharacteristicCallback recorder(final List<String> events) {
        return (CharacteristicCallback) Proxy.newProxyInstance(CharacteristicCallback.class.getClassLoader(),
                new Class<?>[]{CharacteristicCallback.class}, (proxy, method, args) -> {
                    String event = method.getName();
                    if (args != null && args[0] instanceof BluetoothGattCharacteristic) {
                        UUID uuid = ((BluetoothGattCharacteristic) args[0]).getUuid();
                        event += " " + Integer.toHexString((int) (uuid.getMostSignificantBits() >>> 32));
                        if (args.length > 1) event += " " + args[1];
                    }
                    events.add(event);
                    // Boolean methods answer false; every other call returns null.
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    @Test
    public void deviceWriterRunsItsQueueInOrderThenReportsReadyAndDisconnects() {
        BleDeviceStandIn.bluetoothOn(RuntimeEnvironment.getApplication());
        BleDeviceStandIn spire = BleDeviceStandIn.loader("00:00:00:00:00:21", "SPIRE3_46", 1, 2, 3, 4, 5, 6);
        List<String> events = new ArrayList<>();
        LoaderGattManager writer = new LoaderGattManager(RuntimeEnvironment.getApplication());
        writer.setCallback(recorder(events));
        writer.setNotificationsEnabled(true);
        writer.connect(spire.device);
        // Zero simulated time runs the pending callbacks: connection, discovery and all six reads.
        Screens.wait(0);
        // With notifications enabled, the byte 42 sent here is expected as onCharacteristicValue
        // 1624 42, after onDeviceReady.
        spire.notify(LoaderGattManager.NOTIFY_UUID, (byte) 42);
        writer.disconnect();
        // onDeviceReady comes only after the last read. disconnect then yields
        // onDeviceDisconnecting directly and onDeviceDisconnected through the state change.
        assertEquals(Arrays.asList("onDeviceConnecting", "onDeviceConnected", "onServicesDiscovered",
                "onCharacteristicRead 162a", "onCharacteristicRead 1629", "onCharacteristicRead 1628",
                "onCharacteristicRead 1627", "onCharacteristicRead 1626", "onCharacteristicRead 1625",
                "onDeviceReady", "onCharacteristicValue 1624 42", "onDeviceDisconnecting", "onDeviceDisconnected"), events);
        // The value characteristic is expected to be gone once the link is down.
        assertNull(writer.getValueCharacteristic());
        assertFalse(spire.isConnected());
    }

    @Test
    public void deviceWriterDropsADeviceWithoutTheRequiredService() {
        BleDeviceStandIn.bluetoothOn(RuntimeEnvironment.getApplication());
        UUID batteryService = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        // Offers only a battery service with one readable characteristic, so the loader's service
        // check fails.
        BleDeviceStandIn other = new BleDeviceStandIn("00:00:00:00:00:22", "SPIRE3_46").characteristic(batteryService,
                UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, (byte) 90);
        List<String> events = new ArrayList<>();
        LoaderGattManager writer = new LoaderGattManager(RuntimeEnvironment.getApplication());
        writer.setCallback(recorder(events));
        writer.connect(other.device);
        Screens.wait(0);
        // No reads run: discovery reports the device unsupported and disconnects it.
        assertEquals(Arrays.asList("onDeviceConnecting", "onDeviceConnected", "onServicesDiscovered",
                "onDeviceNotSupported", "onDeviceDisconnecting", "onDeviceDisconnected"), events);
    }
}
