/*
 * Range setting that shows its value in tenths plus the suffix, e.g. 15 with "s" gives "1.5s",
 * while the value 19 shows as "MAX".
 */
package com.dalbetor.virtuespire.device;

import java.util.UUID;

public class MaxableSetting extends RangeSetting {
    private String suffix;

    public MaxableSetting(int id, String label, String[] options, int value, int min, int max, String suffix, String unit, UUID uuid) {
        super(id, label, options, value, min, max, unit, uuid);
        this.suffix = suffix;
    }

    @Override
    public String getOption() {
        if (getValue() == 19) return "MAX";
        else
            return (getValue()/10.0)+suffix;
    }
}
