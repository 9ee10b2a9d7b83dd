/*
 * Checks the small widget: placing it through its configure screen, the caption and status image
 * it shows, what a tap does with and without direct launch, and the notification of apps a widget
 * toggled. Commands that Freezer runs are read back from Phone.stubLog. pm(n) picks out the
 * command of the n-th freeze, so the number of freezes before each call must match the order in
 * the test.
 */
package com.fenroza.aqlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	@Before
	@After
	public void reset() {
		Phone.reset();
	}

	static AppWidgetManager widgets() {
		return AppWidgetManager.getInstance(Phone.context());
	}

	/** Places a widget as a launcher does and picks the app in its configure screen */
	static int placeWidget(String name) {
		// Robolectric creates the widget id and its view as a launcher would; the configure screen
		// is then opened for that id.
		int id = shadowOf(widgets()).createWidget(WidgetSmallProvider.class, R.layout.widget_small);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		final WidgetSmallConfigure configure = Robolectric.buildActivity(WidgetSmallConfigure.class, intent).setup().get();
		// Waits for the configure screen's app list to load before reading it.
		assertTrue(Phone.waitFor(() -> !configure.isBusy));
		ListView list = GroupsTest.list(configure, R.id.listApps);
		ArrayList<String> names = new ArrayList<String>();
		// Names come from the adapter, and the row at the matching index is clicked. getChildAt
		// only counts rows that are laid out, so the wanted app must be among the visible rows.
		for (int i = 0; i < list.getCount(); i++)
			names.add(((MyAppListEntry) list.getItemAtPosition(i)).Name);
		list.getChildAt(names.indexOf(name)).findViewById(R.id.textName).performClick();
		// The configure screen must finish with RESULT_OK and return the same widget id it was
		// given.
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		return id;
	}

	static View widget(int id) {
		return shadowOf(widgets()).getViewFor(id);
	}

	static Bitmap status(int id) {
		// Casts the status image to BitmapDrawable so its pixels can be compared with the
		// widget_on and widget_off resources through sameAs.
		return ((BitmapDrawable) ((ImageView) widget(id).findViewById(R.id.status)).getDrawable()).getBitmap();
	}

	static Bitmap resource(int drawable) {
		return ((BitmapDrawable) Phone.context().getResources().getDrawable(drawable)).getBitmap();
	}

	/** Gives the app an adaptive icon, as current phones have */
	static void adaptiveIcon(String packageName) {
		// Phone.install gives every app a bitmap icon; this replaces it with a 108 by 108
		// foreground on a white background. Both icon lookups are set, so either one returns the
		// adaptive icon.
		Bitmap foreground = Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888);
		Drawable icon = new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), new BitmapDrawable(Phone.context().getResources(), foreground));
		shadowOf(Phone.context().getPackageManager()).setApplicationIcon(packageName, icon);
		shadowOf(Phone.context().getPackageManager()).setUnbadgedApplicationIcon(packageName, icon);
	}

	@Test
	public void widgetIsConfiguredAndTapped() {
		Phone.installExamples();
		Phone.installPro();
		adaptiveIcon(Phone.USER);
		// A group named Games holding the user example, placed as a widget further down.
		GroupsTest.makeGroup("Games", Phone.USER);
		final int user = placeWidget("User App");
		assertEquals("User App", ((TextView) widget(user).findViewById(R.id.caption)).getText().toString());
		// The enabled user app shows widget_on; the disabled app shows widget_off.
		assertTrue(status(user).sameAs(resource(R.drawable.widget_on)));
		int disabled = placeWidget("Disabled App");
		assertTrue(status(disabled).sameAs(resource(R.drawable.widget_off)));

		// direct launch: tapping locks an enabled app, unlocks and launches a disabled one
		widget(user).findViewById(R.id.appicon).performClick();
		assertTrue(Phone.waitFor(() -> Phone.stubLog().contains("pm disable-user " + Phone.USER)));
		// Tapping the caption of the disabled app's widget enables it with pm enable, then
		// launches it.
		widget(disabled).findViewById(R.id.caption).performClick();
		assertTrue(Phone.waitFor(() -> shadowOf(Phone.context()).peekNextStartedActivity() != null));
		assertTrue(Phone.stubLog().contains("pm enable " + Phone.DISABLED));
		Intent launched = shadowOf(Phone.context()).getNextStartedActivity();
		// The launch goes to the activity Phone.install registered for the disabled example.
		assertEquals(Phone.DISABLED, launched.getComponent().getPackageName());

		// without direct launch the toggle screen opens
		QuarantineSettings settings = new QuarantineSettings();
		settings.Restore(Phone.context());
		// Turns direct launch off, so the same tap now opens WidgetSmallActivity instead of
		// locking the app.
		settings.value_WidgetDirectLaunch = 0;
		settings.Save(Phone.context());
		widget(user).findViewById(R.id.appicon).performClick();
		Phone.waitFor(() -> shadowOf(Phone.context()).peekNextStartedActivity() != null);
		Intent toggle = shadowOf(Phone.context()).getNextStartedActivity();
		assertEquals(WidgetSmallActivity.class.getName(), toggle.getComponent().getClassName());
		WidgetSmallActivity screen = Robolectric.buildActivity(WidgetSmallActivity.class, toggle).setup().get();
		assertEquals("User App", ((TextView) screen.findViewById(R.id.textName)).getText().toString());

		// A widget placed for a group opens WidgetGroupActivity when tapped.
		int group = placeWidget("Games");
		assertEquals("Games", ((TextView) widget(group).findViewById(R.id.caption)).getText().toString());
		widget(group).findViewById(R.id.appicon).performClick();
		Phone.waitFor(() -> shadowOf(Phone.context()).peekNextStartedActivity() != null);
		assertEquals(WidgetGroupActivity.class.getName(), shadowOf(Phone.context()).getNextStartedActivity().getComponent().getClassName());

		SharedPreferences prefs = Phone.context().getSharedPreferences("com.fenroza.appquarantine.widgets", 0);
		// The widget's setup is stored in preferences under its id as text; the delete broadcast
		// removes that entry.
		assertTrue(prefs.contains("" + user));
		Phone.context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setClass(Phone.context(), WidgetSmallProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, user));
		Phone.idle();
		assertFalse(prefs.contains("" + user));
	}

	/** The notification of recently toggled apps as the user sees it, or null */
	static View notification() {
		NotificationManager manager = (NotificationManager) Phone.context().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(42);
		// Inflates the expanded view into a throwaway FrameLayout so its views can be found and
		// clicked; returns null while notification 42 is not posted.
		return notification == null ? null : notification.bigContentView.apply(Phone.context(), new FrameLayout(Phone.context()));
	}

	static Button action(String title) {
		// Returns the action button whose text matches, or null if none does; it throws
		// NullPointerException when no notification is posted.
		ViewGroup actions = (ViewGroup) notification().findViewById(R.id.actions);
		for (int i = 0; i < actions.getChildCount(); i++) {
			if (((Button) actions.getChildAt(i)).getText().toString().equals(title))
				return (Button) actions.getChildAt(i);
		}
		return null;
	}

	/** The pm command of the given freeze (each asks su twice, then runs pm) */
	static String pm(int freeze) {
		// Each freeze writes three lines: two su calls, then pm. So freeze n's command sits at
		// index 3n-1; for example, freeze 2 is at index 5. It first waits until at least 3n lines
		// exist.
		assertTrue(Phone.waitFor(() -> Phone.stubLog().size() >= 3 * freeze));
		return Phone.stubLog().get(3 * freeze - 1);
	}

	@Test
	public void notificationListsTheAppsAWidgetToggled() throws Exception {
		Phone.installExamples();
		Phone.installPro();
		adaptiveIcon(Phone.DISABLED);
		int widget = placeWidget("Disabled App");
		// The tap on the disabled app's widget is freeze 1 and enables that app.
		widget(widget).findViewById(R.id.appicon).performClick();
		assertEquals("pm enable " + Phone.DISABLED, pm(1));
		assertEquals("Disabled App", ((TextView) notification().findViewById(R.id.textName1)).getText().toString());
		assertEquals(View.GONE, notification().findViewById(R.id.textName2).getVisibility());
		// With only one app in the notification, there is no "Enable all" action.
		assertNull(action("Enable all"));

		// active apps only: locking it from the notification drops it
		notification().findViewById(R.id.imgToggle1).performClick();
		assertEquals("pm disable-user " + Phone.DISABLED, pm(2));
		// The locked app was the only entry, so the notification is gone.
		assertNull(notification());

		QuarantineSettings settings = new QuarantineSettings();
		settings.Restore(Phone.context());
		// Inactive apps are now kept in the notification too, so it survives the "Disable all"
		// below.
		settings.value_WidgetNotificationsActiveOnly = 0;
		settings.Save(Phone.context());
		widget(widget).findViewById(R.id.appicon).performClick();
		assertEquals("pm enable " + Phone.DISABLED, pm(3));

		action("Disable all").performClick();
		assertEquals("pm disable-user " + Phone.DISABLED, pm(4));
		notification().findViewById(R.id.textName1).performClick();
		// Tapping an app's name opens WidgetNotificationLauncher, which enables the app (freeze 5)
		// and then launches it.
		Intent launcher = shadowOf(Phone.context()).getNextStartedActivity();
		assertEquals(WidgetNotificationLauncher.class.getName(), launcher.getComponent().getClassName());
		// Clears recorded starts, so the later peek sees only the launch of the disabled app.
		shadowOf(Phone.context()).clearNextStartedActivities();
		Robolectric.buildActivity(WidgetNotificationLauncher.class, launcher).setup();
		assertEquals("pm enable " + Phone.DISABLED, pm(5));
		assertTrue(Phone.waitFor(() -> shadowOf(Phone.context()).peekNextStartedActivity() != null));
		assertEquals(Phone.DISABLED, shadowOf(Phone.context()).getNextStartedActivity().getComponent().getPackageName());
		action("Enable all").performClick();
		assertEquals("pm enable " + Phone.DISABLED, pm(6));

		NotificationManager manager = (NotificationManager) Phone.context().getSystemService(Context.NOTIFICATION_SERVICE);
		// Sending the delete intent, as swiping the notification away would, empties the list of
		// active packages.
		shadowOf(manager).getNotification(42).deleteIntent.send();
		assertTrue(Phone.waitFor(() -> WidgetNotification.getActivePackages(Phone.context()).isEmpty()));
	}
}
