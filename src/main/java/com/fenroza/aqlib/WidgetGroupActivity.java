package com.fenroza.aqlib;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

/**
 * Execute one group from a widget. Only shows the group's apps and optionally the
 * enable and disable buttons.
 */
public class WidgetGroupActivity extends USBToggleActivity implements
        ToggleFragment.OnToggleListener, ToggleButtonFragment.OnToggleButtonListener {
    private GroupAppsFragment mGroupAppsFragment;
    private ToggleButtonFragment mToggleButtonFragment;
    private String mGroupName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groups);

        // information supplied by calling intent
        boolean showButtons = getIntent().getBooleanExtra("showButtons", false);
        long groupId = getIntent().getLongExtra("groupId", 0);

        // load group information from database
        GroupsDatabase db = new GroupsDatabase(this);
        db.open(false);
        mGroupName = db.getGroupTitle(groupId);
        db.close();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Create group apps fragment if it doesn't exist yet
        mGroupAppsFragment = (GroupAppsFragment) getSupportFragmentManager()
                .findFragmentByTag("GroupAppsFragment");
        if (mGroupAppsFragment == null) {
            mGroupAppsFragment = new GroupAppsFragment();
            transaction.add(R.id.mainFragment, mGroupAppsFragment, "GroupAppsFragment");
        }
        mGroupAppsFragment.setGroup(this, mGroupName);
        mGroupAppsFragment.setGroupExclusive();
        mGroupAppsFragment.setAllowExecute();

        // add enable and disable buttons
        mToggleButtonFragment = (ToggleButtonFragment) getSupportFragmentManager()
                .findFragmentByTag("ToggleButtonFragment");
        if (mToggleButtonFragment == null) {
            mToggleButtonFragment = new ToggleButtonFragment();
            transaction.add(R.id.buttonFragment, mToggleButtonFragment, "ToggleButtonFragment");
            if (!showButtons) {
                transaction.hide(mToggleButtonFragment);
            }
        }

        transaction.commit();
    }

    /**
     * Called when toggling has finished; closes the activity once an app was launched
     */
    @Override
    public void onFinished(boolean success) {
        if (mGroupAppsFragment.hasLaunched()) {
            finish();
        }
    }

    /**
     * Called by ToggleButtonFragment when the enable button is pressed
     */
    @Override
    public void onEnableAll() {
        mGroupAppsFragment.toggleAll(true);
    }

    /**
     * Called by ToggleButtonFragment when the disable button is pressed
     */
    @Override
    public void onDisableAll() {
        mGroupAppsFragment.toggleAll(false);
    }
}
