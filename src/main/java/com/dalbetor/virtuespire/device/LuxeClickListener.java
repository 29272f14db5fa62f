/*
 * Handles a tap in the scan dialog list by getting the scanned device at that position from the
 * fragment's ScanManager. Only devices of type 4 at level 11 get connected: they become the
 * selection, the scan dialog is dismissed, a toast is shown and the fragment connects. Other
 * levels and types only get an explanatory dialog.
 */
package com.dalbetor.virtuespire.device;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.dalbetor.virtuespire.R;
import com.dalbetor.virtuespire.scanner.ScanDevice;

public class LuxeClickListener implements AdapterView.OnItemClickListener{

    private static String tag = "LuxeClickListener";
    private BlueScannerFragment fragment = null;
    private Activity activity;

    public LuxeClickListener(Activity activity, BlueScannerFragment fragment){
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no devices counted, a tap, such as one on the placeholder row, does nothing.
        if(fragment.getBleManager().getDeviceCount() > 0) {
            ScanDevice device;
            // The lookup can throw if the list and the manager disagree; the user then gets a
            // toast and nothing is selected.
            try {
                device = fragment.getBleManager().getDevice(position);
            }catch(Exception e){
                e.printStackTrace();
                fragment.showToast("Try again");
                return;
            }
            int type = device.type;
            switch(type){
                case 4:
                    String displayName = device.name;
                    int level = device.getLevel();
                    if(level != 11){
                        fragment.showMessageDialog(activity, activity.getString(R.string.incompatible_device),
                                activity.getString(R.string.cant_support_luxe_msg));
                        return;
                    }
                    fragment.setSelectedDevice(device);
                    Log.i(tag, "selected: " + device.device);
                    // Dismissing the dialog also stops the scan, through the fragment's dismiss
                    // listener.
                    fragment.getScanDialog().dismiss();
                    // Devices whose isNotTripleTap is false get the longer toast, shown before
                    // connecting starts.
                    if(!device.isNotTripleTap()){
                        fragment.showLongToast(activity.getString(R.string.tripletap_luxe));
                    }else{
                        fragment.showToast(activity.getString(R.string.establishing_connection_msg));
                    }
                    fragment.connectToDevice();

                    break;
                default:
                    fragment.showMessageDialog(activity, activity.getString(R.string.scan_device_unsupported),
                            activity.getString(R.string.scan_cant_connect_msg));
            }
        }

    }
}
