/*
 * Checks the manual tab's device check. Each pick from the scan dialog shows the level after the
 * underscore in the device name, plus a low, normal or high status. For SPIRE3 level 46 reads
 * normal and for SPIRE4 level 51 does, with lower levels reading low and higher ones high.
 */
package com.dalbetor.virtuespire;

import android.support.v4.app.Fragment;

import com.dalbetor.stubs.BleDeviceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SerialCheckTest extends Screens {

    private Fragment settings;

    @Before
    public void openManualTab() {
        settings = spireTab(R.id.action_nav_manual);
    }

    /**
     * Opens the scan dialog, lets the device advertise and picks it; returns the status shown.
     */
    private String check(String address, String name) {
        // Each call reopens the scan with the setup button, so checks can run one after another on
        // the same tab.
        click(settings.getView(), R.id.device_setup_button);
        new BleDeviceStandIn(address, name).advertise();
        pick(name);
        return text(settings.getView(), R.id.device_status);
    }

    @Test
    public void pickedSpireShowsItsNamePartAndLevel() {
        assertEquals(settings.getString(R.string.status_normal), check("00:11:22:33:44:41", "SPIRE3_46"));
        assertEquals("46", text(settings.getView(), R.id.device_name));
        // Picking a Spire closes the scan dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(settings.getString(R.string.status_high), check("00:11:22:33:44:42", "SPIRE4_55"));

        click(settings.getView(), R.id.device_setup_button);
        android.app.Dialog scan = ShadowDialog.getLatestDialog();
        // A DFUTARG entry only shows please_wait and leaves the scan open, so the test closes it
        // by hand.
        new BleDeviceStandIn("00:11:22:33:44:43", "DFUTARG").advertise();
        pick("DFUTARG");
        assertEquals(settings.getString(R.string.please_wait), dialogMessage());
        assertTrue(scan.isShowing());
        scan.dismiss();

        click(settings.getView(), R.id.ble_info_button);
        assertEquals(settings.getString(R.string.ble_info), dialogMessage());
    }

    @Test
    public void levelsAboveOrBelowTheModelsNumberReadHighOrLow() {
        // 45 and 50 sit below their model's normal level, and 47 sits above it.
        assertEquals(settings.getString(R.string.status_low), check("00:11:22:33:44:44", "SPIRE3_45"));
        assertEquals(settings.getString(R.string.status_high), check("00:11:22:33:44:45", "SPIRE3_47"));
        assertEquals(settings.getString(R.string.status_low), check("00:11:22:33:44:46", "SPIRE4_50"));
        assertEquals(settings.getString(R.string.status_normal), check("00:11:22:33:44:47", "SPIRE4_51"));
    }
}
