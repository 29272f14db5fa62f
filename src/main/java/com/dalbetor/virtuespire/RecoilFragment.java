/*
 * Shows a live recoil rating from a loader's sensor notifications. Each NOTIFY_UUID value from 0
 * to 75 is scaled onto the progress bar, which holds its peak briefly and then decays, and a new
 * peak of at least 15 is logged as a rating. onCharacteristicValue runs under the fragment's
 * monitor, and a Timer task that runs every 100 ms takes the same monitor, so the two share
 * maxValue, holdCounter and armed. UI changes are posted to the activity's UI thread. Connection
 * callbacks show or hide the feed and clear buttons and reset ShotStats, while strong peaks or the
 * feed button write a command byte to the loader's value characteristic.
 */
package com.dalbetor.virtuespire;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalbetor.virtuespire.device.BlueScannerFragment;
import com.dalbetor.virtuespire.device.ShotStats;
import com.dalbetor.virtuespire.device.SpireClickListener;
import com.dalbetor.virtuespire.ble.LoaderGattManager;
import com.dalbetor.virtuespire.util.ListStyler;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class RecoilFragment extends BlueScannerFragment {
    private TextView ratingText;
    private TextView statusText;
    private ListView ratingList;
    private ListView statsList;
    private ProgressBar progressBar;

    /**
     * Its task runs on the Timer's own thread, so every UI update it makes goes through
     * runOnUiThread.
     */
    private Timer decayTimer;

    /**
     * The current peak in progress-bar units. onCharacteristicValue raises it, and each decaying
     * timer tick cuts it by 10 percent.
     */
    private volatile int maxValue = 0;
    /**
     * Timer ticks left before decay begins. It is set to 5 at each new peak and is changed only
     * while holding the fragment's monitor.
     */
    private int holdCounter = 0;

    /**
     * True when the next qualifying peak may be recorded. Low readings and decay ticks set it, and
     * recordRating clears it.
     */
    private volatile boolean armed = false;
    //how many ratings were recorded? print stats
    private ArrayList<String> ratingItems;
    private ArrayAdapter<String> ratingAdapter;

    private ArrayList<String> statsItems;
    private ArrayAdapter<String> statsAdapter;

    /**
     * Holds the recorded ratings behind the stats list. It is reset on connect and by clearStats.
     */
    private ShotStats stats = new ShotStats();
    /**
     * Set on device connected, so the next sensor notification triggers one spin.
     */
    private boolean spinPending = false;

    /**
     * Read from the progress bar's max in onViewCreated. Sensor values from 0 to 75 are scaled onto it.
     */
    private double maxProgress;

    protected Button infoButton;
    protected Button connectButton;
    private Button feedButton;
    private Button clearButton;

    public static RecoilFragment newInstance(String param1, String param2) {
        RecoilFragment fragment = new RecoilFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    protected View.OnClickListener infoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showHelp(view);
        }
    };

    protected View.OnClickListener connectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toggleConnection(view);
        }
    };

    private View.OnClickListener feedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.i("RecoilFragment", "SPIN!");
            spinLoader();
        }
    };

    private View.OnClickListener clearListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.i("RecoilFragment", "CLEAR!");
            clearStats();
        }
    };

    private void showHelpDialog(Context context)
    {
        new AlertDialog.Builder(context)
            .setTitle("Recoil")
            .setIcon(android.R.drawable.ic_dialog_info)
            .setMessage("*BETA*\n\nConnecting:\n\nSame as config mode (you can read the bluetooth connection instructions from config page)\n\nUsage:\n\nThis feature allows you to see how your gun performs. After you have connected, shoot 5+ times to get your marker average recoil rating (1-100). You can tune your marker and try again to see if it got any smoother or compare your reading to your buddies. Please note that numbers between different loaders will vary.\n\nClear button - reset the stats.\nFeed button - spin loader to feed more paint.")
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            })
            .show();
    }

    //return new rating item
    private void recordRating(int rating) {
        // Ratings below 15 are ignored, and so is every peak while armed is false. After one peak
        // is recorded, nothing more is recorded until updateProgress or the timer re-arms.
        if (armed && rating >= 15)
        {
            armed = false;

            // ratingItems must not be empty here. clearStats seeds it with the hint string, and
            // the first real rating replaces that hint.
            if (ratingItems.get(0).equals(getString(R.string.recoil_hint))) {
                ratingItems.clear();
            }

            // Newest rating first, so the history list reads from latest to oldest below its
            // header.
            ratingItems.add(0, rating + "");
            ratingAdapter.notifyDataSetChanged();

            stats.addShot(rating);

            ratingText.setText(rating + "");
            refreshStatsList();
        }
    }

    //use this value to fill the progress bar.
    private void updateProgress(int newValue) {
        // While disconnected, the bar and rating text are zeroed whatever newValue is.
        if(isConnected()) {
            // Below 15, the bar is green and the next rating is armed. At 15 and above, the same
            // threshold recordRating uses, the bar turns red.
            if (newValue < 15) {
                armed = true;

                progressBar.setProgress(newValue);
                progressBar.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
            } else {
                progressBar.setProgress(newValue);
                progressBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            }
        }
        else
        {
            ratingText.setText("0");
            progressBar.setProgress(0);
        }
    }

    private void clearStats() {
        ratingItems.clear();
        ratingItems.add(getString(R.string.recoil_hint));

        ratingAdapter.notifyDataSetChanged();

        ratingText.setText("0");

        stats.reset();

        refreshStatsList();
        statsAdapter.notifyDataSetChanged();
    }

    private void hideLoaderControls() {
        // Posted to the UI thread because connection callbacks call it as well as onViewCreated.
        // Its clearStats call is what first seeds ratingItems with the hint.
        Objects.requireNonNull(activity).runOnUiThread(new Runnable() {
            public void run() {
                feedButton.setVisibility(View.INVISIBLE);
                clearButton.setVisibility(View.INVISIBLE);
                statusText.setVisibility(View.VISIBLE);

                clearStats();
            }
        });
    }

    private void spinLoader() {
        // The cast relies on prepareConnection having created a LoaderGattManager.
        final LoaderGattManager lmgr = (LoaderGattManager)getConnectionManager();
        final BluetoothGattCharacteristic v = lmgr.getValueCharacteristic();

        //make sure we are connected and that GATT service handle is not null.
        if (isConnected() && v != null)
        {
            // The feed button, the first notification after connecting, and every peak above 15
            // all send this same one-byte write of 2 at offset 0.
            v.setValue(2, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            getConnectionManager().writeCharacteristic(v);
        }
    }

    private void showLoaderControls() {
        Objects.requireNonNull(activity).runOnUiThread(new Runnable() {
            public void run() {
                feedButton.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.INVISIBLE);

                // Resets ShotStats but keeps the rating history. The history is cleared by
                // clearStats when the controls are hidden on disconnect.
                stats.reset();
                refreshStatsList();
            }
        });
    }

    /**
     * Replaces entries by index, so statsItems must already hold getLabelCount entries. onViewCreated fills
     * them.
     */
    private void refreshStatsList()
    {
        for(int l = 0; l < stats.getLabelCount(); l++)
        {
            statsItems.set(l, stats.getSummary(l));
        }

        statsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The timer is cancelled here and recreated in onResume(), so decay runs only between those
        // calls.
        if (decayTimer != null) {
            decayTimer.cancel();
            decayTimer = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        final Activity hostActivity = activity;

        decayTimer = new Timer();
        // Runs at a fixed rate of 100 ms with no initial delay, so the 5-tick hold lasts about
        // half a second.
        decayTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Uses the same monitor as the synchronized onCharacteristicValue, so a new peak
                // and a decay step never interleave.
                synchronized (RecoilFragment.this) {
                    if (holdCounter > 0) {
                        holdCounter--;
                    }

                    //decay the value over time
                    if (holdCounter == 0) {
                        // The compound assignment truncates to int. A peak of 40 falls to 36, 32,
                        // 28, 25, and a value of 1 becomes 0, so the bar settles at zero.
                        maxValue *= 0.9;

                        // Copied to a final local because the posted Runnable runs later, after
                        // the lock has been released.
                        final int current = maxValue;

                        Log.d("RecoilFragment", "new value: " + current);
                        Objects.requireNonNull(hostActivity).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateProgress(current);
                            }
                        });

                        // Re-arms on every decay tick, so once the hold ends, the next reading
                        // above the falling peak can be recorded.
                        armed = true;
                    }
                }
            }
        }, 0, 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frag_let_rate, container, false);
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device)
    {
        super.onDeviceDisconnected(device);
        hideLoaderControls();

        Objects.requireNonNull(activity).runOnUiThread(new Runnable() {
            public void run() {
                connectButton.setText(R.string.disconnect);
            }
        });
    }

    //based on the service and characteristic, choose what needs to be done,
    //or update the UI.
    @Override
    public synchronized void onCharacteristicValue(final BluetoothGattCharacteristic c, int value)
    {
        // Only the loader's notify characteristic is handled here; all other characteristics go to
        // the base class.
        if (c.getUuid().compareTo(LoaderGattManager.NOTIFY_UUID) == 0) {
            if (spinPending) {
                spinPending = false;
                spinLoader();
            }
            //what does this look like so far? (0-75)
            Log.i("RecoilFragment", "Sensor value: " + value);

            // Example with a bar max of 100: a value of 30 gives 30 / 75 * 100 = 40, and a value
            // of 90 gives 120, which is clamped to 100.
            int newprogress = (int)(value / 75.0 * maxProgress);
            if (newprogress > maxProgress)
                newprogress = (int)maxProgress;

            // From here on, only readings above the current, possibly decayed, peak have an
            // effect. Lower readings leave the bar to the timer.
            Log.i("RecoilFragment", "newprogress: " + newprogress);

            //only set if higher
            if(newprogress > maxValue)
            {
                //set the point if larger
                maxValue = newprogress;

                //hold the point for 5 timer ticks
                holdCounter = 5;

                Log.i("RecoilFragment", "set: " + maxValue);
                final int current = maxValue;
                // Both run on the UI thread in this order, so the rating is checked against armed
                // before updateProgress can re-arm for a value below 15.
                Objects.requireNonNull(activity).runOnUiThread(new Runnable() {
                    public void run() {
                        recordRating(current);
                        updateProgress(current);
                    }
                });

                // Only peaks strictly above 15 spin the loader, so a reading of exactly 15 is
                // recorded as a rating but does not feed.
                if (maxValue > 15) {
                    spinLoader();
                }
            }
        }
        else
        {
            super.onCharacteristicValue(c, value);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SpireClickListener scl = new SpireClickListener(activity, this);
        scl.setMinLevel(46);

        // toggleConnection passes this listener to the scan dialog.
        itemClickListener = scl;

        ratingList = view.findViewById(R.id.ratingList);
        statsList = view.findViewById(R.id.statsList);

        ratingText = view.findViewById(R.id.text_status);
        statusText = view.findViewById(R.id.text_warning);
        feedButton = view.findViewById(R.id.FeedButton);
        clearButton = view.findViewById(R.id.ClearButton);
        connectButton = view.findViewById(R.id.ConnectButton);
        infoButton = view.findViewById(R.id.infoButton);

        progressBar = view.findViewById(R.id.progressRecoil);
        progressBar.setProgress(0);

        // Read once after inflation. onCharacteristicValue scales every sensor value against it.
        maxProgress = progressBar.getMax();

        infoButton.setOnClickListener(infoListener);
        connectButton.setOnClickListener(connectListener);
        feedButton.setOnClickListener(feedListener);
        clearButton.setOnClickListener(clearListener);

        View historyHeader = View.inflate(activity, R.layout.history_header, null);
        // Header views are added before setAdapter below.
        ratingList.addHeaderView(historyHeader);

        View statsHeader = View.inflate(activity, R.layout.stats_header, null);
        statsList.addHeaderView(statsHeader);

        ratingItems =  new ArrayList<>();
        ratingAdapter = new ArrayAdapter<>(Objects.requireNonNull(activity), R.layout.history_item, ratingItems);
        ratingItems.clear();

        ratingList.setAdapter(ratingAdapter);
        ratingAdapter.notifyDataSetChanged();

        statsItems =  new ArrayList<>();
        statsAdapter = new ArrayAdapter<>(Objects.requireNonNull(activity), R.layout.stats_item, statsItems);
        statsItems.clear();

        statsList.setAdapter(statsAdapter);

        // Adds one entry per ShotStats label, so refreshStatsList can later replace them by index.
        for(int l = 0; l < stats.getLabelCount(); l++)
        {
            statsItems.add(stats.getSummary(l));
        }

        statsAdapter.notifyDataSetChanged();

        ListStyler main_list_styler = new ListStyler(ratingList);
        // Casts the host to SpireMenuActivity; any other host activity throws ClassCastException
        // here.
        main_list_styler.attach(((SpireMenuActivity) activity).mapListener);
        ListStyler stats_list_styler = new ListStyler(statsList);
        stats_list_styler.attach(((SpireMenuActivity) activity).mapListener);

        // The screen starts with the loader controls hidden and, through clearStats, with the hint
        // row in the rating list.
        hideLoaderControls();
    }

    @Override
    protected void prepareConnection() {
        // Notifications are enabled here because they carry the sensor values that
        // onCharacteristicValue handles.
        connectionManager = new LoaderGattManager(getContext());
        ((LoaderGattManager) connectionManager).setNotificationsEnabled(true);
        connectionManager.setCallback(this);
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device)
    {
        super.onDeviceDisconnecting(device);

        hideLoaderControls();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    public void toggleConnection(View view) {
        // When not connected, this opens the scan dialog with the SpireClickListener and starts a
        // scan. When connected, it disconnects if a manager exists.
        if(!isConnected())
        {
            showScanDialog(itemClickListener);
            onScanClick(view);
        }
        else
        {
            if (getConnectionManager() != null)
                getConnectionManager().disconnect();
        }
    }

    public void showHelp(View view)
    {
        showHelpDialog(activity);
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device)
    {
        super.onDeviceConnected(device);
        spinPending = true;

        showLoaderControls();
        Objects.requireNonNull(activity).runOnUiThread(new Runnable() {
            public void run() {
                connectButton.setText(R.string.connect_spire_button);
            }
        });
    }

}
