/*
 * Holds one chrono device's advertised state and the running statistics of readings added to it.
 * The parser fills the advertised fields: signal, slot values, count, type and last reading.
 * ChronoContent keeps one instance per address and merges fresh scans into it through copyFrom.
 * addReading builds the history and the min, max, average and standard deviation that the detail
 * screen shows.
 */
package com.dalbetor.virtueclock.chrono.data;

import android.bluetooth.BluetoothDevice;

import com.dalbetor.virtuespire.device.ShotStats;

import java.util.ArrayList;
import java.util.Calendar;

public class Chrono {

    /**
     * One stored reading: the value passed to addReading and the wall-clock time in milliseconds
     * when it was added.
     */
    public class Reading {
        public int rssi;
        public long timestamp;
    }

    private final String address;
    private int type = 2;
    private String name;
    /**
     * 255 marks that no signal value has been received; the detail screen shows it as N/A.
     */
    private int signal = 255;
    private int[] slotValues = new int[10];
    private int lastReading;
    private ArrayList<Reading> readings = new ArrayList<>(10);
    private int minReading = 0;
    private int maxReading = 0;
    private int average = 0;
    private int stdev = 0;
    private int count = 0;
    private int phase = 0;
    private boolean hasReading = false;
    private boolean favourite = false;

    public Chrono(BluetoothDevice chrono) {
        this.address = chrono.getAddress();
        this.name = chrono.getName();
    }

    public Chrono(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /**
     * Leaves name, signal, slot values, phase, type, favourite and the hasReading flag untouched.
     */
    public void reset() {
        // Clear the readings and statistics for a fresh start
        lastReading = 0;
        readings.clear();
        minReading = 0;
        maxReading = 0;
        average = 0;
        stdev = 0;
        count = 0;
    }

    public void addReading(int newReading) {
        Reading reading = new Reading();
        reading.rssi = newReading;
        reading.timestamp = Calendar.getInstance().getTimeInMillis();

        // A minimum of 0 means unset, so the first reading after construction or reset always
        // becomes the minimum.
        if (minReading == 0 || minReading > newReading) {
            minReading = newReading;
        }

        if (maxReading < newReading) {
            maxReading = newReading;
        }

        // Only positive readings join the history, inserted newest first at index 0, but the min,
        // max and last reading still see every value.
        if (newReading > 0) {
            readings.add(0, reading);
            count++;
        }

        // Average and deviation cover the whole history; stored 820 and 800 give sum 1620 and
        // average 810. When the sum is not positive, as with an empty history, the previous
        // statistics stay.
        long sum = 0;
        ArrayList<Integer> data = new ArrayList<>();
        for (Reading r: readings) {
            sum += r.rssi;
            data.add(r.rssi);
        }
        if (sum > 0) {
            average = (int)Math.round((double)sum / (double)readings.size());
            stdev = (int)Math.round(ShotStats.stdDev(data));
        }

        setLastReading(newReading);
    }

    /**
     * Copies only the advertised fields, so name, favourite, history and statistics survive a
     * merge; the slot array is shared with other rather than copied.
     */
    public void copyFrom(Chrono other) {
        this.signal = other.getSignal();
        this.lastReading = other.getLastReading();
        this.slotValues = other.getSlotValues();
        this.count = other.getCount();
        this.phase = other.getPhase();
        this.type = other.getType();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFavourite(boolean fav) {
        this.favourite = fav;
    }

    /**
     * Copies exactly the first ten entries, so the argument must hold at least ten.
     */
    public void setSlotValues(int[] slotValues) {
        for (int i=0; i<10; i++) {
            this.slotValues[i] = slotValues[i];
        }
    }

    public String getAddress() {
        return this.address;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public ArrayList<Reading> getReadings() {
        return readings;
    }

    /**
     * Also sets the flag read by hasReading, which reset never clears.
     */
    protected void setLastReading(int lastReading) {
        this.lastReading = lastReading;
        this.hasReading = true;
    }

    public int getAverage() {
        return average;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public int getSignal() {
        return signal;
    }

    /**
     * Set by the parser from the advertised index; distinct from getReadingCount, which is the
     * size of the stored history.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public int getReadingCount() {
        return readings.size();
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLastReading() {
        return lastReading;
    }

    public int getMaxReading() {
        return maxReading;
    }

    public int getMinReading() {
        return minReading;
    }

    public String getName() {
        return name;
    }

    public int getPhase() {
        return phase;
    }

    public int[] getSlotValues() {
        return slotValues;
    }

    public int getCount() {
        return count;
    }

    public int getStdev() {
        return stdev;
    }

    public int getType() {
        return type;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public boolean hasReading() {
        return hasReading;
    }
}
