/*
 * Builds and shows alert dialogs with a shared window animation: a message with a single OK
 * button, an error variant titled Error, and a single-choice filter list.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class Dialogs
{
	public void showMessage(Activity parent, int titleId, int messageId, DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		// The dialog is not cancelable, so back or outside taps cannot dismiss it and OK is the
		// only way out.
		builder.setMessage(messageId).setIcon(android.R.drawable.ic_dialog_alert).setTitle(titleId).setCancelable(false)
				.setNegativeButton(R.string.OK, listener);
		AlertDialog alert = builder.create();
		alert.getWindow().setWindowAnimations(R.style.CustomDialogAnimation);
		alert.show();
	}

	public void showError(Activity parent, int messageId, DialogInterface.OnClickListener listener)
	{
		showMessage(parent, R.string.Error, messageId, listener);
	}
	
	public void selectFilter(Activity parent, int selected, DialogInterface.OnClickListener listener)
	{
		// The item order sets the index passed as selected and reported to the listener: 0 all
		// apps, 1 system apps, 2 regular apps.
		CharSequence[] items = { 
			parent.getResources().getString(R.string.show_all_apps), 
			parent.getResources().getString(R.string.system_apps_only), 
			parent.getResources().getString(R.string.regular_apps_only),
			};

		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setTitle(R.string.Filter);
		builder.setSingleChoiceItems(items, selected, listener);
		AlertDialog alert = builder.create();
		alert.getWindow().setWindowAnimations(R.style.CustomDialogAnimation);
		alert.show();
	}
}
