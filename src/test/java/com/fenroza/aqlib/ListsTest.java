/*
 * Checks the lists in Main: filtering and refreshing the apps tab, the details screen, which list
 * PackageCache puts each app in, and group folders among the apps. The helper name() reads a row's
 * textName by child position. chooseFilter picks an entry in the filter dialog and then waits for
 * mLockFragment to stop being busy, so m_Entries is read only after the list has been reloaded.
 * Each test installs its own example apps after the reset.
 */
package com.fenroza.aqlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	@Before
	@After
	public void reset() {
		Phone.reset();
	}

	static TextView name(Main main, int listId, int row) {
		return (TextView) ((ListView) main.findViewById(listId)).getChildAt(row).findViewById(R.id.textName);
	}

	/**
	 * The dialog item is chosen by position. If waitFor gives up, the assertions that follow fail
	 * on the old entries rather than here.
	 */
	static void chooseFilter(final Main main, int item) {
		shadowOf(main).clickMenuItem(R.id.filter);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Phone.waitFor(() -> !main.mLockFragment.isBusy);
	}

	@Test
	public void appsTabIsFilteredAndRefreshed() {
		Phone.installExamples();
		final Main main = MainTest.startMain();
		assertEquals(Color.RED, name(main, R.id.listApps, 0).getCurrentTextColor());
		assertEquals(Color.WHITE, name(main, R.id.listApps, 1).getCurrentTextColor());

		// Filter item 1 leaves only the system app, and item 2 leaves only the user app.
		chooseFilter(main, 1);
		assertEquals(Arrays.asList("System App"), Phone.names(main.mLockFragment.m_Entries));
		chooseFilter(main, 2);
		assertEquals(Arrays.asList("User App"), Phone.names(main.mLockFragment.m_Entries));

		// the filter is kept in the settings file
		final Main again = MainTest.startMain();
		assertEquals(Arrays.asList("User App"), Phone.names(again.mLockFragment.m_Entries));

		// An app installed after the lists were loaded appears only after a refresh. The test
		// polls because the reload is asynchronous, and the entries come back sorted by name.
		Phone.install("com.example.new", "New App", false, true);
		shadowOf(again).clickMenuItem(R.id.refresh);
		assertTrue(Phone.waitFor(() -> again.mLockFragment.m_Entries.size() == 2));
		assertEquals(Arrays.asList("New App", "User App"), Phone.names(again.mLockFragment.m_Entries));
	}

	@Test
	public void tappingAnAppShowsItsDetails() {
		Phone.installExamples();
		Main main = MainTest.startMain();
		// Clicking a name opens the details screen for that row's package, passed in the
		// packageName extra.
		name(main, R.id.listApps, 1).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Phone.USER, intent.getStringExtra("packageName"));

		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
		Phone.idle();
		assertEquals(Phone.USER, ((TextView) details.findViewById(R.id.valuePackageName)).getText().toString());
		assertEquals("data", ((TextView) details.findViewById(R.id.valuePartition)).getText().toString());
		assertEquals("1.2", ((TextView) details.findViewById(R.id.valueAppVersion)).getText().toString());
		assertFalse(((TextView) details.findViewById(R.id.valueLastUpdateTime)).getText().toString().isEmpty());

		// The appinfo item opens the system settings page for the package, and the playstore item
		// opens a market URI for it.
		shadowOf(details).clickMenuItem(R.id.appinfo);
		intent = shadowOf(details).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		assertEquals("package:" + Phone.USER, intent.getDataString());
		shadowOf(details).clickMenuItem(R.id.playstore);
		assertEquals("market://details?id=" + Phone.USER, shadowOf(details).getNextStartedActivity().getDataString());
	}

	/**
	 * List 3 is loaded with system apps shown, and list 4 with installed apps hidden and locked
	 * apps shown. Both are read through cache.getEntries.
	 */
	@Test
	public void eachAppGoesInItsList() {
		Phone.installExamples();
		Phone.install("com.example.service", "Service", false, false);
		Phone.install("eu.chainfire.supersu", "SuperSU", false, true);
		PackageCache cache = new PackageCache(Phone.context());
		JobSettings all = new JobSettings();
		all.HideSystemApps = false;
		JobSettings quarantine = new JobSettings();
		quarantine.HideLockedApps = false;
		quarantine.HideInstalledApps = true;

		// system services are hidden by default, never the app itself nor the superuser app
		cache.reload(3, all, 0);
		assertEquals(Arrays.asList("System App", "User App"), Phone.names(cache.getEntries(3, 0)));
		// Of the example apps, only Disabled App is left in list 4.
		cache.reload(4, quarantine, 0);
		assertEquals(Arrays.asList("Disabled App"), Phone.names(cache.getEntries(4, 0)));

		// The cache reads the saved QuarantineSettings on each reload. Saving
		// value_HideSystemServices as 0 is enough for the next reload to list Service.
		QuarantineSettings settings = new QuarantineSettings();
		settings.Restore(Phone.context());
		settings.value_HideSystemServices = 0;
		settings.Save(Phone.context());
		cache.reload(3, all, 0);
		assertEquals(Arrays.asList("Service", "System App", "User App"), Phone.names(cache.getEntries(3, 0)));
		// A default JobSettings hides System App but not Service, so the two settings act on their
		// own.
		cache.reload(3, new JobSettings(), 0);
		assertEquals(Arrays.asList("Service", "User App"), Phone.names(cache.getEntries(3, 0)));
	}

	/**
	 * A group shows as a folder row above the apps in both tabs. Opening it shows only the members
	 * that belong in that tab. Locking the folder row runs pm for every member, including a member
	 * that is already disabled.
	 */
	@Test
	public void groupFolderOpensAndLocksItsApps() throws Exception {
		Phone.installExamples();
		Phone.installPro();
		GroupsDatabase db = new GroupsDatabase(Phone.context());
		db.open(true);
		long id = db.addGroup("Games");
		db.addApp(id, Phone.USER);
		db.addApp(id, Phone.DISABLED);
		db.close();

		final Main main = MainTest.startMain();
		assertEquals(Arrays.asList("Games", "System App", "User App"), Phone.names(main.mLockFragment.m_Entries));
		name(main, R.id.listApps, 0).performClick();
		// The folder loads asynchronously, so the test waits for entries and for isBusy to clear
		// together.
		assertTrue(Phone.waitFor(() -> main.mGroupViewFragment.m_Entries.size() > 0 && !main.mGroupViewFragment.isBusy));
		assertEquals(Arrays.asList("User App"), Phone.names(main.mGroupViewFragment.m_Entries));
		assertEquals("Games", main.getSupportActionBar().getTitle());
		// Inside a folder the tabs give way to standard navigation, titled with the group name.
		// Pressing back restores the tabs.
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, main.getSupportActionBar().getNavigationMode());

		shadowOf(main).clickMenuItem(R.id.edit);
		// The edit item passes the group by its title, not by its id.
		assertEquals("Games", shadowOf(main).getNextStartedActivity().getStringExtra("groupTitle"));

		main.onBackPressed();
		Phone.waitFor(() -> !main.mLockFragment.isBusy);
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, main.getSupportActionBar().getNavigationMode());
		main.getSupportActionBar().getTabAt(1).select();
		assertTrue(Phone.waitFor(() -> main.mUnlockFragment.m_Entries.size() > 0));
		assertEquals(Arrays.asList("Games", "Disabled App"), Phone.names(main.mUnlockFragment.m_Entries));

		main.getSupportActionBar().getTabAt(0).select();
		Phone.waitFor(() -> !main.mLockFragment.isBusy);
		ActionMode mode = LockTest.check(main, R.id.listApps, 0);
		LockTest.click(main, mode, R.id.lock);
		assertTrue(Phone.waitFor(() -> Phone.stubLog().size() == 4));
		assertTrue(Phone.stubLog().containsAll(Arrays.asList("pm disable-user " + Phone.USER, "pm disable-user " + Phone.DISABLED)));
	}
}
