/*
 * A stored group's id and name, with a selection flag.
 */
package com.fenroza.aqlib;

public class GroupData
{
	public long Id;
	public String Name;
	public boolean Checked;

	public GroupData(long id, String name)
	{
		Id = id;
		Name = name;
	}
}
