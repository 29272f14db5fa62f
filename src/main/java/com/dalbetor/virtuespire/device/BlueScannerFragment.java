/*
 * Base fragment that runs a Bluetooth LE scan and connection from the UI. When its view is created
 * it builds the shared device-name list and adapter, registers with the ScanManager singleton, and
 * checks BLE support, Bluetooth state and location permission. onScanClick leads to startScan,
 * which resets the list to one placeholder row and starts scanning; onDeviceFound and
 * onDeviceUpdated then copy results into that list on the UI thread, and showScanDialog shows it
 * with a caller-supplied click listener. connectToDevice has the subclass build connectionManager
 * in prepareConnection and then connects, while the connection callbacks track the connected flag
 * and report outcomes with toasts.
 */
package com.dalbetor.virtuespire.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dalbetor.virtuespire.R;
import com.dalbetor.virtuespire.ble.CharacteristicCallback;
import com.dalbetor.virtuespire.ble.DeviceCallback;
import com.dalbetor.virtuespire.ble.DeviceWriter;
import com.dalbetor.virtuespire.scanner.ScanDevice;
import com.dalbetor.virtuespire.scanner.ScanManager;
import com.dalbetor.virtuespire.util.DeviceUtils;
import com.dalbetor.virtuespire.util.Logger;

import java.util.ArrayList;
import java.util.Objects;

public abstract class BlueScannerFragment extends Fragment implements ScanManager.ScanListener, DeviceCallback, CharacteristicCallback {
    private ScanManager bleManager;
    protected Activity activity = null;
    /**
     * Limits the permission-denied dialog in requestLocationPermission to one showing per fragment
     * instance; the rationale dialog has no such limit.
     */
    private boolean permissionDialogShown = false;
    /**
     * Makes the location-disabled warning appear at most once per fragment instance, however often
     * startScan runs.
     */
    private boolean disabledWarningShown = false;
    ScanDevice selectedDevice = null;
    /**
     * Static, so all instances share one list; onViewCreated replaces it. Positions are read as
     * ScanManager indices by onDeviceUpdated and by the item click listeners.
     */
    private static ArrayList<String> deviceNames;
    private static ArrayAdapter<String> deviceAdapter;
    /**
     * Set true in onDeviceConnected and false in onDeviceDisconnecting and onDeviceDisconnected;
     * while true, startScan refuses to scan.
     */
    private boolean connected = false;
    /**
     * The most recent dialog built by showScanDialog; onPause dismisses it, onDeviceConnected
     * cancels it, and the click listeners get it through getScanDialog.
     */
    private android.support.v7.app.AlertDialog scanDialog = null;
    /**
     * Must be assigned by the subclass in prepareConnection before connectToDevice and
     * onDeviceDisconnected use it.
     */
    protected DeviceWriter<CharacteristicCallback> connectionManager = null;
    protected AdapterView.OnItemClickListener itemClickListener = null;

    private static final String tag = "BlueScannerFragment";


    /**
     * Throws NullPointerException if called while detached, because activity is null then.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(Objects.requireNonNull(activity), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Chooses between two dialogs. When the system asks for a rationale (the user has denied
     * before), the explanation dialog is shown on every call. Otherwise, which covers a first
     * request or a permanent denial, the denied-explanation dialog is shown once per instance.
     * Both OK buttons request ACCESS_FINE_LOCATION with request code 34.
     */
    private void requestLocationPermission() {
        AlertDialog.Builder builder;
        DialogInterface.OnClickListener listener;
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            builder = new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.lbl_location)).setIcon(android.R.drawable.ic_dialog_info).setMessage(getResources().getString(R.string.permission_explanation));
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ActivityCompat.requestPermissions(Objects.requireNonNull(activity),
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 34);
                }
            };
        } else {
            // Keeps this dialog from stacking when both onViewCreated and startScan ask for the
            // permission.
            if (permissionDialogShown) return;
            permissionDialogShown = true;
            builder = new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.lbl_location)).setIcon(android.R.drawable.ic_dialog_info).setMessage(getResources().getString(R.string.permission_denied_explanation));
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ActivityCompat.requestPermissions(Objects.requireNonNull(activity),
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 34);
                }
            };
        }
        builder.setPositiveButton("OK", listener).show();
    }

    private void showLocationDisabledDialog() {
        new AlertDialog.Builder(activity).setTitle("Location")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage("Location services disabled. App may not receive bluetooth low energy scanning results. Please activate location services.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Without permission it only requests it, so the user has to start the scan again afterwards.
     * With permission it warns once if location is off, refuses while connected, then clears the
     * selection, the ScanManager's devices and the names together so list positions keep matching
     * manager indices.
     */
    private void startScan() {
        Log.i(tag, "startScan()");
        if (!hasLocationPermission()) {
            Log.i(tag, "request permission");
            requestLocationPermission();
        } else {
            // Only a warning: the scan still goes ahead, since disabled location services reduce
            // results but do not block the call.
            if (DeviceUtils.isLocationDisabled(Objects.requireNonNull(activity)) && !disabledWarningShown) {
                disabledWarningShown = true;
                showLocationDisabledDialog();
            }

            if (connected) {
                Toast.makeText(activity, "Still connected", Toast.LENGTH_SHORT).show();
                return;
            }
            selectedDevice = null;
            Log.i(tag, "List clear");
            bleManager.clear();
            deviceNames.clear();

            String scanMsg = getResources().getString(R.string.scan_msg);
            // Placeholder row so the dialog is not empty before results arrive; onDeviceFound
            // clears it when the manager's count is zero.
            deviceNames.add(scanMsg);
            deviceAdapter.notifyDataSetChanged();


            // If starting fails, the only report is a toast and the list keeps the placeholder
            // row.
            try {
                bleManager.startScan();
            } catch (Exception e) {
                e.printStackTrace();
                showToast("Try again");
            }
        }
    }

    /**
     * Removes the scan listener before activity is nulled, so later scan callbacks cannot reach
     * runOnUiThread on a null activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(tag, "onDetach()");
        if (bleManager != null) {
            bleManager.removeListener(this);
        }
        activity = null;
    }

    @Override
    public void onPause() {
        Log.i(tag, "onPause()");
        // Dismissing the dialog also stops the scan, through the dismiss listener set in
        // showScanDialog.
        if (scanDialog != null && scanDialog.isShowing()) {
            scanDialog.dismiss();
        }
        if (connectionManager != null) connectionManager.disconnect();
        super.onPause();
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        connected = false;
        // Calls close on connectionManager with no null check, so it relies on prepareConnection
        // having set it.
        connectionManager.close();
    }

    @Override
    public void onBatteryValueReceived(BluetoothDevice device, int value) {
        Log.i(tag, "onBatteryValueReceived");
    }

    @Override
    public void onError(BluetoothDevice device, String errorMessage, int errorCode) {
        Log.i(tag, "onError");
        Logger.info(tag, "Error occurred: " + errorMessage + ",  error code: " + errorCode);
        // showToast posts to the UI thread, so this callback can run on a Bluetooth callback
        // thread.
        showToast("Failed to connect, try again.");
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean complete) {
        Log.i(tag, "onServicesDiscovered");
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        // Logs only the first byte of the value, read as unsigned 8-bit (0 to 255).
        Log.i(tag, "onWrite: " + characteristic.getUuid() + " value: " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
    }

    @Override
    public void onCharacteristicValue(BluetoothGattCharacteristic characteristic, int retval) {
        Log.i(tag, "value: " + retval);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(tag, "onAttach()");
        // Only Activity contexts are kept; with any other context, activity stays null and the
        // requireNonNull calls below throw.
        if (context instanceof Activity) {
            Log.i(tag, "got activity");
            this.activity = (Activity) context;
        }
    }

    protected void showMessageDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.i(tag, "onViewCreated()");

        // Builds a new list and adapter on every view creation, so an adapter from an earlier view
        // stops receiving updates.
        deviceNames = new ArrayList<>();
        deviceAdapter = new ArrayAdapter<>(Objects.requireNonNull(activity),
                android.R.layout.simple_list_item_1, deviceNames);

        bleManager = ScanManager.getInstance(Objects.requireNonNull(activity));
        bleManager.addListener(this);
        // Unpauses the shared ScanManager in case an earlier screen paused it.
        bleManager.setPaused(false);

        Log.i(tag, "initialize BLEManager");
        Log.i(tag, "create");
        Log.i(tag, "product " + Build.PRODUCT);
        if (Build.PRODUCT.equals("sdk_google_phone_x86") ||
                Build.PRODUCT.equals("sdk_gphone_x86")) {
        }

        // checkBleSupport may finish the activity, but the checks below still run in this call. If
        // Bluetooth is off, the permission request waits until startScan.
        checkBleSupport();
        if (!isBluetoothEnabled()) {
            requestBluetoothEnable();
        } else {
            if (!hasLocationPermission()) {
                Log.i(tag, "request permission");
                requestLocationPermission();
            }
        }
    }



    /**
     * Wraps the shared adapter in a new ListView inside a cancelable support AlertDialog. The
     * dialog is stored in scanDialog for getScanDialog and onPause.
     */
    protected void showScanDialog(AdapterView.OnItemClickListener itemClickListener) {
        Log.i(tag, "showScanLoaderDialog()");
        ListView lv = new ListView(activity);
        lv.setAdapter(deviceAdapter);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Objects.requireNonNull(activity));
        builder.setTitle(R.string.dialog_title_scan);
        builder.setCancelable(true);
        builder.setView(lv);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.i(tag, "(cancel)");
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                Log.i(tag, "(dissmiss) stop scan");
                // Cancel also ends in dismiss, so closing the dialog by any route (back, cancel in
                // onDeviceConnected, dismiss by a click listener or onPause) stops the scan.
                bleManager.stopScan();
            }
        });
        scanDialog = builder.create();
        lv.setOnItemClickListener(itemClickListener);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        scanDialog.show();
    }

    @Override
    public void onDeviceFound(final ScanDevice device) {
        Log.i(tag, "on device scanned");
        Log.i(tag, "bluetooth list len: " + bleManager.getDeviceCount());
        // ArrayAdapter data must change on the UI thread, so the update is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() { //be sure to clear the list the first time!
                // With the placeholder row removed first, the first device lands at position 0 and
                // matches ScanManager index 0.
                if (bleManager.getDeviceCount() == 0) deviceNames.clear();
                deviceNames.add(device.getDisplayName());
                deviceAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDeviceUpdated(final ScanDevice device, final int index) {
        Log.i(tag, "on device udpated");
        Log.i(tag, "bluetooth list len: " + bleManager.getDeviceCount());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Assumes index matches the row position from onDeviceFound; a shorter list makes
                // set throw IndexOutOfBoundsException.
                deviceNames.set(index, device.getDisplayName());
                deviceAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        connected = false;
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        Log.i(tag, "onRead: " + characteristic.getUuid() + " value: " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
    }

    @Override
    public void onWriteComplete(BluetoothDevice device) {
    }

    /**
     * Public so it can be bound as a View click handler. If Bluetooth is off it only shows the
     * enable prompt, so the user must click again once it is on.
     */
    public void onScanClick(View view) {
        if (isBluetoothEnabled()) {
            startScan();
        } else {
            requestBluetoothEnable();
        }
    }

    protected void setSelectedDevice(ScanDevice device) {
        selectedDevice = device;
    }

    /**
     * Posts to the UI thread so that callback threads can call it; throws NullPointerException
     * when the fragment is detached.
     */
    protected void showToast(String message) {
        Objects.requireNonNull(activity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BlueScannerFragment.this.activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBonded(BluetoothDevice device) {
        Log.i(tag, "onBonded");
        showToastResource(R.string.scan_connect_success);
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        Log.i(tag, "onDeviceReady");
    }

    protected void showLongToast(final String message) {
        Objects.requireNonNull(activity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BlueScannerFragment.this.activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void showToastResource(final int messageId) {
        Objects.requireNonNull(activity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BlueScannerFragment.this.activity, messageId,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
        Log.i(tag, "onDeviceNotSupported");
        showToastResource(R.string.scan_connect_fail);
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        Log.i(tag, "onDeviceConnecting");
    }

    protected void clearSelectedDevice() {
        selectedDevice = null;
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        Log.i(tag, "onDeviceConnected");
        connected = true;
        // Cancelling the scan dialog stops the scan through its dismiss listener once a connection
        // is up.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (scanDialog != null && scanDialog.isShowing())
                    scanDialog.cancel();
            }
        });
    }


    /**
     * Order matters: prepareConnection must assign connectionManager before connect, and
     * selectedDevice must already be set through setSelectedDevice, or this throws
     * NullPointerException.
     */
    void connectToDevice() {
        Log.i(tag, "connectToDevice");
        prepareConnection();
        connectionManager.connect(selectedDevice.device);
    }

    @Override
    public boolean isDeviceSupported(BluetoothDevice device) {
        return false;
    }


    @Override
    public void onBondingRequired(BluetoothDevice device) {
        Log.i(tag, "onBondignRequired");
        // Bonding requests are answered with a toast only; no bonding is started here.
        showToastResource(R.string.scan_bluetooth_off);
    }

    protected abstract void prepareConnection();

    protected DeviceWriter<CharacteristicCallback> getConnectionManager() {
        return connectionManager;
    }

    public ScanManager getBleManager() {
        return bleManager;
    }

    protected android.support.v7.app.AlertDialog getScanDialog() {
        return scanDialog;
    }

    protected Activity getHostActivity() {
        return activity;
    }

    protected ScanDevice getSelectedDevice() {
        return selectedDevice;
    }

    protected boolean isBluetoothEnabled() {
        // Returns false when the system has no Bluetooth manager or adapter, as well as when the
        // adapter is off.
        BluetoothManager manager = (BluetoothManager) Objects.requireNonNull(activity).getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) return false;

        BluetoothAdapter adapter = manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    protected void checkBleSupport() {
        // Without the BLE feature, a toast is posted and the host activity is finished.
        if (!Objects.requireNonNull(activity).getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showToastResource(R.string.not_supported_bluetooth);
            activity.finish();
        }
    }

    protected boolean isConnected() {
        return connected;
    }

    protected void requestBluetoothEnable() {
        Log.i(tag, "request permission");
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Shows the system prompt to turn Bluetooth on, using request code 33.
        startActivityForResult(enableBtIntent, 33);
    }
}
