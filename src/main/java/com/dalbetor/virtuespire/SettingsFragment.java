/*
 * Shows device settings: an info button opens a fixed dialog, and a setup button opens the
 * inherited scan dialog with levelCheckClickListener attached, then starts a scan. Tapping a
 * result runs that listener. It takes the device at that position from getBleManager, writes its
 * name and a normal, high or low status into the two text views found in onViewCreated, and
 * dismisses the scan dialog. prepareConnection supplies a LoaderGattManager that reports to this
 * fragment.
 */
package com.dalbetor.virtuespire;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.dalbetor.virtuespire.ble.LoaderGattManager;
import com.dalbetor.virtuespire.device.BlueScannerFragment;
import com.dalbetor.virtuespire.scanner.ScanDevice;
import com.dalbetor.virtuespire.scanner.ScanManager;

public class SettingsFragment extends BlueScannerFragment implements ScanManager.ScanListener {
    /**
     * Set in onViewCreated and written only by levelCheckClickListener, which the setup button
     * created there triggers.
     */
    private TextView nameView = null;
    private TextView statusView = null;

    /**
     * Stores both values under the keys "param1" and "param2"; onCreate reads them back by the
     * same keys, so the two places must stay in step.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    private void showInfoDialog(Context context) {
        new AlertDialog.Builder(context)
            .setTitle(R.string.info)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setMessage(R.string.ble_info)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameView = view.findViewById(R.id.device_name);
        statusView = view.findViewById(R.id.device_status);

        Button bleInfoButton = view.findViewById(R.id.ble_info_button);
        Button deviceSetupButton = view.findViewById(R.id.device_setup_button);

        bleInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInfoClick(view);
            }
        });

        deviceSetupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSetupClick(view);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String param1 = getArguments().getString("param1");
            String param2 = getArguments().getString("param2");
        }
    }

    public void onInfoClick(View view) {
        showInfoDialog(getActivity());
    }

    public void onSetupClick(View view) {
        // The picker is attached to the scan dialog before scanning starts, so taps on listed
        // results reach levelCheckClickListener.
        showScanDialog(levelCheckClickListener);
        onScanClick(view);
    }

    // Shows the picked device's name and whether its level is normal, high or low
    private AdapterView.OnItemClickListener levelCheckClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Nothing happens while the manager holds no devices; otherwise the tapped list
            // position is used directly as the index into the manager's device list.
            int count = getBleManager().getDeviceCount();
            if (count > 0) {
                ScanDevice device = getBleManager().getDevice(position);
                int deviceType = device.type;
                if (deviceType == ScanDevice.SPIRE3) {
                    String name = device.name;
                    int lv = device.getLevel();
                    // A SPIRE3 level of exactly 46 counts as normal, anything above as high and
                    // anything below as low, so 47 shows high and 45 shows low.
                    if (lv == 46) {
                        statusView.setText(R.string.status_normal);
                    } else if (lv > 46) {
                        statusView.setText(R.string.status_high);
                    } else {
                        statusView.setText(R.string.status_low);
                    }
                    // Shows the part between the first and second underscore, so "AB_12" and
                    // "AB_12_X" both show "12"; the name must contain an underscore, since with
                    // none split returns one element and index 1 throws.
                    nameView.setText(name.split("_")[1]);
                    Dialog dialog = getScanDialog();
                    dialog.dismiss();
                } else if (deviceType == ScanDevice.SPIRE4) {
                    String name = device.name;
                    int lv = device.getLevel();
                    // SPIRE4 uses the same three-way split, but around 51 instead of 46.
                    if (lv == 51) {
                        statusView.setText(R.string.status_normal);
                    } else if (lv > 51) {
                        statusView.setText(R.string.status_high);
                    } else {
                        statusView.setText(R.string.status_low);
                    }
                    nameView.setText(name.split("_")[1]);
                    Dialog dialog = getScanDialog();
                    dialog.dismiss();
                } else {
                    // Any other device type leaves the scan dialog open and both text views
                    // unchanged, and reports that the device can't be found.
                    showMessageDialog(getActivity(), getString(R.string.cant_find_device), getString(R.string.please_wait));
                }
            }
        }
    };

    @Override
    protected void prepareConnection() {
        // Overrides the base class hook so connections made from this screen use a
        // LoaderGattManager, with this fragment receiving its callbacks.
        connectionManager = new LoaderGattManager(getContext());
        connectionManager.setCallback(SettingsFragment.this);
    }
}
