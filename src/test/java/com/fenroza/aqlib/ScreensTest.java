/*
 * Checks the help and news wizards that Main opens, and the About and License screens. openWizard
 * builds the WizardActivity the parent just started. Its buttons and text are read from private
 * fields through LockTest.field, so these checks depend on the wizard's field names.
 */
package com.fenroza.aqlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenroza.wizardbuilder.WizardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Before
	@After
	public void reset() {
		Phone.reset();
	}

	static WizardActivity openWizard(Activity parent) {
		// Consumes the parent's next start, which must be a WizardActivity or the test fails here.
		Intent intent = shadowOf(parent).getNextStartedActivity();
		assertEquals(WizardActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(WizardActivity.class, intent).setup().get();
	}

	static Button button(WizardActivity wizard, String name) throws Exception {
		return (Button) LockTest.field(wizard, name);
	}

	@Test
	public void helpWizardShowsOnceAndTheNewsWizardAlways() throws Exception {
		Phone.installExamples();
		// The first start of Main opens the help wizard at its first page.
		WizardActivity help = openWizard(MainTest.startMain());
		TextView text = (TextView) LockTest.field(help, "mText");
		assertEquals(Phone.context().getString(R.string.wizardnewguy_1), text.getText().toString());
		// Two Next clicks reach the last page, where Next is hidden and the action button offers
		// the Pro version.
		button(help, "mNext").performClick();
		button(help, "mNext").performClick();
		assertEquals(View.GONE, button(help, "mNext").getVisibility());
		assertEquals("Get the Pro version", button(help, "mButton").getText().toString());

		// A second start of Main opens no wizard: the help wizard shows only once.
		Main main = MainTest.startMain();
		assertNull(shadowOf(main).getNextStartedActivity());
		// Each click on the news menu item starts the wizard again; the first one is opened and
		// left as it is.
		shadowOf(main).clickMenuItem(R.id.news);
		openWizard(main);
		shadowOf(main).clickMenuItem(R.id.news);
		WizardActivity news = openWizard(main);
		button(news, "mNext").performClick();
		button(news, "mNext").performClick();
		button(news, "mButton").performClick();
		// Without Pro, the news wizard's last button opens the Pro version's store page.
		assertEquals("market://details?id=com.fenroza.appquarantinepro", shadowOf(main).getNextStartedActivity().getDataString());
		button(news, "mDismiss").performClick();
		assertTrue(news.isFinishing());

		// the Pro version's last page asks for feedback on this app's store page
		Phone.installPro();
		main = MainTest.startMain();
		shadowOf(main).clickMenuItem(R.id.news);
		news = openWizard(main);
		button(news, "mNext").performClick();
		button(news, "mNext").performClick();
		assertEquals("Feedback", button(news, "mButton").getText().toString());
		button(news, "mButton").performClick();
		assertEquals("market://details?id=com.fenroza.appquarantine", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void aboutAndLicenseScreens() {
		Phone.installExamples();
		Main main = MainTest.startMain();
		// Discards the help wizard from this first start.
		shadowOf(main).getNextStartedActivity();
		shadowOf(main).clickMenuItem(R.id.about);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		about.findViewById(R.id.buttonRate).performClick();
		assertEquals("market://details?id=com.fenroza.appquarantine", shadowOf(about).getNextStartedActivity().getDataString());
		about.findViewById(R.id.buttonWebsite).performClick();
		// For the Website and +1 buttons, only the view action is checked, not the address they
		// open.
		assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
		about.findViewById(R.id.buttonPlusOne).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());

		shadowOf(main).clickMenuItem(R.id.license);
		LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(((TextView) license.findViewById(R.id.text)).getText().toString().contains("Apache License"));
	}
}
