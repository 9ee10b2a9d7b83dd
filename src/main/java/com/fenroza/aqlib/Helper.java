/*
 * Stores and reads boolean flags in the private SharedPreferences file PREFS_NAME: whether apps or
 * quarantine need a refresh, whether a reboot is needed, and whether reboot info should be shown.
 * Each setter writes one key and uses commit, which saves synchronously before it returns.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.content.SharedPreferences;

public class Helper
{
	final static String PREFS_NAME = "com.fenroza.appquarantine.temp";
	
	/**
	 * Defaults to true when the key was never written, so the first read asks for a refresh, as
	 * the quarantine getter does too.
	 */
	public static boolean getNeedRefreshApps(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("needRefreshApps", true);
	}
	
	public static boolean getNeedRefreshQuarantine(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("needRefreshQuarantine", true);
	}
	
	public static void needRefreshApps(Context context, boolean refresh)
	{
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putBoolean("needRefreshApps", refresh);
		prefs.commit();
	}
	
	public static void needRefreshQuarantine(Context context, boolean refresh)
	{
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putBoolean("needRefreshQuarantine", refresh);
		prefs.commit();
	}

	public static void needReboot(Context context, boolean reboot)
	{
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putBoolean("needReboot", reboot);
		prefs.commit();
	}

	/**
	 * Both reboot flags default to false until they are written.
	 */
	public static boolean getNeedReboot(Context context)
	{
		return (context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("needReboot", false));
	}

	
	/**
	 * Writes the key showRebootInfo, which getShowRebootInfo reads.
	 */
	public static void needShowRebootInfo(Context context, boolean show)
	{
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putBoolean("showRebootInfo", show);
		prefs.commit();
	}

	public static boolean getShowRebootInfo(Context context)
	{
		return (context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("showRebootInfo", false));
	}
}
