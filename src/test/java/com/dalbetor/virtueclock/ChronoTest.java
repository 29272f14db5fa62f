/*
 * Robolectric tests of the chrono screens and their data layer. Simulated advertisements are fed
 * through BleDeviceStandIn, and the main looper is idled so the list and detail fragments pick
 * them up. The tests then check rows, menus, clipboard output and stored favourites. ChronoContent
 * is static and is cleared before each test; the activity is destroyed after each one. The parser
 * and favourites tests call ChronoParser and FavouritesStore directly with hand-built records.
 */
package com.dalbetor.virtueclock;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbetor.stubs.BleDeviceStandIn;
import com.dalbetor.virtueclock.chrono.data.Chrono;
import com.dalbetor.virtueclock.chrono.data.ChronoContent;
import com.dalbetor.virtueclock.chrono.data.ChronoParser;
import com.dalbetor.virtueclock.favourites.FavouritesStore;
import com.dalbetor.virtueclock.ui.ChronoDataFragment;
import com.dalbetor.virtueclock.ui.ChronoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChronoTest {

    /**
     * One address reused throughout, so names and favourites saved for it can be looked up again
     * after a restart.
     */
    private static final String RANGE_A = "00:11:22:33:44:51";
    private ActivityController<ChronoActivity> controller;
    private ChronoActivity activity;

    @Before
    public void bluetoothOn() {
        BleDeviceStandIn.bluetoothOn(RuntimeEnvironment.getApplication());
        ChronoContent.clearAll();
    }

    @After
    public void close() {
        // A test that already destroyed its controller and set it to null is skipped here.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void start() {
        // Destroys any earlier activity, so only one ChronoActivity is alive when a test calls
        // start twice.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(ChronoActivity.class).setup();
        activity = controller.get();
    }

    private static void wait(int millis) {
        // Advances the paused main looper by simulated time, running the tasks due by then; 0 runs
        // only what is due now.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Manufacturer data as a chrono sends it: version, two shorts, signal, idx and the ten slots.
     */
    private static int[] advert(int version, int signal, int idx, int... slots) {
        // Eight header values, then ten slots; more than ten slot values would make arraycopy
        // throw.
        int[] data = new int[18];
        data[0] = version;
        data[5] = signal;
        data[6] = idx;
        // idx fills data[6], and its upper bits, idx >> 8, fill data[7].
        data[7] = idx >> 8;
        System.arraycopy(slots, 0, data, 8, slots.length);
        return data;
    }

    private static void advertise(String address, String name, int[] data) {
        new BleDeviceStandIn(address, name).manufacturerData(0x59, data).advertise();
        // 500 ms of simulated time lets the advertisement reach the list before the asserts run.
        wait(500);
    }

    private Fragment screen() {
        // Runs pending fragment transactions before the lookup.
        wait(0);
        return activity.getFragmentManager().findFragmentById(R.id.main_fragment_id);
    }

    private View row(int position) {
        ListView list = ((ChronoFragment) screen()).getListView();
        // Builds a fresh row view from the adapter instead of reading an on-screen child, so any
        // position can be checked.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void toolbarUp() {
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Clicks every ImageButton child of the toolbar, which is its navigation (up) button.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
    }

    @Test
    public void chronosListedThenOneShownWithItsReadingsNameAndFavourite() {
        start();
        advertise(RANGE_A, "Range A", advert(0x45, 20, 3, 40, 50, 60));
        advertise("00:11:22:33:44:52", null, advert(0x44, 10, 1, 30));
        assertEquals("Range A", text(row(0), R.id.nameView));
        assertEquals(activity.getString(R.string.current), text(row(0), R.id.stateView));
        // The expected 140 is the newest slot, 60, plus 80, the same offset the 120 to 160
        // readings below show for slots 40 to 80.
        assertEquals("140 fps", text(row(0), R.id.rssiView));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.warningWidget).getVisibility());
        // The second device advertised no name and version 0x44; its row is expected to show "Base
        // Chrono" with the warning visible.
        assertEquals("Base Chrono", text(row(1), R.id.nameView));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.warningWidget).getVisibility());
        assertEquals(R.drawable.mem, shadowOf(((ImageView) row(0).findViewById(R.id.iconView)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.cpu, shadowOf(((ImageView) row(1).findViewById(R.id.iconView)).getDrawable()).getCreatedFromResId());

        advertise(RANGE_A, "Range A", advert(0x45, 20, 5, 40, 50, 60, 70, 80));
        // idx moving from 3 to 5 adds two readings, from slots 70 and 80, to the three already
        // held.
        assertEquals(5, ChronoContent.getChrono(RANGE_A).getReadingCount());

        shadowOf(((ChronoFragment) screen()).getListView()).performItemClick(0);
        View data = screen().getView();
        assertEquals("Range A", text(data, R.id.value_nickname));
        assertEquals("Signal 20", text(data, R.id.display_rssi));
        assertEquals("Last: 160 fps", text(data, R.id.display_ms));
        // Readings 120, 130, 140, 150 and 160 give min 120, max 160 and mean 140. The spread of 14
        // is the population standard deviation, sqrt(200) ≈ 14.1, shown as a whole number.
        assertEquals(Arrays.asList("120", "160", "140", "14", "5"), Arrays.asList(text(data, R.id.min_reading_val),
                text(data, R.id.max_reading_val), text(data, R.id.average_reading_val),
                text(data, R.id.stdev_reading_val), text(data, R.id.num_reading_val)));
        ListAdapter readings = ((ChronoDataFragment) screen()).getListAdapter();
        // Newest first: item 0 is the last reading, 160, and item 4 is the oldest, 120.
        assertEquals(160, ((Chrono.Reading) readings.getItem(0)).rssi);
        assertEquals(120, ((Chrono.Reading) readings.getItem(4)).rssi);

        EditText name = data.findViewById(R.id.value_nickname);
        // An empty name submitted with Enter must leave the advertised name in place.
        name.setText("");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Range A", ChronoContent.getChrono(RANGE_A).getName());
        name.setText("Lane 1");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        shadowOf(activity).clickMenuItem(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the readings newest first, comma separated with no spaces.
        assertEquals("160,150,140,130,120", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_star);
        shadowOf(activity).clickMenuItem(R.id.action_reset);
        assertEquals("0", text(data, R.id.num_reading_val));
        assertEquals("", text(data, R.id.min_reading_val));

        // The first up press goes from the detail back to the list; the second, from the list,
        // finishes the activity.
        toolbarUp();
        assertTrue(screen() instanceof ChronoFragment);
        toolbarUp();
        assertTrue(activity.isFinishing());

        // Clearing the in-memory content and restarting shows that the name and the star came back
        // from storage.
        ChronoContent.clearAll();
        start();
        assertEquals("Lane 1", text(row(0), R.id.nameView));
        assertTrue(ChronoContent.getChrono(RANGE_A).isFavourite());
        shadowOf(activity).clickMenuItem(R.id.menu_rescan);
        // Rescan keeps a starred chrono; after it is unstarred, a rescan leaves none.
        assertEquals(1, ChronoContent.chronos.size());
        shadowOf(((ChronoFragment) screen()).getListView()).performItemClick(0);
        assertTrue(screen() instanceof ChronoDataFragment);
        shadowOf(activity).clickMenuItem(R.id.action_star);
        toolbarUp();
        assertTrue(screen() instanceof ChronoFragment);
        shadowOf(activity).clickMenuItem(R.id.menu_rescan);
        assertEquals(0, ChronoContent.chronos.size());
        advertise(RANGE_A, "Range A", advert(0x45, 20, 3, 40, 50, 60));
        // The saved name still applies after the favourite was removed.
        assertEquals("Lane 1", text(row(0), R.id.nameView));
    }

    @Test
    public void closingTheScreenEndsItsRefreshTimer() throws InterruptedException {
        // A snapshot taken first, so only threads started by the activity are considered.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        start();
        Thread timer = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" plus a number by default.
            if (!before.contains(thread) && thread.getName().startsWith("Timer")) timer = thread;
        }
        assertNotNull(timer);
        controller.pause().stop().destroy();
        controller = null;
        // Waits up to one second of real time for the timer thread to end.
        timer.join(1000);
        assertFalse(timer.isAlive());
    }

    @Test
    public void sameIndexAddsNothingAndAGapOverTenTakesAllSlots() {
        start();
        advertise(RANGE_A, "Range A", advert(0x45, 20, 3, 40, 50, 60));
        // The same idx advertised twice adds nothing.
        advertise(RANGE_A, "Range A", advert(0x45, 20, 3, 40, 50, 60));
        assertEquals(3, ChronoContent.getChrono(RANGE_A).getReadingCount());
        // idx jumps from 3 to 20, a gap of 17, wider than the ten slots, so all ten slots are
        // taken. That gives 3 + 10 = 13 readings, a last reading of 10 + 80 = 90 and a min of 1 +
        // 80 = 81.
        advertise(RANGE_A, "Range A", advert(0x45, 20, 20, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
        Chrono chrono = ChronoContent.getChrono(RANGE_A);
        assertEquals(13, chrono.getReadingCount());
        assertEquals(90, chrono.getLastReading());
        assertEquals(81, chrono.getMinReading());
    }

    private static Chrono parse(byte... record) {
        return ChronoParser.parse(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(RANGE_A), record);
    }

    private static byte[] record(int company, int version, int idx, int slot) {
        // A length byte of 22, the manufacturer-specific data type 0xFF, the company value at 2,
        // and then the data advert builds, starting at 4: version at 4, idx at 10, slots from 12.
        byte[] record = new byte[23];
        record[0] = 22;
        record[1] = (byte) 0xFF;
        record[2] = (byte) company;
        record[4] = (byte) version;
        record[10] = (byte) idx;
        // Only the slot at idx % 10 is set: idx 13 fills record[15].
        record[12 + idx % 10] = (byte) slot;
        return record;
    }

    @Test
    public void parserReadsOnlyAChronosFullDataAndDecodesTheSlotRing() {
        Chrono chrono = parse(record(0x59, 0x45, 13, 200));
        assertTrue(chrono.hasReading());
        assertEquals("Clock", chrono.getName());
        assertEquals(13, chrono.getCount());
        // The byte stored in slot 13 % 10 = 3 is expected first, as 200 + 80 = 280, so the byte
        // must be read unsigned.
        assertEquals(280, chrono.getSlotValues()[0]);
        assertEquals(0, chrono.getSlotValues()[9]);
        assertEquals(0, chrono.getLastReading());

        // A complete-local-name structure: length 5 covers the type byte 0x09 and the four
        // letters.
        byte[] named = {5, 0x09, 'L', 'a', 'n', 'e'};
        byte[] both = Arrays.copyOf(named, named.length + 23);
        System.arraycopy(record(0x59, 0x44, 1, 0), 0, both, named.length, 23);
        assertEquals("Lane", parse(both).getName());

        // A different company value, version 0x46, or a record cut to 21 bytes each give no
        // reading.
        assertFalse(parse(record(0x60, 0x45, 1, 1)).hasReading());
        assertFalse(parse(record(0x59, 0x46, 1, 1)).hasReading());
        assertFalse(parse(Arrays.copyOf(record(0x59, 0x45, 1, 1), 21)).hasReading());
        // With the wrong company no name is taken either.
        assertNull(parse(record(0x60, 0x45, 1, 1)).getName());
    }

    @Test
    public void favouritesKeepAddressNameAndTypeUntilRemoved() {
        start();
        Chrono chrono = new Chrono(RANGE_A, "Lane 1");
        chrono.setType(1);
        FavouritesStore.saveName(chrono);
        FavouritesStore.addFavourite(chrono);
        // Adding the same chrono twice stores it once, as the later count of 2 shows.
        FavouritesStore.addFavourite(chrono);
        FavouritesStore.addFavourite(new Chrono("00:11:22:33:44:53", null));
        ChronoContent.clearAll();
        FavouritesStore.loadFavourites();
        assertEquals(2, ChronoContent.chronos.size());
        Chrono loaded = ChronoContent.getChrono(RANGE_A);
        assertEquals("Lane 1", loaded.getName());
        assertEquals(1, loaded.getType());
        assertTrue(loaded.isFavourite());
        // A favourite saved without a name loads as "Chrono".
        assertEquals("Chrono", ChronoContent.getChrono("00:11:22:33:44:53").getName());

        FavouritesStore.removeFavourite(chrono);
        ChronoContent.clearAll();
        FavouritesStore.loadFavourites();
        assertEquals(1, ChronoContent.chronos.size());
        assertNull(ChronoContent.getChrono(RANGE_A));
    }
}
