/*
 * Handles widget taps. onStartCommand cleans the packageNames extra, asks WidgetHelper whether the
 * app or group is disabled, and then does one of three things: it opens a group or small-widget
 * activity, launches the app, or rewrites the intent and passes it to work. The choice depends on
 * the action, the group ID and the direct-launch setting. work resolves the package list, using
 * the groups database for a group, and starts Freezer.work. It returns true once a job is started,
 * so the service stays alive until the listener stops it for the saved start ID.
 */
package com.fenroza.aqlib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class WidgetService extends Service {
	
	private static final String TAG = "WidgetService";

	/**
	 * Start ID of the latest onStartCommand, read by work so the Freezer callback stops the
	 * service for that request.
	 */
	private int mStartId;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean stayAlive = false;
		mStartId = startId;
		
		// Init
		if (intent != null) {
			String action = intent.getAction();
	    	Log.d(TAG, "Action=" + action);
	    	
	    	boolean launchWidget = false;
	    	if (action.equals("ActionLaunchWidget")) launchWidget = true;
	    	boolean smallWidget = false;
	    	if (action.equals("ActionSmallWidget")) smallWidget = true;
	    	
	    	final int widgetId = intent.getExtras().getInt("widgetId");
			String packageNames = intent.getExtras().getString("packageNames");
			// handle special chars
			if (packageNames.startsWith("<")) {
				// Example: "<x>com.a@2" becomes "com.a@2" here and then "com.a" after the '@' cut
				// below.
				int endPos = packageNames.indexOf(">");
				packageNames = packageNames.substring(endPos+1);
			}
			// An '@' at index 0 is not cut, because stylePos must be above 0; with no '@', indexOf
			// gives -1 and the name is kept whole.
			int stylePos = packageNames.indexOf("@");
			if (stylePos > 0) packageNames = packageNames.substring(0,stylePos);
			Log.d(TAG, "Widget ID=" + widgetId + " Packages=" + packageNames);

			long groupId = intent.getExtras().getLong("groupId", 0);
			final boolean isDisabled = WidgetHelper.isWidgetDisabled(this, groupId, packageNames) == 
					WidgetHelper.WidgetState.DISABLED;
			Log.d(TAG, "isDisabled: " + (isDisabled?"yes":"no"));
			
			QuarantineSettings qua = new QuarantineSettings();
			qua.Restore(this);
			
			// Direct launch for a single-app small widget: a disabled app is enabled and launched,
			// and an enabled one is disabled; both paths go through work with the action and
			// enablePackage rewritten.
			if (smallWidget && groupId < 1 && qua.value_WidgetDirectLaunch==1) {
				if (isDisabled) {
	    			intent.setAction("ActionLaunchWidget");
					intent.putExtra("enablePackage", true);
					stayAlive = work(intent);
    			} else {
    				intent.setAction("ActionToggleWidget");
					intent.putExtra("enablePackage", false);
					stayAlive = work(intent);
    			}
	    	} else if (smallWidget || (launchWidget && groupId > 0)) {
				// Open the activity
				Intent i;
				if (groupId>0) {
					i = new Intent(this, WidgetGroupActivity.class);
					i.putExtra("groupId", groupId);
					i.putExtra("showButtons", true); // Tell the activity to show enable/disable buttons
				} else {
					i = new Intent(this, WidgetSmallActivity.class);
					i.putExtra("widgetId", intent.getIntExtra("widgetId", 0));
					i.putExtra("packageName", packageNames);
				}
				
				// NEW_TASK is needed because a Service has no activity task to start into.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(i);
				
	    	} else {
				// Launch the app if it is enabled, otherwise toggle it
				if (launchWidget && !isDisabled) {
					Tools.launchPackage(this, packageNames);
				} else {
					// Tells work which widget style applies; work only logs this value.
					intent.putExtra("widgetStyle", smallWidget ? WidgetHelper.WIDGET_STYLE_SMALL : WidgetHelper.WIDGET_STYLE_DEFAULT);
					stayAlive = work(intent);
				}
	    	}
		}
		
		// When work has started a Freezer job, the listener stops the service later instead.
		if (!stayAlive) stopSelf(startId);
		return START_STICKY;
	}
	
	/**
	 * Only ActionLaunchWidget and ActionToggleWidget do anything. A missing enablePackage extra
	 * reads as false, so the default action is disable.
	 */
	boolean work(Intent intent) {
		boolean stayAlive = false;
		Log.d(TAG, intent.getAction());
		
		final Context context = getApplicationContext();
		final boolean launchWidget = intent.getAction().equals("ActionLaunchWidget");
		final boolean toggleWidget = intent.getAction().equals("ActionToggleWidget");

		if (!launchWidget && !toggleWidget) return stayAlive;
		
		final Bundle extra = intent.getExtras();
		if (extra != null) {
			int widgetId = extra.getInt("widgetId");
			int widgetStyle = extra.getInt("widgetStyle");
			final long groupId = intent.getExtras().getLong("groupId", 0);
			Log.d(TAG, "widgetId=" + widgetId + " widgetStyle=" + widgetStyle + " groupId=" + groupId);
			
			// Launch or enable/disable the app
			String packageNames = extra.getString("packageNames");
			// handle special chars
			if (packageNames.startsWith("<")) {
				int endPos = packageNames.indexOf(">");
				packageNames = packageNames.substring(endPos+1);
			}
			int stylePos = packageNames.indexOf("@");
			if (stylePos > 0) packageNames = packageNames.substring(0,stylePos);
			Log.d(TAG, packageNames);
			
			final boolean enablePackage = extra.getBoolean("enablePackage");
			Log.d(TAG, "enablePackage: " + (enablePackage?"yes":"no"));

			// Initial package list
			final ArrayList<String> packages = new ArrayList<String>();
			// For a group, its app list from the database replaces packageNames entirely;
			// otherwise the single cleaned name is used.
			if (groupId > 0) {
				GroupsDatabase db = new GroupsDatabase(context);
				db.open(true);
				ArrayList<String> groupApps = db.getApps(groupId);
				db.close();

				packages.addAll(groupApps);
			} else {
				packages.add(packageNames);
			}

			Log.d(TAG, "Found packages:");
			for (String p : packages) Log.d(TAG, p);
			
			int action = enablePackage ? Freezer.ACTION_ENABLE : Freezer.ACTION_DISABLE;
			
			// Setup the flags
			int freeze_flags = Freezer.FLAG_WIDGET;
			if (launchWidget) freeze_flags |= Freezer.FLAG_LAUNCH;
			
			stayAlive = true;
			// Captured now because any later onStartCommand overwrites mStartId before the
			// callback runs.
			final int startId = mStartId;
			Freezer.work(context, packages, action, freeze_flags, 
					new Freezer.FreezerListener() {

				@Override
				public void OnFinished(int errorCode) {
					// Handle error message
					Freezer.handleErrorMessage(context, errorCode, false);
					
					// Stop the current service
					WidgetService.this.stopSelf(startId);
				}

				@Override
				public void OnWrongPassword() {
					// nop
				}

			});
		}

		return stayAlive;
	}

}
