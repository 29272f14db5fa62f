/*
 * Range setting shown as two-digit quotient and remainder of its value divided by 60, e.g. 125
 * gives "02:05"; Locale.US keeps the digits ASCII.
 */
package com.dalbetor.virtuespire.device;

import java.util.Locale;
import java.util.UUID;

public class TimeSetting extends RangeSetting {

    public TimeSetting(int id, String label, String[] options, int value, int min, int max, String unit, UUID uuid) {
        super(id, label, options, value, min, max, unit, uuid);
    }

    @Override
    public String getOption() {
        return String.format(Locale.US, "%02d:%02d", getValue()/60,getValue()%60);
    }
}
