/*
 * Hosts the Luxe settings screen. A bottom navigation bar has one handled item, which loads
 * ConfigModeFragment in mode 4 into the mainFragment container. onCreate clicks that item itself
 * so the fragment appears at start, and the toolbar's navigation button closes the activity.
 */
package com.dalbetor.virtuespire;

import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

public class LuxeMenuActivity extends AppCompatActivity {
    private BottomNavigationView bottomNav;
    /**
     * -1 matches no item id, so the first selection always loads its fragment.
     */
    private int selectedId = -1;
    private void selectFragment(int menuItemId) {
        Log.i("LuxeMenuActivity", "selectFragment");
        Fragment selectedFragment = null;
        switch (menuItemId) {
            case R.id.action_nav_luxe:
                // mode 4 is the Luxe profile
                selectedFragment = ConfigModeFragment.newInstance(4,
                        R.string.message_luxe);
                break;

        }

        boolean isSelected = false;
        // Checks the chosen item and unchecks every other one in the menu.
        for (int i = 0; i < bottomNav.getMenu().size(); i++) {
            MenuItem item = bottomNav.getMenu().getItem(i);
            if (item.getItemId() == menuItemId) {
                isSelected = true;
            } else {
                isSelected = false;
            }
            item.setChecked(isSelected);
        }

        // Selecting the item already shown does nothing, so the current fragment is kept and not
        // rebuilt. An id with no case leaves selectedFragment null and is also ignored.
        if ( selectedFragment != null && menuItemId != selectedId) {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left);

            transaction.replace(R.id.mainFragment, selectedFragment, selectedFragment.getTag());
            transaction.commit();
            // Runs the replace at once instead of at the next frame, so the new fragment exists
            // when this method returns.
            getSupportFragmentManager().executePendingTransactions();
            selectedId = menuItemId;
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_luxemenu);

        Toolbar toolbar = findViewById(R.id.bottom_toolbar);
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
        bottomNav = findViewById(R.id.navigation);
        bottomNav.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        selectFragment(item.getItemId());
                        return true;
                    }
                });
        // The programmatic click goes through the navigation listener and so reaches
        // selectFragment, just as a user tap would.
        bottomNav.findViewById(R.id.action_nav_luxe).performClick();
    }

}
