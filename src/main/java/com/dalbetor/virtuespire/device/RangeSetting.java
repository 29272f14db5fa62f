/*
 * Integer setting bounded by min and max and tied to a UUID. getOption turns the value into a
 * label, and subclasses override it to format the value. setValue clamps or wraps out-of-range
 * input and marks the setting changed; reset clears both.
 */
package com.dalbetor.virtuespire.device;

import java.util.ArrayList;
import java.util.UUID;

public class RangeSetting {
    private int value;
    private int id;
    private int min;
    private int max;
    private String label;
    private String unit;
    private String[] options;
    private UUID uuid;
    private boolean changed = false;

    /**
     * Sets min to 1 and max to the option count, or 1 without options, so value 1 maps to
     * options[0].
     */
    public RangeSetting(int id, String label, String[] options, int value, String unit, UUID uuid) {
        this.id = id;
        this.label = label;
        this.options = options;
        this.value = value;
        this.min = 1;
        this.max = 1;
        if(options != null)
            this.max = options.length;
        this.unit = unit;
        this.uuid = uuid;
    }

    public RangeSetting(int id, String label, String[] options, int value, int min, int max, String unit, UUID uuid) {
        this.id = id;
        this.label = label;
        this.options = options;
        this.value = value;
        this.min = min;
        this.max = max;
        this.unit = unit;
        this.uuid = uuid;
    }

    public void reset() {
        // Sets 0 even when min is higher; with min 1 getOption then returns "".
        value = 0;
        changed = false;
    }

    /**
     * Linear search that returns the first setting with that id, or null if none matches.
     */
    public static RangeSetting findById(ArrayList<RangeSetting> settings, int rangeId) {
        for (RangeSetting setting : settings) {
            if (setting.id == rangeId) return setting;
        }
        return null;
    }

    /**
     * Ranges narrower than 20 clamp to the nearest end. Wider ranges wrap: with min 0 and max 100,
     * input 101 becomes 0, 105 becomes 4 and -1 becomes 100.
     */
    public void setValue(int i) {
        if(i > this.max) {
            if ((this.max - this.min) < 20) i = this.max;
            else
                i = this.min + (i - this.max) - 1;
        } else if(i < this.min) {
            if ((this.max - this.min) < 20) i = this.min;
            else
                i = this.max - (this.min - i) + 1;
        }
        value = i;
        // A final clamp keeps the value in range when the wrap overshoots, e.g. input 300 with min
        // 0 and max 100 gives 199, which clamps to 100.
        if(value < this.min)
            value = this.min;
        else if(value > this.max)
            value = this.max;

        changed = true;
    }

    public String getOption() {
        // Maps the value to an index counted from min, e.g. value 3 with min 1 gives options[2];
        // returns "" without options or below min.
        if(options != null && (value - min) >= 0) {
            return options[value - min];
        }
        return "";
    }


    public String getUnit() {
        return unit;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public String getLabel() {
        return label;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getValue() {
        return value;
    }

    public boolean isChanged() {
        return changed;
    }
}
