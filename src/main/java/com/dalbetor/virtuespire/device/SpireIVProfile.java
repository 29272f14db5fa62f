/*
 * Describes the six settings of the loader model that Profile.create maps from number 3. Each
 * setting is a labelled choice with a help text and a UUID constant from LoaderGattManager, and is
 * read and written through Profile's one-byte handlers. Ids, UUID constants and option counts
 * match SpireIIIProfile. The drive pressure labels here run from 1/7 to 7/7 with no reball entry,
 * and the reload alarm and sound lists mark different entries as default.
 */
package com.dalbetor.virtuespire.device;

import com.dalbetor.virtuespire.ble.LoaderGattManager;

import java.util.Arrays;

/**
 * Adds no methods, so the default layout and the one-byte reads and writes from Profile serve
 * every setting here.
 */
public class SpireIVProfile extends Profile {

    /**
     * Package-private, so only code in this package, such as Profile.create, can build it. The
     * inherited constructor has already created the empty settings list by the time this body
     * runs.
     */
    SpireIVProfile() {

        RangeSetting[] ss = new RangeSetting[]{
                new RangeSetting(1, "RELOAD ALARM", new String[]{"Disabled (default)", "2-beeps", "3-beeps", "4-beeps", "5-beeps"}, 0,
                        "This setting allows you to adjust the speaker alarm for the Reload Indicator. Regardless of what this is setting is set to, the Reload Alarm is muted by default." +
                                " To turn on or to mute the speaker, while the Spire is on, simply hold in the Force Feed button for 2 seconds." +
                                " The Spire will beep the number of times the Reload Indicator Alarm is set to confirm you have turned on the Speaker." +
                                " The Spire will remember your setting next time you turn on the Spire.\n\n" +
                                "Setting 1 is OFF. The Spire will not beep when the Reload Indicator activates.\n" +
                                "Setting 2 is ON and will quickly beep 2 times when the Reload Indicator activates.\n" +
                                "Setting 3 is ON and will quickly beep 3 times when the Reload Indicator activates.\n" +
                                "Setting 4 is ON and will quickly beep 4 times when the Reload Indicator activates.",
                        LoaderGattManager.STATUS_UUID),
                new RangeSetting(2, "RELOAD INDICATOR", new String[]{"After the ramp goes up (default)", "Ramp up and motor spins 5 times", "Ramp up and motor spins 10 times"}, 0,
                        "When the Spire IV Smart Ramp goes up, the Spire IV Heads-Up Reload Indicator LEDs on both sides of the Spire will change " +
                                "their color to Indicate when it's time to reload. Use this setting in conjunction with the Reload Indicator Alarm to fine tune " +
                                "how you want the Spire IV to warn you to reload based on your style of play. The LEDs are positioned so they are not distracting " +
                                "while shooting, but just out of line of sight so you can " +
                                "see it with a quick movement of your head. When Reload Indicator is activated the LED colors are:\n\n" +
                                "RED \u2013 if the Reload Indicator is activated: time to reload.\n" +
                                "BLUE \u2013 if the Reload Indicator is not activated: your hopper is full.\n\n" +
                                "Setting 1: Reload Indicator LEDs activate immediately after the Smart Spring Ramp goes up.\n" +
                                "Setting 2: Reload Indicator LEDs activate after the Smart Ramp goes up and the motor spins 5 times\n" +
                                "Setting 3: Reload Indicator LEDs activate after the Smart Spring Ramp goes up and motor spins 10 times.",
                        LoaderGattManager.SENSOR_UUID),
                new RangeSetting(3, "G-FORCE SENSITIVITY", new String[]{"1/7", "2/7", "3/7", "4/7 (default)", "5/7", "6/7", "7/7"}, 0,
                        "This setting allows you to adjust the sensitivity of the G-force sensor. " +
                                "Setting 1 is the least sensitive and setting 7 is the most sensitive.\n\n" +
                                "Do not adjust this setting unless there is problem with your Spire IV, and you have already removed and cleaned " +
                                "the Spire Drive and are sure you have good batteries. Generally, you do not need to adjust this setting at all unless there is a problem.\n\n" +
                                "If the Spire IV is spinning too much causing pop-corning, you can lower the sensitivity. Please note, " +
                                "too high of a sensitivity can cause unwanted pop-corning, and too low of a sensitivity can cause the loader not to detect shots. It is only " +
                                "recommended to adjust this setting if absolutely needed.",
                        LoaderGattManager.CONFIG_UUID),
                new RangeSetting(4, "DRIVE PRESSURE", new String[]{"Auto (default)", "1/7", "2/7", "3/7", "4/7", "5/7", "6/7", "7/7"}, 0,
                        "The Spire IV features a new Automatic Drive Pressure monitoring logic that enables the loader to sense when to start and stop on its own.\n\n" +
                                "Setting 1: (Default) Auto mode. In this mode, the loader will choose the best setting for current conditions.\n\n" +
                                "Settings 2 \u2013 7: Manual modes. The higher the value the more pressure the Spire Drive needs to feel before it will stop spinning. " +
                                "Lower numbers will make the Spire Drive stop easier when it feels pressure on the stack.\n\n" +
                                "Do not adjust this setting unless there is problem with your Spire IV, and you have already removed " +
                                "and cleaned the Spire Drive and are sure you have good batteries. If the Spire IV stops spinning before the balls stack is full, " +
                                "you can raise this setting. Too high of a setting can cause unwanted pop corning, " +
                                "and too low of a setting can cause the Spire IV to stop spinning too soon.",
                        LoaderGattManager.CONTROL_UUID),
                new RangeSetting(5, "LED & N-CHARGE", new String[]{"Led ON (default)", "Led OFF", "Led Power Save", "Led ON & N-CHARGE", "Led OFF & N-CHARGE", "Led Power Save & N-CHARGE"}, 0,
                        "This setting allows you to turn the LEDs off. This can be useful for example when playing night games or " +
                                "if you want to conserve power.\n\n" +
                                "Setting 1 & 3: Heads-Up LEDs are on. The LEDs automatically dim occasionally to 40% power when the loader is idle to conserve battery life.\n" +
                                "Setting 2 & 4: Shuts off the LEDs entirely save to battery power.\n" +
                                "Setting 3 & 6: Shuts off the LEDs save to battery power, but occasionally blinks green to let you know the Spire IV is on.",
                        LoaderGattManager.TIME_UUID),
                new RangeSetting(6, "SOUND", new String[]{"Sound ON (default)", "Sound OFF"}, 0,
                        "Sound on/off",
                        LoaderGattManager.BATTERY_UUID)
        };
        // The array is copied into settings in order, so getSettings returns these six settings in
        // the same sequence.
        settings.addAll(Arrays.asList(ss));
    }

}
