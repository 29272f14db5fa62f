/*
 * Range setting whose label is the raw value followed by the suffix, e.g. 30 with "%" gives "30%".
 */
package com.dalbetor.virtuespire.device;

import java.util.UUID;

public class SuffixedSetting extends RangeSetting {
    private String suffix;

    public SuffixedSetting(int id, String label, String[] options, int value, int min, int max, String suffix, String unit, UUID uuid) {
        super(id, label, options, value, min, max, unit, uuid);
        this.suffix = suffix;
    }

    @Override
    public String getOption() {
        return getValue()+suffix;
    }
}
