/*
 * Opens the Luxe menu, whose config fragment is the same ConfigModeFragment the Spire uses, here
 * given 4 in param1. One test connects to a Luxe built by BleDeviceStandIn that serves a 48-byte
 * register block, then checks that the list shows it and that a step button writes a register
 * command. The other test checks that an older Luxe is refused and never connected.
 */
package com.dalbetor.virtuespire;

import android.support.v4.app.Fragment;
import android.view.View;

import com.dalbetor.stubs.BleDeviceStandIn;
import com.dalbetor.virtuespire.ble.LuxeGattManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LuxeSettingsTest extends Screens {

    private Fragment config;

    @Before
    public void openLuxeMenu() {
        BleDeviceStandIn.bluetoothOn(RuntimeEnvironment.getApplication());
        LuxeMenuActivity activity = open(LuxeMenuActivity.class);
        config = activity.getSupportFragmentManager().findFragmentById(R.id.mainFragment);
    }

    @Test
    public void connectReadsTheRegisterBlockAndAStepSendsTheRegisterCommand() {
        assertTrue(config instanceof ConfigModeFragment);
        assertEquals(4, config.getArguments().getInt("param1"));
        // Register 2 holds 100, which the DWELL row reads back as 10.0ms, so each unit is a tenth
        // of a millisecond.
        byte[] registers = new byte[48];
        registers[2] = 100;
        click(config.getView(), R.id.connect_action);
        BleDeviceStandIn marker = BleDeviceStandIn.marker("00:11:22:33:44:11", "LUXE_11", registers, new byte[]{5, 0, 60, 0, 1, 0});
        marker.manufacturerData(0x1234, 11, 0x01).advertise();

        // The scan entry carries a triple-tap hint, and picking it shows the matching toast and
        // connects.
        pick("LUXE_11 (triple tap)");
        assertEquals(config.getString(R.string.tripletap_luxe), ShadowToast.getTextOfLatestToast());
        assertTrue(marker.isConnected());
        assertEquals("PROFILE", text(row(config, 0), R.id.setting_rule_text1));
        assertEquals("DWELL", text(row(config, 9), R.id.setting_rule_name_button));
        assertEquals("10.0ms", text(row(config, 9), R.id.setting_rule_text2));

        View dwell = row(config, 9);
        // The +10 arrow raises register 2 from 100 to 110, shown as 11.0ms. It writes a three-byte
        // command to LUXE_CHAR_C_UUID whose second and third bytes are the register index and its
        // new value.
        click(dwell, R.id.setting_rule_arrow_10i);
        assertEquals("11.0ms", text(dwell, R.id.setting_rule_text2));
        assertArrayEquals(new byte[]{(byte) 0xAA, 2, 110}, marker.value(LuxeGattManager.LUXE_CHAR_C_UUID));
    }

    @Test
    public void oldLuxeIsRefusedWithoutConnecting() {
        click(config.getView(), R.id.connect_action);
        BleDeviceStandIn marker = BleDeviceStandIn.marker("00:11:22:33:44:12", "LUXE_10", new byte[48], new byte[0]);
        marker.advertise();
        pick("LUXE_10");
        assertEquals(config.getString(R.string.cant_support_luxe_msg), dialogMessage());
        // A second of looper time shows that the refusal is not followed by a late connect.
        wait(1000);
        assertFalse(marker.isConnected());
        click(config.getView(), R.id.help_button);
        assertEquals(config.getString(R.string.message_luxe), dialogMessage());
    }
}
