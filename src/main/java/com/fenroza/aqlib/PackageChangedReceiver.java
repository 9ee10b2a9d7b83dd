package com.fenroza.aqlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Receives the updates of installed packages (switched on and off by "detect updates" in the settings).
 * Marks both lists for refresh and, with "auto quarantine updates", puts an updated app that was in
 * quarantine back into quarantine.
 */
public class PackageChangedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Helper.needRefreshApps(context, true);
		Helper.needRefreshQuarantine(context, true);

		String packageName = intent.getData().getSchemeSpecificPart();
		QuarantineSettings settings = new QuarantineSettings();
		settings.Restore(context);
		if (settings.value_AutoQuarantineUpdates == 1 && new Quarantine().query(context, packageName) != null)
		{
			ArrayList<String> packages = new ArrayList<String>();
			packages.add(packageName);
			Freezer.work(context, packages, Freezer.ACTION_DISABLE, Freezer.FLAG_SKIPPASSWORD, null);
		}
	}
}
