/*
 * Drives Bluetooth LE scanning for chrono devices and switches between a device list and a detail
 * screen. Scan batches from the scanner callback go through handleScanResult, which parses each
 * advertisement, merges new readings into the shared ChronoContent store and notifies its
 * listeners of per-device updates, signal phases and global reloads. The lifecycle controls the
 * scan: onResume checks the location permission and starts scanning, onPause stops it, and answers
 * to the permission and Bluetooth-enable requests come back through onActivityResult under request
 * codes 33 and 31. A Timer also triggers a global reload every ten seconds, and currentScreen
 * decides whether the toolbar's up button closes the activity or returns to the list.
 */
package com.dalbetor.virtueclock;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dalbetor.virtueclock.chrono.data.Chrono;
import com.dalbetor.virtueclock.chrono.data.ChronoContent;
import com.dalbetor.virtueclock.chrono.data.ChronoParser;
import com.dalbetor.virtueclock.favourites.FavouritesStore;
import com.dalbetor.virtueclock.ui.ChronoDataFragment;
import com.dalbetor.virtueclock.ui.ChronoFragment;
import com.dalbetor.virtuespire.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class ChronoActivity extends AppCompatActivity  implements ChronoFragment.Listener, ChronoDataFragment.NavigateUpListener {


    /**
     * True from startScan until stopScan; onPause only stops a scan when it is set, and onResume
     * only calls ensureScanning when it is clear.
     */
    private boolean scanning=false;
    /**
     * Instance field, so the location-services dialog appears at most once for this activity
     * object; a recreated activity can show it again.
     */
    private boolean locationDialogShown=false;
    /**
     * 0 while the device list fragment is shown, 1 while a detail fragment is shown; the toolbar
     * navigation listener reads it to decide between finish and navigateUp.
     */
    private int currentScreen=0;
    /**
     * Assigned in onCreate; loadDevice reads stored names from it keyed by device address, so it
     * must be set before any scan result is handled.
     */
    private SharedPreferences sharedpreferences;
    /**
     * Created in onCreate by schedulePeriodicRefresh and cancelled in onDestroy.
     */
    private Timer timer;

    /**
     * Static, so the permission explanation dialog in onResume's non-rationale branch is shown at
     * most once per process, across activity instances.
     */
    static boolean locationWarningShown=false;

    private Chrono loadDevice(Chrono c) {  // take the info from the scan and create or update our chrono instance if needed. return the local chrono

        Chrono result;

        // Lookup is by address, so a chrono that is already known is returned unchanged and the
        // freshly scanned name is ignored.
        result = ChronoContent.getChrono(c.getAddress());

        if (result == null) { // new!
            result = new Chrono(c.getAddress(), c.getName());
            // An empty string is the default, so a missing key and a stored empty name are both
            // treated as unnamed, and the scanned name is saved instead.
            if (sharedpreferences.getString(result.getAddress(), "").equals("")) {
                // no name in preferences, make sure it is saved
                FavouritesStore.saveName(result);
            } else {
                // name stored in preferences, use it
                result.setName(sharedpreferences.getString(result.getAddress(), result.getName()));
            }
            // Only newly created chronos reach this line, so this path adds each address to the
            // store once.
            ChronoContent.addChrono(result);

        }
        return result;

    }

    /**
     * Returns a freshly parsed Chrono carrying a phase derived from RSSI, or null when the
     * advertisement holds no reading, which handleScanResult treats as nothing to merge.
     */
    private Chrono parseScanResult(ScanResult result) {

        int rssiStrength = result.getRssi();

        Chrono c = ChronoParser.parse(result.getDevice(), result.getScanRecord().getBytes());

        if (!c.hasReading()) // skip empty
            return null;

        if (c.getName() != null) {
            Log.i("BLE", c.getName());
            Log.i("BLE", String.valueOf(c.hasReading()));
        }

        // convert the strength into a phase
        float strength = (rssiStrength + 127.0F) * 100 / 127;
        // Maps RSSI linearly so -127 dBm gives 0 and 0 dBm gives 100, then adds 20; for example
        // -60 gives 67 * 100 / 127 = 52.76, plus 20 is 72.76, truncated to phase 72.
        int phase = (int) (strength + 20);


        c.setPhase( phase );

        return c;


    }

    // merge a scan result into the local chrono, returns true if new readings were added
    private boolean handleScanResult(ScanResult result) {

        boolean dataAdded = false;

            Chrono serializedChrono = parseScanResult(result);

            if (serializedChrono==null)
                return false;

            // From here serializedChrono is the fresh scan and chrono is the long-lived instance
            // held by ChronoContent that receives the readings.
            Chrono chrono = loadDevice(serializedChrono);

            // Difference between the reading count the device reports and the count already held
            // locally.
            int gap = serializedChrono.getCount() - chrono.getCount();  // only a max of 10 possible

            if (gap != 0) {


                int[] values=serializedChrono.getSlotValues();
                // Only the last gap slots of the ten are new: gap 3 gives index 7 and appends
                // values[7], values[8] and values[9]; a gap above 10 goes negative and is clamped
                // to 0, so all ten slots are appended.
                int index=10-gap;
                if (index<0)
                    index = 0;


                while (index<10) {
                    chrono.addReading(values[index]);
                    index++;

                }

                dataAdded = true;

                // also update the stored copy
                ChronoContent.upsertChrono(serializedChrono);

            }

        // Position of this address in the store, which listeners use to find the row to refresh.
        int index = ChronoContent.indexOf(serializedChrono.getAddress());
        if (dataAdded) {
            // broadcast to listeners
            ChronoContent.notifyScanDone(index);
        }
        // broadcast the rssi to any ui elements
        chrono.setPhase(serializedChrono.getPhase());
        // The phase is copied to the stored chrono and broadcast on every handled result, even
        // when no readings were added.
        ChronoContent.notifyRssiUpdate(index, serializedChrono.getPhase());
        return dataAdded;
    }

    private void showMessage(int msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Receives scan output; because startScan sets a report delay, results arrive as batches in
     * onBatchScanResults, so single-result and failure callbacks do nothing.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            // do nothing
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            // Several advertisements were found, report all of them.
            boolean refresh = false;
            for (final ScanResult result : results){
                // Each result is handled inside its own try, so one advertisement that throws does
                // not stop the rest of the batch.
                try {
                    if (handleScanResult(result))
                        refresh = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // At most one global reload per batch, sent only when some result added readings.
            if (refresh) {
                // indicate to any listeners to reload their data
                ChronoContent.notifyGlobalScan();
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            // do nothing
        }
    };

    /**
     * Synchronized together with stopScan, so a start and a stop on this activity never run at the
     * same time.
     */
    private synchronized void startScan() {
        if (isBluetoothEnabled()) {
            final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            // Low-latency mode with a 500 ms report delay makes the scanner deliver batches about
            // twice a second, with hardware batching turned off.
            final ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(500)

                    .setUseHardwareBatchingIfSupported(false)
                    .build();
            final List<ScanFilter> filters = new ArrayList<>();
            // The filter sets no service UUID, so it does not narrow results by service.
            filters.add(new ScanFilter.Builder().setServiceUuid(null).build());
            scanner.startScan(filters, settings, scanCallback);
        }
       // The flag is set even when Bluetooth is off and no scan was started.
       scanning = true;
    }

    private synchronized void stopScan() {
        if (isBluetoothEnabled()) {
            final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            try {
                // An IllegalStateException from stopScan is only printed, and the flag below is
                // still cleared.
                scanner.stopScan(scanCallback);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        scanning = false;
    }

    /**
     * Returns false when the manager or the adapter is missing, as well as when the adapter is
     * switched off.
     */
    private boolean isBluetoothEnabled() {
        final BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (manager != null) {
            final BluetoothAdapter adapter = manager.getAdapter();
            return adapter != null && adapter.isEnabled();
        }
        return false;
    }

    private void checkBleSupport() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showMessage(R.string.BLuetooth_Low_Energy_not_supported);
            // finish() does not return from onCreate, so the rest of setup still runs on devices
            // without BLE.
            finish();
        }
    }

    private void requestBluetoothEnable() {
        final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 31 is matched in onActivityResult, which calls ensureScanning once the user
        // enables Bluetooth.
        startActivityForResult(enableBtIntent, 31);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i("ChronoActivity", "ActivityResult req:"+requestCode+" res:"+resultCode);

        // 31 is the Bluetooth-enable request sent by requestBluetoothEnable.
        if (requestCode == 31) {  // just me

            if (resultCode == RESULT_OK) {

                ensureScanning();

            } else {
                Toast.makeText(this, "Bluetooth permission required", Toast.LENGTH_SHORT).show();
            }

        }

        // 33 is the location permission request; its answer is forwarded here by
        // onRequestPermissionsResult.
        if (requestCode == 33) {  // just me

            if (resultCode == RESULT_OK) {

                ensureScanning();

            } else {
                Toast.makeText(this, "Location permission required for bluetooth", Toast.LENGTH_SHORT).show();
            }

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission answers arrive here, not in onActivityResult: pass them on as a result.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Only the first entry is checked, since each request here asks for one permission; an
        // empty result array counts as denied.
        onActivityResult(requestCode, granted ? RESULT_OK : RESULT_CANCELED, null);
    }

    /**
     * Informational only: the single button dismisses the dialog and nothing is opened or retried.
     */
    private void showLocationDialog() {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setTitle("Location")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage("Location services disabled. App may not receive bluetooth low energy scanning results. Please activate location services.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()

                        {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();


                            }
                        });

        builder.show();

    }
    private void schedulePeriodicRefresh() {

        timer = new Timer();
        // First run after 5 s, then every 10 s; run() executes on the Timer's own background
        // thread, so notifyGlobalScan listeners are called from that thread, not the UI thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                ChronoContent.notifyGlobalScan();
            }
        }, 5000, 10000);
    }

    /**
     * Starts scanning only when Bluetooth is on and fine location is granted; otherwise it
     * requests the permission with code 33, and a grant comes back here through onActivityResult.
     */
    private void ensureScanning() {

        // With Bluetooth off nothing happens; accepting the enable request from onCreate calls
        // back here through request code 31.
        if (!isBluetoothEnabled()) {
            return;
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            Log.i("ChronoActivity", "request permission from startscan");
            // try to request the perm
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 33  );

        } else {

                startScan();


        }
    }

    @Override
    public void onItemPicked(long id) {
            Log.i("ChronoActivity","clicked "+id);
            // The id is used as a position in ChronoContent.chronos, so it must be a valid index
            // there.
            Chrono d = ChronoContent.chronos.get((int)id);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // The detail fragment receives the same position to find its chrono.
        ChronoDataFragment cdf = ChronoDataFragment.newInstance((int)id);

        // Add the fragment to the layout
        transaction.setCustomAnimations(
                android.R.animator.fade_in, android.R.animator.fade_out,
                android.R.animator.fade_in, android.R.animator.fade_out);

        transaction.replace(R.id.main_fragment_id, cdf);



        transaction.commit();


        // Marks the detail screen so the toolbar up button calls navigateUp instead of finishing.
        currentScreen = 1;
    }

    @Override
    public void onRescanRequested() {

        // The scan is stopped before the store is cleared; afterwards each device is rebuilt by
        // loadDevice from the next scan, taking stored names from preferences again.
        stopScan();
        ChronoContent.clearAll();
        FavouritesStore.loadFavourites();

        navigateUp();  // move back to main screen
        ChronoContent.notifyGlobalScan();  // force clients to reload data

        ensureScanning();

    }

    @Override
    public void navigateUp() {

        // Always builds a new list fragment instead of popping a back stack, since no transaction
        // here is added to one.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Create new fragment from our own Fragment class
        ChronoFragment firstFragment = ChronoFragment.newInstance("1","2");

        // Add the fragment to the layout
        transaction.setCustomAnimations(
                android.R.animator.fade_in, android.R.animator.fade_out,
                android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.replace(R.id.main_fragment_id, firstFragment);

        // Commit the transaction
        transaction.commit();
        currentScreen = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chrono);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // From the list the up button closes the activity; from a detail screen it returns
                // to the list.
                if (currentScreen == 0) {

                    finish();

                } else {

                    navigateUp();

                }


            }
        });


        // Activity-private preferences, the same store loadDevice reads device names from.
        sharedpreferences = getPreferences(Context.MODE_PRIVATE);

        FavouritesStore.setActivity(this);
        FavouritesStore.loadFavourites();

        String android_model = Build.PRODUCT;

        Log.i("ChronoActivity", "product "+android_model);

        if (Build.PRODUCT.equals("sdk_google_phone_x86") || Build.PRODUCT.equals("sdk_gphone_x86") ) {
            // no special handling on emulators
        } else {
            if (Build.PRODUCT.equals("sdk_gphone_x86_arm")) {
                // no special handling on emulators
            }
        }

        checkBleSupport();

        if (!isBluetoothEnabled()) {
            // No scan starts here; onResume calls ensureScanning, and accepting this request also
            // reaches ensureScanning through request code 31.
            requestBluetoothEnable();
        }

        schedulePeriodicRefresh();


        // The initial list fragment is placed without the fade animations used by later screen
        // changes.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Create new fragment from our own Fragment class
        ChronoFragment firstFragment = ChronoFragment.newInstance("1","2");

        // Add the fragment to the layout
        transaction.replace(R.id.main_fragment_id, firstFragment);

        // Commit the transaction
        transaction.commit();
        currentScreen = 0;

    }

    protected void onPause() {
        super.onPause();
        Log.i("ChronoActivity","pause");

        // The scan is stopped whenever the activity leaves the foreground, and onResume restarts
        // it.
        if (scanning) {
            stopScan();

        }

    }

    protected void onResume() {
        super.onResume();
        Log.i("ChronoActivity", "resume");

        // Without the permission the method returns after showing a dialog, so no scan starts and
        // no notifications are sent; a grant later starts scanning through onActivityResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder ab;

            Log.i("ChronoActivity", "request permission from onResume");

            // The rationale dialog is shown on every resume while the permission is still missing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                    ab = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.bluetooth_not_enabled))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(getResources().getString(R.string.enable_location_need_bluetooth))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()

                        {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ActivityCompat.requestPermissions(ChronoActivity.this,
                                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 33 );

                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                if (locationWarningShown)
                    return;
                // Because the flag is static, later resumes in the same process return early
                // without a dialog and without a new permission request.
                locationWarningShown=true;

                ab = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.bluetooth_not_enabled))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(getResources().getString(R.string.enable_bluetooth))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()

                        {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ActivityCompat.requestPermissions(ChronoActivity.this,
                                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 33 );

                            }
                        });

            }

            ab.show();
            return;

        } else {

            // With the permission granted, disabled location services only trigger a warning, and
            // scanning still proceeds below.
            if ( DeviceUtils.isLocationDisabled(this) && !locationDialogShown) {
                locationDialogShown=true;
                showLocationDialog();
            }

        }

        if (!scanning) {

           ensureScanning();

        }

        // simulate scan updates to make the ui update itself
        for (int i=0; i<  ChronoContent.chronos.size(); i++)
            ChronoContent.notifyScanDone(i);

        // Every known device gets a per-index update plus one global reload, so screens redraw
        // from stored data when the activity comes back.
        ChronoContent.notifyGlobalScan();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the periodic refresh; the Timer thread would otherwise keep notifying after the
        // activity is gone.
        timer.cancel();
    }
}
