/*
 * Shows an error dialog whose title, message, buttons and follow-up behaviour all come from the
 * launching intent's extras. The OK button runs the optional "action" extra, either a reboot
 * command through AsyncShell or sending an error report, and then closes. Cancel just closes. The
 * help button runs the help action stored in its tag and then closes. Cancel and help stay hidden
 * unless the showCancelButton flag or a non-empty helpAction extra asks for them.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenroza.roottools.ex.AsyncShell;

public class ErrorBoxActivity extends Activity {
	
	private static final String TAG = "ErrorBoxActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.error_box);
		
 		// A resource id of 0 is the default when the extra is absent, so only a positive id
 		// replaces the title; the message below follows the same rule.
 		final int titleStringId = getIntent().getIntExtra("titleStringId", 0);
		if (titleStringId > 0) {
			String title = getResources().getString(titleStringId);
	 		setTitle(title);
		}
		
 		int errorStringId = getIntent().getIntExtra("errorStringId", 0);
		if (errorStringId > 0) {
			String errorMsg = getResources().getString(errorStringId);
			Log.d(TAG, errorMsg);
			
			TextView tvText = (TextView)findViewById(R.id.text);
			tvText.setText(errorMsg);
		}
		
		// Get the action associated with this error box
		final String action = getIntent().getStringExtra("action");
		
		// init buttons
		Button buttonOK = (Button)findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
			
				// Check for action
				if (action != null) {
					if (action.equals("reboot")) {
						AsyncShell.send(true, "reboot", null);
					}
					else if (action.equals("sendLog")) {
						Context currentContext = getApplicationContext();
						Tools.sendErrorReport(currentContext);
					}
				}
				
				ErrorBoxActivity.this.finish();
			}
		});
		
		Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				ErrorBoxActivity.this.finish();
			}
		});

		Button buttonHelp = (Button)findViewById(R.id.buttonHelp);
		buttonHelp.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Check the tag property of the button for the help to display
				String helpAction = (String) v.getTag();
				
				// Perform actual help action
				if (helpAction.equals("usbDebug")) {
					WizardBuilders.showADB(getApplicationContext(), true);
				}
				else if (helpAction.equals("suFailure")) {
					String url = "https://blog.example/2012/07/06/app-quarantine-issues-with-root-access-on-your-new-android-4-0-rom/";
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
					// The view intent is started in a new task because this activity finishes
					// right after starting it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent); 
				}
				
				ErrorBoxActivity.this.finish();
			}
		});
		
		// Check whether we display or hide the cancel button
		boolean showCancelButton = getIntent().getBooleanExtra("showCancelButton", false);
		buttonCancel.setVisibility(showCancelButton ? View.VISIBLE : View.GONE);

		// Check the buttonHelp caption and visibility
		boolean showHelpButton = false;
		String helpAction = getIntent().getStringExtra("helpAction");
		if (helpAction != null) {
			// An empty helpAction still sets the tag but keeps the button hidden: "" has length 0,
			// which gives View.GONE.
			showHelpButton = (helpAction.length() > 0);
			buttonHelp.setTag(helpAction);
			
			// Check whether we have a custom caption (otherwise the default caption will be used)
			int helpCaptionResId = getIntent().getIntExtra("helpCaptionId", 0);
			if (helpCaptionResId > 0) {
				buttonHelp.setText(helpCaptionResId);
			}
		}
		buttonHelp.setVisibility(showHelpButton ? View.VISIBLE : View.GONE);
	}
}
