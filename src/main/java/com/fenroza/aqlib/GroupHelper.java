/*
 * Builds the folder entries that stand for groups in the app lists, reading every group and its
 * apps in one database session.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

public class GroupHelper
{
	/**
	 * A folder entry per group (Pro only). Its PackageName holds the group's apps separated by ";".
	 */
	public static ArrayList<MyAppListEntry> populate(Context context, int mode)
	{
		// Any version other than Paid gets null rather than an empty list, so callers must check
		// for null.
		if (((AQApplication) context.getApplicationContext()).getVersion() != AQApplication.Version.Paid)
			return null;

		ArrayList<MyAppListEntry> folders = new ArrayList<MyAppListEntry>();
		GroupsDatabase db = new GroupsDatabase(context);
		db.open(false);
		for (GroupData group : db.getGroups())
		{
			MyAppListEntry entry = new MyAppListEntry();
			entry.Type = MyAppListEntry.TYPE_FOLDER;
			entry.GroupId = group.Id;
			entry.Name = group.Name;
			// For example, apps a and b give "a;b", and an empty group gives an empty string.
			entry.PackageName = TextUtils.join(";", db.getApps(group.Id));
			entry.Icon = context.getResources().getDrawable(R.drawable.folder);
			folders.add(entry);
		}
		db.close();

		return folders;
	}
}
