/*
 * Shows the installed apps for one group in a list that works in two modes. In choose mode it
 * lists apps that request any stored permission group, or all apps when the all-permissions marker
 * is stored. Their checkboxes edit mSelectedItems, and save writes that selection to the database.
 * In exclusive, executable mode it lists only the group's apps with toggle and launch targets,
 * hands the work to Freezer, and reports back to the hosting activity, which must implement
 * ToggleFragment.OnToggleListener. setGroup must run before the list is shown, because refresh and
 * save use the context it stores.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * The apps of a group: to choose them (second tab of AddGroupActivity, honouring the permission
 * filter), or, exclusive and executable, to toggle and launch them (WidgetGroupActivity).
 */
public class GroupAppsFragment extends Fragment
{
	private Context mContext;
	/**
	 * The group's apps as loaded from the database: the baseline for hasChangedSelection and, in
	 * exclusive mode, the filter for the list.
	 */
	private ArrayList<String> mGroupApps = new ArrayList<String>();
	/**
	 * Starts as a copy of mGroupApps, so checkbox edits never change the baseline.
	 */
	private ArrayList<String> mSelectedItems = new ArrayList<String>();
	private ArrayList<MyAppListEntry> mEntries = new ArrayList<MyAppListEntry>();
	private boolean mExclusive = false;
	private boolean mAllowExecute = false;
	/**
	 * Set on any tap of a launch target, even when the app must first be unlocked.
	 */
	private boolean mLaunched = false;
	private ListView mListView;

	public void setGroup(Context context, String name)
	{
		mContext = context;
		GroupsDatabase db = new GroupsDatabase(context);
		db.open(false);
		mGroupApps = db.getApps(name);
		db.close();
		mSelectedItems = new ArrayList<String>(mGroupApps);
	}

	public void setGroupExclusive()
	{
		mExclusive = true;
	}

	public void setAllowExecute()
	{
		mAllowExecute = true;
	}

	public boolean hasLaunched()
	{
		return mLaunched;
	}

	/**
	 * Returns the live list, not a copy; later checkbox changes keep mutating it.
	 */
	public ArrayList<String> getSelectedItems()
	{
		return mSelectedItems;
	}

	/**
	 * The given list becomes the working selection itself, so later checkbox changes write into
	 * the caller's list.
	 */
	public void updateSelectedItems(ArrayList<String> items)
	{
		mSelectedItems = items;
		refresh();
	}

	/**
	 * Compared as sets, so order and duplicates are ignored: [a, b] against [b, a] counts as
	 * unchanged.
	 */
	public boolean hasChangedSelection()
	{
		return !new HashSet<String>(mGroupApps).equals(new HashSet<String>(mSelectedItems));
	}

	/**
	 * Replaces the group's apps wholesale: every stored app is removed, then each selected package
	 * is added. A groupId of 0 or less writes nothing.
	 */
	public void save(long groupId)
	{
		if (groupId > 0)
		{
			GroupsDatabase db = new GroupsDatabase(mContext);
			db.open(true);
			db.removeApps(groupId);
			for (String packageName : mSelectedItems)
				db.addApp(groupId, packageName);
			db.close();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mListView = new ListView(getActivity());
		mListView.setId(R.id.listApps);
		return mListView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		refresh();
	}

	/**
	 * True as soon as one requested permission belongs to a chosen group. Permissions the package
	 * manager doesn't know are skipped. Unknown groups map to 0, so they match only if 0 is in the
	 * list.
	 */
	private boolean requestsPermission(PackageManager pm, PackageInfo p, List<Integer> permissions)
	{
		if (p.requestedPermissions != null)
		{
			for (String permission : p.requestedPermissions)
			{
				try
				{
					String group = pm.getPermissionInfo(permission, 0).group;
					if (permissions.contains(PermissionsHelper.getStringId(group)))
						return true;
				}
				catch (PackageManager.NameNotFoundException e)
				{
				}
			}
		}
		return false;
	}

	public void refresh()
	{
		// Does nothing before onCreateView has built the list; onResume calls it again later.
		if (mListView == null)
			return;

		GroupsDatabase db = new GroupsDatabase(mContext);
		db.open(false);
		List<Integer> permissions = db.getPermissions();
		db.close();
		// 6789 is the marker PermissionData.All stores for all permissions; with it, every app
		// passes the permission filter.
		boolean allPermissions = permissions.contains(6789);

		PackageManager pm = mContext.getPackageManager();
		mEntries.clear();
		for (PackageInfo p : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS))
		{
			if (p.packageName.equals(mContext.getPackageName()) || PackageCache.packageIsSuperUser(p.packageName))
				continue;
			// Exclusive mode keeps only the group's own apps; otherwise an app must request one of
			// the chosen permission groups, unless all are chosen.
			if (mExclusive ? !mGroupApps.contains(p.packageName)
					: !allPermissions && !requestsPermission(pm, p, permissions))
				continue;

			MyAppListEntry entry = PackageCache.createEntry(pm, p);
			entry.Checked = mSelectedItems.contains(p.packageName);
			mEntries.add(entry);
		}
		Collections.sort(mEntries, new Comparator<MyAppListEntry>()
		{
			@Override
			public int compare(MyAppListEntry obj1, MyAppListEntry obj2)
			{
				return obj1.compareTo(obj2);
			}
		});

		final int layout = mAllowExecute ? R.layout.toggle_list_entry : R.layout.app_list_entry;
		mListView.setAdapter(new ArrayAdapter<MyAppListEntry>(mContext, layout, mEntries)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Rows are recycled, so every listener and state below is set again for each
				// position.
				View row = convertView;
				if (row == null)
					row = LayoutInflater.from(mContext).inflate(layout, null);

				final MyAppListEntry entry = getItem(position);
				((TextView) row.findViewById(R.id.textName)).setText(entry.Name);
				((ImageView) row.findViewById(R.id.imgIcon)).setImageDrawable(entry.Icon);

				if (mAllowExecute)
				{
					View.OnClickListener launch = new View.OnClickListener()
					{
						public void onClick(View v)
						{
							mLaunched = true;
							// An unlocked app launches at once and the activity is told it
							// finished; a locked one is first enabled by Freezer with the launch
							// flag, and its result comes back through work.
							if (!entry.Locked)
							{
								Tools.launchPackage(mContext, entry.PackageName);
								((ToggleFragment.OnToggleListener) getActivity()).onFinished(true);
							}
							else
								work(entry, Freezer.FLAG_WIDGET | Freezer.FLAG_LAUNCH);
						}
					};
					row.findViewById(R.id.textName).setOnClickListener(launch);
					row.findViewById(R.id.imgIcon).setOnClickListener(launch);

					ImageView toggle = (ImageView) row.findViewById(R.id.imgToggle);
					toggle.setImageResource(entry.Locked ? R.drawable.widget_off : R.drawable.widget_on);
					toggle.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							work(entry, Freezer.FLAG_WIDGET);
						}
					});
				}
				else
				{
					CheckBox check = (CheckBox) row.findViewById(R.id.checkEnabled);
					// The old listener is detached before setChecked, so recycling a row doesn't
					// write the previous entry's state into mSelectedItems.
					check.setOnCheckedChangeListener(null);
					check.setChecked(entry.Checked);
					check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							entry.Checked = isChecked;
							// Removing first keeps the package from being listed twice when its
							// box is checked again.
							mSelectedItems.remove(entry.PackageName);
							if (isChecked)
								mSelectedItems.add(entry.PackageName);
						}
					});
				}
				return row;
			}
		});
	}

	/**
	 * Flips the entry's state: a locked app is enabled and an unlocked one is disabled.
	 */
	private void work(MyAppListEntry entry, int flags)
	{
		ArrayList<String> packages = new ArrayList<String>();
		packages.add(entry.PackageName);
		work(packages, entry.Locked ? Freezer.ACTION_ENABLE : Freezer.ACTION_DISABLE, flags);
	}

	/**
	 * Sends one action for the listed entries in a single Freezer call, whatever each entry's
	 * current state.
	 */
	public void toggleAll(boolean enable)
	{
		work(Tools.arrayList2StringList(mEntries, false), enable ? Freezer.ACTION_ENABLE : Freezer.ACTION_DISABLE,
				Freezer.FLAG_WIDGET);
	}

	private void work(ArrayList<String> packages, int action, int flags)
	{
		Freezer.work(getActivity(), packages, action, flags, new Freezer.FreezerListener()
		{
			@Override
			public void OnFinished(int errorCode)
			{
				// The callback can arrive after the fragment has left its activity, hence the
				// getActivity check. When handleErrorMessage returns false, the list is rebuilt
				// and the activity reports success only for ERROR_NONE.
				if (getActivity() != null && !Freezer.handleErrorMessage(getActivity(), errorCode, true))
				{
					refresh();
					((ToggleFragment.OnToggleListener) getActivity()).onFinished(errorCode == Freezer.ERROR_NONE);
				}
			}

			@Override
			public void OnWrongPassword()
			{
			}
		});
	}
}
