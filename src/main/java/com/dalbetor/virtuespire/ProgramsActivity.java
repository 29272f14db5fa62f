/*
 * The program picker shown after the splash. It is a four-row list in which the tapped position,
 * not the row text, chooses the activity to start: 0 opens Spire, 1 Luxe, 2 the chrono screen and
 * 3 firmware selection.
 */
package com.dalbetor.virtuespire;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalbetor.virtueclock.ChronoActivity;
import com.dalbetor.virtuespire.adapter.ItemLayoutAdapter;

public class ProgramsActivity extends AppCompatActivity {

    private ListView listView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.programs_activity);

        listView = findViewById(R.id.programmers);
        // Row labels for ItemLayoutAdapter. The order only has to match the position checks in the
        // click handler.
        String[] values = new String[] {
                "1",
                "2",
                "3",
                "4"
        };
        listView.setAdapter(new ItemLayoutAdapter(this, values));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Log.i("ProgramsActivity", "click " + pos);
                Intent intent = null;
                if ( pos == 0 ) {
                    intent = new Intent(ProgramsActivity.this, SpireMenuActivity.class);
                }
                else if ( pos == 2 ) {
                    intent = new Intent(ProgramsActivity.this, ChronoActivity.class);
                }
                else if ( pos == 3 ) {
                    intent = new Intent(ProgramsActivity.this, SelectFirmwareActivity.class);
                }
                else if ( pos == 1 ) {
                    intent = new Intent(ProgramsActivity.this, LuxeMenuActivity.class);
                }
                else {
                    // A position outside the four handled cases starts nothing.
                    return;
                }
                startActivity(intent);
            }
        });



    }
}
