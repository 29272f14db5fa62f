/*
 * Tests the Spire config tab. The connect action opens a scan listing only Spire loaders, and
 * picking one connects and fills the settings rows from the six values the loader holds. Arrow
 * buttons step a setting and write the new byte to STATUS_UUID, and the connect action disconnects
 * and resets the rows. SPIRE4 gets its own labels, and a Spire III at level 40 is refused.
 */
package com.dalbetor.virtuespire;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;

import com.dalbetor.stubs.BleDeviceStandIn;
import com.dalbetor.virtuespire.ble.LoaderGattManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpireSettingsTest extends Screens {

    private Fragment config;

    @Before
    public void openConfigTab() {
        config = spireTab(R.id.action_nav_remote);
    }

    @Test
    public void connectReadsTheSixSettingsAndPlusWritesTheNewByte() {
        click(config.getView(), R.id.connect_action);
        BleDeviceStandIn spire = BleDeviceStandIn.loader("00:11:22:33:44:01", "SPIRE3_46", 2, 1, 4, 1, 1, 2);
        spire.advertise();
        // A second Spire and a device with a different name advertise too, to show that the scan
        // filters by name.
        BleDeviceStandIn.loader("00:11:22:33:44:02", "SPIRE4_51", 1, 1, 1, 1, 1, 1).advertise();
        new BleDeviceStandIn("00:11:22:33:44:03", "Headphones").advertise();

        wait(1000);
        // Only the two Spires are listed, and their order is not fixed, so the names are compared
        // as a set.
        ListAdapter found = scanList().getAdapter();
        assertEquals(2, found.getCount());
        assertEquals(new HashSet<>(Arrays.asList("SPIRE3_46", "SPIRE4_51")), new HashSet<>(Arrays.asList(found.getItem(0), found.getItem(1))));

        pick("SPIRE3_46");
        assertTrue(spire.isConnected());
        // Row 0 shows the first loader value, 2, and row 2 shows the third, 4, each marked as the
        // default.
        assertEquals("RELOAD ALARM", text(row(config, 0), R.id.setting_rule_name_button));
        assertEquals("2-beeps (default)", text(row(config, 0), R.id.setting_rule_text2));
        assertEquals("4/7 (default)", text(row(config, 2), R.id.setting_rule_text2));
        assertEquals("Sound OFF (default)", text(row(config, 5), R.id.setting_rule_text2));

        View alarm = row(config, 0);
        // The arrow steps the alarm from 2 to 3 and writes that single byte to the status
        // characteristic.
        click(alarm, R.id.setting_rule_arrow_2);
        assertEquals("3-beeps", text(alarm, R.id.setting_rule_text2));
        assertArrayEquals(new byte[]{3}, spire.value(LoaderGattManager.STATUS_UUID));

        // Tapping connect again disconnects, and the rows fall back to the set text.
        click(config.getView(), R.id.connect_action);
        assertFalse(spire.isConnected());
        assertEquals(config.getString(R.string.set), text(row(config, 0), R.id.setting_rule_text2));
    }

    @Test
    public void spireFourGetsItsOwnLabels() {
        click(config.getView(), R.id.connect_action);
        BleDeviceStandIn.loader("00:11:22:33:44:02", "SPIRE4_51", 1, 1, 1, 1, 1, 1).advertise();
        pick("SPIRE4_51");
        // A SPIRE4 uses its own wording: Disabled for the alarm row and Sound ON for row 5.
        assertEquals("Disabled (default)", text(row(config, 0), R.id.setting_rule_text2));
        assertEquals("Sound ON (default)", text(row(config, 5), R.id.setting_rule_text2));
        click(config.getView(), R.id.help_button);
        assertEquals(config.getString(R.string.message_spire), dialogMessage());
    }

    @Test
    public void oldSpireThreeIsRefusedWithoutConnecting() {
        click(config.getView(), R.id.connect_action);
        BleDeviceStandIn old = BleDeviceStandIn.loader("00:11:22:33:44:05", "SPIRE3_40", 1, 1, 1, 1, 1, 1);
        old.advertise();
        // SPIRE3_40 gets the refusal dialog, and the later wait(1000) shows that no delayed
        // connect follows.
        pick("SPIRE3_40");
        assertEquals(config.getString(R.string.cant_support_jade_msg), dialogMessage());
        wait(1000);
        assertFalse(old.isConnected());
    }
}
