/*
 * Walks the launch path. The splash screen finishes after one second of main-looper time and
 * starts the programs list, whose four rows each open one program activity. Each opened activity
 * is set up, checked and destroyed inside the loop, because this class has no shared teardown.
 */
package com.dalbetor.virtuespire;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbetor.stubs.BleDeviceStandIn;
import com.dalbetor.virtueclock.ChronoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashOpensProgramsWhoseFourRowsOpenEachProgram() {
        BleDeviceStandIn.bluetoothOn(RuntimeEnvironment.getApplication());
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        assertFalse(splash.isFinishing());
        // Advancing the looper by a second runs the splash screen's delayed start of the next
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The programs screen is built from the splash screen's own intent, as Android would start
        // it.
        ProgramsActivity programs = Robolectric.buildActivity(ProgramsActivity.class, next).setup().get();

        ListView list = programs.findViewById(R.id.programmers);
        assertEquals(4, list.getAdapter().getCount());
        int[] texts = {R.string.program_spire, R.string.program_luxe, R.string.program_chrono, R.string.program_firmware};
        Class<?>[] opened = {SpireMenuActivity.class, LuxeMenuActivity.class, ChronoActivity.class, SelectFirmwareActivity.class};
        for (int i = 0; i < 4; i++) {
            // A null convertView makes the adapter inflate a fresh row, so its text shows the
            // current binding.
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            assertEquals(programs.getString(texts[i]), row.getText().toString());
            shadowOf(list).performItemClick(i);
            Intent intent = shadowOf(programs).getNextStartedActivity();
            assertEquals(opened[i].getName(), intent.getComponent().getClassName());
            // asSubclass turns the Class entry back into an Activity type for buildActivity, and
            // the click's intent is passed on so the activity gets its real extras.
            ActivityController<? extends Activity> program = Robolectric.buildActivity(opened[i].asSubclass(Activity.class), intent).setup();
            assertFalse(program.get().isFinishing());
            // Tearing each program down before the next row keeps its scans and listeners from
            // running into the next iteration.
            program.pause().stop().destroy();
        }
    }
}
