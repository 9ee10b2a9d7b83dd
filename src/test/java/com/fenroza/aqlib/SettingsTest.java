/*
 * Checks SettingsActivity's checkboxes, the receiver that reacts to package updates, and the
 * packages.xml edit that asks for a reboot. Each setting is a row holding its own CheckBox under
 * R.id.check. replaced() sends a package-replaced broadcast to the manifest's receiver and checks
 * that it raised both refresh flags. The test that redirects PackageConfiguration.PACKAGES_XML
 * puts it back in finally, because the field is static and other tests use it.
 */
package com.fenroza.aqlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Each row here is flipped once and must keep its flipped state in a newly built
	 * SettingsActivity. view_detectupdates is left out because it is checked on its own below.
	 */
	static final int[] VIEWS = { R.id.view_autoquarantineupdates, R.id.view_hidesystemservices, R.id.view_showdetails,
			R.id.view_widgetdirectlaunch, R.id.view_widgettransparentbackground, R.id.view_widgetlabelvisibility,
			R.id.view_widgeticonvisibility, R.id.view_widgetnotifications, R.id.view_widgetnotificationsactiveonly,
			R.id.view_forcelauncherrestart };

	@Before
	@After
	public void reset() {
		Phone.reset();
	}

	/**
	 * Every row uses the same child id, R.id.check, so the lookup goes through the row first.
	 */
	static CheckBox check(SettingsActivity settings, int viewId) {
		return (CheckBox) settings.findViewById(viewId).findViewById(R.id.check);
	}

	@Test
	public void everySettingIsSaved() {
		Phone.installExamples();
		Phone.installPro();
		Context app = Phone.context();
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		// The widget and notification 42 are set up first so the clicks below can be seen to
		// change them.
		int widgetId = shadowOf(widgets).createWidget(WidgetSmallProvider.class, R.layout.widget_small);
		WidgetNotification.fire(app, new ArrayList<String>(Arrays.asList(Phone.USER)), Freezer.ACTION_ENABLE);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(42));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		boolean[] before = new boolean[VIEWS.length];
		// Records each starting state before the click, so the later check holds whatever the
		// defaults are.
		for (int i = 0; i < VIEWS.length; i++) {
			before[i] = check(settings, VIEWS[i]).isChecked();
			check(settings, VIEWS[i]).performClick();
		}
		// After all the flips, the widget's caption is hidden and notification 42 is cancelled.
		assertEquals(View.GONE, shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.caption).getVisibility());
		assertNull(shadowOf(notifications).getNotification(42));

		// A new activity reads the saved values, so a flip kept only in the old activity's views
		// would fail here.
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		for (int i = 0; i < VIEWS.length; i++)
			assertEquals(!before[i], check(settings, VIEWS[i]).isChecked());

		ComponentName receiver = new ComponentName(app, PackageChangedReceiver.class);
		// Detect updates starts checked. Unchecking it disables PackageChangedReceiver's component
		// and greys out the auto-quarantine row; checking it again restores both.
		assertTrue(check(settings, R.id.view_detectupdates).isChecked());
		assertTrue(check(settings, R.id.view_autoquarantineupdates).isEnabled());
		check(settings, R.id.view_detectupdates).performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
		assertFalse(check(settings, R.id.view_autoquarantineupdates).isEnabled());
		check(settings, R.id.view_detectupdates).performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
		assertTrue(check(settings, R.id.view_autoquarantineupdates).isEnabled());
	}

	/** Delivers the system's broadcast for an updated package to the receiver that the manifest names for it */
	static void replaced(String packageName) throws Exception {
		// Clears both flags first, so the assertions below show that this broadcast set them.
		Helper.needRefreshApps(Phone.context(), false);
		Helper.needRefreshQuarantine(Phone.context(), false);
		Intent intent = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + packageName));
		List<ResolveInfo> receivers = Phone.context().getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one manifest receiver must answer ACTION_PACKAGE_REPLACED.
		assertEquals(1, receivers.size());
		Class<?> receiver = Class.forName(receivers.get(0).activityInfo.name);
		((BroadcastReceiver) receiver.newInstance()).onReceive(Phone.context(), intent);
		// Waits, then runs the main looper, so the receiver's follow-up work has finished before
		// the flags are read.
		Thread.sleep(200);
		Phone.idle();
		assertTrue(Helper.getNeedRefreshApps(Phone.context()));
		assertTrue(Helper.getNeedRefreshQuarantine(Phone.context()));
	}

	@Test
	public void updatedAppInQuarantineIsQuarantinedAgain() throws Exception {
		Phone.installExamples();
		File list = new File(Tools.getDefaultPath(Phone.context()), "quarantine");
		// The quarantine list holds one "name;package" line per app; here it holds only the user
		// example.
		Files.write(list.toPath(), ("User App;" + Phone.USER + "\n").getBytes());

		// Before auto-quarantine is turned on, an update of a quarantined app starts no service.
		replaced(Phone.USER);
		assertNull(shadowOf(Phone.context()).peekNextStartedService());

		QuarantineSettings settings = new QuarantineSettings();
		settings.Restore(Phone.context());
		settings.value_AutoQuarantineUpdates = 1;
		settings.Save(Phone.context());
		// The system example is not in the list, so its update starts nothing even with the
		// setting on.
		replaced(Phone.SYSTEM);
		assertNull(shadowOf(Phone.context()).peekNextStartedService());
		replaced(Phone.USER);
		// Now the update of the listed app leads Freezer to run pm disable-user on it.
		assertTrue(Phone.waitFor(() -> Phone.stubLog().contains("pm disable-user " + Phone.USER)));
	}

	@Test
	public void packageListFixAsksForAReboot() throws Exception {
		Phone.installExamples();
		// A temporary copy keeps the fixed path from being touched; PACKAGES_XML is pointed at it
		// for this test only.
		File packages = File.createTempFile("packages", ".xml");
		String others = "<package name=\"" + Phone.SYSTEM + "\" codePath=\"/system/app\" />\n";
		Files.write(packages.toPath(), ("<packages>\n<package name=\"" + Phone.USER + "\" codePath=\"/data/app\" enabled=\"1\" />\n"
				+ others + "</packages>\n").getBytes());
		PackageConfiguration.PACKAGES_XML = packages.getPath();
		try {
			Main main = MainTest.startMain();
			shadowOf(main).getNextStartedActivity();
			// LockTest.freeze locks the user example and returns Freezer's error code.
			assertEquals(Integer.valueOf(Freezer.ERROR_NONE), Integer.valueOf(LockTest.freeze(main, Phone.USER)));
			// The user entry's enabled value goes from 1 to 3 and now comes before codePath; the
			// system line is left exactly as written.
			assertEquals("<packages>\n<package name=\"" + Phone.USER + "\" enabled=\"3\" codePath=\"/data/app\" />\n"
					+ others + "</packages>\n", new String(Files.readAllBytes(packages.toPath())));
			assertTrue(Helper.getNeedReboot(main));

			// Even with ERROR_NONE, the error box is opened with action "reboot", and its OK
			// button leads to a reboot command in the log.
			Intent intent = LockTest.errorBox(main, Freezer.ERROR_NONE);
			assertEquals("reboot", intent.getStringExtra("action"));
			ErrorBoxActivity box = Robolectric.buildActivity(ErrorBoxActivity.class, intent).setup().get();
			box.findViewById(R.id.buttonOK).performClick();
			assertTrue(Phone.waitFor(() -> Phone.stubLog().contains("reboot ")));

			// The reboot-info menu item shows the reboot instructions in a dialog.
			shadowOf(main).clickMenuItem(R.id.rebootinfo);
			assertEquals(main.getString(R.string.rebootInstructions),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			// Restores the default path that other tests expect.
			PackageConfiguration.PACKAGES_XML = "/data/system/packages.xml";
			packages.delete();
		}
	}
}
