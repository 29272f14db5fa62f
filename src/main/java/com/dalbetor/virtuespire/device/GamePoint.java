/*
 * Grid point that is compared and matched on feet and column only; the row and date passed to the
 * constructor are not stored.
 */
package com.dalbetor.virtuespire.device;

import android.util.Log;

import java.util.Date;
import java.util.List;

public class GamePoint implements Comparable<GamePoint>{
    private int column;
    private int feet;

    public GamePoint(int column, int row, int feet, Date date){
        this.column = column;
        this.feet = feet;
    }

    /**
     * Returns 1 when the other point has more feet, or equal feet and a larger column, so sorting
     * puts larger feet first. Example: this point (column 2, feet 5) against (column 1, feet 6)
     * gives 1.
     */
    @Override
    public int compareTo(GamePoint point){
        Log.i("GamePoint", "Comparing gamepoints");
        if(point.column == column && point.feet == feet){
            return 0;
        }else if(point.feet > feet || (point.feet == feet && point.column > column)){
            return 1;
        }else{
            return -1;
        }
    }

    /**
     * Only the column is checked, so any point in column 0 counts, whatever its feet.
     */
    public boolean isOrigin() {
        if(column == 0) return true;
        return false;
    }

    /**
     * Linear scan that treats compareTo == 0 as a match, so points with equal column and feet
     * count as the same.
     */
    public static boolean containsPoint(List<GamePoint> points, GamePoint point){
        for(GamePoint p: points){
            if(p.compareTo(point) == 0){
                return true;
            }
        }
        return false;
    }
}
