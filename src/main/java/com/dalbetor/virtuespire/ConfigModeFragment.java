/*
 * A Bluetooth LE settings screen. The mode from the arguments picks the row click listener, the
 * GATT manager and the first Profile, whose RangeSetting list the SettingAdapter shows. The action
 * button either opens the scan dialog or disconnects. On connection the profile is rebuilt for the
 * chosen device. Each newly read characteristic is recorded and handed to the profile to fill in
 * values, and the plus and minus actions write through the profile using those recorded
 * characteristics. The characteristics list is touched only while holding the fragment's own
 * monitor, which the synchronized read callback also holds.
 */
package com.dalbetor.virtuespire;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbetor.virtuespire.adapter.ItemActionListener;
import com.dalbetor.virtuespire.adapter.SettingAdapter;
import com.dalbetor.virtuespire.device.BlueScannerFragment;
import com.dalbetor.virtuespire.device.LuxeClickListener;
import com.dalbetor.virtuespire.device.Profile;
import com.dalbetor.virtuespire.device.RangeSetting;
import com.dalbetor.virtuespire.device.SpireClickListener;
import com.dalbetor.virtuespire.ble.CharacteristicCallback;
import com.dalbetor.virtuespire.ble.DeviceCallback;
import com.dalbetor.virtuespire.ble.LoaderGattManager;
import com.dalbetor.virtuespire.ble.LuxeGattManager;
import com.dalbetor.virtuespire.scanner.ScanManager;
import com.dalbetor.virtuespire.util.ListStyler;

import java.util.ArrayList;
import java.util.Objects;

public class ConfigModeFragment extends BlueScannerFragment
        implements ScanManager.ScanListener, DeviceCallback, CharacteristicCallback {


    /**
     * param1 becomes mode (2 and 3 select the Spire listener and LoaderGattManager, 4 the Luxe
     * ones), and param2 becomes the string resource shown by the help dialog.
     */
    public static ConfigModeFragment newInstance(int param1, int param2) {
        ConfigModeFragment fragment = new ConfigModeFragment();
        Bundle args = new Bundle();
        args.putInt("param1", param1);
        args.putInt("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }
    protected TextView hintView = null;
    protected TextView headerView = null;

    protected Button actionButton;
    protected ListView listView = null;
    /**
     * Stays 0 when onCreate finds no arguments, a value that matches none of the cases in
     * onViewCreated or prepareConnection.
     */
    private int mode;
    /**
     * The string resource id used as the message of showInfoDialog.
     */
    private int messageResId;
    /**
     * The adapter holds this same list object. onDeviceConnected refills it in place rather than
     * replacing it, so the adapter keeps showing it.
     */
    private ArrayList<RangeSetting> configItems;
    /**
     * Built from mode in onViewCreated and replaced in onDeviceConnected by one built from the
     * device type.
     */
    private Profile configManager;
    private SettingAdapter itemAdapter = null;
    protected Button helpButton = null;

    private void showInfoDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(getString(R.string.more_information))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(getString(messageResId))
                .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                })
                .show();
    }
    /**
     * Each distinct characteristic read since the last disconnect. It is passed to the profile for
     * writes and emptied in onDeviceDisconnected.
     */
    private ArrayList<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
    
    /**
     * Resets every setting, redraws the list and shows the hint. It touches views, so both callers
     * run it inside runOnUiThread.
     */
    private void hasLocationPermission() {
        for (RangeSetting setting : this.configItems) {
            setting.reset();
        }

        itemAdapter.notifyDataSetChanged();

        if (hintView != null) {
            hintView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        super.onDeviceDisconnected(device);
        // The activity field comes from the base class, and requireNonNull throws at once if it is
        // null rather than inside the runnable.
        Objects.requireNonNull(activity).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Clearing under the same lock as onCharacteristicRead and the plus and minus
                // handlers keeps them from seeing the list part way through. After this every read
                // on the next connection counts as new.
                synchronized (ConfigModeFragment.this) {
                    characteristics.clear();
                }
                headerView.setText(R.string.reset);
                actionButton.setText(R.string.disconnect);
                hasLocationPermission();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mode 2 and 3 use the Spire listener, mode 4 the Luxe one
        switch ( mode ) {
            case 2:
                case 3:
                    itemClickListener = new SpireClickListener(activity, this);
                    break;
                case 4:
                    itemClickListener = new LuxeClickListener(activity, this);
                break;
        }
        this.listView = view.findViewById(R.id.itemList);
        
        this.actionButton = view.findViewById(R.id.connect_action);
        helpButton = view.findViewById(R.id.help_button);
        headerView  = view.findViewById(R.id.action_title);
        hintView = view.findViewById(R.id.help_hint);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHelpClicked(v);
            }
        });
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConnectClicked(v);
            }
        });

        // The profile and its settings come from mode, which onCreate reads from the arguments.
        configManager = Profile.create(mode);
        configItems = configManager.getSettings();
        itemAdapter = new SettingAdapter(
                activity,
                configManager.getLayoutId(),
                configItems, new ItemActionListener() {
                    @Override
                    public void onItemDecrement(RangeSetting item) {
                        // When no device is connected, a tap starts the connect flow instead of
                        // writing a value.
                        if (isConnected()) {
                            synchronized (ConfigModeFragment.this) {
                                configManager.minusClicked(getConnectionManager(), characteristics,item);
                            }
                        }
                        else {
                            onConnectClicked(getView());
                        }
                    }
                    @Override
                    public void onItemChange(RangeSetting item) {
                        if ( isConnected()) {
                            synchronized (ConfigModeFragment.this) {
                                configManager.plusClicked(getConnectionManager(), characteristics, item);
                            }
                        } else {
                            onConnectClicked(getView());
                        }
                    }
                });

        if ( listView != null ) {
            listView.setAdapter(itemAdapter);
            // Only a SpireMenuActivity host supplies the mapListener that ListStyler needs.
            if ( activity instanceof SpireMenuActivity) {
                new ListStyler(listView).setMapListener(((SpireMenuActivity) activity).mapListener);
            }
        }
        Log.i("ConfigmodeFragment", "super activity " + super.getHostActivity());
    }


    @Override
    public synchronized void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {

        super.onCharacteristicRead(characteristic);
        // Only the first write of each characteristic is recorded and passed to onRead. contains
        // compares with equals, so repeats are ignored here.
        if ( !characteristics.contains(characteristic)) {
            Log.i("ConfigmodeFragment","adding new uuid");
            characteristics.add(characteristic);
            Log.i("ConfigmodeFragment", "Size charasteristics " + characteristics.size());
            // onRead runs inside the lock and before the refresh is posted, so the redraw shows
            // the values the profile has just updated.
            configManager.onRead(characteristic);
            Objects.requireNonNull(activity).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    itemAdapter.notifyDataSetChanged();
                }
            });
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, both mode and messageResId stay at 0.
        if (getArguments() != null) {
            this.mode = getArguments().getInt("param1");
            this.messageResId = getArguments().getInt("param2");
        }
    }

    public void onConnectClicked(View view) {
        Log.i("ConfigmodeFragment", "super activity " + super.getHostActivity());
        // Acts as a toggle: when disconnected it shows the scan dialog with the mode's click
        // listener and then starts scanning, and when connected it disconnects.
        if ( !isConnected()) {
            showScanDialog(itemClickListener);
            onScanClick(view);
        }
        else {
            if ( getConnectionManager() != null ) {
                getConnectionManager().disconnect();
            }
        }
    }

    public void onHelpClicked(View view) {
        showInfoDialog(activity);
    }

    @Override
    protected void prepareConnection() {
        // Modes 2 and 3 both use LoaderGattManager and mode 4 uses LuxeGattManager. Setting the
        // callback to this routes the device and characteristic events back to this fragment.
        if (mode == 2) {
            connectionManager = new LoaderGattManager(getContext());
        }
        else if (mode == 3) {
            connectionManager = new LoaderGattManager(getContext());
        }
        else if ( mode == 4) {
            connectionManager = new LuxeGattManager(getContext());
        }
        connectionManager.setCallback(this);
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        Log.i("ConfigmodeFragment", "onDeviceConnected");
        super.onDeviceConnected(device);
        Objects.requireNonNull(activity).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                // The profile is rebuilt from the selected device's type (the model) rather than
                // from mode.
                // configItems is refilled in place so the adapter keeps the same list.
                configManager = Profile.create(getSelectedDevice().type);
                configItems.clear();
                configItems.addAll(configManager.getSettings());
                // This clears any values still held and shows the hint, and the lines below then
                // hide the hint again, so only the reset has a lasting effect.
                hasLocationPermission();

                // These texts are swapped back from the ones onDeviceDisconnected sets, and the hint is
                // hidden again.
                headerView.setText(R.string.connect);
                actionButton.setText(R.string.reset);
                if ( hintView != null ) {
                    hintView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }










}
