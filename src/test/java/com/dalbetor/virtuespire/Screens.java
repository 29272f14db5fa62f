package com.dalbetor.virtuespire;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbetor.stubs.BleDeviceStandIn;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the app's screens as a user does and reads them back. Closes the screen after each test, so
 * scans and listeners do not outlive it.
 */
public abstract class Screens {

    private ActivityController<? extends AppCompatActivity> controller;

    protected <T extends AppCompatActivity> T open(Class<T> activity) {
        ActivityController<T> opened = Robolectric.buildActivity(activity).setup();
        controller = opened;
        return opened.get();
    }

    /**
     * Opens the Spire menu with Bluetooth on, taps a bottom navigation tab and returns the fragment
     * it shows.
     */
    protected Fragment spireTab(int itemId) {
        BleDeviceStandIn.bluetoothOn(RuntimeEnvironment.getApplication());
        open(SpireMenuActivity.class);
        controller.get().findViewById(itemId).performClick();
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.mainFragment);
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause();
            wait(0);
            controller.stop().destroy();
        }
    }

    /**
     * Row position of a settings screen's list, bound afresh.
     */
    protected static View row(Fragment settings, int position) {
        ListView list = settings.getView().findViewById(R.id.itemList);
        return list.getAdapter().getView(position, null, list);
    }

    protected static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        wait(0);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Picks the entry that starts with name in the open scan dialog, after the scan's batch came in.
     */
    protected static void pick(String name) {
        wait(1000);
        ListView list = scanList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(name)) {
                shadowOf(list).performItemClick(i);
                wait(0);
                return;
            }
        }
        throw new AssertionError(name + " not in the scan list");
    }

    /**
     * The list of the newest dialog showing one.
     */
    protected static ListView scanList() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            ListView list = listIn(dialogs.get(i).getWindow().getDecorView());
            if (dialogs.get(i).isShowing() && list != null) return list;
        }
        return null;
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = listIn(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    /**
     * The message of the newest dialog, which must be showing.
     */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
