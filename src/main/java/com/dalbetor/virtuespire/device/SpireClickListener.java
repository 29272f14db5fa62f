/*
 * Handles a tap in the scan dialog list by getting the scanned device at that position and
 * checking its type and level before connecting. Type 2 devices are blocked only for a positive
 * level below the threshold, and type 3 devices never are, though both can get an upgrade note
 * first. Other types only get an unsupported dialog.
 */
package com.dalbetor.virtuespire.device;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.dalbetor.virtuespire.R;
import com.dalbetor.virtuespire.scanner.ScanDevice;

public class SpireClickListener implements AdapterView.OnItemClickListener{

    private static String tag = "SpireClickListener";
    private BlueScannerFragment fragment = null;
    /**
     * At 0, only the fixed threshold of 43 applies to type 2 devices until setMinLevel raises it.
     */
    private int minLevel = 0;
    private Activity activity;

    public SpireClickListener(Activity activity, BlueScannerFragment fragment){
        this.fragment = fragment;
        this.activity = activity;
    }

    public void setMinLevel(int level) {
        minLevel = level;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no devices counted, a tap, such as one on the placeholder row, does nothing.
        if(fragment.getBleManager().getDeviceCount() > 0) {
            ScanDevice device;
            try {
                device = fragment.getBleManager().getDevice(position);
            }catch(Exception e){
                e.printStackTrace();
                fragment.showToast("Try again");
                return;
            }
            int type = device.type;
            switch(type){
                case 2:
                    String displayName = device.name;
                    int level = device.getLevel();
                    // Levels from 43 up and at least minLevel connect, with an upgrade note unless
                    // the level is 46.
                    if(level >= 43 && level >= minLevel){
                        if(level != 46) {
                            fragment.showMessageDialog(activity, activity.getString(R.string.incompatible_device),
                                    activity.getString(R.string.upgrade_suggestion_msg));
                        }
                    } else if(level > 0){
                        fragment.showMessageDialog(activity, activity.getString(R.string.incompatible_device),
                                activity.getString(R.string.cant_support_jade_msg));
                        return;
                    } else {
                        fragment.showMessageDialog(activity, activity.getString(R.string.incompatible_device),
                                activity.getString(R.string.upgrade_suggestion_msg));
                    }
                    fragment.setSelectedDevice(device);

                    Log.i(tag, "selected: " + device.device);
                    fragment.getScanDialog().dismiss();
                    fragment.showToast("Establishing connection, please wait");
                    fragment.connectToDevice();

                    break;
                case 3:
                    displayName = device.name;
                    level = device.getLevel();
                    // Type 3 always connects; levels other than 51 first get the upgrade note.
                    if(level != 51){
                        fragment.showMessageDialog(activity, activity.getString(R.string.incompatible_device),
                                activity.getString(R.string.upgrade_suggestion_msg));
                    }
                    fragment.setSelectedDevice(device);
                    Log.i(tag, "selected: " + device.device);
                    // Dismissing the dialog also stops the scan, through the fragment's dismiss
                    // listener.
                    fragment.getScanDialog().dismiss();
                    fragment.showToast("Establishing connection, please wait");
                    fragment.connectToDevice();

                    break;
                default:
                    fragment.showMessageDialog(activity, activity.getString(R.string.scan_device_unsupported),
                            activity.getString(R.string.scan_cant_connect_msg));
            }
        }

    }
}
