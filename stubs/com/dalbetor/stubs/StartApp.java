// The README's start command: runs the app from its launcher under Robolectric.
package com.dalbetor.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbetor.virtuespire.ProgramsActivity;
import com.dalbetor.virtuespire.R;
import com.dalbetor.virtuespire.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: opens the app from its launcher activity under Robolectric (Android's host
 * here) with stand-in devices advertising around it, and prints each screen's text. -Dopen=N taps
 * row N of the programs list and prints the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        BleDeviceStandIn.bluetoothOn(RuntimeEnvironment.getApplication());
        BleDeviceStandIn[] devices = {
                BleDeviceStandIn.loader("00:11:22:33:44:01", "SPIRE3_46", 2, 1, 4, 1, 1, 2),
                BleDeviceStandIn.marker("00:11:22:33:44:02", "LUXE_11", new byte[48], new byte[0]),
                new BleDeviceStandIn("00:11:22:33:44:03", "Range A").manufacturerData(0x59,
                        0x45, 0, 0, 0, 0, 20, 3, 0, 40, 50, 60, 0, 0, 0, 0, 0, 0, 0),
                new BleDeviceStandIn("00:11:22:33:44:04", "DFUTARG")};

        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        print(splash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ProgramsActivity programs = Robolectric.buildActivity(ProgramsActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        print(programs);

        String open = System.getProperty("open");
        if (open != null) {
            shadowOf((ListView) programs.findViewById(R.id.programmers)).performItemClick(Integer.parseInt(open));
            Intent intent = shadowOf(programs).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            for (BleDeviceStandIn device : devices) {
                device.advertise();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            print(screen);
        }
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
