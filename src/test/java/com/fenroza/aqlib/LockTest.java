/*
 * Tests freezing and unfreezing through Main's action mode, restoring the quarantine list kept in
 * external storage, and the error box that Freezer.handleErrorMessage opens for each failure.
 * Helpers read private fields by reflection so the tests can drive the action mode as a tap does.
 * freeze() blocks until Freezer's listener reports a code, and errorBox() checks that the error
 * screen was started. The tests read the commands sent as Phone.stubLog(). A file in
 * Phone.stubDir() changes how su answers, and each test deletes any file it creates.
 */
package com.fenroza.aqlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.fenroza.adbtoggle.accesslib.AdbToggleAccess;
import com.fenroza.wizardbuilder.WizardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
	@Before
	@After
	public void reset() {
		Phone.reset();
	}

	/**
	 * getDeclaredField looks only at the object's own class, not its superclasses, so the field
	 * must be declared by that exact class or NoSuchFieldException is thrown.
	 */
	static Object field(Object object, String name) throws Exception {
		Field f = object.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(object);
	}

	/** Checks the rows of the given list as a user does and returns the action mode */
	static ActionMode check(Main main, int listId, int... rows) throws Exception {
		ListView list = (ListView) main.findViewById(listId);
		for (int row : rows)
			((CheckBox) list.getChildAt(row).findViewById(R.id.checkEnabled)).performClick();
		// Read after the clicks, because the first checked box is what starts the action mode.
		return (ActionMode) field(main, "mActionMode");
	}

	/** Selects the action mode's item as a user does */
	static void click(Activity activity, ActionMode mode, int itemId) throws Exception {
		// The callback is called directly with an item from the mode's own menu. A hidden item is
		// therefore still selected, so tests assert visibility on their own.
		ActionMode.Callback callback = (ActionMode.Callback) field(activity, "mActionModeCallback");
		callback.onActionItemClicked(mode, mode.getMenu().findItem(itemId));
	}

	@Test
	public void lockRunsPmDisableUserForTheCheckedApps() throws Exception {
		Phone.installExamples();
		final Main main = MainTest.startMain();

		ActionMode mode = check(main, R.id.listApps, 0, 1);
		// The title counts the checked rows.
		assertEquals("2 apps", mode.getTitle());
		assertTrue(mode.getMenu().findItem(R.id.lock).isVisible());
		// Only the quarantine flag is cleared first; the check after locking accepts either of the
		// two refresh flags.
		Helper.needRefreshQuarantine(main, false);
		click(main, mode, R.id.lock);

		assertTrue(Phone.waitFor(() -> main.mLockFragment.m_Entries.isEmpty()));
		assertTrue(Phone.stubLog().contains("pm disable-user " + Phone.SYSTEM));
		assertTrue(Phone.stubLog().contains("pm disable-user " + Phone.USER));
		assertTrue(Helper.getNeedRefreshApps(main) || Helper.getNeedRefreshQuarantine(main));
		// The quarantine file keeps one "name;package" line per app. It keeps Disabled App, which
		// was already frozen, next to the two apps just locked.
		File list = new File(Tools.getDefaultPath(main), "quarantine");
		assertTrue(Files.readAllLines(list.toPath()).containsAll(Arrays.asList("Disabled App;" + Phone.DISABLED,
				"System App;" + Phone.SYSTEM, "User App;" + Phone.USER)));
	}

	@Test
	public void unlockRunsPmEnableForTheCheckedApps() throws Exception {
		Phone.installExamples();
		final Main main = MainTest.startMain();
		main.getSupportActionBar().getTabAt(1).select();
		assertTrue(Phone.waitFor(() -> main.mUnlockFragment.m_Entries.size() == 1));

		ActionMode mode = check(main, R.id.listQuarantine, 0);
		assertEquals("1 app", mode.getTitle());
		assertTrue(mode.getMenu().findItem(R.id.unlock).isVisible());
		assertFalse(mode.getMenu().findItem(R.id.lock).isVisible());
		click(main, mode, R.id.unlock);

		assertTrue(Phone.waitFor(() -> main.mUnlockFragment.m_Entries.isEmpty()));
		assertTrue(Phone.stubLog().contains("pm enable " + Phone.DISABLED));
	}

	/**
	 * With the local quarantine list empty and an external copy present, Main finishes at once and
	 * hands over to QuarantineRestore.
	 */
	@Test
	public void restoreFreezesTheListedAppsOrRebuildsTheLocalList() throws Exception {
		Phone.installExamples();
		Application app = Phone.context();
		assertTrue(new Quarantine().getPackages(app).isEmpty());
		File external = new File(app.getExternalFilesDir(null), "quarantine");
		Files.write(external.toPath(), ("User App;" + Phone.USER + "\n").getBytes());

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertTrue(main.isFinishing());
		Intent restore = shadowOf(Phone.context()).getNextStartedActivity();
		assertEquals(QuarantineRestore.class.getName(), restore.getComponent().getClassName());

		final QuarantineRestore yes = Robolectric.buildActivity(QuarantineRestore.class, restore).setup().get();
		yes.findViewById(R.id.buttonYes).performClick();
		assertTrue(Phone.waitFor(() -> yes.isFinishing()));
		// The exact log after "yes": two su entries and then one pm line, for the one app in the
		// external file.
		assertEquals(Arrays.asList("su", "su", "pm disable-user " + Phone.USER), Phone.stubLog());
		assertEquals(Main.class.getName(), shadowOf(yes).getNextStartedActivity().getComponent().getClassName());

		// The reset empties the log. The same restore intent is reused for the "no" case.
		Phone.reset();
		QuarantineRestore no = Robolectric.buildActivity(QuarantineRestore.class, restore).setup().get();
		no.findViewById(R.id.buttonNo).performClick();
		// Answering no still rebuilds the local list from the external copy. It runs no command,
		// and it opens Main with NoAutoQuarantine set.
		assertTrue(new File(Tools.getDefaultPath(app), "quarantine").isFile());
		assertTrue(shadowOf(no).getNextStartedActivity().getBooleanExtra("NoAutoQuarantine", false));
		assertTrue(Phone.stubLog().isEmpty());
	}

	static int freeze(Context context, String... packages) {
		// A one-slot array lets the anonymous listener store the code. -1 means no answer yet, and
		// waitFor stops on any code of 0 or more.
		final int[] result = { -1 };
		Freezer.work(context, new ArrayList<String>(Arrays.asList(packages)), Freezer.ACTION_DISABLE, 0,
				new Freezer.FreezerListener() {
					public void OnFinished(int errorCode) {
						result[0] = errorCode;
					}

					public void OnWrongPassword() {
					}
				});
		// If no answer arrives within waitFor, the test fails here instead of returning -1.
		assertTrue(Phone.waitFor(() -> result[0] >= 0));
		return result[0];
	}

	/** The error box that Freezer opens for the error code */
	static Intent errorBox(Activity activity, int errorCode) {
		// handleErrorMessage must return true for the code, which shows it opened a box.
		assertTrue(Freezer.handleErrorMessage(activity, errorCode, true));
		Intent box = shadowOf(activity).getNextStartedActivity();
		assertEquals(ErrorBoxActivity.class.getName(), box.getComponent().getClassName());
		return box;
	}

	@Test
	public void failuresOpenTheirErrorBoxes() throws Exception {
		Phone.installExamples();
		Main main = MainTest.startMain();
		Application app = Phone.context();

		// the user refuses root
		new File(Phone.stubDir(), "su-deny").createNewFile();
		assertEquals(Freezer.ERROR_ROOT_ACCESS, freeze(main, Phone.USER));
		assertEquals(R.string.errorRootFailed, errorBox(main, Freezer.ERROR_ROOT_ACCESS).getIntExtra("errorStringId", 0));
		new File(Phone.stubDir(), "su-deny").delete();

		// pm answers with a line that is not its confirmation: the box offers to send a log
		assertEquals(Freezer.ERROR_SHELL_EXECUTE, freeze(main, "bad name", Phone.USER));
		Intent intent = errorBox(main, Freezer.ERROR_SHELL_EXECUTE);
		assertEquals(R.string.errorRootAccess, intent.getIntExtra("errorStringId", 0));
		ErrorBoxActivity box = Robolectric.buildActivity(ErrorBoxActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, box.findViewById(R.id.buttonCancel).getVisibility());
		// OK opens a share chooser whose text holds the process list and the failed package.
		box.findViewById(R.id.buttonOK).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String report = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(report.contains("Running processes:"));
		assertTrue(report.contains(Phone.USER));

		// USB debugging off and no ADB Toggle: the box has a help button that shows the ADB wizard
		Phone.setUsbDebugging(false);
		// The help button appears for this code only while ADB Toggle is not installed. The case
		// after this installs it and expects a different code.
		assertEquals(Freezer.ERROR_USB_DEBUGGING, freeze(main, Phone.USER));
		intent = errorBox(main, Freezer.ERROR_USB_DEBUGGING);
		box = Robolectric.buildActivity(ErrorBoxActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, box.findViewById(R.id.buttonHelp).getVisibility());
		box.findViewById(R.id.buttonHelp).performClick();
		assertTrue(box.isFinishing());
		assertEquals(WizardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// ADB Toggle installed: it is asked to switch USB debugging on, and off again afterwards
		Phone.install(AdbToggleAccess.PACKAGE_NAME, "ADB Toggle", false, false);
		final ArrayList<String> requests = new ArrayList<String>();
		final boolean[] accept = { false };
		// The receiver records each action it gets and answers with RESULT_OK or RESULT_CANCELED,
		// depending on accept. A refusal gives ERROR_ADB_TOGGLE, and acceptance gives enable and
		// then disable around the freeze.
		BroadcastReceiver adbToggle = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				requests.add(intent.getAction());
				setResultCode(accept[0] ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
			}
		};
		IntentFilter filter = new IntentFilter(AdbToggleAccess.ACTION_ENABLE);
		filter.addAction(AdbToggleAccess.ACTION_DISABLE);
		app.registerReceiver(adbToggle, filter);
		assertEquals(Freezer.ERROR_ADB_TOGGLE, freeze(main, Phone.USER));
		assertEquals(R.string.errorAdbToggle, errorBox(main, Freezer.ERROR_ADB_TOGGLE).getIntExtra("errorStringId", 0));
		accept[0] = true;
		requests.clear();
		assertEquals(Freezer.ERROR_NONE, freeze(main, Phone.USER));
		assertEquals(Arrays.asList(AdbToggleAccess.ACTION_ENABLE, AdbToggleAccess.ACTION_DISABLE), requests);

		// the toggle screen keeps USB debugging on while it is shown
		requests.clear();
		// Phone.idle() runs after each lifecycle step so each request is delivered before the next
		// step. Showing the screen asks for enable, pause asks for disable, and resume asks for
		// enable again.
		Intent toggle = new Intent(app, WidgetSmallActivity.class).putExtra("packageName", Phone.USER);
		ActivityController<WidgetSmallActivity> screen = Robolectric.buildActivity(WidgetSmallActivity.class, toggle).setup();
		Phone.idle();
		screen.pause();
		Phone.idle();
		screen.resume();
		Phone.idle();
		assertEquals(Arrays.asList(AdbToggleAccess.ACTION_ENABLE, AdbToggleAccess.ACTION_DISABLE, AdbToggleAccess.ACTION_ENABLE), requests);
	}
}
