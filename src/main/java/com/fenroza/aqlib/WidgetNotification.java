/*
 * Keeps a short list of recently changed packages and shows it as one notification. The list holds
 * at most MAX_QUARANTINE_ITEMS names, stored in the slots "active0" to "active2" of a private
 * preferences file, and that stored list is the only state shared between calls. fire puts newly
 * changed packages at the front, update patches enabled flags and may drop disabled entries, and
 * removeInactive prunes disabled entries; each saves through updateActivePackages and then calls
 * refresh. refresh reloads the list, applies the given state change to matching entries, and
 * builds the notification. Its big view has up to three rows and "enable all"/"disable all"
 * buttons, whose intents go to WidgetNotificationReceiver or to an activity.
 */
package com.fenroza.aqlib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WidgetNotification {
	/**
	 * The same id is used for notify and cancel, and it is also the request code of both bulk
	 * toggle intents, so it never clashes with the row codes 0 to 2.
	 */
	private static final int NOTIFICATION_ID = 42;
	private static final String PREFS_NAME = "com.fenroza.appquarantine.notifications";
	/**
	 * Matches the three rows that updateItems fills.
	 */
	private static final int MAX_QUARANTINE_ITEMS = 3;

	/**
	 * Empty slots and uninstalled packages are skipped, so the list can be shorter than three;
	 * order is kept, and any gaps close at the next save.
	 */
	public static List<PackageInfo> getActivePackages(Context context) {
		List<PackageInfo> list = new ArrayList<PackageInfo>();
		PackageManager pm = context.getPackageManager();
		SharedPreferences prefs = context.getSharedPreferences(WidgetNotification.PREFS_NAME, Context.MODE_PRIVATE);
		for (int i = 0; i < MAX_QUARANTINE_ITEMS; i++) {
			String pn = prefs.getString("active" + i, "");
			if (!pn.isEmpty())
				try {
					PackageInfo pi = pm.getPackageInfo(pn, 0);
					list.add(pi);
				} catch (PackageManager.NameNotFoundException e) {
				}
		}
		return list;
	}

	/**
	 * All three slots are always written: a null or shorter list clears the rest, and entries past
	 * the third are ignored.
	 */
	public static void updateActivePackages(Context context, List<PackageInfo> list) {
		SharedPreferences.Editor editor = context.getSharedPreferences(WidgetNotification.PREFS_NAME, Context.MODE_PRIVATE).edit();
		for (int i = 0; i < MAX_QUARANTINE_ITEMS; i++) {
			if (list != null && list.size() > i) {
				editor.putString("active" + i, list.get(i).packageName);
			} else {
				editor.putString("active" + i, "");
			}
		}
		editor.commit();
	}

	private static class QuarantineItem {
		String name;
		BitmapDrawable icon;
		boolean enabled;
		PendingIntent toggleIntent;
		PendingIntent launchIntent;

		QuarantineItem(String name, BitmapDrawable icon, boolean enabled, PendingIntent toggleIntent,
				PendingIntent launchIntent) {
			this.name = name;
			this.icon = icon;
			this.enabled = enabled;
			this.toggleIntent = toggleIntent;
			this.launchIntent = launchIntent;
		}
	}

	private static class ActionItem {
		PendingIntent actionIntent;
		int icon;
		CharSequence title;

		ActionItem(PendingIntent actionIntent, int icon, CharSequence title) {
			this.actionIntent = actionIntent;
			this.icon = icon;
			this.title = title;
		}
	}

	private static void updateItem(RemoteViews view, List<QuarantineItem> items, int index, int iconResId,
			int textResId, int imageResId) {
		// Rows past the end of the list are hidden; with two items, row index 2 is set to GONE.
		boolean visible = (items.size() > index);

		view.setViewVisibility(iconResId, visible ? View.VISIBLE : View.GONE);
		view.setViewVisibility(textResId, visible ? View.VISIBLE : View.GONE);
		view.setViewVisibility(imageResId, visible ? View.VISIBLE : View.GONE);

		if (visible) {
			QuarantineItem item = items.get(index);
			view.setImageViewBitmap(iconResId, item.icon.getBitmap());
			view.setTextViewText(textResId, item.name);
			// Tapping the icon or the name launches the app, while tapping the status image
			// toggles it.
			view.setImageViewResource(imageResId, item.enabled ? R.drawable.widget_on : R.drawable.widget_off);
			view.setOnClickPendingIntent(iconResId, item.launchIntent);
			view.setOnClickPendingIntent(textResId, item.launchIntent);
			view.setOnClickPendingIntent(imageResId, item.toggleIntent);
		}
	}

	private static void updateItems(RemoteViews view, List<QuarantineItem> items) {
		updateItem(view, items, 0, R.id.imgIcon1, R.id.textName1, R.id.imgToggle1);
		updateItem(view, items, 1, R.id.imgIcon2, R.id.textName2, R.id.imgToggle2);
		updateItem(view, items, 2, R.id.imgIcon3, R.id.textName3, R.id.imgToggle3);
	}

	private static PendingIntent createLaunchIntent(Context context, int requestCode, boolean enabled,
			String packageName) {
		// A direct launch intent is used only when the package is enabled and Tools returns one;
		// otherwise WidgetNotificationLauncher is started with the package name.
		Intent intent = null;

		// case: package enabled and has launch Activity
		if (enabled)
			intent = Tools.getLaunchIntent(context, packageName);

		if (intent == null) {
			intent = new Intent(context, WidgetNotificationLauncher.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("packageName", packageName);
		}

		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		return pendingIntent;
	}

	private static PendingIntent createToggleIntent(Context context, int requestCode, boolean currentStatus,
			String packageName) {
		// enabled -> now intention to disable
		// disabled -> now intention to enable
		Intent intent = new Intent(context, WidgetNotificationReceiver.class);
		// The action is the opposite of the current status; packageName may be a semicolon-joined
		// list when this builds a bulk button.
		intent.setAction(currentStatus ? WidgetNotificationService.ACTION_DISABLE : WidgetNotificationService.ACTION_ENABLE);
		intent.putExtra("packageName", packageName);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	private static PendingIntent createDismissIntent(Context context) {
		Intent intent = new Intent(context, WidgetNotificationReceiver.class);
		intent.setAction(WidgetNotificationService.ACTION_DISMISS_ALL);
		// This fixed request code is distinct from the row codes and from NOTIFICATION_ID.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 666, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	/**
	 * Generate a remote button view for given ActionItem
	 * 
	 * An action without intent is shown as a tombstone button.
	 */
	private static RemoteViews generateActionButton(Context context, ActionItem action) {
		
		// An action with no intent gets the tombstone layout and no click handler.
		final boolean tombstone = (action.actionIntent == null);
        RemoteViews button = new RemoteViews(context.getPackageName(),
            tombstone ? R.layout.notification_action_tombstone : R.layout.notification_action );
        
        button.setTextViewCompoundDrawables(R.id.action0, action.icon, 0, 0, 0);
        button.setTextViewText(R.id.action0, action.title);
        if (!tombstone)
	        button.setOnClickPendingIntent(R.id.action0, action.actionIntent);        
        button.setContentDescription(R.id.action0, action.title);        

		return button;
	}

	/**
	 * Prepares for adding action buttons on a notification by configuring
	 * RemoteView to contain the action buttons.
	 */
	private static RemoteViews applyActions(Context context, List<ActionItem> actions, RemoteViews big,
			int layoutId) {

		// Limit the number of actions to the maximum number of action buttons
		// the layout supports
		int actionCount = actions.size();
		// With no actions the containers are left at their layout visibility; otherwise the
		// container is cleared first so its children are exactly the first three buttons.
		if (actionCount > 0) {
			big.setViewVisibility(R.id.actions, View.VISIBLE);
			big.setViewVisibility(R.id.action_divider, View.VISIBLE);

			if (actionCount > 3)
				actionCount = 3;
			big.removeAllViews(R.id.actions);

			for (int i = 0; i < actionCount; i++) {
				final RemoteViews button = generateActionButton(context, actions.get(i));
				big.addView(R.id.actions, button);
			}
		}

		return big;
	}

	/**
	 * The given packages were either enabled or disabled by the user. 
	 * 
	 * @param context
	 * @param packages
	 */
	public static void fire(Context context, List<String> packages, int state) {
		// load all active items into our local list
		List<PackageInfo> active = getActivePackages(context);

		// remove all new item(s) already existing in active list
		for (String pn : packages) {
			// Breaking right after the removal ends this inner for-each before its iterator can
			// throw ConcurrentModificationException.
			for (PackageInfo pi : active) {
				if (pi.packageName.equals(pn)) {
					active.remove(pi);
					break;
				}
			}
		}

		// now ensure there is enough space for new item(s)
		while ((active.size() + packages.size()) > MAX_QUARANTINE_ITEMS) {
			// Drops the oldest entries from the end of active first, and trims the caller's
			// packages list only once active is empty. With 3 active and 2 new, the last two
			// active go, leaving 1 + 2.
			if (!active.isEmpty())
				active.remove(active.size() - 1);
			else
				packages.remove(0);
		}

		PackageManager pm = context.getPackageManager();

		// add new items to active list
		for (int i = (packages.size() - 1); i >= 0; i--) {
			String pn = packages.get(i);
			try {
				PackageInfo pi = pm.getPackageInfo(pn, 0);
				if (active.size() < MAX_QUARANTINE_ITEMS)
					active.add(0, pi);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		// save to shared preferences
		WidgetNotification.updateActivePackages(context, active);

		// finally refresh and update the notification
		WidgetNotification.refresh(context, packages, state);
	}

	/**
	 * Update status of packages after enable or disable
	 * 
	 * @param context
	 * @param packageNames
	 * @param state
	 */
	public static void update(Context context, List<String> packageNames, int state) {
		// If nothing is stored, the method returns early and neither saves nor refreshes.
		List<PackageInfo> activePackages = getActivePackages(context);
		if (activePackages.isEmpty())
			return;

		QuarantineSettings s = new QuarantineSettings();

		s.Restore(context);

		boolean activeOnly = (s.value_WidgetNotificationsActiveOnly == 1);
		boolean changed = false;

		int i = 0;
		// An index loop lets entries be removed in place; i does not advance after a removal, so
		// the next entry is not skipped.
		while (i < activePackages.size()) {
			boolean remove = false;
			PackageInfo pi = activePackages.get(i);
			if (packageNames.contains(pi.packageName)) {
				if (state == Freezer.ACTION_DISABLE) {
					// Only package names are stored, so flags set here are lost. refresh re-reads
					// the list and reapplies the same state from packageNames.
					pi.applicationInfo.enabled = false;

					// case: active items only -> * now disabled: remove from list!
					if (activeOnly)
						remove = true;

				} else if (state == Freezer.ACTION_ENABLE) {
					pi.applicationInfo.enabled = true;
				}
			}

			if (remove) {
				changed = true;
				activePackages.remove(i);
			} else {
				// do not advance if element was removed
				i++;
			}
		}

		// save changes
		if (changed) {
			// The list is saved only when an entry was removed, since flag changes alone are never
			// stored.
			WidgetNotification.updateActivePackages(context, activePackages);
		}

		// update - just details, no full reload
		WidgetNotification.refresh(context, packageNames, state);
	}

	/**
	 * Remove all disabled packages from the active list and show the notification even if it is empty.
	 */
	public static void removeInactive(Context context) {
		List<PackageInfo> activePackages = getActivePackages(context);
		boolean changed = false;

		int i = 0;
		while (i < activePackages.size()) {
			PackageInfo pi = activePackages.get(i);
			if (!pi.applicationInfo.enabled) {
				changed = true;
				activePackages.remove(i);
			} else {
				// do not advance if element was removed
				i++;
			}
		}

		// save changes
		if (changed) {
			WidgetNotification.updateActivePackages(context, activePackages);
		}

		// force keeps the notification visible even when the list is now empty.
		WidgetNotification.refresh(context, null, 0, true);
	}

	public static void refresh(Context context) {
		// State 0 skips the state overlay in refresh.
		refresh(context, null, 0);
	}

	/**
	 * Update notifications but do not change actual package(s) getEnabledStatus()
	 */
	public static void refresh(Context context, List<String> packageNames, int state) {
		refresh(context, packageNames, state, false);
	}

	/**
	 * Update notifications; if force is set the notification is shown even
	 * when there are no active items.
	 * 
	 * @param context
	 * @param packageNames
	 * @param state
	 * @param force
	 */
	public static void refresh(Context context, List<String> packageNames, int state, boolean force) {
		List<PackageInfo> list = getActivePackages(context);

		QuarantineSettings qs = new QuarantineSettings();
		qs.Restore(context);
		boolean activeOnly = (qs.value_WidgetNotificationsActiveOnly == 1);

		// corner case: get rid of notification if all items disabled
		if (!force && activeOnly && list.isEmpty()) {
			// In active-only mode an empty list removes the notification unless force is set.
			cancel(context);
			return;
		}

		// Applies the reported change on top of the flags just read, for packages in packageNames
		// only.
		if (packageNames != null && state > 0) {
			for (PackageInfo pi : list) {
				if (packageNames.contains(pi.packageName)) {
					if (state == Freezer.ACTION_ENABLE) {
						pi.applicationInfo.enabled = true;
					} else if (state == Freezer.ACTION_DISABLE) {
						pi.applicationInfo.enabled = false;
					}
				}
			}
		}

		BitmapDrawable icon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.icon);

		// count each unfrozen App
		int total = list.size();
		// Counts enabled entries only, and that count is used both as the plural quantity and as
		// the format argument: 3 stored with 1 enabled gives the singular text.
		int visible = 0;

		for (PackageInfo pi : list)
			if (pi.applicationInfo.enabled)
				visible++;

		String desc = context.getResources().getQuantityString(R.plurals.active_apps, visible, visible);

		Notification.Builder notificationBuilder = new Notification.Builder(context)
				.setContentTitle(context.getString(R.string.app_name)).setContentText(desc)
				.setSmallIcon(R.drawable.notification_icon_small).setLargeIcon(icon.getBitmap()).setTicker(desc)
				.setWhen(Calendar.getInstance().getTimeInMillis()).setDeleteIntent(createDismissIntent(context));

		// Big text is used only when the list is empty; otherwise the custom big view set below
		// takes its place.
		if (total < 1)
			notificationBuilder.setStyle(
					new Notification.BigTextStyle().bigText(context.getString(R.string.no_active_apps)));

		// bigContentView and priority are set on the built object, after build().
		Notification notification = notificationBuilder.build();

		if (!list.isEmpty()) {
			List<QuarantineItem> items = new ArrayList<QuarantineItem>();
			PackageManager pm = context.getPackageManager();

			// semicolon separated list of packages affected by this notification
			// will be used for "disable all" or "enable all" intent
			String allPackageNames = "";

			// The row index is the request code for both intents; the toggle intent is a broadcast
			// and the launch intent is an activity, so they do not collide.
			for (int i = 0; i < list.size(); i++) {
				PackageInfo pi = list.get(i);
				items.add(new QuarantineItem(pi.applicationInfo.loadLabel(pm).toString(),
						new BitmapDrawable(context.getResources(), Tools.getBitmap(pi.applicationInfo.loadIcon(pm))), pi.applicationInfo.enabled,
						createToggleIntent(context, i, pi.applicationInfo.enabled, pi.packageName),
						createLaunchIntent(context, i, pi.applicationInfo.enabled, pi.packageName)));

				// Example: rows a and b give "a;b".
				if (!allPackageNames.isEmpty()) {
					allPackageNames += ";";
				}
				allPackageNames += pi.packageName;
			}

			// action buttons
			List<ActionItem> actionButtons = new ArrayList<ActionItem>();

			// "Enable all" is left out in active-only mode, while "disable all" is always added.
			// The two share a request code but have different actions, so they stay separate
			// PendingIntents.
			if (!activeOnly) {
				PendingIntent enable = createToggleIntent(context, WidgetNotification.NOTIFICATION_ID, false,
						allPackageNames);
				actionButtons.add(
						new ActionItem(enable, R.drawable.notification_enable_all, context.getString(R.string.enableAll)));
			}

			PendingIntent disable = createToggleIntent(context, WidgetNotification.NOTIFICATION_ID, true, allPackageNames);
			actionButtons
					.add(new ActionItem(disable, R.drawable.notification_disable_all, context.getString(R.string.disableAll)));

			notification.bigContentView = new RemoteViews(context.getPackageName(), R.layout.widget_notification);
			notification.bigContentView.setTextViewText(R.id.text, desc);
			updateItems(notification.bigContentView, items);
			applyActions(context, actionButtons, notification.bigContentView, R.id.actions);
			// High priority is set only when rows are shown.
			notification.priority = Notification.PRIORITY_HIGH;
		}

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reusing the fixed id replaces any notification already shown.
		notificationManager.notify(WidgetNotification.NOTIFICATION_ID, notification);
	}

	public static void cancel(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(WidgetNotification.NOTIFICATION_ID);
	}

	/**
	 * Clears the list of active packages.
	 */
	public static void dismiss(Context context) {
		// Clears every slot but leaves any shown notification unchanged.
		updateActivePackages(context, null);
	}

	public static boolean isFeatureAvailable(Context context) {
		boolean isPaid = (((AQApplication) context.getApplicationContext()).getVersion() == AQApplication.Version.Paid);
		Integer osVersion = Build.VERSION.SDK_INT;
		// Notification.Builder.build() and the bigContentView field need API level 16.
		return isPaid && osVersion >= 16;
	}

}
