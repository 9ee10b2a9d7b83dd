/*
 * Shows the device's permission groups as a checkable list with a check-all box that hides that
 * list. On resume the groups are loaded once from the PackageManager and bound to the list. Each
 * row's checkbox writes into the shared PermissionData objects, which getPermissions and save
 * read. When check-all is on, getPermissions returns a one-entry marker list instead of the
 * groups. Values from updateSelection and updatePermissions affect checked state only if the list
 * has not yet been loaded.
 */
package com.fenroza.aqlib;

import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilterFragment extends Fragment {
	/**
	 * Set by updateSelection; while true, loadPermissions leaves the check-all box alone and
	 * matches names in mSelectedPermissions instead of stored database ids.
	 */
	private boolean mScreenOrientationChanged;
	private ArrayList<PermissionData> mPermissions = new ArrayList<PermissionData>();
	/**
	 * One-entry list that getPermissions returns when check-all is on, so save then stores only
	 * this marker.
	 */
	private ArrayList<PermissionData> mCheckAllMarker = new ArrayList<PermissionData>();
	private ArrayList<String> mSelectedPermissions = new ArrayList<String>();
	private CheckBox mCheckAll;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.groups_filter, container, false);

		mCheckAll = (CheckBox)v.findViewById(R.id.checkAll);
		if (mCheckAll != null)
		{
			// Small view customization
			mCheckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Toggling check-all hides or shows the title and group list together.
					updateControls(isChecked);						
				}
			});
		}
		
		return v;
	}

	/**
	 * Looks views up in the hosting activity rather than this fragment's view, and does nothing
	 * while detached.
	 */
	private void updateControls(boolean isChecked) {
		// Hide/show individual entries
		if (getActivity() != null) {
			TextView title = (TextView) getActivity().findViewById(R.id.title);
			if (title != null) {
				title.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
			
			ListView listGroups = (ListView)getActivity().findViewById(R.id.listGroups);
			if (listGroups != null) {
				listGroups.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
		}	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mScreenOrientationChanged = false;
		
		// Create a special checkAll marker permission. Everything is checked when this
		// permission is enabled.
		mCheckAllMarker.clear();
		mCheckAllMarker.add(PermissionData.All());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// a resume keeps the user's unsaved changes
		if (mPermissions.isEmpty())
			loadPermissions();
		// Rebinds a new adapter on every resume, wrapping the current mPermissions list.
		updateFilter();
	}
	
	public boolean getSelection() {
		// Get status of all checkbox 
		CheckBox checkAll = (CheckBox) getActivity().findViewById(R.id.checkAll);
		return checkAll.isChecked();
	}
	
	public void updateSelection(boolean allPermissions) {
		// Update the state of the all checkbox
		CheckBox checkAll = (CheckBox) getActivity().findViewById(R.id.checkAll);
		checkAll.setChecked(allPermissions);

		mScreenOrientationChanged = true;
	}
	
	/**
	 * Keeps the given list itself; its names are compared with translated group names in
	 * loadPermissions, and only when mScreenOrientationChanged is set.
	 */
	public void updatePermissions(ArrayList<String> permissions) {
		// Update the permissions
		mSelectedPermissions = permissions;
	}
	
	/**
	 * Reads whichever list getPermissions picks, so with check-all on the result holds at most the
	 * marker's name.
	 */
	public ArrayList<String> getSelectedPermissions() {
		ArrayList<String> items = new ArrayList<String>();
		
		ArrayList<PermissionData> permissions = getPermissions();
		for (PermissionData data : permissions) {
			if (data.Checked) {
				items.add(data.Name);
			}
		}
		
		return items;
	}
	
	public ArrayList<PermissionData> getPermissions() {
		// Get permissions based on checkbox status
		boolean allPermissions = false;
		CheckBox checkAll = (CheckBox) getActivity().findViewById(R.id.checkAll);
		if (checkAll != null) {
			allPermissions = checkAll.isChecked();
		}
		
		// Return all or all other permissions?
		return allPermissions ? mCheckAllMarker : mPermissions;
	}
	
	public void save() {
		// Replaces the stored contents: everything is removed first, so saving an empty list
		// leaves nothing stored.
		GroupsDatabase db = new GroupsDatabase(getActivity());
		db.open(true);
		
		// Remove all permissions
		db.removeAllPermissions();
		
		// Add updated permissions
		db.addPermissions(getPermissions());
		
		db.close();		
	}
	
	private void loadPermissions() {

		// Load existing permissions from database
		GroupsDatabase db = new GroupsDatabase(getActivity());
		db.open(false);
		List<Integer> listPermissions = db.getPermissions();
		db.close();
		
		// Set checkbox status based on permissions
		if (!mScreenOrientationChanged) {
			boolean allPermissions = listPermissions.contains(6789);
			CheckBox checkAll = (CheckBox) getActivity().findViewById(R.id.checkAll);
			if (checkAll != null) {
				checkAll.setChecked(allPermissions);
			}
		}
		
		// Cleared before refilling so a reload does not duplicate entries.
		mPermissions.clear();

		// Receive all permission groups
		final PackageManager pm = getActivity().getPackageManager();
		List<PermissionGroupInfo> listGroups
			= pm.getAllPermissionGroups(0);
		
		// Iterate over each entry
        for (PermissionGroupInfo group : listGroups) {
			// Make sure we know the name of this permission
			int permissionId = PermissionsHelper.getStringId(group.name);
			// Groups for which getStringId returns zero or less are left out, so they can never be
			// shown or saved.
			if (permissionId > 0) {
				PermissionData data = new PermissionData();
				data.Id = permissionId;
				data.Name = PermissionsHelper.translate(getActivity(), group.name);
				// Example: after updateSelection with mSelectedPermissions holding "X", a group
				// whose translated name is "X" is checked whatever the database holds.
				data.Checked = mScreenOrientationChanged ? mSelectedPermissions.contains(data.Name) :
					listPermissions.contains(permissionId);
				
				mPermissions.add(data);
			}
        }
        
        // Sort permissions
		Collections.sort(mPermissions, new Comparator<PermissionData>() {
			public int compare(PermissionData obj1, PermissionData obj2) {
				return obj1.compareTo(obj2);
			}
		});			
	}
	
	private void updateFilter() {

		ListView listGroups = (ListView)getActivity().findViewById(R.id.listGroups);				

		// callback to fill the data
		listGroups.setAdapter(new ArrayAdapter<PermissionData>(getActivity(),
				R.layout.filter_entry, mPermissions) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row;
				if (null == convertView) {
					LayoutInflater li = LayoutInflater.from(getActivity());
					row = li.inflate(R.layout.filter_entry, null);
				} else {
					row = convertView;
				}

				PermissionData data = getItem(position);

				TextView textName = (TextView) row.findViewById(R.id.textName);
				if (textName != null) {
					textName.setText(data.Name);
				}

				CheckBox checkEnabled = (CheckBox) row
						.findViewById(R.id.checkEnabled);
				if (checkEnabled != null) {
					// The tag ties the checkbox to its entry, so the listener updates the right
					// object even when the row view is recycled.
					checkEnabled.setTag(data);
					// On a recycled row the previous listener is still attached when setChecked
					// fires. It reads the tag just set, so it writes the same value back to this
					// entry.
					checkEnabled.setChecked(data.Checked);
					checkEnabled
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									PermissionData data = (PermissionData) buttonView
											.getTag();
									// Changes the object held in mPermissions in place, which is
									// how row edits reach getSelectedPermissions and save.
									data.Checked = isChecked;
								}
							});
				}

				return row;
			}
        });
  	}
}
