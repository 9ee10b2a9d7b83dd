/*
 * Stores groups, the app package names assigned to each group, and a list of permission ids in a
 * database named "groups" built on SimpleDatabase. onCreateTables defines the Groups, Apps and
 * Permissions tables and keeps them in fields that every other method reads, so it must have run
 * first. Groups are looked up by title or Id. Apps rows point to a group through GroupId, and
 * removeGroup deletes a group's apps before the group itself. Permissions are rewritten as a set
 * of checked ids and read back as a list that is never empty.
 */
package com.fenroza.aqlib;

import android.content.ContentValues;
import android.content.Context;

import com.fenroza.simplestorage.SimpleDatabase;
import com.fenroza.simplestorage.SimpleDatabaseTable;

import java.util.ArrayList;
import java.util.List;

public class GroupsDatabase extends SimpleDatabase
{
	private static final int DATABASE_VERSION = 2;
	
	/**
	 * Set in onCreateTables. They are null until that has run.
	 */
	private SimpleDatabaseTable tableGroups;
	private SimpleDatabaseTable tableApps;
	private SimpleDatabaseTable tablePermissions;
	
	public GroupsDatabase(Context context)
	{
		super(context, "groups", DATABASE_VERSION);
	}
	
	public boolean isOpened()
	{
		return (mInitialized);
	}
	
	@Override
	public ArrayList<SimpleDatabaseTable> onCreateTables()
	{
		ArrayList<SimpleDatabaseTable> tables = new ArrayList<SimpleDatabaseTable>();
		
		tableGroups = new SimpleDatabaseTable("Groups").
			addField("Title", SimpleDatabaseTable.FieldType.String);
		
		tableApps = new SimpleDatabaseTable("Apps").
			addField("PackageName", SimpleDatabaseTable.FieldType.String).
			addField("GroupId", SimpleDatabaseTable.FieldType.Integer).
			addForeignKey("GroupId", "Groups", "Title");
	
		tablePermissions = new SimpleDatabaseTable("Permissions").
			addField("PermissionId", SimpleDatabaseTable.FieldType.Integer);
			
		tables.add(tableGroups);
		tables.add(tableApps);
		tables.add(tablePermissions);
	
		return tables;
	}

	public void addPermissions(ArrayList<PermissionData> permissions)
	{
		// One ContentValues is reused for every row and cleared before each put, so no field
		// carries over. Only entries with Checked set are stored.
		ContentValues values = new ContentValues();

		for (PermissionData p : permissions)
		{
			if (p.Checked)
			{
				values.clear();
				
				values.put("PermissionId", Integer.valueOf(p.Id));
				addValues(tablePermissions, values);
			}
		}		
	}

	public void removeAllPermissions()
	{
		// An empty where string with null arguments is passed to delete every Permissions row.
		removeValues(tablePermissions, "", null);		
	}

	public List<Integer> getPermissions()
	{
		List<Integer> permissions = new ArrayList<Integer>();

		List<ContentValues> values = queryValues(tablePermissions, null, null, null);
		for (ContentValues v : values)
		{
			if (v.containsKey("PermissionId"))
			{				
				// Rows without a PermissionId column are skipped.
				int permission = v.getAsInteger("PermissionId");
				permissions.add(Integer.valueOf(permission));
			}
		}

		if (permissions.size() < 1)
		{
			// add a dummy permission so the returned list is never empty
			permissions.add(Integer.valueOf(6789));
		}

		return permissions;
	}

	public long addGroup(String title)
	{
		ContentValues values = new ContentValues();
		values.put("Title", title);

		return addValues(tableGroups, values);
	}

	public void removeGroup(String name)
	{
		long id = getGroupId(name);
		
		// The lookup returns -1 for an unknown title, so apps are deleted only for a group that
		// exists. The Groups row is then deleted by title in either case.
		if (id > 0)
			removeValues(tableApps, "GroupId=?", new String[] {"" + id});
		
		removeValues(tableGroups, "Title=?", new String[] { name });
	}

	public long updateGroup(long id, String title)
	{
		// A positive id updates that row's title and returns the same id. Zero or a negative id
		// inserts a new group and returns the id from addGroup.
		if (id > 0)
		{
			ContentValues values = new ContentValues();
			values.put("Title", title);
			updateValues(tableGroups, values, "Id=?", new String[] { "" + id });
		}
		else
			id = addGroup(title);
		
		return id;
	}

	public long addApp(long groupId, String packageName)
	{
		ContentValues values = new ContentValues();
		values.put("GroupId", Long.valueOf(groupId));
		values.put("PackageName", packageName);

		return addValues(tableApps, values);
	}

	public List<GroupData> getGroups()
	{
		List<GroupData> groups = new ArrayList<GroupData>();
		
		List<ContentValues> values = queryValues(tableGroups, null, null, "Title");
		for (ContentValues v : values)
		{
			// Rows without a Title are skipped. The Id read with it must be present, or getAsLong
			// yields null and unboxing fails.
			if (v.containsKey("Title"))
			{
				long id = v.getAsLong("Id");
				String name = v.getAsString("Title");
				groups.add(new GroupData(id, name));
			}
		}

		return groups;
	}

	public long getGroupId(String name)
	{
		// The title is built into the SQL with each single quote doubled, so "Bob's" becomes
		// 'Bob''s'. Only the first matching row is used, and -1 means no match.
		String sqlWhere = "Title='" + name.replaceAll("'", "''") + "'";
		List<ContentValues> values = queryValues(tableGroups, sqlWhere, null, null);
		
		if (values.size() > 0)
		{
			ContentValues v = values.get(0);
			if (v.containsKey("Id"))
			{
				Number n = (Number) v.get("Id");
				return n.intValue();
			}
		}
				
		return -1;
	}
	
	public String getGroupTitle(long id)
	{
		String sqlWhere = "Id='" + id + "'";
		List<ContentValues> values = queryValues(tableGroups, sqlWhere, null, null);

		if (values.size() > 0)
		{
			ContentValues v = values.get(0);
			if (v.containsKey("Title"))
			{
				return (String) v.get("Title");
			}
		}
				
		// An unknown id gives an empty string, not null.
		return "";
	}
	
	public ArrayList<String> getApps(String groupName)
	{
		// Matches apps through a subquery on the group title, with single quotes doubled as in
		// getGroupId.
		String sqlWhere = "GroupId IN (SELECT Id FROM Groups WHERE Title='" + groupName.replaceAll("'", "''") + "')";
		return getAppsFromSql(sqlWhere);
	}
	
	public ArrayList<String> getApps(long groupId)
	{
		String sqlWhere = "GroupId='" + groupId + "'";
		return getAppsFromSql(sqlWhere);
	}
	
	private ArrayList<String> getAppsFromSql(String sqlWhere)
	{
		ArrayList<String> apps = new ArrayList<String>();
		List<ContentValues> values = queryValues(tableApps, sqlWhere, null, null);
		
		for (ContentValues v : values)
		{
			if (v.containsKey("PackageName"))
			{
				String packageName = (String) v.get("PackageName");
				apps.add(packageName);
			}
		}
			
		return apps;
	}

	public void removeApps(long groupId)
	{
		// Zero or a negative id, such as the -1 from getGroupId, deletes nothing.
		if (groupId > 0)
		{
			removeValues(tableApps, "GroupId=?", new String[] {"" + groupId});
		}
	}
	
	public boolean isAppInGroup(String packageName, long groupId)
	{
		List<ContentValues> values = queryValues(tableApps, "GroupId=? AND PackageName=?", new String[] { "" + groupId, packageName}, null);

		// True when at least one Apps row has this GroupId and PackageName.
		return (values.size() > 0);
		
	}
	
}
