/*
 * Shows a dialog-styled screen of labelled checkboxes and writes each change back to
 * QuarantineSettings. The update-detection box is the exception: it is stored as the enabled state
 * of the PackageChangedReceiver component. onCreate restores the settings, reads that receiver
 * state and binds every row. Any checkbox change runs onCheckedChanged, which rereads all boxes at
 * once, saves them, and then refreshes app lists, small widgets or widget notifications only for
 * the values that actually changed. toggleControls greys out dependent rows: auto-quarantine
 * follows update detection, and notifications-active-only follows notifications.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class SettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
	CheckBox m_CheckDetectUpdates;
	CheckBox m_CheckAutoQuarantineUpdates;
	CheckBox m_CheckHideSystemServices;
	CheckBox m_CheckShowDetails;
	CheckBox m_CheckWidgetDirectLaunch;
	CheckBox m_CheckForceLauncherRestart;
    CheckBox m_CheckWidgetTransparentBackground;
    CheckBox m_CheckWidgetLabelVisibility;
    CheckBox m_CheckWidgetIconVisibility;
    CheckBox m_CheckWidgetNotifications;
    CheckBox m_CheckWidgetNotificationsActiveOnly;
	/**
	 * Settings are held as ints where exactly 1 means on; onCreate shows any other stored value as
	 * unchecked, and onCheckedChanged always writes back 0 or 1.
	 */
	QuarantineSettings m_Settings = new QuarantineSettings();
	/**
	 * Cached enabled state of the receiver component. onCheckedChanged compares it with the
	 * detect-updates box so the component is rewritten only when that box differs, and
	 * toggleControls uses it to enable the auto-quarantine row.
	 */
	boolean mIsUpdateDetectionEnabled;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.settings);
	    
		getWindow().setWindowAnimations(R.style.CustomDialogAnimation);

	    // The result is set once here and never changed later in this class, so the caller
	    // receives RESULT_OK however the screen is closed.
	    setResult(RESULT_OK);
	    
	    // Restore must run before the rows are bound below and before toggleControls, which reads
	    // value_WidgetNotifications on its first call.
	    m_Settings.Restore(getApplicationContext());
	    // Update detection has no field in QuarantineSettings; its state comes only from the
	    // package manager.
	    mIsUpdateDetectionEnabled = isUpdateDetectionEnabled();
	    
	    // Runs before the boxes are seeded, so the first call takes the notifications state from
	    // the stored setting rather than from the not-yet-set box.
	    toggleControls(true);
	    
	    // Every row repeats one pattern: find the row, take its inner check and text views, seed
	    // the box, attach this activity as listener, then set the label. A missing row or inner
	    // view is skipped here and leaves its field null.
	    View view_detectupdates = findViewById(R.id.view_detectupdates);
	    if (view_detectupdates != null) {
	    	m_CheckDetectUpdates = (CheckBox)view_detectupdates.findViewById(R.id.check);
	    	if (m_CheckDetectUpdates != null) {
	    		// setChecked comes before setOnCheckedChangeListener, so seeding the box does not
	    		// fire onCheckedChanged and trigger a save during startup.
	    		m_CheckDetectUpdates.setChecked(mIsUpdateDetectionEnabled);
	    		m_CheckDetectUpdates.setOnCheckedChangeListener(this);
	    	}
	    	TextView text = (TextView)view_detectupdates.findViewById(R.id.text); 
	    	if (text != null)
	    		text.setText(R.string.DetectUpdates);
	    }
	    
	    View view_autoquarantineupdates = findViewById(R.id.view_autoquarantineupdates);
	    if (view_autoquarantineupdates != null) {
	    	m_CheckAutoQuarantineUpdates = (CheckBox)view_autoquarantineupdates.findViewById(R.id.check);
	    	if (m_CheckAutoQuarantineUpdates != null) {
	    		m_CheckAutoQuarantineUpdates.setChecked(m_Settings.value_AutoQuarantineUpdates == 1);
	    		m_CheckAutoQuarantineUpdates.setOnCheckedChangeListener(this);
	    	}
	    	TextView text = (TextView)view_autoquarantineupdates.findViewById(R.id.text); 
	    	if (text != null)
	    		text.setText(R.string.settings_auto_quarantine);
	    }
	    
	    View view_hidesystemservices = findViewById(R.id.view_hidesystemservices);
	    if (view_hidesystemservices != null) {
	    	m_CheckHideSystemServices = (CheckBox)view_hidesystemservices.findViewById(R.id.check);
	    	if (m_CheckHideSystemServices != null) {
	    		m_CheckHideSystemServices.setChecked(m_Settings.value_HideSystemServices == 1);
	    		m_CheckHideSystemServices.setOnCheckedChangeListener(this);
	    	}
	    	TextView text = (TextView)view_hidesystemservices.findViewById(R.id.text); 
	    	if (text != null)
	    		text.setText(R.string.settings_hidesystemservices);
	    }

	    View view_showdetails = findViewById(R.id.view_showdetails);
	    if (view_showdetails != null) {
	    	m_CheckShowDetails = (CheckBox)view_showdetails.findViewById(R.id.check);
	    	if (m_CheckShowDetails != null) {
	    		m_CheckShowDetails.setChecked(m_Settings.value_ShowDetails == 1);
	    		m_CheckShowDetails.setOnCheckedChangeListener(this);
	    	}
	    	TextView text = (TextView)view_showdetails.findViewById(R.id.text); 
	    	if (text != null)
	    		text.setText(R.string.show_details);
	    }
	    
	    View view_widgetdirectlaunch = findViewById(R.id.view_widgetdirectlaunch);
	    if (view_widgetdirectlaunch != null) {
	    	m_CheckWidgetDirectLaunch = (CheckBox)view_widgetdirectlaunch.findViewById(R.id.check);
	    	if (m_CheckWidgetDirectLaunch != null) {
	    		m_CheckWidgetDirectLaunch.setChecked(m_Settings.value_WidgetDirectLaunch == 1);
	    		m_CheckWidgetDirectLaunch.setOnCheckedChangeListener(this);
	    	}
	    	TextView text = (TextView)view_widgetdirectlaunch.findViewById(R.id.text); 
	    	if (text != null)
	    		text.setText(R.string.widgetdirectlaunch);
	    }
	    
	    View view_widgettransparentbackground = findViewById(R.id.view_widgettransparentbackground);
	    if (view_widgettransparentbackground != null) {
	    	m_CheckWidgetTransparentBackground = (CheckBox)view_widgettransparentbackground.findViewById(R.id.check);
	    	if (m_CheckWidgetTransparentBackground != null) {
	    		m_CheckWidgetTransparentBackground.setChecked(m_Settings.value_WidgetTransparentBackground == 1);
	    		m_CheckWidgetTransparentBackground.setOnCheckedChangeListener(this);
	    	}
	    	TextView text = (TextView)view_widgettransparentbackground.findViewById(R.id.text); 
	    	if (text != null)
	    		text.setText(R.string.widgettransparentbackground);
	    }
	    
	    View view_widgetlabelvisibility = findViewById(R.id.view_widgetlabelvisibility);
	    if (view_widgetlabelvisibility != null) {
	    	m_CheckWidgetLabelVisibility = (CheckBox)view_widgetlabelvisibility.findViewById(R.id.check);
	    	if (m_CheckWidgetLabelVisibility != null) {
	    		m_CheckWidgetLabelVisibility.setChecked(m_Settings.value_WidgetLabelVisibility == 1);
	    		m_CheckWidgetLabelVisibility.setOnCheckedChangeListener(this);
	    	}
	    	TextView text = (TextView)view_widgetlabelvisibility.findViewById(R.id.text); 
	    	if (text != null)
	    		text.setText(R.string.widgetlabelvisibility);
	    }
	    
	    View view_widgeticonvisibility = findViewById(R.id.view_widgeticonvisibility);
	    if (view_widgeticonvisibility != null) {
	    	m_CheckWidgetIconVisibility = (CheckBox)view_widgeticonvisibility.findViewById(R.id.check);
	    	if (m_CheckWidgetIconVisibility != null) {
	    		m_CheckWidgetIconVisibility.setChecked(m_Settings.value_WidgetIconVisibility == 1);
	    		m_CheckWidgetIconVisibility.setOnCheckedChangeListener(this);
	    	}
	    	TextView text = (TextView)view_widgeticonvisibility.findViewById(R.id.text); 
	    	if (text != null)
	    		text.setText(R.string.widgeticonvisibility);
	    }
	    
	    View view_widgetnotifications = findViewById(R.id.view_widgetnotifications);
	    if (view_widgetnotifications != null) {
			// When the feature is unavailable the row is hidden and m_CheckWidgetNotifications
			// stays null; onCheckedChanged then stores the setting as 0.
			boolean bNotificationsAvailable = WidgetNotification.isFeatureAvailable(this); 
			if (bNotificationsAvailable) {
		    	m_CheckWidgetNotifications = (CheckBox)view_widgetnotifications.findViewById(R.id.check);
		    	if (m_CheckWidgetNotifications != null) {
		    		m_CheckWidgetNotifications.setChecked(m_Settings.value_WidgetNotifications == 1);
		    		m_CheckWidgetNotifications.setOnCheckedChangeListener(this);
		    	}
		    	TextView text = (TextView)view_widgetnotifications.findViewById(R.id.text); 
		    	if (text != null)
		    		text.setText(R.string.widgetnotifications);
			}
			else {
				view_widgetnotifications.setVisibility(View.GONE);
			}
	    }
	    
	    View view_widgetnotificationsactiveonly = findViewById(R.id.view_widgetnotificationsactiveonly);
	    if (view_widgetnotificationsactiveonly != null) {
			// Same availability check as the notifications row, so both rows are shown or hidden
			// together.
			boolean bNotificationsAvailable = WidgetNotification.isFeatureAvailable(this); 
			if (bNotificationsAvailable) {
		    	m_CheckWidgetNotificationsActiveOnly = (CheckBox)view_widgetnotificationsactiveonly.findViewById(R.id.check);
		    	if (m_CheckWidgetNotificationsActiveOnly != null) {
		    		m_CheckWidgetNotificationsActiveOnly.setChecked(m_Settings.value_WidgetNotificationsActiveOnly == 1);
		    		m_CheckWidgetNotificationsActiveOnly.setOnCheckedChangeListener(this);
		    	}
		    	TextView text = (TextView)view_widgetnotificationsactiveonly.findViewById(R.id.text); 
		    	if (text != null)
		    		text.setText(R.string.widgetnotificationsactiveonly);
			}
			else {
				view_widgetnotificationsactiveonly.setVisibility(View.GONE);
			}
	    }
	    
	    View view_forcelauncherrestart = findViewById(R.id.view_forcelauncherrestart);
	    if (view_forcelauncherrestart != null) {
	    	m_CheckForceLauncherRestart = (CheckBox)view_forcelauncherrestart.findViewById(R.id.check);
	    	if (m_CheckForceLauncherRestart != null) {
	    		m_CheckForceLauncherRestart.setChecked(m_Settings.value_ForceLauncherRestart == 1);
	    		m_CheckForceLauncherRestart.setOnCheckedChangeListener(this);
	    	}
	    	TextView text = (TextView)view_forcelauncherrestart.findViewById(R.id.text); 
	    	if (text != null)
	    		text.setText(R.string.forcelauncherrestart);
	    }
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// intentionally empty: the base class does not save the checkbox states
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// intentionally empty: the base class does not restore the checkbox states
	}
	
	/**
	 * Ignores which button fired and rebuilds every setting from all boxes, so one handler serves
	 * every row. For example, unticking hide-system-services turns value_HideSystemServices from 1
	 * to 0, sets fNeedRefresh, and marks the apps for refresh. The settings are then saved, and
	 * the widget and notification steps are skipped because their values did not change.
	 */
	@Override
	public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
		// The receiver component is written only when the box differs from the cache, so changes
		// to other boxes do not reapply its state.
		if (mIsUpdateDetectionEnabled != m_CheckDetectUpdates.isChecked()) {
			mIsUpdateDetectionEnabled = m_CheckDetectUpdates.isChecked();
			setUpdateDetection(mIsUpdateDetectionEnabled);
		}
		
		// Runs after the cache update, so the auto-quarantine row follows the new detection
		// choice. Passing false makes the active-only row follow the live notifications box.
		toggleControls(false);
		
		boolean fNeedRefresh = false;
		
		// Snapshots taken before the fields are overwritten; they are compared afterwards to
		// decide which side effects to run.
		int oldValueForSystemServices = m_Settings.value_HideSystemServices;
		int oldValueForShowDetails = m_Settings.value_ShowDetails;
		int oldValueForWidgetBackground = m_Settings.value_WidgetTransparentBackground;
		int oldValueForWidgetLabelVisibility = m_Settings.value_WidgetLabelVisibility;
		int oldValueForWidgetIconVisibility = m_Settings.value_WidgetIconVisibility;
		int oldValueForWidgetNotifications = m_Settings.value_WidgetNotifications;
		int oldValueForWidgetnotificationsactiveonly = m_Settings.value_WidgetNotificationsActiveOnly;
		
		m_Settings.value_AutoQuarantineUpdates = m_CheckAutoQuarantineUpdates.isChecked() ? 1 : 0;
		m_Settings.value_HideSystemServices = m_CheckHideSystemServices.isChecked() ? 1 : 0;
		m_Settings.value_ShowDetails = m_CheckShowDetails.isChecked() ? 1 : 0;
		m_Settings.value_WidgetDirectLaunch = m_CheckWidgetDirectLaunch.isChecked() ? 1 : 0;
		m_Settings.value_ForceLauncherRestart = m_CheckForceLauncherRestart.isChecked() ? 1 : 0;
		m_Settings.value_WidgetTransparentBackground = m_CheckWidgetTransparentBackground.isChecked() ? 1 : 0;
		m_Settings.value_WidgetLabelVisibility = m_CheckWidgetLabelVisibility.isChecked() ? 1 : 0;
		m_Settings.value_WidgetIconVisibility = m_CheckWidgetIconVisibility.isChecked() ? 1 : 0;
		// These two boxes are null when notifications are unavailable, and the null check stores 0
		// in that case.
		m_Settings.value_WidgetNotifications = (m_CheckWidgetNotifications != null && m_CheckWidgetNotifications.isChecked()) ? 1 : 0;
		m_Settings.value_WidgetNotificationsActiveOnly = (m_CheckWidgetNotificationsActiveOnly != null && m_CheckWidgetNotificationsActiveOnly.isChecked()) ? 1 : 0;
		
		// Only these two settings set the app-list refresh flag; the other changes do not call
		// needRefreshApps.
		if (m_Settings.value_HideSystemServices != oldValueForSystemServices) 
			fNeedRefresh = true;
		if (m_Settings.value_ShowDetails != oldValueForShowDetails) 
			fNeedRefresh = true;

		if (fNeedRefresh) {
			Helper.needRefreshApps(getApplicationContext(), true);
		}

		// Saving before the widget and notification updates means any of them that reread stored
		// settings see the new values.
		m_Settings.Save(getApplicationContext());
	
		if (m_Settings.value_WidgetTransparentBackground != oldValueForWidgetBackground ||
			m_Settings.value_WidgetLabelVisibility != oldValueForWidgetLabelVisibility ||
			m_Settings.value_WidgetIconVisibility != oldValueForWidgetIconVisibility) {
			// widget appearance changed, so refresh the small widgets
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            // Collects every placed instance of the small widget and redraws each one. If none are
            // placed, the array is empty and the loop does nothing.
            ComponentName thisWidget = new ComponentName(this, WidgetSmallProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int id : appWidgetIds) {
                WidgetSmallProvider.updateWidget(appWidgetManager, id, this);
            }
		}

		boolean bNotificationsAvailable = WidgetNotification.isFeatureAvailable(this); 
		if (bNotificationsAvailable) {
			// A change to the notifications setting itself wins: turning it on calls refresh, and
			// turning it off cancels them.
			if (m_Settings.value_WidgetNotifications != oldValueForWidgetNotifications) {
				if (m_Settings.value_WidgetNotifications == 1) {
					WidgetNotification.refresh(this);
				} 
				else {
					WidgetNotification.cancel(this);
				}
			} 
			else if (m_Settings.value_WidgetNotifications == 1 && m_Settings.value_WidgetNotificationsActiveOnly != oldValueForWidgetnotificationsactiveonly) {
				// Reached only when notifications stay on and active-only changed. Switching
				// active-only on removes inactive entries, and switching it off rebuilds them
				// through refresh. While notifications are off, a change to active-only has no
				// immediate effect.
				if (m_Settings.value_WidgetNotificationsActiveOnly == 1) {
					WidgetNotification.removeInactive(this);
				}
				else {
					WidgetNotification.refresh(this);
				}
			}
		}
	}
	
	/**
	 * COMPONENT_ENABLED_STATE_DEFAULT, the state before any setComponentEnabledSetting call,
	 * counts as enabled. Every other state, including disabled-user, returns false.
	 */
	boolean isUpdateDetectionEnabled() {
		ComponentName receiver = new ComponentName(getApplicationContext(), PackageChangedReceiver.class);
		PackageManager pm = getPackageManager();

		int currState = pm.getComponentEnabledSetting(receiver);

		if (currState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || currState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) { 
		    return true;   
		}

		return false;
	}
	
	void setUpdateDetection(boolean enabled) {
	    int newState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

 		// enable or disable the package change receiver
	    ComponentName componentName = new ComponentName(getApplicationContext(), PackageChangedReceiver.class);
	    // DONT_KILL_APP keeps the app process alive while the component state changes.
	    getPackageManager().setComponentEnabledSetting(componentName, newState, PackageManager.DONT_KILL_APP);		
	}
	
	/**
	 * fEnable is reused: first it holds the detection state for the auto-quarantine row, then it
	 * is overwritten with the notifications state for the active-only row.
	 */
	void toggleControls(boolean firstTime) {
	    boolean fEnable = mIsUpdateDetectionEnabled;
		
	    View view_autoquarantineupdates = findViewById(R.id.view_autoquarantineupdates);
	    if (view_autoquarantineupdates != null) {
	    	TextView text = (TextView)view_autoquarantineupdates.findViewById(R.id.text);
	    	text.setEnabled(fEnable);
			CheckBox autoQuarantineUpdates = (CheckBox)view_autoquarantineupdates.findViewById(R.id.check);
			autoQuarantineUpdates.setEnabled(fEnable);
	    }

		boolean bNotificationsAvailable = WidgetNotification.isFeatureAvailable(this); 
		if (bNotificationsAvailable) {
		    View view_widgetnotifications = findViewById(R.id.view_widgetnotifications);
			CheckBox widgetNotifications = (CheckBox)view_widgetnotifications.findViewById(R.id.check);
			fEnable = widgetNotifications.isChecked();
			// On the first call the box has not been seeded from settings yet, so its isChecked
			// value would be the layout default; the stored setting is used instead.
			if (firstTime) {
				fEnable = m_Settings.value_WidgetNotifications == 1;
			}
		    
		    View view_widgetnotificationsactiveonly = findViewById(R.id.view_widgetnotificationsactiveonly);
		    if (view_widgetnotificationsactiveonly != null) {
		    	TextView text = (TextView)view_widgetnotificationsactiveonly.findViewById(R.id.text);
		    	text.setEnabled(fEnable);
				CheckBox autonotificationsactiveonly = (CheckBox)view_widgetnotificationsactiveonly.findViewById(R.id.check);
				autonotificationsactiveonly.setEnabled(fEnable);
		    }
		}
	}
}
