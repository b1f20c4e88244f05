/*
 * Builds a screen with three action bar tabs (invitation, key exchange, verification), each
 * showing its fragment through a FragmentTabListener, and can show over the lock screen and turn
 * the screen on. The launching intent's TABCHOICE extra picks which tab starts selected.
 */
package com.selravex.cryptophone.ui.tabs;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.selravex.cryptophone.FontHelper;
import com.selravex.cryptophone.mecrypt.R;

public class KeyExchangeController extends Activity implements View.OnClickListener {

    private static String TAG = KeyExchangeController.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why these calls come
        // first; requesting them afterwards throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_tab_controller);

        final ActionBar actionBar = getActionBar();
        Tab newTab;
        Bundle extras;

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.actionbar_bg));

        newTab = actionBar.newTab();
        newTab.setIcon(R.drawable.tabiconsms);
        newTab.setTabListener(new FragmentTabListener<KeyExchangeInvitationFragment>(
                this, this, "INVITATION",
                KeyExchangeInvitationFragment.class));
        // Only the first tab is added with setSelected true, so the invitation fragment is showing
        // even when the intent carries no extras.
        actionBar.addTab(newTab, 0, true);

        newTab = actionBar.newTab();
        newTab.setIcon(R.drawable.tabiconexchange);
        newTab.setTabListener(new FragmentTabListener<KeyExchangeTabFragment>(
                this, this, "KEYEXCHANGE", KeyExchangeTabFragment.class));
        actionBar.addTab(newTab, 1, false);

        newTab = actionBar.newTab();
        newTab.setIcon(R.drawable.tabiconverify);
        newTab.setTabListener(new FragmentTabListener<KeyExchangeVerifyFragment>(
                this, this, "VERFICATION", KeyExchangeVerifyFragment.class));
        actionBar.addTab(newTab, 2, false);

        extras = getIntent().getExtras();

        if (extras != null) {
            // von aussen geoeffnet
            String choice;

            // A missing TABCHOICE falls back to INVITATION, which keeps index 0. A value matching
            // none of the three tags changes nothing, so index 0 stays selected as well.
            choice = extras.getString("TABCHOICE", "INVITATION");

            if (choice.equals("INVITATION")) {
                actionBar.setSelectedNavigationItem(0);
            } else if (choice.equals("KEYEXCHANGE")) {
                actionBar.setSelectedNavigationItem(1);
            } else if (choice.equals("VERFICATION")) {
                actionBar.setSelectedNavigationItem(2);
            }
        }

        // Fonts are applied to the inflated root layout, found by its id, after the tabs have been
        // added.
        FontHelper.applyFonts(this, findViewById(R.id.layoutTabController));
    }

    @Override
    public void onClick(View v) {

    }
}
