/*
 * Maps Android permission group names to display strings through two parallel arrays, which must
 * keep the same order and length.
 */
package com.fenroza.aqlib;

import android.content.Context;

public class PermissionsHelper
{
	private static final String[] GROUPS = { "ACCOUNTS", "COST_MONEY", "DEVELOPMENT_TOOLS", "HARDWARE_CONTROLS",
			"LOCATION", "MESSAGES", "NETWORK", "PERSONAL_INFO", "PHONE_CALLS", "STORAGE", "SYSTEM_TOOLS" };
	private static final int[] STRINGS = { R.string.perm_accounts, R.string.perm_cost_money,
			R.string.perm_development_tools, R.string.perm_hardware_controls, R.string.perm_location,
			R.string.perm_messages, R.string.perm_network, R.string.perm_personal_info, R.string.perm_phone_calls,
			R.string.perm_storage, R.string.perm_system_tools };

	/** The string id of a known permission group, else 0 */
	public static int getStringId(String permissionGroup)
	{
		// Matches the full group name: "android.permission-group.LOCATION" returns
		// R.string.perm_location, and anything else, null included, returns 0.
		for (int i = 0; i < GROUPS.length; i++)
		{
			if (("android.permission-group." + GROUPS[i]).equals(permissionGroup))
				return STRINGS[i];
		}
		return 0;
	}

	public static String translate(Context context, String permissionGroup)
	{
		int id = getStringId(permissionGroup);
		// Unknown groups fall back to the raw group name.
		return id > 0 ? context.getString(id) : permissionGroup;
	}
}
