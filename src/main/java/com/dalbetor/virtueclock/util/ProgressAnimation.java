/*
 * An Animation that moves a ProgressBar's progress from fromValue to toValue, setting it on every
 * frame from the interpolated time the animation framework supplies.
 */
package com.dalbetor.virtueclock.util;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressAnimation extends Animation {

    private ProgressBar progressBar;

    private float fromValue;
    private float toValue;

    public ProgressAnimation(ProgressBar progressBar, float fromValue,
                             float toValue) {
        this.progressBar = progressBar;
        this.fromValue = fromValue;
        this.toValue = toValue;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);
        // Linear interpolation between the two ends, for example from 20 to 80 at time 0.5 gives
        // 50. The int cast then truncates, so 49.9 becomes 49.
        float value = fromValue + (toValue - fromValue) * interpolatedTime;
        progressBar.setProgress((int) value);
    }
}
