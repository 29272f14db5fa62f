/*
 * Keeps the integer shots added since the last reset and turns them into display lines: a count, a
 * mean and a population standard deviation, indexed by label number.
 */
package com.dalbetor.virtuespire.device;

import java.util.ArrayList;
import java.util.Locale;

public class ShotStats {

    /**
     * The index in this array is the label code that getSummary takes: 0 mean, 1 deviation, 2
     * count.
     */
    private static final String [] labels ={"Avg:", "St Dev:", "Shot count:"};

    private ArrayList<Integer> shots = new ArrayList<Integer>();

    public ShotStats() {

    }

    public void reset(){
        shots.clear();
    }

    public void addShot(int x)
    {
        shots.add(x);
    }

    public int getLabelCount(){
        return labels.length;
    }

    /**
     * label must be 0, 1 or 2; any other value reaches labels[label] in the last branch and throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getSummary(int label) {
        if (label == 2) {
            return labels[label] + " " + shots.size();
        }else if (label == 0)  { // 0 = avg
            // Mean and deviation stay hidden until five shots exist. Example: shots 10, 12, 14,
            // 16, 18 sum to 70, giving "Avg: 14.0"; Locale.US keeps the dot as the decimal
            // separator.
            if (shots.size() >= 5) {
                double avg = 0.0;
                for (int x : shots)
                    avg += x;
                return labels[label] + " " + String.format(Locale.US, "%.1f", avg / shots.size());
            } else {
                return labels[label] + " (shoot 5)";
            }
        }else if (label == 1)  { //dev
            if (shots.size() >= 5) {

                double dev = stdDev(shots);
                return labels[label] + " " + String.format(Locale.US, "%.1f", dev);

            } else {
                return labels[label] + " (shoot 5)";
            }
        }else {
            return labels[label] + " -";
        }


    }

    /**
     * Divides by n, not n - 1, so this is the population deviation. Example: 10, 12, 14, 16, 18
     * have mean 14 and squared differences 16, 4, 0, 4, 16, which sum to 40; 40 / 5 = 8, and sqrt
     * 8 is about 2.83, shown as 2.8. An empty list gives 0.0 / 0, so the result is NaN.
     */
    public static double stdDev(ArrayList<Integer> x) {
        double sum = 0.0;

        for (int i : x)
            sum += i;

        double mean = sum / x.size();

        double diffAvg = 0.0;

        for (int i : x)
            diffAvg += Math.pow(i - mean, 2);

        return Math.sqrt(diffAvg / x.size());
    }


}
