/*
 * Hosts the groups list fragment and turns the user's taps into add, edit and delete flows for
 * groups. Selecting groups in the list calls onSelectGroup, which opens or closes a contextual
 * action mode whose delete item removes the selected groups. Tapping a group or the add item
 * starts AddGroupActivity for a result, and an OK result refreshes the list. Every change also
 * calls needRefresh. The selected group names are saved and restored across recreation through the
 * instance-state bundle.
 */
package com.fenroza.aqlib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class GroupsActivity extends SherlockFragmentActivity implements GroupsListFragment.OnGroupListClickListener
{
	/**
	 * Request codes that let onActivityResult tell an add result from an edit result; both get the
	 * same refresh.
	 */
	private static final int REQUEST_ADD = 1001;
	private static final int REQUEST_EDIT = 1002;

	private GroupsListFragment mGroupsListFragment;
	/**
	 * Holds the open action mode, or null when none is open. onSelectGroup uses the null check to
	 * start only one mode.
	 */
	private ActionMode mActionMode = null;
	
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			MenuInflater inflater = getSupportMenuInflater();
			inflater.inflate(R.menu.action_groups, menu);
        
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Returning false means the menu inflated in onCreateActionMode is never changed
			// afterwards.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			boolean result = false;
			final int id = item.getItemId();

			if (id == R.id.delete)
			{
				mGroupsListFragment.deleteAllSelected();
				mGroupsListFragment.refresh();
				needRefresh();
				
				// Finishing the mode runs onDestroyActionMode, which clears the fragment's
				// selection and resets mActionMode.
				mode.finish();

				result = true;
			}

			return result;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			mGroupsListFragment.clearSelection();
			mActionMode = null;
		}	
	};

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
                
		setContentView(R.layout.groups);
		setTitle(R.string.groups);
		// Set before any user action, so leaving through the home button still reports OK to the
		// caller.
		setResult(RESULT_OK);
		
   		// enable back button
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Restore state
		mGroupsListFragment = (GroupsListFragment) getSupportFragmentManager().findFragmentByTag("1");

		// The tag "1" must match the tag used in ft.add below, or a fragment kept across
		// recreation would not be found and a second one would be made.
		if (mGroupsListFragment == null)
			mGroupsListFragment = new GroupsListFragment();
    	
    	// Add the list fragment
   		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

   		// The fragment is added only when the layout has the mainFragment container.
   		if (findViewById(R.id.mainFragment) != null)
   			ft.add(R.id.mainFragment, mGroupsListFragment, "1");

   		ft.commit();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		ArrayList<String> selectedItems = mGroupsListFragment.getAllSelected();
		// The key "selectedItems" must match the one read in onRestoreInstanceState.
		outState.putStringArrayList("selectedItems", selectedItems);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		ArrayList<String> selectedItems = savedInstanceState.getStringArrayList("selectedItems");
		mGroupsListFragment.updateSelectedItems(selectedItems);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate(R.menu.actionbar_groups, menu);

		return true;
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	List<String> selectedGroups = mGroupsListFragment.getAllSelected();

		MenuItem menuItemEdit = menu.findItem(R.id.edit);
		
		// Edit shows only for exactly one selected group, and delete for one or more. With 2
		// selected, delete shows and edit is hidden.
		if (menuItemEdit != null)
			menuItemEdit.setVisible(selectedGroups.size() == 1);
		
		MenuItem menuItemDelete = menu.findItem(R.id.delete);
		
		if (menuItemDelete != null)
			menuItemDelete.setVisible(selectedGroups.size() > 0);

		return super.onPrepareOptionsMenu(menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
		final int id = item.getItemId();
		
	    if (id == android.R.id.home) 
	    {
	    	finish();
	    }
        else if (id == R.id.add)
        {
        	Intent i = new Intent(this, AddGroupActivity.class);
			startActivityForResult(i, REQUEST_ADD);
		}
        else
        	result = super.onOptionsItemSelected(item);
        
        
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (resultCode == RESULT_OK)
    	{
      		// A cancelled or failed AddGroupActivity leaves the list and the flags unchanged.
      		if ((requestCode == REQUEST_ADD) || (requestCode == REQUEST_EDIT))
      		{
      			mGroupsListFragment.refresh();
				needRefresh();
			}
		}
    }

	private void needRefresh()
	{
		// The same step follows add, edit and delete, so every change to groups reaches both
		// Helper calls.
		Helper.needRefreshApps(this, true);
		Helper.needRefreshQuarantine(this, true);
	}

	@Override
	public void onClickedGroup(String name)
	{
    	Intent i = new Intent(this, AddGroupActivity.class);
    	// The "groupTitle" extra tells AddGroupActivity which group to open. The REQUEST_EDIT code
    	// routes the result to the edit branch.
    	i.putExtra("groupTitle", name);
    	
		startActivityForResult(i, REQUEST_EDIT);
	}

	@Override
	public void onSelectGroup(String name)
	{
		// The count is read back from the fragment, so it already includes the selection change
		// that triggered this call.
		int count = mGroupsListFragment.getAllSelected().size();
		
		if (count > 0)
		{
			if (mActionMode == null)
				mActionMode = startActionMode(mActionModeCallback);
			
			// The title shows the count through the plural resource, for example "3" with the
			// plural form for three.
			mActionMode.setTitle(getResources().getQuantityString(R.plurals.groups, count, count));
		}
		else
		{
			if (mActionMode != null)
				mActionMode.finish();
			
			// Reset here as well, so the next selection starts a new mode.
			mActionMode = null;
		}
	}
}
