/*
 * Lets the user create or edit an app group through two action-bar tabs: one hosts a name fragment
 * and the other an apps fragment, both in the same container, with only the selected one shown. A
 * missing "groupTitle" extra means a new group, and both fragments then receive an empty name.
 * Saving writes the name first and passes the returned group id to the apps fragment. It sets
 * refresh flags when anything changed and returns RESULT_OK. The selected tab and the app
 * selection are carried across recreation in the instance-state bundle.
 */
package com.fenroza.aqlib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

public class AddGroupActivity extends SherlockFragmentActivity implements ActionBar.TabListener
{
	/**
	 * Request code for the filter screen; onActivityResult refreshes the app list only when this
	 * code comes back with RESULT_OK.
	 */
	private static final int REQUEST_FILTER = 1003;

	private GroupAppsFragment mGroupAppsFragment;
	private GroupNameFragment mGroupNameFragment;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_group);

		// Defaults to cancelled so leaving by back or up reports no change; only the save branch
		// replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);

		String groupName = getIntent().getStringExtra("groupTitle");
		// A null extra selects add mode, and any non-null title, even an empty one, selects edit
		// mode.
		setTitle(groupName == null ? R.string.addGroup : R.string.editGroup);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText(R.string.groupName).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.groupApps).setTabListener(this));

		mGroupNameFragment = (GroupNameFragment) getSupportFragmentManager().findFragmentByTag("GroupNameFragment");
		if (mGroupNameFragment == null)
			mGroupNameFragment = new GroupNameFragment();
		mGroupAppsFragment = (GroupAppsFragment) getSupportFragmentManager().findFragmentByTag("GroupAppsFragment");
		if (mGroupAppsFragment == null)
			mGroupAppsFragment = new GroupAppsFragment();

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.mainFragment, mGroupNameFragment, "GroupNameFragment");
		// The apps fragment starts hidden so the name fragment is the one shown, matching tab
		// position 0.
		transaction.add(R.id.mainFragment, mGroupAppsFragment, "GroupAppsFragment").hide(mGroupAppsFragment);
		transaction.commit();

		// Fragments get an empty string rather than null for a new group.
		if (groupName == null)
			groupName = "";
		mGroupNameFragment.setName(this, groupName);
		mGroupAppsFragment.setGroup(this, groupName);
	}

	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		ActionBar.Tab selectedTab = getSupportActionBar().getSelectedTab();
		if (selectedTab != null)
			outState.putInt("selectedTab", selectedTab.getPosition());
		// The apps fragment's current selection is stored here and handed back through
		// updateSelectedItems on restore.
		ArrayList<String> selectedItems = mGroupAppsFragment.getSelectedItems();
		outState.putStringArrayList("selectedItems", selectedItems);
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// getInt returns 0 when the key was never written, so a missing tab position falls back to
		// the name tab.
		if (getSupportActionBar().getSelectedTab() != null)
		{
			int selectedTab = savedInstanceState.getInt("selectedTab");
			getSupportActionBar().getTabAt(selectedTab).select();
		}
		ArrayList<String> selectedItems = savedInstanceState.getStringArrayList("selectedItems");
		mGroupAppsFragment.updateSelectedItems(selectedItems);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.actionbar_add_group, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Filter and settings only apply to the apps list, which is tab index 1; on the name tab
		// they are hidden.
		boolean visible = getSupportActionBar().getSelectedNavigationIndex() == 1;
		menu.findItem(R.id.filter).setVisible(visible);
		menu.findItem(R.id.settings).setVisible(visible);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int itemId = item.getItemId();

		if (itemId == android.R.id.home)
		{
			finish();
		}
		else if (itemId == R.id.settings)
		{
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);
		}
		else if (itemId == R.id.filter)
		{
			Intent i = new Intent(this, EditFilterActivity.class);
			startActivityForResult(i, REQUEST_FILTER);
		}
		else if (itemId == R.id.save)
		{
			// The name is saved first because its returned id is what the app membership is saved
			// under.
			long groupId = mGroupNameFragment.save();
			mGroupAppsFragment.save(groupId);

			// Refresh flags are raised only when the name or the selection differs, so an
			// unchanged save triggers no reload.
			if (mGroupNameFragment.hasNameChanged() || mGroupAppsFragment.hasChangedSelection())
			{
				Helper.needRefreshApps(this, true);
				Helper.needRefreshQuarantine(this, true);
			}
			setResult(RESULT_OK);
			finish();
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		// Tabs are added in onCreate before the fragment fields are assigned, so a selection
		// callback arriving then finds them null and is skipped.
		if (mGroupAppsFragment != null && mGroupNameFragment != null)
		{
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// Position 0 shows the name fragment and hides the apps one; any other position does
			// the reverse.
			transaction.hide(tab.getPosition() == 0 ? mGroupAppsFragment : mGroupNameFragment);
			transaction.show(tab.getPosition() == 0 ? mGroupNameFragment : mGroupAppsFragment);
			transaction.commit();
			
			// this triggers onPrepareOptionsMenu,
			// then the menu is updated according to the selected tab
			invalidateOptionsMenu();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// Results from other requests or cancelled filter edits leave the list untouched.
		if (resultCode == RESULT_OK && requestCode == REQUEST_FILTER)
		{
			mGroupAppsFragment.refresh();
		}
	}
}
