/*
 * Lets the user pick a Bluetooth device in bootloader mode and send it a bundled firmware zip
 * through the Nordic DFU library, with progress shown on a status label and a progress bar.
 * startDfuUpload is the single entry point and is called again at each step. First it shows the
 * warning dialog, then the scan dialog, and once a DFU-type device is selected it starts
 * DfuService and clears the selection. warningShown and the selected device are the shared state
 * that decides which step runs. While the fragment is resumed, progressListener receives the
 * service's events and drives the UI; if the service is already running, the upload button sends a
 * control broadcast and shows the abort dialog instead.
 */
package com.dalbetor.virtuespire;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalbetor.virtuespire.device.BlueScannerFragment;
import com.dalbetor.virtuespire.dfu.DfuAbortDialog;
import com.dalbetor.virtuespire.dfu.DfuService;
import com.dalbetor.virtuespire.ble.LoaderGattManager;
import com.dalbetor.virtuespire.scanner.ScanDevice;
import com.dalbetor.virtuespire.scanner.ScanManager;
import com.dalbetor.virtuespire.util.Logger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;
import java.util.Objects;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class FirmwareUpdateFragment extends BlueScannerFragment
        implements DfuAbortDialog.DfuCancelListener, ScanManager.ScanListener {

    //Handle the UI when DFU happens
    //This is the callback each time DFU occurs.
    /**
     * The listener used to listen to progress events during DFU (Device Firmware Update) operation
     */
    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            // The bar spins here and in each of the other phase callbacks, and stays that way
            // until onProgressChanged reports a real percentage.
            progressBar.setIndeterminate(true);
            Logger.error("DFU","onDeviceConnecting");
            statusText.setText(R.string.dfu_status_connecting);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            progressBar.setIndeterminate(true);
            Logger.error("DFU","onDeviceDisconnecting");
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            statusText.setText(R.string.dfu_status_completed);
            Logger.error("DFU","onDfuCompleted");
            // The toast and the notification cancel wait 1500 ms, while the bar is hidden at once
            // below. new Handler() posts to the looper of the thread that runs this callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showToastResource(R.string.dfu_success);
                    final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Cancels notification id 283 once the run has ended. The abort and error
                    // callbacks cancel the same id.
                    if (manager != null)
                        manager.cancel(283);
                }
            }, 1500);

            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            statusText.setText(R.string.dfu_status_aborted);
            Logger.error("DFU","onDfuAborted");
            // Abort uses a shorter 200 ms delay than completion before its toast and notification
            // cancel.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showToastResource(R.string.dfu_aborted);
                    final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    if(manager != null)
                        manager.cancel(283);
                }
            }, 200);

            progressBar.setVisibility(View.INVISIBLE);
            // Overwrites the aborted text set at the start of this callback, so the label is left
            // empty.
            statusText.setText("");
        }

        @Override
        public void onProgressChanged(final String deviceAddress,
                                      final int percent,
                                      final float speed,
                                      final float avgSpeed,
                                      final int currentPart,
                                      final int partsTotal) {
            progressBar.setIndeterminate(false);
            Logger.error("DFU","onProgressChanged");
            // shown progress is 5 points behind, never below 0
            int coldFixPercent = percent - 5;
            // Example: 3 percent shows 0, 50 shows 45, and 100 shows 95 until onDfuCompleted hides
            // the bar.
            if (coldFixPercent < 0)
                coldFixPercent = 0;

            progressBar.setProgress(coldFixPercent);
            // The same clamped value is the format argument of the string, so the label always
            // matches the bar.
            statusText.setText(getString(R.string.dfu_uploading_percentage, coldFixPercent));
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            Logger.error("DFU","onError");
            // Unlike completion and abort, the error toast appears at once with the library's
            // message, and only the notification cancel is delayed by 200 ms.
            showLongToast("Upload failed: " + message);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    if(manager != null)
                        manager.cancel(283);
                }
            }, 200);
            progressBar.setVisibility(View.INVISIBLE);
            statusText.setText("");
        }

        @Override
        public void onFirmwareValidating(String deviceAddress)
        {
            progressBar.setIndeterminate(true);
            Logger.error("DFU","onFirmwareValidating");
            statusText.setText(R.string.dfu_status_validating);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress)
        {
            progressBar.setIndeterminate(true);
            Logger.error("DFU","onDfuProcessStarting");
            statusText.setText(R.string.dfu_status_starting);
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress)
        {
            progressBar.setIndeterminate(true);
            Logger.error("DFU","onEnablingDfuMode");
            statusText.setText(R.string.dfu_status_switching_to_dfu);
        }
    };

    protected AdapterView.OnItemClickListener bootloaderClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap does nothing while the scan list is empty. Otherwise the tapped
                    // position is used directly as an index into the scan manager's device list.
                    if (getBleManager().getDeviceCount() > 0) {
                        Log.i("FirmwareUpdateFragment", "size was " + getBleManager().getDeviceCount());

                        ScanDevice selectedDevice = null;
                        // Any exception from getDevice ends the click with a "Try again" toast and
                        // leaves the current selection unchanged.
                        try {
                            selectedDevice = getBleManager().getDevice(position);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToast("Try again");
                            return;
                        }

                        //make sure this device supports DFU, else show a warning.
                        if (selectedDevice.type == ScanDevice.DFU) {
                            // Storing the device is what lets the next startDfuUpload call skip
                            // the scan step and start the service.
                            setSelectedDevice(selectedDevice);
                            Log.i("FirmwareUpdateFragment", "selected: " + getSelectedDevice().toString());

                            getScanDialog().dismiss();
                            //start DFU
                            final Handler handler = new Handler();
                            final int delay = 500; //milliseconds

                            // The 500 ms delay runs startDfuUpload after the scan dialog is
                            // dismissed. If startDfuUpload opened that dialog, warningShown is
                            // already true, so the call reaches the upload branch unless a DFU
                            // service has started in the meantime.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    startDfuUpload(null);
                                }
                            }, delay);
                        } else {
                            // A device whose type is not DFU is rejected with the warning text
                            // from the arguments and is not selected.
                            showMessageDialog(activity, getString(R.string.help_update_boy_title), warning);
                        }
                    }
                }
            };

    private ProgressBar progressBar;

    /**
     * Set by showWarning from either the help button or the upload path, and never cleared in this
     * class. Once it is true, startDfuUpload no longer shows the warning first.
     */
    private boolean warningShown = false;

    private String message = "";
    /**
     * These defaults are replaced by onCreate whenever getArguments() is non-null.
     */
    private int zipResource = 0;
    private String version = "";
    private String warning = "";
    private int layoutId = R.layout.frag_firmware_update;

    private TextView statusText;

    /**
     * All five keys are always written here, so the getter defaults apply only to argument bundles
     * built some other way. param4 is read back by getMessage and param5 by getWarning.
     */
    public static FirmwareUpdateFragment newInstance(String version, int zipRes, int layout, String warningMsg, String message) {
        FirmwareUpdateFragment fragment = new FirmwareUpdateFragment();
        Bundle args = new Bundle();
        args.putString("param1", version);
        args.putInt("param2", zipRes);
        args.putInt("param3", layout);
        args.putString("param4", warningMsg);
        args.putString("param5", message);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void prepareConnection()
    {
        // Builds a LoaderGattManager and registers this fragment for its callbacks. Unlike
        // RecoilFragment, it does not enable notifications.
        connectionManager = new LoaderGattManager(getContext());
        connectionManager.setCallback(this);
    }

    private boolean isDfuServiceRunning() {
        // Detects the service by comparing each running service's class name with DfuService. A
        // null ActivityManager counts as not running.
        final ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null)
            return false;

        // Integer.MAX_VALUE asks for the whole running-service list, so no entry is cut off before
        // the match.
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void abortAndShowDfuDialog()
    {
        // Send broadcast to the service
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
        // The library's broadcast action and extra names are written as literal strings with
        // action value 0. The broadcast goes through LocalBroadcastManager, so only receivers in
        // this process get it.
        final Intent pauseAction = new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION");
        pauseAction.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_ACTION", 0);
        manager.sendBroadcast(pauseAction);

        // Show dialog so user can cancel abortion
        DfuAbortDialog abortDialog = DfuAbortDialog.createDialog();
        // requireNonNull makes a null from getActivity() fail here instead of inside the dialog call.
        abortDialog.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), "FirmwareUpdateActivity");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The listener is removed here and added again in onResume(), so progress events reach the UI
        // only between those two calls.
        DfuServiceListenerHelper.unregisterProgressListener(activity, progressListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Pairs with the unregister in onPause. Events that arrived while paused were missed, so
        // the bar's visibility is rebuilt from whether DfuService is running.
        DfuServiceListenerHelper.registerProgressListener(activity, progressListener);
        progressBar.setVisibility(isDfuServiceRunning() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * layoutId has already been replaced from the arguments, because onCreate runs before
     * onCreateView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(layoutId, container, false);
    }

    protected void showWarning(Context context, final boolean startUpload)
    {
        // Set before the dialog opens, so closing the dialog by any means still counts as having
        // seen the warning.
        warningShown = true;
        // The dialog body is the message field, which onCreate reads from key param4.
        new AlertDialog.Builder(context)
                .setTitle(getString(R.string.update_warning_title))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Only the upload path restarts startDfuUpload on OK. The help button
                        // passes false, so OK just closes the dialog.
                        if(startUpload)
                            startDfuUpload(null);
                    }
                })
            .show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Routes taps in the inherited scan dialog's list to bootloaderClickListener, which
        // accepts only DFU-type devices.
        itemClickListener = bootloaderClickListener;

        statusText = view.findViewById(R.id.text_status);
        progressBar = view.findViewById(R.id.progress);
        final TextView versionLabel = view.findViewById(R.id.text_version);

        final Button helpButton = view.findViewById(R.id.buttonHelp);
        final Button uploadButton = view.findViewById(R.id.buttonUpload);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWarning(view.getContext(), false);
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDfuUpload(view);
            }
        });

        progressBar.setVisibility(View.INVISIBLE);

        versionLabel.setText("");
        // Example: version "2.1" shows "Firmware v2.1"; a null or empty version leaves the label
        // blank.
        if(version != null && version.length() > 0)
            versionLabel.setText(String.format(Locale.US, "Firmware v%s", version));

        // From Android O onward, notifications need a channel, so the DFU library's channel is
        // created before any upload can start.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O)
            DfuServiceInitiator.createDfuNotificationChannel(activity.getApplicationContext());
    }

    @Override
    public void onCancel() {
        // The abort dialog's cancel path only shows a toast; nothing is sent back to the service.
        showToast("Canceled");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the field defaults above stay, including the default firmware layout.
        if (getArguments() != null) {
            version = getVersion();
            zipResource = getZipResource();
            layoutId = getLayoutId();
            message = getMessage();
            warning = getWarning();
        }
    }

    public void startDfuUpload(View view) {
        // A running service takes priority over every other step, so a second tap during an upload
        // never starts another one.
        if(isDfuServiceRunning()) {
            abortAndShowDfuDialog();
        } else {
            if(!warningShown)
            {
                showWarning(activity, true);
            }
            else if(getSelectedDevice() == null)
            {
                // With no device selected yet, this opens the scan dialog and starts scanning. The
                // flow continues in bootloaderClickListener, which calls this method again.
                showScanDialog(bootloaderClickListener);
                onScanClick(null);
            }
            else
            {
                progressBar.setVisibility(View.VISIBLE);
                final ScanDevice dev = getSelectedDevice();

                final BluetoothDevice device = dev.device;
                // The device's hardware address identifies the DFU target. The bond is not kept,
                // and the service is not run in the foreground.
                final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
                        .setDeviceName(device.getName())
                        .setKeepBond(false)
                        .setForeground(false);
                // zipResource is the resource id that onCreate read from key param2.
                starter.setZip(zipResource);
                starter.start(activity, DfuService.class);

                // Clearing the selection means the next upload goes through the scan dialog again,
                // even for the same device.
                clearSelectedDevice();
            }
        }
    }

    /**
     * Each getter returns its default when the key is absent. requireNonNull throws if
     * getArguments() is null, which is why onCreate checks getArguments() before calling them.
     */
    public int getZipResource() {return Objects.requireNonNull(getArguments()).getInt("param2", 0);}
    /**
     * Key param4 holds the warningMsg argument of newInstance, so this getter returns that text.
     */
    public String getMessage() {return Objects.requireNonNull(getArguments()).getString("param4", ""); }
    public int getLayoutId() {return Objects.requireNonNull(getArguments()).getInt("param3", 0); }
    /**
     * Key param5 holds the message argument of newInstance.
     */
    public String getWarning() {return Objects.requireNonNull(getArguments()).getString("param5", ""); }
    public String getVersion() { return Objects.requireNonNull(getArguments()).getString("param1", ""); }
}
