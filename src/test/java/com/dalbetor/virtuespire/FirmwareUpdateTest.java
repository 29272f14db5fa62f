/*
 * Drives the firmware screen through Robolectric. Picking a list row opens the update fragment. A
 * confirmed upload scans for a DFU target and starts DfuService, and broadcasts on the local
 * broadcast manager play the part of the service's progress reports. A receiver registered before
 * each test records the EXTRA_ACTION of every BROADCAST_ACTION the screen sends, so the tests can
 * check pause, abort and resume requests in order. serviceRunning makes ActivityManager report
 * DfuService as running, which turns the upload button into an abort prompt, and the last test
 * reaches the notification target by reflection.
 */
package com.dalbetor.virtuespire;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalbetor.stubs.BleDeviceStandIn;
import com.dalbetor.virtuespire.dfu.DfuService;
import com.dalbetor.virtuespire.dfu.NotificationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import no.nordicsemi.android.dfu.DfuBaseService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest extends Screens {

    private SelectFirmwareActivity activity;
    private ListView firmwares;
    /**
     * Actions the screen broadcast to the DFU service, in send order, with -1 for a broadcast
     * lacking the extra; in the Nordic DFU library 0, 1 and 2 are pause, resume and abort.
     */
    private final List<Integer> actions = new ArrayList<>();

    @Before
    public void openFirmwareList() {
        BleDeviceStandIn.bluetoothOn(RuntimeEnvironment.getApplication());
        activity = open(SelectFirmwareActivity.class);
        firmwares = activity.findViewById(R.id.firmList);
        // Registered after the activity is set up, so only broadcasts sent during the test body
        // are recorded.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getIntExtra(DfuBaseService.EXTRA_ACTION, -1));
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));
    }

    /**
     * Returns whatever fragment sits in R.id.mainFragment after the tap, which for a firmware row
     * is the update screen.
     */
    private Fragment pickFirmware(int row) {
        shadowOf(firmwares).performItemClick(row);
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFragment);
    }

    /**
     * Sends a progress broadcast as DfuService would, for the DFUTARG address the first test
     * picks; wait(0) runs the screen's main-looper work so its views are updated before the caller
     * asserts.
     */
    private static void progress(int percent) {
        Intent event = new Intent(DfuBaseService.BROADCAST_PROGRESS);
        event.putExtra(DfuBaseService.EXTRA_DATA, percent);
        event.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:61");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(event);
        wait(0);
    }

    /**
     * Replaces the running-service list that ActivityManager reports, with only DfuService or with
     * nothing.
     */
    private static void serviceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(RuntimeEnvironment.getApplication(), DfuService.class);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    /**
     * The abort prompt lives in a DialogFragment tagged FirmwareUpdateActivity; the casts fail if
     * it is not shown.
     */
    private AlertDialog abortDialog() {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FirmwareUpdateActivity");
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void pickedBootloaderGetsTheFirmwareZipAndProgressDrivesTheScreen() {
        // Five entries: row 0 opens nothing, and row 2 only explains that its version is the
        // factory default.
        assertEquals(5, firmwares.getAdapter().getCount());
        assertEquals("Spire III v4.6", firmwares.getAdapter().getItem(1));
        assertEquals("Nova Ace v2.36", firmwares.getAdapter().getItem(4));
        shadowOf(firmwares).performItemClick(0);
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(firmwares).performItemClick(2);
        assertEquals("This firmware version comes as default from factory. No need to update.", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // Row 1 hides the list behind the update fragment, which param3 tells to use the Spire
        // pager layout.
        Fragment update = pickFirmware(1);
        assertEquals(View.INVISIBLE, firmwares.getVisibility());
        assertEquals(R.layout.menu_spirepager, update.getArguments().getInt("param3"));
        assertEquals("Firmware v4.6", text(update.getView(), R.id.text_version));

        click(update.getView(), R.id.buttonUpload);
        assertEquals(activity.getString(R.string.beware_update), dialogMessage());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Confirming the warning opens the scan dialog, and wait(0) lets it show before the
        // devices advertise.
        wait(0);
        new BleDeviceStandIn("00:11:22:33:44:60", "SPIRE3_46").advertise();
        new BleDeviceStandIn("00:11:22:33:44:61", "DFUTARG").advertise();
        // Picking the Spire itself only shows the fw_3_title message; the upload goes to the
        // device advertising as DFUTARG.
        pick("SPIRE3_46");
        assertEquals(activity.getString(R.string.fw_3_title), dialogMessage());
        pick("DFUTARG");
        // Half a second of looper time lets the screen start DfuService with the target's address
        // and the Spire III raw firmware file.
        wait(500);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DfuService.class.getName(), started.getComponent().getClassName());
        assertEquals("00:11:22:33:44:61", started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(R.raw.spire3_firmware, started.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));

        ProgressBar bar = update.getView().findViewById(R.id.progress);
        // Progress 50 shows as 45, so the bar and the status text run five points behind the
        // reported percentage.
        progress(50);
        assertEquals(45, bar.getProgress());
        assertEquals(activity.getString(R.string.dfu_uploading_percentage, 45), text(update.getView(), R.id.text_status));
        // PROGRESS_COMPLETED shows the completed status and hides the bar.
        progress(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(activity.getString(R.string.dfu_status_completed), text(update.getView(), R.id.text_status));
        assertEquals(View.INVISIBLE, bar.getVisibility());

        // With DfuService reported as running, the upload button asks to abort. Yes shows the
        // Canceled toast, and no leaves the upload going.
        serviceRunning(true);
        click(update.getView(), R.id.buttonUpload);
        abortDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        wait(0);
        assertEquals("Canceled", ShadowToast.getTextOfLatestToast());
        click(update.getView(), R.id.buttonUpload);
        abortDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        wait(0);
        // Each upload click sends pause (0) first; yes then sends abort (2), and no sends resume
        // (1).
        assertEquals(java.util.Arrays.asList(0, 2, 0, 1), actions);
    }

    @Test
    public void aRunningUploadIsPausedBeforeAnyWarningAndShownProgressLagsFivePoints() {
        // With the service already running, the pause goes out on the click itself, before any
        // dialog. The beware_update warning, a framework AlertDialog unlike the support one in the
        // abort fragment, never shows.
        Fragment update = pickFirmware(3);
        serviceRunning(true);
        click(update.getView(), R.id.buttonUpload);
        assertEquals(Collections.singletonList(0), actions);
        assertTrue(abortDialog().isShowing());
        assertNull(ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof android.app.AlertDialog).findFirst().orElse(null));
        // Three minus five would be -2, and the bar is expected at 0.
        progress(3);
        assertEquals(0, ((ProgressBar) update.getView().findViewById(R.id.progress)).getProgress());
    }

    @Test
    public void theDfuNotificationBringsTheFirmwareScreenBack() throws Exception {
        // getNotificationTarget is reached by reflection on a freshly built DfuService.
        Method target = DfuService.class.getDeclaredMethod("getNotificationTarget");
        target.setAccessible(true);
        assertEquals(NotificationActivity.class, target.invoke(new DfuService()));
        // Setting up NotificationActivity starts SelectFirmwareActivity and finishes itself, while
        // the already open firmware screen stays alive.
        NotificationActivity tapped = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        assertEquals(SelectFirmwareActivity.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tapped.isFinishing());
        assertFalse(activity.isFinishing());
    }
}
