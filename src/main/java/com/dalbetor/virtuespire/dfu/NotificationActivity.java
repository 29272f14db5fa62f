package com.dalbetor.virtuespire.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalbetor.virtuespire.SelectFirmwareActivity;

/**
 * Opened when the DFU notification is tapped, to bring the firmware screen back: finishing uncovers
 * it while the app runs, and it is started anew when the app has gone.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTaskRoot()) {
            startActivity(new Intent(this, SelectFirmwareActivity.class));
        }
        finish();
    }
}
