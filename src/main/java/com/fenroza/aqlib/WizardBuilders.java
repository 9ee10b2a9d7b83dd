package com.fenroza.aqlib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenroza.adbtoggle.accesslib.AdbToggleAccess;
import com.fenroza.wizardbuilder.WizardBuilder;
import com.fenroza.wizardbuilder.WizardPage;

public class WizardBuilders {
	
	public static boolean showWidget(final Context context) {
		// Paid builds get the password setup texts and button; other builds get the upgrade texts
		// and a store link.
		final boolean proVersion = ((AQApplication)context.getApplicationContext())
				.getVersion() == AQApplication.Version.Paid;
		final int whatsNewId = ((AQApplication)context.getApplicationContext()).getWhatsNew();

		WizardPage firstPage = new WizardPage.Builder().setImageId(R.drawable.logo)
				.setDescriptionId(R.string.wizardnewguy_1).build();
		
		WizardPage secondPage = new WizardPage.Builder().setImageId(R.drawable.widget_small_preview)
				.setDescriptionId(proVersion ? R.string.wizardwidget_1_pro : R.string.wizardwidget_1).build();
		
		WizardPage thirdPage = new WizardPage.Builder().setImageId(R.drawable.password)
				.setDescriptionId(proVersion ? R.string.wizardwidget_2_pro : R.string.wizardwidget_2)
				.setButtonTextId(proVersion ? R.string.setup_password : R.string.get_pro_version).build();
		
		WizardBuilder wizard = new WizardBuilder.Builder(context, "Widget").setWhatsNewId(whatsNewId)
				.addPage(firstPage).addPage(secondPage).addPage(thirdPage)
				.setListener(new WizardBuilder.WizardListener() {
					@Override
					public void onClickedButton(int page) {
						// set up the password or get pro version
						if (!proVersion) {
							Uri uri = Uri.parse("market://details?id=com.fenroza.appquarantinepro");
							Intent i = new Intent(Intent.ACTION_VIEW, uri);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
						} else {
							// CLEAR_TOP finishes any activities above an existing Main in the
							// task, so Main receives the changePassword action extra.
							Intent i = new Intent(context, Main.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.putExtra("action", "changePassword");
							context.startActivity(i);
						}
					}
					
					@Override
					public void onClickedDismissButton() {
					}
				}).build();
		// The boolean comes straight from WizardBuilder.show.
		return wizard.show();
	}
	
	public static boolean showADB(final Context context, boolean showAlways) {		
		final int whatsNewId = ((AQApplication)context.getApplicationContext()).getWhatsNew();
		// Read once, when the wizard is built, to choose the first page's text for the on or off
		// state.
		final boolean usbEnabled = AdbToggleAccess.isEnabled(context);

		WizardPage firstPage = new WizardPage.Builder().setImageId(R.drawable.usb_settings)
				.setDescriptionId(usbEnabled ? R.string.wizard_adb_1_on : R.string.wizard_adb_1_off).build();
		
		WizardPage secondPage = new WizardPage.Builder().setImageId(R.drawable.adbtoggle)
				.setDescriptionId(R.string.wizard_adb_2).build();
		
		WizardPage thirdPage = new WizardPage.Builder().setImageId(R.drawable.adbtogglekey)
				.setDescriptionId(R.string.wizard_adb_3)
				.setButtonTextId(R.string.get_adb_toggle).build();

		WizardBuilder.Builder builder = new WizardBuilder.Builder(context, "ADBToggle").setWhatsNewId(whatsNewId)
				.addPage(firstPage).addPage(secondPage).addPage(thirdPage)
				.setListener(new WizardBuilder.WizardListener() {
					@Override
					public void onClickedButton(int page) {
						// open the ADB Toggle store page
						Uri uri = Uri.parse("market://details?id=com.fenroza.adbtoggle");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(it);
					}
					
					@Override
					public void onClickedDismissButton() {
					}
				});

		// setShowAlways has to be applied before build, which is why this wizard keeps the builder
		// in a variable, unlike the others.
		if (showAlways) builder.setShowAlways();
		WizardBuilder wizard = builder.build();
		return wizard.show();
	}

	/**
	 * Unlike the other two methods, returns the built wizard without calling show, leaving it to
	 * the caller to decide when to show it.
	 */
	public static WizardBuilder prepareNotifications(final Context context) {
		// Setup display settings
		final boolean proVersion = ((AQApplication)context.getApplicationContext())
				.getVersion() == AQApplication.Version.Paid;
		final int whatsNewId = ((AQApplication)context.getApplicationContext()).getWhatsNew();

		WizardPage firstPage = new WizardPage.Builder().setImageId(R.drawable.notifications_promo_1)
				.setDescriptionId(R.string.notifications_1).build();
		
		WizardPage secondPage = new WizardPage.Builder().setImageId(R.drawable.notifications_promo_2)
				.setDescriptionId(R.string.notifications_2).build();
		
		WizardPage thirdPage;
		// Paid builds end on a feedback button and free builds on an upgrade button; the listener
		// below picks the matching store page.
		if (proVersion) {
			thirdPage = new WizardPage.Builder().setImageId(R.drawable.notifications_promo_3)
					.setDescriptionId(R.string.notifications_3_pro).setButtonTextId(R.string.feedback).build();
		} else {
			thirdPage = new WizardPage.Builder().setImageId(R.drawable.promopro)
					.setDescriptionId(R.string.notifications_3)
					.setButtonTextId(R.string.get_pro_version).build();
		}

		WizardBuilder wizard = new WizardBuilder.Builder(context, "Notifications")
				.setTitle(context.getString(R.string.notifications_title)).setWhatsNewId(whatsNewId)
				.addPage(firstPage).addPage(secondPage).addPage(thirdPage)
				.setListener(new WizardBuilder.WizardListener() {
					@Override
					public void onClickedButton(int page) {
						// feedback on this app's store page or get pro version
						Uri uri = Uri.parse("market://details?id=" + (proVersion ? context.getPackageName() : "com.fenroza.appquarantinepro"));
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(it);
					}
					
					@Override
					public void onClickedDismissButton() {
					}
				}).build();
		return wizard;
	}

}
