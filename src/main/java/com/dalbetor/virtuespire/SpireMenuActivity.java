/*
 * Hosts four screens behind a bottom navigation bar: SelectFragment as the start page,
 * RecoilFragment, ConfigModeFragment in mode 2 and SettingsFragment. SelectFragment reports picks
 * through onItemSelected, which either clicks the matching navigation item or opens a web page.
 * Back returns to the first menu item before it leaves the activity. mapListener is shared with
 * the ListStyler instances in this activity and in ConfigModeFragment.
 */
package com.dalbetor.virtuespire;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.dalbetor.virtuespire.util.ListStyler;

public class SpireMenuActivity extends AppCompatActivity  implements
        SelectFragment.OnSelectFragmentInteractionListener {
    private BottomNavigationView bottomNav;
    /**
     * -1 means no fragment is loaded yet. menuItemIdToIndex maps it to 0, so the first change
     * slides in from the right.
     */
    private int selectedId = -1;
    /**
     * Only index 4 is read here, by case 3 of onItemSelected.
     */
    private String[] urls = {"", "www.brand.example/spireregister", "www.brand.example/spiremanual",
            "www.brand.example", "www.brand.example/spiretroubleshooting", "facebook.com/examplebrand",
            "youtube.com/examplebrand"};
    // order of the navigation items, used to pick the slide direction
    private int menuItemIdToIndex(int menuItemId) {
        // The site item and any unknown id, including -1, map to 0.
        switch (menuItemId) {
            case R.id.action_nav_pod:
                return 1;
            case R.id.action_nav_remote:
                return 2;
            case R.id.action_nav_manual:
                return 3;
        }
        return 0;
    }
    /**
     * Does nothing when ListStyler maps an item. It is public so ConfigModeFragment can pass it to
     * its own ListStyler.
     */
    public ListStyler.MapListener mapListener = new ListStyler.MapListener() {
        @Override
        public void onItemMapped(View view, ListStyler.MapItem mapItem) {
        }
    };


    private void selectFragment(int menuItemId) {
        Log.i("SpireMenuActivity", "selectFragment");
        Fragment selectedFragment = null;
        switch (menuItemId) {

            case R.id.action_nav_pod:
                selectedFragment = RecoilFragment.newInstance("arg1", "arg2");
                break;

            case R.id.action_nav_site:
                selectedFragment = SelectFragment.newInstance("arg1", "arg2");
                break;

            case R.id.action_nav_remote:
                // mode 2 is the Spire profile
                selectedFragment = ConfigModeFragment.newInstance(2,
                        R.string.message_spire);
                break;

            case R.id.action_nav_manual:
                selectedFragment = SettingsFragment.newInstance("arg1", "arg2");
                break;

        }

        boolean isSelected = false;
        for (int i = 0; i < bottomNav.getMenu().size(); i++) {
            MenuItem item = bottomNav.getMenu().getItem(i);
            if (item.getItemId() == menuItemId) {
                isSelected = true;
            } else {
                isSelected = false;
            }
            // The items form an exclusive group, where setChecked(false) checks the item too.
            if (isSelected) {
                item.setChecked(true);
            }
        }

        // Selecting the screen already shown does nothing, and ids without a case leave
        // selectedFragment null and are ignored too.
        if ( selectedFragment != null && menuItemId != selectedId) {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Moving to a lower index slides from the left, for example from remote (2) to pod
            // (1). Moving higher slides from the right, for example from site (0) to remote (2).
            if ( menuItemIdToIndex(menuItemId) < menuItemIdToIndex(selectedId)) {
                transaction.setCustomAnimations(R.anim.slide_from_left, R.anim.slide_to_right);
            } else {
                transaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left);
            }

            transaction.replace(R.id.mainFragment, selectedFragment, selectedFragment.getTag());
            transaction.commit();
            // Runs the replace at once so selectedId and the shown fragment agree when this
            // returns.
            getSupportFragmentManager().executePendingTransactions();
            selectedId = menuItemId;
        }

    }

    @Override
    public void onItemSelected(int index) {
        // Indices 0 to 2 click a navigation item, so the bar updates through its listener as if
        // tapped. Index 3 opens a browser, and any other index is ignored.
        switch (index) {

            case 0:
                bottomNav.findViewById(R.id.action_nav_pod).performClick();
                break;

            case 1:
                bottomNav.findViewById(R.id.action_nav_remote).performClick();
                break;

            case 2:
                bottomNav.findViewById(R.id.action_nav_manual).performClick();
                break;

            case 3:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://" + urls[index + 1]));
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // On any screen other than the first menu item, back switches to that item, and only from
        // there does the activity close.
        MenuItem first = bottomNav.getMenu().getItem(0);
        if ( selectedId != first.getItemId()) {
            selectFragment(first.getItemId());
        }
        else {
            super.onBackPressed();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spiremenu);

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
        // The start page is chosen by clicking the site item, which goes through the same listener
        // path as a user tap.
        bottomNav.findViewById(R.id.action_nav_site).performClick();
        FrameLayout frame = findViewById(R.id.mainFragment);

        // Styles the lists inside the fragment container, reporting each mapped item to
        // mapListener.
        new ListStyler(frame).setMapListener(mapListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The current selection is saved under "arg_selected_item" before the framework saves its
        // own state.
        savedInstanceState.putInt("arg_selected_item", selectedId);
        super.onSaveInstanceState(savedInstanceState);
    }

}
