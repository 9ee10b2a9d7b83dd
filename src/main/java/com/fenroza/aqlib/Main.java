/*
 * Runs the main screen, where two action-bar tabs switch between two LockFragment lists (system
 * apps and quarantine). Picking a folder entry hides both lists and shows a third LockFragment for
 * that group, pushed on the fragment back stack. mCurrGroupId is the shared state that picks the
 * active list: above zero means group view, and the home button or an emptied back stack sets it
 * back to zero. Menu visibility, the contextual action mode for checked items and refreshes after
 * a run all ask getCurrentFragment or the selected tab which list is active. Groups, group
 * editing, settings and password change all pass through AskPassword first.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fenroza.wizardbuilder.WizardLauncherActivity;

import java.util.ArrayList;

/**
 * Receives selection, check, refresh and finished-run callbacks from its LockFragments, and uses
 * the WizardLauncherActivity base to attach a wizard to the news menu item.
 */
public class Main extends WizardLauncherActivity implements
        LockFragment.OnLockListener {

    /**
     * Request codes for startActivityForResult. onActivityResult resets the password grant for all
     * four, and also refreshes the title when REQUEST_EDIT returns RESULT_OK.
     */
    private static final int RETURN_FROM_SETTINGS = 101;
    private static final int RETURN_FROM_GROUPS = 102;
    private static final int RETURN_FROM_PASSWORD = 103;
    private static final int REQUEST_EDIT = 200;

    /**
     * Set only on a fresh start that neither opened password change nor left for
     * QuarantineRestore. onFinishedRefresh uses it once to show the help widget.
     */
    protected boolean mShowHelpWizard = false;
    /**
     * Created lazily by getPackageCache.
     */
    protected PackageCache mPackageCache = null;
    /**
     * The three LockFragments share the R.id.mainFragment container: the lock list has tag "3",
     * the quarantine list tag "4", and the group view "GroupView". Only one of them is shown at a
     * time.
     */
    protected LockFragment mGroupViewFragment;
    protected LockFragment mLockFragment;
    protected LockFragment mUnlockFragment;
    /**
     * Stays null unless the layout has a detailsFragment container. In that case onSelectedItem
     * opens DetailsActivity instead.
     */
    protected DetailsFragment mDetailsFragment;
    /**
     * Zero means tab view and a positive value is the group being shown. getCurrentFragment treats
     * any value of 1 or more as group view.
     */
    protected long mCurrGroupId;
    AskPassword mAskPassword;

    /**
     * Builds the cache on the first call and returns that same instance on later calls.
     */
    public PackageCache getPackageCache() {
        if (mPackageCache == null) {
            mPackageCache = new PackageCache(this);
        }

        return mPackageCache;
    }

    ActionBar.TabListener actionBarListener = new ActionBar.TabListener() {

        @Override
        public void onTabReselected(Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabSelected(Tab tab, FragmentTransaction ft) {
            // onCreate adds the tabs before it creates the fragments, so a selection arriving that
            // early finds null fields and returns. onCreate's own transaction then sets the first
            // visibility.
            int pos = tab.getPosition();

            if (mLockFragment == null || mUnlockFragment == null)
                return;

            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();

            // Position 0 shows the lock list and hides the quarantine list, and position 1 does
            // the reverse.
            transaction.hide(pos == 0 ? mUnlockFragment : mLockFragment);
            transaction.show(pos == 0 ? mLockFragment : mUnlockFragment);
            transaction.commit();

            // The menu is rebuilt because item visibility depends on which tab is selected.
            invalidateOptionsMenu();

            if (pos == 0)
                mLockFragment.refreshList();

            if (pos == 1)
                mUnlockFragment.refreshList();
        }

        @Override
        public void onTabUnselected(Tab tab, FragmentTransaction ft) {
        }
    };

    /**
     * Returns the group view whenever mCurrGroupId is 1 or more, or no tab is selected, as happens
     * in standard navigation mode. Otherwise index 0 gives the lock list and 1 the quarantine
     * list. Any other index falls back to the group view.
     */
    private LockFragment getCurrentFragment() {
        if ((mCurrGroupId >= 1)
                || (getSupportActionBar().getSelectedTab() == null)) {
            return mGroupViewFragment;
        }

        int pos = getSupportActionBar().getSelectedNavigationIndex();
        if (pos == 0)
            return mLockFragment;

        if (pos == 1)
            return mUnlockFragment;

        return mGroupViewFragment;
    }

    /**
     * Returns the tab list that is not on screen. While the group view is visible it returns null,
     * which onFinished takes as the sign to refresh both tab lists.
     */
    private LockFragment getOtherFragment() {
        if (!mGroupViewFragment.isVisible()) {
            int pos = getSupportActionBar().getSelectedNavigationIndex();

            if (pos == 1)
                return mLockFragment;

            if (pos == 0)
                return mUnlockFragment;
        }

        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.actionbar, menu);

        return true;
    }

    /**
     * True on API 16 and above. It gates both the news menu item and the notifications wizard
     * attached in onCreate.
     */
    private boolean needNotificationsPromotion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return true;
        }

        return false;
    }

    /**
     * Works out which list is showing before setting item visibility. With the quarantine tab
     * selected, currentTab is 1, so tabQuarantine is true and tabGroupView is false. With no
     * selected tab, currentTab stays -1 and tabGroupView is true. In that case the group
     * fragment's mode stands in, with 3 meaning lock and 4 meaning quarantine.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int currentTab = -1;
        boolean tabLock = false;
        boolean tabQuarantine = false;
        boolean tabGroupView = true;

        Tab selectedTab = getSupportActionBar().getSelectedTab();
        if (selectedTab != null)
            currentTab = getSupportActionBar().getSelectedNavigationIndex();

        tabLock = (currentTab == 0);
        tabQuarantine = (currentTab == 1);
        tabGroupView = !(selectedTab != null && currentTab >= 0);

        if (tabGroupView && (mGroupViewFragment != null)) {
            tabLock = (mGroupViewFragment.getCurrMode() == 3);
            tabQuarantine = (mGroupViewFragment.getCurrMode() == 4);
        }

        // Below API 16 the news item is hidden, matching onCreate, which only attaches its wizard
        // on API 16 and above.
        if (!needNotificationsPromotion()) {
            MenuItem menuItemNews = menu.findItem(R.id.news);
            if (menuItemNews != null) {
                menuItemNews.setVisible(false);
            }
        }

        // Groups and group editing are offered only in the paid version.
        boolean allowGroups = false;
        allowGroups = (((AQApplication) this.getApplicationContext())
                .getVersion() == AQApplication.Version.Paid);

        // The groups list item shows only on tabs and the edit item only in group view, so edit
        // always has a positive mCurrGroupId.
        MenuItem menuItemGroups = menu.findItem(R.id.groups);
        if (menuItemGroups != null) {
            menuItemGroups.setVisible(allowGroups && !tabGroupView);
        }

        MenuItem menuItemGroupsEdit = menu.findItem(R.id.edit);
        if (menuItemGroupsEdit != null) {
            menuItemGroupsEdit.setVisible(allowGroups && tabGroupView);
        }

        // Password change is likewise offered only in the paid version, on any screen.
        boolean allowPassword = false;
        allowPassword = (((AQApplication) this.getApplicationContext())
                .getVersion() == AQApplication.Version.Paid);

        MenuItem menuItemPassword = menu.findItem(R.id.password);
        if (menuItemPassword != null) {
            menuItemPassword.setVisible(allowPassword);
        }

        // Filter shows only on the lock tab and never in group view, even when the group fragment
        // is in mode 3.
        MenuItem menuItemFilter = menu.findItem(R.id.filter);
        if (menuItemFilter != null) {
            menuItemFilter.setVisible(tabLock && !tabGroupView);
        }

        MenuItem menuItemRebootInfo = menu.findItem(R.id.rebootinfo);
        if (menuItemRebootInfo != null) {
            menuItemRebootInfo.setVisible(Helper
                    .getShowRebootInfo(this));
        }

        // Settings, license, refresh and about are hidden while a group is shown.
        MenuItem menuItemSettings = menu.findItem(R.id.settings);
        if (menuItemSettings != null) {
            menuItemSettings.setVisible(!tabGroupView);
        }

        MenuItem menuItemLicense = menu.findItem(R.id.license);
        if (menuItemLicense != null) {
            menuItemLicense.setVisible(!tabGroupView);
        }

        MenuItem menuItemRefresh = menu.findItem(R.id.refresh);
        if (menuItemRefresh != null) {
            menuItemRefresh.setVisible(!tabGroupView);
        }

        MenuItem menuItemAbout = menu.findItem(R.id.about);
        if (menuItemAbout != null) {
            menuItemAbout.setVisible(!tabGroupView);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();

        // The up button is only enabled in group view. Clearing the group id and toggling returns
        // to tabs and pops the back stack.
        if (itemId == android.R.id.home) {
            mCurrGroupId = 0;
            toggleActionBarGroupView();
        } else if (itemId == R.id.filter) {
            getCurrentFragment().filter();
        } else if (itemId == R.id.refresh) {
            getCurrentFragment().refresh();
        } else if (itemId == R.id.groups) {
            // Groups, edit and settings open only after AskPassword grants access. Each passes a
            // request code so that onActivityResult resets the grant on return.
            mAskPassword.ask(new AskPassword.Listener() {
                @Override
                public void onGranted() {
                    Intent i = new Intent(Main.this, GroupsActivity.class);
                    startActivityForResult(i, RETURN_FROM_GROUPS);
                }
            });
        } else if (itemId == R.id.edit) {
            mAskPassword.ask(new AskPassword.Listener() {
                @Override
                public void onGranted() {
                    // Reads the current group's title so AddGroupActivity opens with it filled in.
                    // The database is closed before the activity starts.
                    GroupsDatabase db = new GroupsDatabase(Main.this);
                    db.open(false);
                    String groupTitle = db.getGroupTitle(mCurrGroupId);
                    db.close();

                    Intent i = new Intent(Main.this, AddGroupActivity.class);
                    i.putExtra("groupTitle", groupTitle);
                    startActivityForResult(i, REQUEST_EDIT);
                }
            });
        } else if (itemId == R.id.settings) {
            mAskPassword.ask(new AskPassword.Listener() {
                @Override
                public void onGranted() {
                    Intent i = new Intent(Main.this, SettingsActivity.class);
                    startActivityForResult(i, RETURN_FROM_SETTINGS);
                }
            });
        } else if (itemId == R.id.password) {
            changePassword();
        } else if (itemId == R.id.rebootinfo) {
            // The dialog only shows the reboot instructions, and its button listener does nothing.
            new Dialogs().showMessage(this, R.string.rebootInfo,
                    R.string.rebootInstructions,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        } else if (itemId == R.id.sendcrashreport) {
            Tools.sendErrorReport(this);
        } else if (itemId == R.id.about) {
            Intent i = new Intent(this, AboutActivity.class);
            startActivity(i);
        } else if (itemId == R.id.license) {
            Intent i = new Intent(this, LicenseActivity.class);
            startActivity(i);
        } else {
            // Any other item is passed to the superclass, and its result becomes the return value.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Calls force rather than ask on AskPassword. Once access is granted it opens PasswordActivity
     * under RETURN_FROM_PASSWORD, so the grant is reset on return.
     */
    private void changePassword() {
        mAskPassword.force(new AskPassword.Listener() {
            @Override
            public void onGranted() {
                Intent i = new Intent(Main.this, PasswordActivity.class);
                startActivityForResult(i, RETURN_FROM_PASSWORD);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        if (needNotificationsPromotion()) {
            addWizardLauncher(R.id.news,
                    WizardBuilders.prepareNotifications(this));
        }

        // Created before any menu or start-up path below can call it.
        mAskPassword = new AskPassword(this);

        // The group view's entry is the one this code puts on the back stack. Once back pops it
        // and the count reaches zero, the group id is cleared and the tabs come back.
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        int backStackSize = getSupportFragmentManager()
                                .getBackStackEntryCount();

                        if (backStackSize == 0) {
                            mCurrGroupId = 0;
                            toggleActionBarGroupView();
                        }
                    }
                });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        Tab tab = actionBar.newTab().setText(R.string.system_apps)
                .setTabListener(actionBarListener);
        actionBar.addTab(tab);

        tab = actionBar.newTab().setText(R.string.quarantine)
                .setTabListener(actionBarListener);
        actionBar.addTab(tab);

        // Each fragment is first looked up by tag, so a recreated activity reuses the instances
        // the FragmentManager restored instead of adding duplicates. Any missing fragment is added
        // in this single transaction.
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        mLockFragment = (LockFragment) getSupportFragmentManager()
                .findFragmentByTag("3");
        if (mLockFragment == null) {
            mLockFragment = new LockFragment();
            transaction.add(R.id.mainFragment, mLockFragment, "3");
        }

        mUnlockFragment = (LockFragment) getSupportFragmentManager()
                .findFragmentByTag("4");
        // The quarantine list is added hidden so that the lock list, on the first tab, is what
        // shows first.
        if (mUnlockFragment == null) {
            mUnlockFragment = new LockFragment();
            transaction
                    .add(R.id.mainFragment, mUnlockFragment, "4")
                    .hide(mUnlockFragment);
        }

        if (findViewById(R.id.detailsFragment) != null) {
            mDetailsFragment = (DetailsFragment) getSupportFragmentManager()
                    .findFragmentByTag("Details");
            if (mDetailsFragment == null) {
                mDetailsFragment = new DetailsFragment();
                transaction.add(R.id.detailsFragment, mDetailsFragment,
                        "Details");
            }
        }

        // The group view starts hidden until a folder entry is selected.
        mGroupViewFragment = (LockFragment) getSupportFragmentManager()
                .findFragmentByTag("GroupView");
        if (mGroupViewFragment == null) {
            mGroupViewFragment = new LockFragment();
            transaction
                    .add(R.id.mainFragment, mGroupViewFragment,
                            "GroupView").hide(mGroupViewFragment);
        }

        transaction.commit();

        // The menu is rebuilt now that the fragments exist, since visibility checks read them.
        invalidateOptionsMenu();

        // This branch runs only on a fresh start. In the paid version, an "action" extra of
        // "changePassword" goes straight to password change. Otherwise, unless the
        // NoAutoQuarantine extra is true, quarantine settings are restored and a true result from
        // Quarantine.check opens QuarantineRestore.
        if (savedInstanceState == null) {
            boolean proVersion = (((AQApplication) this.getApplicationContext())
                    .getVersion() == AQApplication.Version.Paid);

            String action = getIntent().getStringExtra("action");
            if (proVersion && (action != null)
                    && action.equals("changePassword")) {
                changePassword();
            } else {
                Context context = this.getApplicationContext();

                boolean noAutoQuarantine = false;
                Bundle extras = getIntent().getExtras();
                if (extras != null)
                    noAutoQuarantine = extras.getBoolean("NoAutoQuarantine",
                            false);

                if (!noAutoQuarantine) {
                    QuarantineSettings settings = new QuarantineSettings();
                    settings.Restore(context);

                    // When the check passes, this activity finishes and returns early, so the help
                    // wizard flag stays false.
                    if (new Quarantine().check(context)) {
                        Intent i = new Intent(context, QuarantineRestore.class);
                        context.startActivity(i
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); // from
                                                                           // Non-activity
                                                                           // context
                        finish();
                        return;
                    }
                }

                mShowHelpWizard = true;
            }
        }
    }

    /**
     * The password grant is reset on every pause with true, while onActivityResult resets it with
     * false.
     */
    @Override
    public void onPause() {
        super.onPause();
        mAskPassword.reset(true);
    }

    /**
     * Reloads whichever list is active, so changes made in other activities show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        getCurrentFragment().refreshList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful group edit may have renamed the group, so the title is read again.
        if (resultCode == RESULT_OK && requestCode == REQUEST_EDIT) {
            updateActionBarTitle();
        }

        switch (requestCode) {
        case RETURN_FROM_SETTINGS:
        case RETURN_FROM_GROUPS:
        case RETURN_FROM_PASSWORD:
        case REQUEST_EDIT:
            mAskPassword.reset(false);
            break;
        }
    }

    /**
     * In group view no tab is selected, so the tab index comes from the group fragment's mode: 3
     * maps to tab 0 and anything else to tab 1.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Tab selectedTab = getSupportActionBar().getSelectedTab();
        if (selectedTab != null) {
            outState.putInt("selectedTab", selectedTab.getPosition());
        } else {
            outState.putInt("selectedTab", (mGroupViewFragment.getCurrMode() == 3) ? 0
                    : 1);
        }
        outState.putLong("selectedGroup", mCurrGroupId);

        // Checked items of all three lists are saved, so selections survive recreation.
        ArrayList<String> selectedAppItems = mLockFragment.getSelectedItems();
        ArrayList<String> selectedQuaItems = mUnlockFragment.getSelectedItems();
        ArrayList<String> selectedGroupItems = mGroupViewFragment
                .getSelectedItems();

        outState.putStringArrayList("selectedAppItems", selectedAppItems);
        outState.putStringArrayList("selectedQuaItems", selectedQuaItems);
        outState.putStringArrayList("selectedGroupItems", selectedGroupItems);
    }

    /**
     * Reselects the saved tab only when a tab is currently selected, then applies the saved group
     * id through toggleActionBarGroupView. Each list then gets back its own saved selection.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (getSupportActionBar().getSelectedTab() != null) {
            int selectedTab = savedInstanceState.getInt("selectedTab");
            getSupportActionBar().getTabAt(selectedTab).select();
        }
        mCurrGroupId = savedInstanceState.getLong("selectedGroup");
        toggleActionBarGroupView();

        ArrayList<String> selectedAppItems = savedInstanceState
                .getStringArrayList("selectedAppItems");
        ArrayList<String> selectedQuaItems = savedInstanceState
                .getStringArrayList("selectedQuaItems");
        ArrayList<String> selectedGroupItems = savedInstanceState
                .getStringArrayList("selectedGroupItems");

        mLockFragment.updateSelectedItems(selectedAppItems);
        mUnlockFragment.updateSelectedItems(selectedQuaItems);
        mGroupViewFragment.updateSelectedItems(selectedGroupItems);
    }

    /**
     * A successful run removes the processed files from the active list and refreshes the list on
     * the other tab. In group view there is no other tab list, so both tab lists are refreshed. A
     * failed run changes nothing.
     */
    @Override
    public void onFinished(boolean successful, ArrayList<String> files) {
        if (successful) {
            getCurrentFragment().removeProcessedFiles(files);

            if (getOtherFragment() != null) {
                getOtherFragment().refreshList();
            } else {
                mLockFragment.refreshList();
                mUnlockFragment.refreshList();
            }
        }
    }

    /**
     * Switches between group view, when mCurrGroupId is above zero, and tab view. The group
     * fragment's mode is taken from the selected tab (0 becomes 3, 1 becomes 4) before the
     * navigation mode changes. This code treats a null selected tab as group view elsewhere.
     */
    private void toggleActionBarGroupView() {
        boolean enabled = mCurrGroupId > 0;

        if (enabled) {
            Tab selectedTab = getSupportActionBar().getSelectedTab();
            if (selectedTab != null) {
                int pos = selectedTab.getPosition();

                if (pos == 0) {
                    mGroupViewFragment.setGroup(mCurrGroupId, 3);
                } else if (pos == 1) {
                    mGroupViewFragment.setGroup(mCurrGroupId, 4);
                }

            }
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(enabled);
        actionBar.setNavigationMode(enabled ? ActionBar.NAVIGATION_MODE_STANDARD
                : ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(enabled);

        if (enabled) {
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();

            transaction.hide(mLockFragment);
            transaction.hide(mUnlockFragment);
            transaction.show(mGroupViewFragment);
            // Putting this transaction on the back stack lets the back key undo it. That empties
            // the stack and fires the listener set in onCreate.
            transaction.addToBackStack(null);
            transaction.commit();

            mGroupViewFragment.refreshList();
        } else {
            // Leaving group view pops the entry, which undoes the hide and show above.
            getSupportFragmentManager().popBackStack();
        }

        // The title and menu are updated on both paths because both depend on mCurrGroupId.
        updateActionBarTitle();

        invalidateOptionsMenu();
    }

    /**
     * For a positive group id the title is read from GroupsDatabase, which is opened and closed on
     * each call. Otherwise the title is cleared.
     */
    private void updateActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();

        if (mCurrGroupId > 0) {
            GroupsDatabase db = new GroupsDatabase(this);
            db.open(false);
            String groupTitle = db.getGroupTitle(mCurrGroupId);
            db.close();

            actionBar.setTitle(groupTitle);
        } else {
            actionBar.setTitle("");
        }
    }

    /**
     * Folder entries open that group in group view. Other entries show in the details pane if it
     * exists, or otherwise open DetailsActivity, but only when the user made the selection.
     * Without a pane, a selection the user did not make opens nothing.
     */
    @Override
    public void onSelectedItem(MyAppListEntry entry, boolean userInteraction) {
        if (entry != null) {
            if (entry.Type == MyAppListEntry.TYPE_FOLDER) {
                mCurrGroupId = entry.GroupId;
                toggleActionBarGroupView();
            } else {
                if (mDetailsFragment != null) {
                    mDetailsFragment.showDetails(entry);
                } else if (userInteraction) {
                    Intent i = new Intent(this, DetailsActivity.class);
                    i.putExtra("packageName", entry.PackageName);
                    startActivity(i);
                }
            }
        }
    }

    /**
     * Shows the help widget once, after the first list refresh on a fresh start.
     */
    @Override
    public void onFinishedRefresh() {
        if (mShowHelpWizard) {
            mShowHelpWizard = false;
            WizardBuilders.showWidget(this);
        }
    }

    /**
     * Null whenever no contextual mode is open. onCheckedItem and onDestroyActionMode keep it in
     * step with the mode.
     */
    private ActionMode mActionMode = null;

    /**
     * Starts the action mode on the first check and keeps its title as the selected count. For
     * example, three selected items give the apps plural for 3. When the entry is unchecked and
     * nothing remains selected, the mode is finished and forgotten.
     */
    @Override
    public void onCheckedItem(MyAppListEntry entry) {
        int itemCount = getCurrentFragment().getSelectedItems().size();
        boolean enableActionMode = entry.Checked || (itemCount > 0);

        if (enableActionMode) {
            if (mActionMode == null) {
                mActionMode = startActionMode(mActionModeCallback);
            }
            mActionMode
                    .setTitle(getResources().getQuantityString(R.plurals.apps,
                            itemCount, itemCount));
        } else {
            if (mActionMode != null)
                mActionMode.finish();

            mActionMode = null;
        }
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.action_lock, menu);
            return true;
        }

        // Uses the same tab and group-mode logic as onPrepareOptionsMenu. Lock shows for the lock
        // list or group mode 3, and unlock for the quarantine list or group mode 4.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int currentTab = -1;
            boolean tabLock = false;
            boolean tabQuarantine = false;
            boolean tabGroupView = true;

            Tab selectedTab = getSupportActionBar().getSelectedTab();
            if (selectedTab != null)
                currentTab = getSupportActionBar().getSelectedNavigationIndex();

            tabLock = (currentTab == 0);
            tabQuarantine = (currentTab == 1);
            tabGroupView = !(selectedTab != null && currentTab >= 0);

            if (tabGroupView) {
                tabLock = (mGroupViewFragment.getCurrMode() == 3);
                tabQuarantine = (mGroupViewFragment.getCurrMode() == 4);
            }

            MenuItem menuItemLock = menu.findItem(R.id.lock);
            if (menuItemLock != null) {
                menuItemLock.setVisible(tabLock);
            }

            MenuItem menuItemUnlock = menu.findItem(R.id.unlock);
            if (menuItemUnlock != null) {
                menuItemUnlock.setVisible(tabQuarantine);
            }

            return true;
        }

        // Lock and unlock both call the current fragment's runAction. Finishing the mode then
        // triggers onDestroyActionMode, which clears the selection.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            int itemId = item.getItemId();

            if (itemId == R.id.lock || itemId == R.id.unlock) {
                getCurrentFragment().runAction();
                mode.finish();
            } else {
                handled = false;
            }

            return handled;
        }

        // Clears the selection and drops the reference, so the next check starts a fresh mode.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            getCurrentFragment().clearSelection();
            mActionMode = null;
        }
    };
}
