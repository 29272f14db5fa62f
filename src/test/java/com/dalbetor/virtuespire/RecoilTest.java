/*
 * Tests the Spire's recoil tab. After connecting to a loader, the feed button writes to
 * VALUE_UUID, and each notification on NOTIFY_UUID adds one rating row, updates the status text
 * and bar, and refreshes the stats list. Clear empties both lists, a second tap on connect
 * disconnects, and a Spire below level 46 is refused. ShotStats is also tested on its own for the
 * five-shot minimum and the population deviation.
 */
package com.dalbetor.virtuespire;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalbetor.stubs.BleDeviceStandIn;
import com.dalbetor.virtuespire.ble.LoaderGattManager;
import com.dalbetor.virtuespire.device.ShotStats;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecoilTest extends Screens {

    private Fragment recoil;

    @Before
    public void openPodTab() {
        recoil = spireTab(R.id.action_nav_pod);
    }

    /**
     * Items of a list after its header views, turned into strings.
     */
    private List<String> rows(int listId) {
        ListView list = recoil.getView().findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }

    private int visibility(int id) {
        return recoil.getView().findViewById(id).getVisibility();
    }

    /**
     * Waits in real time for the held peak to decay, then sends the sensor value.
     */
    private void shoot(BleDeviceStandIn spire, int value) throws InterruptedException {
        Thread.sleep(1800);
        wait(0);
        spire.notify(LoaderGattManager.NOTIFY_UUID, (byte) value);
    }

    @Test
    public void eachShotAddsOneRatingAndTheStatsFollow() throws InterruptedException {
        BleDeviceStandIn spire = BleDeviceStandIn.loader("00:11:22:33:44:31", "SPIRE3_46", 1, 1, 1, 1, 1, 1);
        click(recoil.getView(), R.id.ConnectButton);
        spire.advertise();
        pick("SPIRE3_46");
        // In the connected state feed and clear are visible, the warning is hidden, and the
        // connect button shows connect_spire_button.
        assertEquals(View.VISIBLE, visibility(R.id.FeedButton));
        assertEquals(View.VISIBLE, visibility(R.id.ClearButton));
        assertEquals(View.INVISIBLE, visibility(R.id.text_warning));
        assertEquals(recoil.getString(R.string.connect_spire_button), text(recoil.getView(), R.id.ConnectButton));

        click(recoil.getView(), R.id.FeedButton);
        // Feed writes the single byte 2 to the value characteristic.
        assertArrayEquals(new byte[]{2}, spire.value(LoaderGattManager.VALUE_UUID));

        // Each shot first waits out the held peak, so every value lands as its own rating.
        for (int value : new int[]{45, 60, 30, 50, 40}) {
            shoot(spire, value);
        }
        // Five sensor values give five ratings, and the status text and the bar show the same
        // value as the list's first row.
        assertEquals(Arrays.asList("53", "66", "40", "80", "60"), rows(R.id.ratingList));
        assertEquals("53", text(recoil.getView(), R.id.text_status));
        assertEquals(53, ((ProgressBar) recoil.getView().findViewById(R.id.progressRecoil)).getProgress());
        // Avg is (53+66+40+80+60)/5 = 59.8. The squared deviations sum to 884.8, and sqrt(884.8/5)
        // = 13.3, where dividing by 4 would give 14.9.
        assertEquals(Arrays.asList("Avg: 59.8", "St Dev: 13.3", "Shot count: 5"), rows(R.id.statsList));

        // Clear leaves only the hint row and resets the stats to their under-five placeholders.
        click(recoil.getView(), R.id.ClearButton);
        assertEquals(Arrays.asList(recoil.getString(R.string.recoil_hint)), rows(R.id.ratingList));
        assertEquals(Arrays.asList("Avg: (shoot 5)", "St Dev: (shoot 5)", "Shot count: 0"), rows(R.id.statsList));

        // Tapping connect while connected disconnects and brings the warning back.
        click(recoil.getView(), R.id.ConnectButton);
        assertFalse(spire.isConnected());
        assertEquals(View.INVISIBLE, visibility(R.id.FeedButton));
        assertEquals(View.VISIBLE, visibility(R.id.text_warning));
    }

    @Test
    public void aSpireBelowLevelFortySixIsRefused() {
        BleDeviceStandIn spire = BleDeviceStandIn.loader("00:11:22:33:44:32", "SPIRE3_44", 1, 1, 1, 1, 1, 1);
        click(recoil.getView(), R.id.ConnectButton);
        spire.advertise();
        pick("SPIRE3_44");
        // SPIRE3_44 is below level 46 and gets the same refusal text as the old Spire III in the
        // config tab.
        assertEquals(recoil.getString(R.string.cant_support_jade_msg), dialogMessage());
        wait(1000);
        assertFalse(spire.isConnected());
        click(recoil.getView(), R.id.infoButton);
        assertTrue(dialogMessage().startsWith("*BETA*"));
    }

    @Test
    public void shotStatsNeedFiveShotsAndUseThePopulationDeviation() {
        // Four shots still show the placeholder, because numbers need at least five.
        ShotStats stats = new ShotStats();
        for (int shot : new int[]{2, 4, 4, 4}) {
            stats.addShot(shot);
        }
        assertEquals("Avg: (shoot 5)", stats.getSummary(0));
        assertEquals("St Dev: (shoot 5)", stats.getSummary(1));
        for (int shot : new int[]{5, 5, 7, 9}) {
            stats.addShot(shot);
        }
        // The mean of 2,4,4,4,5,5,7,9 is 40/8 = 5.0. The squared deviations 9,1,1,1,0,0,4,16 sum
        // to 32, and sqrt(32/8) = 2.0.
        assertEquals("Avg: 5.0", stats.getSummary(0));
        assertEquals("St Dev: 2.0", stats.getSummary(1));
        assertEquals("Shot count: 8", stats.getSummary(2));
    }
}
