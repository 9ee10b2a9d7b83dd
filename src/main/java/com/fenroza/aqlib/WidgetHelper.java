/*
 * Drives small home-screen widgets that each show one package or a group of packages. Each
 * widget's binding is kept as a string in a private preferences file, keyed by the widget id.
 * updateSmallWidget parses that string into an optional group id and a package name, then fills in
 * the caption, icon and background. It picks the status image from isWidgetDisabled, which folds
 * the enabled state of the package, or of every group member, into one WidgetState. Taps are
 * broadcast to the caller's provider class with ACTION_WIDGET_SMALL, and onReceive passes launch
 * and small-widget actions on to WidgetService, while onDeleted drops the bindings of removed
 * widgets.
 */
package com.fenroza.aqlib;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class WidgetHelper {

	/**
	 * ACTION_WIDGET_LAUNCH and ACTION_WIDGET_SMALL are the actions onReceive forwards;
	 * ACTION_WIDGET_SMALL is also set on every small widget's click intent.
	 */
	final static String ACTION_WIDGET_LAUNCH = "ActionLaunchWidget";
	final static String ACTION_WIDGET_TOGGLE = "ActionToggleWidget";
	final static String ACTION_WIDGET_SMALL = "ActionSmallWidget";

	public final static int WIDGET_STYLE_DEFAULT = 0;
	public final static int WIDGET_STYLE_SMALL = 1;

	/**
	 * Each key is a widget id written as decimal text; updateSmallWidget parses the value.
	 */
	private static final String PREFS_NAME = "com.fenroza.appquarantine.widgets";
	private static final String TAG = "WidgetHelper";

	public static void onDeleted(Context context, int[] appWidgetIds) {
		// With an empty id array no editor is opened and nothing is committed.
		final int N = appWidgetIds.length;
		// When the user deletes the widget, delete the preference associated
		// with it.
		if (N > 0) {
			SharedPreferences prefs = context.getSharedPreferences(WidgetHelper.PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			for (int i = 0; i < N; i++) {
				// The key format must match the one built in updateSmallWidget, or stale entries
				// stay behind.
				editor.remove("" + appWidgetIds[i]);
			}
			editor.commit();
		}
	}

	/**
	 * PARTIALLY means group members differ; UNKNOWN is only a starting value in isWidgetDisabled
	 * and is turned into DISABLED before it returns.
	 */
	public static enum WidgetState {
		UNKNOWN, ENABLED, DISABLED, PARTIALLY
	};

	public static WidgetState isPackageDisabled(PackageManager pm, String packageName) {
		// Starts as DISABLED, so any exception from the lookup reports the package as disabled.
		WidgetState result = WidgetState.DISABLED;
		try {
			int state = pm.getApplicationEnabledSetting(packageName);
			// Only the two disabled settings count as disabled; any other setting, including the
			// default, counts as enabled.
			boolean disabled = (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER);
			result = (disabled ? WidgetState.DISABLED : WidgetState.ENABLED);
		} catch (Exception e) {
		}
		return result;
	}

	public static WidgetState isWidgetDisabled(Context context, long groupId, String packageName) {
		WidgetState result;
		PackageManager pm = context.getPackageManager();

		// A positive groupId selects group mode and packageName is ignored.
		if (groupId > 0) {
			GroupsDatabase db = new GroupsDatabase(context);
			db.open(true);
			ArrayList<String> packages = db.getApps(groupId);
			db.close();

			result = WidgetState.UNKNOWN;

			// The first member sets the result, and any later member with a different state
			// switches it to PARTIALLY, where it stays: ENABLED, DISABLED, ENABLED gives
			// PARTIALLY.
			for (String p : packages) {
				WidgetState packageState = isPackageDisabled(pm, p);
				if (result == WidgetState.UNKNOWN) {
					result = packageState;
				} else if (result != packageState) {
					result = WidgetState.PARTIALLY;
				}
			}

			// An empty group reports DISABLED.
			if (result == WidgetState.UNKNOWN)
				result = WidgetState.DISABLED;

		} else {
			// single package
			result = isPackageDisabled(pm, packageName);
		}
		return result;
	}

	public static void onReceive(Context context, Class<?> widgetProvider, Intent intent) {
		boolean widgetLaunch;
		boolean widgetSmall;

		String action = intent.getAction();

		widgetLaunch = action.equals(ACTION_WIDGET_LAUNCH);
		widgetSmall = action.equals(ACTION_WIDGET_SMALL);

		// Retargets the same intent, extras included, to WidgetService; any other action is
		// ignored.
		if (widgetLaunch || widgetSmall) {
			intent.setClass(context, WidgetService.class);
			context.startService(intent);
			return;
		}
	}

	// ----------------------------------------------------------------------

	public static void updateSmallWidget(AppWidgetManager appWidgetManager, int widgetId, Context context,
			Class<?> widgetProvider) {
		String packageName = "";
		int groupId = 0;
		String groupTitle = "";

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_small);

		SharedPreferences prefs = context.getSharedPreferences(WidgetHelper.PREFS_NAME, Context.MODE_PRIVATE);
		String key = "" + widgetId;
		// A missing key yields "", so the package lookup below fails and the caption and icon keep
		// their layout defaults.
		String value = prefs.getString(key, "");
		packageName = value;
		
		Log.d(WidgetHelper.TAG, "updateSmallWidget Key=" + key + " Package=" + value);

		// extract package name and optional group id
		if (value.startsWith("<")) {
			// Example "<7>com.example.app@1": posClose is 2, strGroupId is "7", groupId becomes 7,
			// packageName becomes "com.example.app@1", and the "@" step below cuts it to
			// "com.example.app"; "<>" leaves groupId at 0.
			int posClose = value.indexOf(">");
			String strGroupId = value.substring(1, posClose);
			if (strGroupId.length() > 0) {
				groupId = Integer.valueOf(strGroupId);

				// extract group title
				GroupsDatabase db = new GroupsDatabase(context);
				db.open(false);
				groupTitle = db.getGroupTitle(groupId);
				db.close();
			}
			packageName = value.substring(posClose + 1);
		}

		// strip optional visualization style
		int posStyle = packageName.indexOf("@");
		// The check is "> 0", so an "@" at index 0 is not stripped; the style suffix is dropped
		// and not used here.
		if (posStyle > 0) {
			packageName = packageName.substring(0, posStyle);
		}

		Log.d(WidgetHelper.TAG, "Extracted package name: " + packageName + " Group ID: " + groupId);

		// re/init event registration
		Intent intent = new Intent(context, widgetProvider);
		Bundle b = new Bundle();
		b.putInt("widgetId", widgetId);
		// The raw stored value, with its group prefix and style suffix, is passed on unparsed.
		b.putString("packageNames", value);
		b.putLong("groupId", groupId);
		intent.putExtras(b);
		intent.setAction(ACTION_WIDGET_SMALL);

		// Using widgetId as the request code gives each widget its own PendingIntent. Intent
		// matching ignores extras, so with one shared code FLAG_UPDATE_CURRENT would overwrite
		// every widget's extras with the last widget's.
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// update icon and click event
		views.setOnClickPendingIntent(R.id.appicon, pendingIntent);
		views.setOnClickPendingIntent(R.id.caption, pendingIntent);

		// retrieve - already updated - package information
		PackageManager pm = context.getPackageManager();
		// Group mode is chosen by a non-empty title; a group without a title falls through to a
		// lookup of the stripped package name.
		if (groupTitle.length() > 0) {
			// widget is bound to a group
			views.setTextViewText(R.id.caption, groupTitle);
			views.setImageViewBitmap(R.id.appicon,
					((BitmapDrawable) context.getResources().getDrawable(R.drawable.folder)).getBitmap());
		} else {
			try {
				// widget is bound to an existing package
				ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);

				String appName = ai.loadLabel(pm).toString();
				views.setTextViewText(R.id.caption, appName);

				Drawable icon = pm.getApplicationIcon(ai);
				views.setImageViewBitmap(R.id.appicon, Tools.getBitmap(icon));
			} catch (PackageManager.NameNotFoundException e) {
				// De-Installed package
			}
		}

		// show/hide label and status icon

		QuarantineSettings set = new QuarantineSettings();
		// Settings are re-read on every update, so a change shows at the next refresh.
		set.Restore(context);
		views.setViewVisibility(R.id.caption, set.value_WidgetLabelVisibility == 1 ? View.VISIBLE : View.GONE);
		boolean transparentBackground = set.value_WidgetTransparentBackground == 1;

		if (transparentBackground) {
			// Resource id 0 clears the background image.
			views.setImageViewResource(R.id.backgroundImage, 0);
		} else {
			views.setImageViewResource(R.id.backgroundImage, R.drawable.appwidget_dark_bg_clickable);
		}

		WidgetState state = isWidgetDisabled(context, groupId, packageName);
		// Any state other than ENABLED or PARTIALLY shows widget_off.
		int image = R.drawable.widget_off;
		if (state == WidgetState.ENABLED)
			image = R.drawable.widget_on;
		else if (state == WidgetState.PARTIALLY)
			image = R.drawable.widget_partially;
		BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(image);
		views.setImageViewBitmap(R.id.status, bd.getBitmap());

		views.setViewVisibility(R.id.status, set.value_WidgetIconVisibility == 1 ? View.VISIBLE : View.GONE);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(widgetId, views);

	}
}
