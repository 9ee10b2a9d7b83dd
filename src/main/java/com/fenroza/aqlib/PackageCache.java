/*
 * Builds and caches sorted app lists keyed by mode and group id. reload scans the installed
 * packages and drops this app, superuser apps, apps outside the group, and apps hidden by the job
 * and quarantine settings. At the top level it also adds the group folders, then stores the result
 * under a "mode:groupId" key. getEntries returns that list, or an empty one before the first
 * reload. createEntry, also used elsewhere, turns one PackageInfo into an entry with its lock
 * state and partition.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Lists of the installed apps for the tabs of Main: mode 3 (Apps) and 4 (Quarantine),
 * each for the top level (groupId 0, with the group folders) or for one group.
 */
public class PackageCache
{
	private Context mContext;
	/**
	 * For example, mode 3 and group 0 give the key "3:0".
	 */
	private HashMap<String, ArrayList<MyAppListEntry>> mEntries = new HashMap<String, ArrayList<MyAppListEntry>>();

	public PackageCache(Context context)
	{
		mContext = context;
	}

	/**
	 * Returns the cached list itself. reload replaces that list rather than changing it, and an
	 * empty list comes back before any reload for the key.
	 */
	public synchronized ArrayList<MyAppListEntry> getEntries(int mode, long groupId)
	{
		ArrayList<MyAppListEntry> entries = mEntries.get(mode + ":" + groupId);
		return entries != null ? entries : new ArrayList<MyAppListEntry>();
	}

	/**
	 * Scans without the lock and takes it only to publish the finished list, so getEntries never
	 * sees a half-built list.
	 */
	public void reload(int mode, JobSettings settings, long groupId)
	{
		ArrayList<MyAppListEntry> entries = new ArrayList<MyAppListEntry>();
		PackageManager pm = mContext.getPackageManager();

		QuarantineSettings qua = new QuarantineSettings();
		qua.Restore(mContext);

		List<String> groupApps = null;
		// Only a positive groupId restricts the list; 0 means all apps plus the folders.
		if (groupId > 0)
		{
			GroupsDatabase db = new GroupsDatabase(mContext);
			db.open(false);
			groupApps = db.getApps(groupId);
			db.close();
		}

		for (PackageInfo p : pm.getInstalledPackages(0))
		{
			if (p.packageName.equals(mContext.getPackageName()) || packageIsSuperUser(p.packageName))
				continue;
			if (groupApps != null && !groupApps.contains(p.packageName))
				continue;

			MyAppListEntry entry = createEntry(pm, p);
			// Locked apps follow HideLockedApps alone; unlocked ones follow HideSystemApps or
			// HideInstalledApps, depending on where they are installed.
			boolean show = entry.Locked ? !settings.HideLockedApps
					: (entry.isSystemApp ? !settings.HideSystemApps : !settings.HideInstalledApps);
			if (!show)
				continue;

			// system services: apps without a launch activity
			if (qua.value_HideSystemServices == 1 && !entry.Locked && pm.getLaunchIntentForPackage(p.packageName) == null)
				continue;

			entries.add(entry);
		}

		// Folders appear only at the top level and are sorted together with the apps by
		// MyAppListEntry.compareTo.
		if (groupId == 0)
		{
			ArrayList<MyAppListEntry> folders = GroupHelper.populate(mContext, mode);
			if (folders != null)
				entries.addAll(folders);
		}

		Collections.sort(entries, new Comparator<MyAppListEntry>()
		{
			@Override
			public int compare(MyAppListEntry obj1, MyAppListEntry obj2)
			{
				return obj1.compareTo(obj2);
			}
		});

		synchronized (this)
		{
			mEntries.put(mode + ":" + groupId, entries);
		}
	}

	public static MyAppListEntry createEntry(PackageManager pm, PackageInfo p)
	{
		MyAppListEntry entry = new MyAppListEntry();
		String sourceDir = p.applicationInfo.sourceDir;

		int state = pm.getApplicationEnabledSetting(p.packageName);
		// Both the plain disabled state and the user-disabled state count as locked; the default
		// and enabled states do not.
		entry.Locked = state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
				|| state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
		// Judged from the path prefix; a path under none of these gets the partition "?".
		entry.isSystemApp = sourceDir.startsWith("/system/");
		entry.isInstalledApp = sourceDir.startsWith("/data/");
		entry.isAppOnSD = sourceDir.startsWith("/mnt/asec/");

		entry.Name = p.applicationInfo.loadLabel(pm).toString();
		entry.Type = MyAppListEntry.TYPE_DEFAULT;
		entry.Checked = false;
		// A failed icon load leaves the entry without an icon instead of aborting the scan.
		try
		{
			entry.Icon = p.applicationInfo.loadIcon(pm);
		}
		catch (Exception e)
		{
			entry.Icon = null;
		}
		entry.SourceDir = sourceDir;
		entry.DataDir = p.applicationInfo.dataDir;
		entry.PackageName = p.packageName;
		entry.Version = p.versionName;
		entry.FirstInstallTime = p.firstInstallTime;
		entry.LastUpdateTime = p.lastUpdateTime;

		if (entry.isSystemApp)
			entry.Partition = "system";
		else if (entry.isInstalledApp)
			entry.Partition = "data";
		else if (entry.isAppOnSD)
			entry.Partition = "sdcard";
		else
			entry.Partition = "?";

		return entry;
	}

	/** The superuser apps are never listed: locking them would lock out root access */
	public static boolean packageIsSuperUser(String packageName)
	{
		return packageName.equals("com.noshufou.android.su")
				|| packageName.equals("eu.chainfire.supersu")
				|| packageName.equals("com.koushikdutta.superuser");
	}
}
