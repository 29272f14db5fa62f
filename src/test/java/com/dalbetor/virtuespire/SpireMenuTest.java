/*
 * Navigates the Spire menu activity. The start fragment lists five rows whose taps swap the
 * fragment in R.id.mainFragment and check the matching bottom navigation tab, and back returns to
 * the start fragment and its tab. Back from the start fragment finishes the activity, as does the
 * toolbar's up button, while the header row and reselecting the current tab change nothing.
 */
package com.dalbetor.virtuespire;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbetor.stubs.BleDeviceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpireMenuTest extends Screens {

    private SpireMenuActivity activity;

    /**
     * Overloads Screens.open(Class); the call inside resolves to the inherited version, which also
     * records the controller that is closed after each test.
     */
    @Before
    public void open() {
        BleDeviceStandIn.bluetoothOn(RuntimeEnvironment.getApplication());
        activity = open(SpireMenuActivity.class);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFragment);
    }

    /**
     * No wait(0) follows the tap, so the tests expect the fragment switch to be visible at once.
     */
    private void tapMenu(int position) {
        ListView menu = shown().getView().findViewById(R.id.menuList);
        shadowOf(menu).performItemClick(position);
    }

    /**
     * Id of the checked bottom navigation item, or 0 when none is checked.
     */
    private int selectedTab() {
        android.view.Menu tabs = ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu();
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.getItem(i).isChecked()) return tabs.getItem(i).getItemId();
        }
        return 0;
    }

    @Test
    public void startMenuRoutesEachItemAndBackReturnsToIt() {
        assertTrue(shown() instanceof SelectFragment);
        ListView menu = shown().getView().findViewById(R.id.menuList);
        // Row 0 is the header; rows 1 to 4 lead to recoil, config, settings and a troubleshooting
        // web page.
        assertEquals(5, menu.getAdapter().getCount());
        assertEquals("v1.0.1", ((TextView) shown().getView().findViewById(R.id.text_version)).getText().toString());

        tapMenu(1);
        assertTrue(shown() instanceof RecoilFragment);
        assertEquals(R.id.action_nav_pod, selectedTab());
        activity.onBackPressed();
        assertTrue(shown() instanceof SelectFragment);
        assertEquals(R.id.action_nav_site, selectedTab());

        tapMenu(2);
        assertTrue(shown() instanceof ConfigModeFragment);
        // param1 is 2 here, against 4 for the Luxe menu's config fragment.
        assertEquals(2, shown().getArguments().getInt("param1"));
        assertEquals(R.id.action_nav_remote, selectedTab());
        activity.onBackPressed();

        tapMenu(3);
        assertTrue(shown() instanceof SettingsFragment);
        assertEquals(R.id.action_nav_manual, selectedTab());
        activity.onBackPressed();

        tapMenu(4);
        // Row 4 opens a web page with ACTION_VIEW instead of showing a fragment.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.brand.example/spiretroubleshooting", web.getDataString());

        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void headerAndReselectDoNothingAndToolbarUpFinishes() {
        Fragment start = shown();
        // The header row starts nothing and keeps the same fragment instance.
        tapMenu(0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertSame(start, shown());

        activity.findViewById(R.id.action_nav_site).performClick();
        assertSame(start, shown());

        activity.findViewById(R.id.action_nav_manual).performClick();
        assertTrue(shown() instanceof SettingsFragment);

        Toolbar toolbar = activity.findViewById(R.id.bottom_toolbar);
        // The up arrow is found by type, as an ImageButton child of the toolbar, rather than by
        // id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                child.performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}
