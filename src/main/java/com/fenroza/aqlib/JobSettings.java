/*
 * App-hiding flags: by default system and locked apps are hidden, installed apps are not.
 */
package com.fenroza.aqlib;

public class JobSettings
{
	boolean HideInstalledApps = false;				
	boolean HideSystemApps = true;
	boolean HideLockedApps = true;

	JobSettings()
	{
	}
};
