/*
 * One selectable permission group with a display name; All builds the entry that stands for every
 * permission.
 */
package com.fenroza.aqlib;

public class PermissionData
{
	public int Id;
	public String Name;
	public boolean Checked;

	public static PermissionData All()
	{
		PermissionData data = new PermissionData();
		data.Id = 6789; // the marker that stands for all permissions
		data.Checked = true;
		return data;
	}

	/**
	 * Orders by name ignoring case; both names must be set.
	 */
	public int compareTo(PermissionData other)
	{
		return Name.compareToIgnoreCase(other.Name);
	}
}
