/*
 * Checks that Main, started from its package's launcher intent with the example apps installed,
 * shows an Apps tab and a Quarantine tab, and that each tab's fragment lists the right apps.
 * Phone.reset runs before and after each test, so the command log and the app's files on disk do
 * not carry over from one test to the next.
 */
package com.fenroza.aqlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Before
	@After
	public void reset() {
		Phone.reset();
	}

	/**
	 * Other tests reuse this helper. It builds Main from the intent the package manager returns as
	 * the launcher entry.
	 */
	static Main startMain() {
		Intent launcher = Phone.context().getPackageManager().getLaunchIntentForPackage(Phone.context().getPackageName());
		final Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
		// Runs the looper and started services until the lock fragment's background load ends;
		// without this wait, m_Entries could still be empty when read.
		Phone.waitFor(() -> !main.mLockFragment.isBusy);
		return main;
	}

	@Test
	public void startShowsAppsAndQuarantineTabs() {
		Phone.installExamples();
		final Main main = startMain();

		assertEquals(2, main.getSupportActionBar().getTabCount());
		assertEquals("Apps", main.getSupportActionBar().getTabAt(0).getText());
		assertEquals("Quarantine", main.getSupportActionBar().getTabAt(1).getText());
		assertEquals(main.mLockFragment, main.getSupportFragmentManager().findFragmentByTag("3"));
		// The Apps tab lists the two enabled examples in this order; the disabled example is
		// absent.
		assertEquals(Arrays.asList("System App", "User App"), Phone.names(main.mLockFragment.m_Entries));

		main.getSupportActionBar().getTabAt(1).select();
		// waitFor gives up after 300 rounds and returns false, which assertTrue turns into a
		// failure instead of a hang.
		assertTrue(Phone.waitFor(() -> main.mUnlockFragment.m_Entries.size() > 0));
		assertEquals(main.mUnlockFragment, main.getSupportFragmentManager().findFragmentByTag("4"));
		assertEquals(Arrays.asList("Disabled App"), Phone.names(main.mUnlockFragment.m_Entries));
	}
}
