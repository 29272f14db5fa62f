/*
 * Lists the firmware images bundled as raw resources, each described by a DeviceInfo. A tap either
 * shows a dialog saying no update is needed or hides the list and shows FirmwareUpdateFragment in
 * the mainFragment frame, built from the tapped entry's data. The toolbar's navigation button
 * closes the activity.
 */
package com.dalbetor.virtuespire;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.dalbetor.virtuespire.adapter.TextArrayAdapter;
import com.dalbetor.virtuespire.device.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class SelectFirmwareActivity extends AppCompatActivity {

    /**
     * Shown instead of the update screen when the tapped entry's isConnectable() is true.
     */
    private void showUpToDateDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Firmware update")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage("This firmware version comes as default from factory. No need to update.")
                .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                })
                .show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_select);
        Log.i("SelectFirmwareActivity", "onCreate()");
        final Toolbar toolbar = findViewById(R.id.bottom_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );

        final ListView listView = findViewById(R.id.firmList);
        // The header takes list position 0, which shifts every firmware row down by one.
        listView.addHeaderView(View.inflate(this, R.layout.firmware_listheader, null));
        final FrameLayout frame = findViewById (R.id.mainFragment);
        // The frame stays hidden until a firmware is picked, and then it and the list swap
        // visibility.
        frame.setVisibility(View.INVISIBLE);

        // Holds the activity as a context, because inside the anonymous listener this refers to
        // the listener.
        final Context self = this;
        // The order of this list sets both the order of the rows on screen and the pos-1 lookup in
        // the click handler.
        final List<DeviceInfo> firmwares = new ArrayList();
        firmwares.add(new DeviceInfo("4.6",
                "Spire III", R.raw.spire3_firmware, R.layout.menu_spirepager,
                getString(R.string.beware_update), getString(R.string.fw_3_title),
                false));
        firmwares.add(new DeviceInfo("1.3",
                "Clock III", R.raw.clock3_firmware, R.layout.menu_chronopager,
                getString(R.string.disconnect_b4_update), getString(R.string.fw_clock_title),
                true));
        firmwares.add(new DeviceInfo("5.1",
                "Spire IV", R.raw.spire4_firmware, R.layout.menu_spirepager,
                getString(R.string.beware_update), getString(R.string.fw_3_title),
                false));

        firmwares.add(new DeviceInfo("2.36",
                "Nova Ace", R.raw.ace_firmware, R.layout.menu_chronopager,
                getString(R.string.ace_update_warning), getString(R.string.fw_ace_title),
                false));

        List<String> values = new ArrayList<>();
        for (DeviceInfo info : firmwares) {
            values.add(info.getDisplayName());
        }

        // values follows the firmwares order, so the row at position n shows the entry at index
        // n-1.
        listView.setAdapter(new TextArrayAdapter(this, values.toArray(new String[0])));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // position 0 is the list header
                if (pos == 0) {
                    return;
                }
                // For example, a tap on the first firmware row gives pos 1 and index 0, the "Spire
                // III" entry.
                DeviceInfo info = firmwares.get(pos-1);

                if ( info.isConnectable() )  {
                    showUpToDateDialog(self);
                }
                else {
                    // The list is hidden so the update fragment has the screen to itself.
                    listView.setVisibility(View.INVISIBLE);
                    frame.setVisibility(View.VISIBLE);
                    Fragment selectedFragment = FirmwareUpdateFragment.newInstance(
                            info.getVersion(),
                            info.getCode(),
                            info.getLevel(),
                            info.getSubtitle(),
                            info.getAddress()
                    );

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.mainFragment, selectedFragment, selectedFragment.getTag());
                    transaction.commit();
                    // Runs the replace at once so the fragment is attached before the click
                    // handler returns.
                    getSupportFragmentManager().executePendingTransactions();
                }
            }
        });

    }

}
