/*
 * Receives SettingAdapter button presses: one-step decrements, or any other change.
 */
package com.dalbetor.virtuespire.adapter;

import com.dalbetor.virtuespire.device.RangeSetting;

public interface ItemActionListener {
    void onItemChange(RangeSetting setting);
    void onItemDecrement(RangeSetting setting);
}
