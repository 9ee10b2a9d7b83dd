/*
 * Checks the password flow: setting a password through the menu, the prompts that guard settings
 * and widget locks, a wrong answer refusing a lock, and clearing the password again. type() drives
 * PasswordActivity by filling its two fields and clicking OK. lock() runs Freezer.work on the user
 * example and waits for the listener's verdict.
 */
package com.fenroza.aqlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
	@Before
	@After
	public void reset() {
		Phone.reset();
	}

	/** Answers the password screen that the intent opens */
	static PasswordActivity type(Intent intent, String password, String repeat) {
		// Fails here if the intent opens some other screen, rather than later with a confusing
		// view lookup.
		assertEquals(PasswordActivity.class.getName(), intent.getComponent().getClassName());
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
		((EditText) screen.findViewById(R.id.password1)).setText(password);
		((EditText) screen.findViewById(R.id.password2)).setText(repeat);
		screen.findViewById(R.id.buttonOK).performClick();
		return screen;
	}

	static String next(Activity activity) {
		// Consumes the recorded start, so successive calls see successive starts; it throws
		// NullPointerException if nothing was started.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	static ActivityController<Main> startMain(Intent intent) {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup();
		Phone.waitFor(() -> !controller.get().mLockFragment.isBusy);
		// Discards the wizard Main starts, so the next() that follows a menu click sees the screen
		// the click opened.
		shadowOf(controller.get()).getNextStartedActivity(); // the help wizard
		return controller;
	}

	/** Locks the app from the given context; true when it was locked, false when the password was wrong */
	static Boolean lock(Context context, int flags, String password) {
		// A one-element array lets the anonymous listener hand back its result; null means neither
		// callback has run yet, which the wait below relies on.
		final Boolean[] result = { null };
		Freezer.work(context, new ArrayList<String>(Arrays.asList(Phone.USER)), Freezer.ACTION_DISABLE, flags,
				new Freezer.FreezerListener() {
					public void OnFinished(int errorCode) {
						// Any code other than ERROR_NONE counts as not locked.
						result[0] = errorCode == Freezer.ERROR_NONE;
					}

					public void OnWrongPassword() {
						result[0] = false;
					}
				});
		// With a password, Freezer is expected to open PasswordActivity from the application
		// context. The repeat is left empty because a prompt reads only the first field.
		if (password != null) {
			Phone.waitFor(() -> shadowOf(Phone.context()).peekNextStartedActivity() != null);
			type(shadowOf(Phone.context()).getNextStartedActivity(), password, "");
		}
		// If no callback fires within waitFor's limit, this returns null, and the callers'
		// assertTrue or assertFalse then fail with NullPointerException on unboxing.
		Phone.waitFor(() -> result[0] != null);
		return result[0];
	}

	@Test
	public void passwordIsSetThenAskedFor() {
		Phone.installExamples();
		Phone.installPro();
		ActivityController<Main> controller = startMain(null);
		Main main = controller.get();

		shadowOf(main).clickMenuItem(R.id.password);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		// The same text in both fields sets the password. The RESULT_OK is handed to Main by hand,
		// because Robolectric does not deliver it.
		PasswordActivity screen = type(intent, "1234", "1234");
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);

		// Pausing Main drops the earlier grant, so the settings click below must prompt for the
		// password just set.
		controller.pause().resume();
		shadowOf(main).clickMenuItem(R.id.settings);
		// the prompt, turned with the phone, still answers
		PasswordActivity prompt = Robolectric.buildActivity(PasswordActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().recreate().get();
		((EditText) prompt.findViewById(R.id.password1)).setText("1234");
		prompt.findViewById(R.id.buttonOK).performClick();
		assertEquals(SettingsActivity.class.getName(), next(main));
		shadowOf(main).clearNextStartedActivities(); // the host's restart of the turned prompt
		// granted until Main is paused
		shadowOf(main).clickMenuItem(R.id.groups);
		assertEquals(GroupsActivity.class.getName(), next(main));

		// a lock from the widget asks from the service's context; one that skips the check does not
		assertTrue(lock(Phone.context(), Freezer.FLAG_WIDGET, "1234"));
		// The lock from the widget context ran pm disable-user on the user example.
		assertTrue(Phone.stubLog().contains("pm disable-user " + Phone.USER));
		assertTrue(lock(Phone.context(), Freezer.FLAG_SKIPPASSWORD, null));
	}

	@Test
	public void wrongPasswordIsRefusedAndAClearedOneNotAsked() {
		Phone.installExamples();
		Phone.installPro();
		// Sets the password directly, without going through the screen.
		PasswordCheck.setPassword(Phone.context(), "1234");
		assertFalse(lock(Phone.context(), Freezer.FLAG_WIDGET, "4321"));
		// An empty log shows that the refused lock ran no command at all.
		assertTrue(Phone.stubLog().isEmpty());

		// Main started to change the password asks for the old one first
		Intent change = new Intent(Phone.context(), Main.class).putExtra("action", "changePassword");
		Main main = Robolectric.buildActivity(Main.class, change).setup().get();
		type(shadowOf(main).getNextStartedActivity(), "4321", "");
		// A wrong old password ends the change, and Main starts nothing further; a fresh Main is
		// built to try again.
		assertTrue(shadowOf(main).getNextStartedActivity() == null);
		main = Robolectric.buildActivity(Main.class, change).setup().get();
		type(shadowOf(main).getNextStartedActivity(), "1234", "");
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		// When the repeat does not match, the screen stays open and marks the second field with an
		// error.
		PasswordActivity screen = type(intent, "new", "other");
		assertFalse(screen.isFinishing());
		assertNotNull(((EditText) screen.findViewById(R.id.password2)).getError());
		// Two empty fields clear the password. After that the widget lock needs no answer
		// (password null) and settings opens with no prompt.
		type(intent, "", "");

		assertTrue(lock(Phone.context(), Freezer.FLAG_WIDGET, null));
		ActivityController<Main> controller = startMain(null);
		shadowOf(controller.get()).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), next(controller.get()));
	}
}
