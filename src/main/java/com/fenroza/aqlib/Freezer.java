package com.fenroza.aqlib;

import android.app.ProgressDialog;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.util.Log;

import com.fenroza.adbtoggle.accesslib.AdbToggleAccess;
import com.fenroza.roottools.ex.AsyncShell;
import com.fenroza.roottools.ex.ErrorCode;
import com.fenroza.roottools.ex.ParamBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Freezer disables or enables the given packages by running the pm command
 * with root access. USB debugging has to be enabled; if it is not, Freezer
 * tries to switch it on temporarily via AdbToggle.
 * <br><br>
 * GO launcher's hidden app list is updated as well.
 */
public class Freezer extends Service {
	private static final String TAG = "Freezer";
	
	// action flags
	public static int ACTION_ENABLE = 1;
	public static int ACTION_DISABLE = 2;
	
	// work flags
	/** Launch the first selected package in the list after finished */
	public static int FLAG_LAUNCH = 1;
	
	/** Work is done from within a widget context. This flag determines the mode of operation */
	public static int FLAG_WIDGET = 2;
	
	/** Show a processing progress bar */
	public static int FLAG_PROGRESSBAR = 4;
	
	/** Skip the password check. This is the assumption that the password check has already been done. */
	public static int FLAG_SKIPPASSWORD = 8;
	
	/** Work is done from a notification. This flag determines the mode of operation */
	public static int FLAG_NOTIFICATION = 16;
	
	/** Returned Id after finished */
    public static final int RESULT_ID = 1666;
    
    private ArrayList<String> mPackageNames;
    private int mAction;
    private int mFlags;
    private ResultReceiver mResultReceiver;
    private int mErrorCode;
    private Date mStartDate;
    private AdbToggleAccess mAdbToggle;
	private boolean mUsbDebugChanged;
	private int startId;
	
    // Error codes
	public static int ERROR_NONE = 0;
    public static int ERROR_USB_DEBUGGING = 1;
    public static int ERROR_SHELL_EXECUTE = 2;
    public static int ERROR_ROOT_ACCESS = 3;
    public static int ERROR_ADB_TOGGLE = 5;
    public static int ERROR_INTERNAL = 6;
    public static int ERROR_SEGMENTATION_FAULT = 7;
    
    public interface FreezerListener {
    	/** Called after Freezer background processing has finished
    	 * @param errorCode - 0=no error 1=USBDebug missing 2=Shell execute failed 3=No root privileges
    	 */
    	public void OnFinished(int errorCode);
    	
    	/** Called after password check was not successful. */
    	public void OnWrongPassword();
    }
    
    /**
     * Static run lock covering the whole chain from password check to finish(). Every path that
     * ends a run must clear it, or all later work() calls wait forever.
     */
    private static volatile boolean mLocked = false;
    
	/** Shows a dialog with a message related to the given errorCode.<br>
	 * @param context - obviously the caller context
	 * @param errorCode - 0=no error 1=USBDebug missing 2=Shell execute failed 3=No root privileges
	 * @param launchFromActivity - true: dialog is shown within current activity. false: dialog is shown from within background
	 * @return true if dialog was shown
	 */
	public static boolean handleErrorMessage(Context context, int errorCode, boolean launchFromActivity) {
		int dialogString = 0;
		if (errorCode != ERROR_NONE) {
			if (errorCode == ERROR_USB_DEBUGGING)
				dialogString = R.string.errorUSBdisabled;
			else if (errorCode == ERROR_ADB_TOGGLE)
				dialogString = R.string.errorAdbToggle;
			else if (errorCode == ERROR_ROOT_ACCESS)
				dialogString = R.string.errorRootFailed;
			else if (errorCode == ERROR_SHELL_EXECUTE || errorCode == ERROR_INTERNAL)
				dialogString = R.string.errorRootAccess;
			else if (errorCode == ERROR_SEGMENTATION_FAULT)
				dialogString = R.string.errorSuFailure;
		}
		
		// Unknown error codes leave dialogString at 0 and show no error dialog.
		if (dialogString > 0) {
			Intent dialogIntent = new Intent(context, ErrorBoxActivity.class);
			// Without an activity in front, the dialog needs its own new task.
			if (!launchFromActivity)
				dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			dialogIntent.putExtra("errorStringId", dialogString);
			if (dialogString == R.string.errorSuFailure) {
				dialogIntent.putExtra("helpAction", "suFailure");
				dialogIntent.putExtra("helpCaptionId", R.string.readmore);
			} else if (dialogString == R.string.errorRootAccess) {
				dialogIntent.putExtra("action", "sendLog");
				dialogIntent.putExtra("showCancelButton", true);
			} else if (dialogString == R.string.errorUSBdisabled) {
				dialogIntent.putExtra("helpAction", "usbDebug");
			}
			context.startActivity(dialogIntent);
		}
			
		// The reboot prompt is checked even when there is no error, and it also makes the method
		// return true.
		if (checkNeedReboot(context, launchFromActivity))
			dialogString = 1;
		
		return dialogString > 0;
	}
	
	/** Places a run request on this class. Caller must implement the FreezerListener interface 
	 * if he wants to get notified when this task is complete.
	 * Freezer class itself asks only for password check (depending on flags).
	 * It takes care of processing multiple runs sequentially. Thus it is ok to call Freezer.work
	 * from within a loop as sequential calls are ensured.
	 * 
	 * @param context - obviously the caller context
	 * @param packageNames - List of packages to disable/enable
	 * @param action - requested action: ACTION_DISABLE or ACTION_ENABLE
	 * @param flags - FLAG_LAUNCH: Launch package after finished
	 *            FLAG_WIDGET: Call called from within widget update function
	 *            FLAG_PROGRESSBAR: Show progress dialog while processing.
	 *            FLAG_SKIPPASSWORD: Skip internal password check.
	 *            FLAG_NOTIFICATION: Call is done from within notification context. This flag determines the mode of operation
	 * @param listener - if not null will receive a callback message after Freezer task is finished.
	 *            This is a convenience method, it will simply call your OnFinished method.
	 */
	public static void work(final Context context, final ArrayList<String> packageNames, final int action, final int flags, final FreezerListener listener) {
		Log.d(TAG, "Waiting for lock...");
		// Created on the caller's thread, so work() must be called from a thread with a Looper.
		// workOnMainThread then runs on that thread.
		final Handler handler = new Handler();
		Thread bgThread = new Thread(new Runnable() {
			public void run() {
				// Holding the class monitor while polling lets only one waiting thread claim
				// mLocked at a time. Runs stay strictly sequential, but every later call blocks
				// until finish() or a wrong password clears the flag.
				synchronized (Freezer.class) {
					while (mLocked)
						try { Thread.sleep(50); } catch(InterruptedException e) { }
					Log.d(TAG, "Received lock");
					mLocked = true;
				}
				handler.post(new Runnable() {
					public void run() {
						workOnMainThread(context, packageNames, action, flags, listener);
					}
				});
			};
		});
		bgThread.start();
	}
	
	/** Called from the UI thread to handle the worker
	 * request. We need to do it here to handle the
	 * asynchronous nature of the password check. 
	 */
	private static void workOnMainThread(final Context context, final ArrayList<String> packageNames, final int action, 
			final int flags, final FreezerListener listener) 
	{
		boolean hasFlagSkipPassword = (FLAG_SKIPPASSWORD & flags) == FLAG_SKIPPASSWORD;
		
		if (hasFlagSkipPassword)
			work_continue(context, packageNames, action, flags, listener);
		else {
			PasswordCheck.grant(context, new PasswordCheck.PasswordCheckListener() {
				@Override
				public void onFinished(boolean successful) {
					if (successful)
						work_continue(context, packageNames, action, flags, listener);
					else {
						// finish() never runs after a failed password, so the lock has to be
						// released here.
						mLocked = false;
						if (listener != null)
							listener.OnWrongPassword();
					}
				}
			});
		}
	}
	
	/** Called from the main thread when password check was OK. 
	 */
	private static void work_continue(final Context context, final ArrayList<String> packageNames, 
			final int action, final int flags, final FreezerListener listener) 
	{
		// The dialog is always created but only shown with FLAG_PROGRESSBAR, and the receiver
		// dismisses it only under the same flag.
		final ProgressDialog progressDlg = new ProgressDialog(context);
		if ((FLAG_PROGRESSBAR & flags) == FLAG_PROGRESSBAR) {
			Resources res = context.getResources();
			String msgAction = res.getString(R.string.perform_lock);
			
			if (action != ACTION_DISABLE)
				msgAction = res.getString(R.string.perform_unlock);
			
			progressDlg.setMessage(msgAction);
			progressDlg.setCancelable(false);
			progressDlg.show();
		}
		
		ArrayList<String> extractedPackageNames = new ArrayList<String>();
		for (String packageName : packageNames) {
			// One entry may carry several packages joined by ';'. For example "a.b;c.d" becomes
			// "a.b" and "c.d", and only this flattened list reaches the service.
			String[] listPackages = packageName.split(";");
			
			for (String p : listPackages) {
				extractedPackageNames.add(p);
				Log.d(TAG, "Found " + p);
			}
		}
		
		Intent serviceIntent = new Intent(context, Freezer.class);
		serviceIntent.putStringArrayListExtra("packageNames", extractedPackageNames);
		serviceIntent.putExtra("action", action);
		serviceIntent.putExtra("flags", flags);
		// The receiver's Handler binds to the current thread, so the dialog is dismissed and the
		// listener is called there.
		serviceIntent.putExtra(REQUEST_RECEIVER, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult (int resultCode, Bundle data) {
				if ((flags & FLAG_PROGRESSBAR) == FLAG_PROGRESSBAR) {
					try {
						progressDlg.dismiss();
					} catch(Exception e) { }
				}

				if (resultCode == RESULT_ID) {
					int errorCode = data.getInt("errorCode");
					if (listener != null)
						listener.OnFinished(errorCode);
				}
			}
		});
		context.startService(serviceIntent);
		
		QuarantineSettings settings = new QuarantineSettings();
        settings.Restore(context);
        
        boolean widgetFlagSet = (FLAG_WIDGET & flags) == FLAG_WIDGET;
        // Notifications only fire for an enable started from a widget. Every other case just
        // updates them.
        if (WidgetNotification.isFeatureAvailable(context) && settings.value_WidgetNotifications == 1) {
        	if (widgetFlagSet && action == ACTION_ENABLE)
        		WidgetNotification.fire(context, extractedPackageNames, action);
        	else
        		WidgetNotification.update(context, extractedPackageNames, action);
        }
	}
	
	/**
	 * Checks if for any reason a reboot is required. Shows a dialog asking to reboot if so.
	 * @return true if a reboot is required.
	 */
	private static boolean checkNeedReboot(Context context, boolean isFront) {
		boolean needReboot = Helper.getNeedReboot(context);
		if (needReboot) {
			Helper.needReboot(context, false);
			Helper.needShowRebootInfo(context, true);
			Intent dialogIntent = new Intent(context, ErrorBoxActivity.class);
			if (!isFront)
				dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			dialogIntent.putExtra("titleStringId", R.string.rebootDialogTitle);
			dialogIntent.putExtra("errorStringId", R.string.askRebootNow);
			dialogIntent.putExtra("action", "reboot");
			dialogIntent.putExtra("showCancelButton", true);
			context.startActivity(dialogIntent);
		} else
			Helper.needShowRebootInfo(context, false);
		return needReboot;
	}
    
    public static final String REQUEST_RECEIVER = "FreezerRequestReceiver";
	
	@Override
	public void onDestroy() { 
		Log.d(TAG, "onDestroy"); 
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) { return null; }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// stopSelf(startId) only stops the service if no newer start request has arrived since.
		this.startId = startId;
		
		// A sticky restart delivers a null intent. Nothing runs, and mLocked is left as it is.
		if (intent == null) return START_STICKY;
		Log.d(TAG, "onStartCommand " + intent);
		
		mResultReceiver = intent.getParcelableExtra(REQUEST_RECEIVER);
		// Fields are overwritten on each start, which relies on mLocked allowing only one run at a
		// time.
		mPackageNames = intent.getStringArrayListExtra("packageNames");
		mAction = intent.getIntExtra("action", 0);
		mFlags = intent.getIntExtra("flags", 0);
		mErrorCode = ERROR_NONE;
		mAdbToggle = new AdbToggleAccess();
		mUsbDebugChanged = false;
		
		AsyncShell.gotRoot(new ErrorCode.OutputListener() {
			@Override
			public void onResult(int errCode, List<String> output) {
				if (errCode == ERROR_NONE)
					continueWithRootOK();
				else {
					mErrorCode = ERROR_ROOT_ACCESS;
					finish();
				}
			}
		});
		
		return START_STICKY;
	}
	
	private void continueWithRootOK() {
		String ret = Settings.Secure.getString(getContentResolver(), "adb_enabled");
		Log.d(TAG, "ADB_ENABLED " + ret);
		
		if (ret != null && ret.equals("1"))
			freeze();
		else {
			// change USB debugging settings
			mErrorCode = ERROR_USB_DEBUGGING;
			
			if (AdbToggleAccess.isInstalled(this)) {
				mAdbToggle.enable(this, new AdbToggleAccess.OnAdbToggleListener() {
					@Override
					public void onFinished(boolean successful) {
						Log.d(TAG, "OnAdbToggleListener " + successful);
						if (successful) {
							// Remembered so that continueAfterFreeze switches debugging off again.
							mUsbDebugChanged = true;
							mErrorCode = ERROR_NONE;
							freeze();
						} else {
							mErrorCode = ERROR_ADB_TOGGLE;
							finish();
						}
					}
				});
			} else
				finish();
		}
	}
    
	ParamBuilder prepareCmd() {
		// assemble command list
		ParamBuilder cmds = new ParamBuilder().setTimeout(mPackageNames.size() * 2000 + 5000);
		for (int i=0; i<mPackageNames.size(); i++) {
			String packageName = mPackageNames.get(i);
			if (mAction == ACTION_DISABLE) {
				// From Ice Cream Sandwich on, "disable-user" is used. Older versions only know
				// "disable".
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) cmds.addCommand("pm disable-user " + packageName);
				else cmds.addCommand("pm disable " + packageName);
			} 
			else cmds.addCommand("pm enable " + packageName);
		}
		return cmds;
    }
	
	private void freeze() {
    	mStartDate = new Date();
    	ParamBuilder cmd = prepareCmd();
    	
    	// execute commands via root
		AsyncShell.send(true, cmd, new ErrorCode.OutputListener() {
			@Override
			public void onResult(int errorCode, List<String> output) {
				if (errorCode == ERROR_NONE) {
					for (String line : output) {
						Log.d(TAG, line);
						
						String[] tokens = line.split(" ");
						// Every output line must split into exactly five words. Any other line
						// marks the run as failed, but all lines are still logged.
						boolean correct = tokens.length == 5;
						
						// handle confirmation
						if (!correct) {
							mErrorCode = ERROR_SHELL_EXECUTE;
						}
					}
				} else {
					// command failed, check whether su crashed
					mErrorCode = ERROR_SHELL_EXECUTE;
					for (String line : output) {
						Log.d(TAG, line);
						// A crashed su is reported separately from a generic shell failure.
						if (line.contains("Segmentation fault"))
							mErrorCode = ERROR_SEGMENTATION_FAULT;
					}
					
					Log.d(TAG, "Command failed with error code: " + errorCode);
				}
				
				continueAfterFreeze();
			}
		});
	}
	
	private void continueAfterFreeze() {
		// statistics
		Date endDate = new Date();
		long timeSpan = endDate.getTime() - mStartDate.getTime();
		
		Log.d(TAG, "Finished after " + timeSpan + " msecs");
		
		// set USB debugging OFF
		if (mUsbDebugChanged) {
			// The result of switching debugging off is ignored, and the refresh runs either way.
			mAdbToggle.disable(this, new AdbToggleAccess.OnAdbToggleListener() {
				@Override
				public void onFinished(boolean successful) {
					Log.d(TAG, "USB debugging disabled");
					refreshAfterFreeze();
				}
			});
		} else 
			refreshAfterFreeze();
	}
	
	private void refreshAfterFreeze() {
		boolean doFinish = true;
		
		if (mErrorCode == ERROR_NONE) {
			// update widget states
			Log.d(TAG, "Refresh widgets");
			updateWidgets(this, mPackageNames);
			
			// update Quarantine package lists
			Quarantine quarantine = new Quarantine();
			quarantine.refresh(this);
			
			// update GO launcher
			if (GoQuarantine.isInstalled(this))
				GoQuarantine.update(this, mPackageNames, mAction == ACTION_DISABLE);
			
			// update all launcher if this call was NOT initiated from widget/notification context
			boolean widgetWorkMode = (mFlags & FLAG_WIDGET) == FLAG_WIDGET;
			boolean notificationWorkMode = (mFlags & FLAG_NOTIFICATION) == FLAG_NOTIFICATION;
			if (!widgetWorkMode && !notificationWorkMode)
				Tools.restartLauncher(this);
			
			// check if packages.xml was overwritten
			PackageConfiguration pcfg = new PackageConfiguration();
			// The last argument is true when enabling, i.e. the expected state of the packages.
			if (!pcfg.verify(this, mPackageNames, mAction != ACTION_DISABLE)) {
				Log.d(TAG, "packages.xml was not updated after freeze");
				
				// try to update packages.xml and install it
				if (pcfg.update(this)) {
					// finish() is deferred to the install callback. That callback flags a reboot
					// whatever the install result was.
					doFinish = false;
					pcfg.install(this, new ErrorCode.OutputListener() {
						@Override
						public void onResult(int errorCode, List<String> output) {
							Helper.needReboot(Freezer.this, true);
							finish();
						}
					});
				} else
					Log.d(TAG, "Config update failed");
			}
			
			// launch selected app
			if ((mFlags & FLAG_LAUNCH) == FLAG_LAUNCH) {
				// The launch still happens before a deferred install completes. It uses the first
				// package of the flattened list and throws if that list is empty.
				String packageName = mPackageNames.get(0);
				Tools.launchPackage(this, packageName);
			}
		}
		
		if (doFinish) 
			finish();
	}
	
	/**
	 * Sends the result before releasing the lock, so a queued run can start right after the
	 * callback is posted.
	 */
	private void finish() {
		Log.d(TAG, "finish with Err="+mErrorCode);
    	
    	// send back result to caller via onReceiveResult
		if (mResultReceiver != null) {
			Bundle resultData = new Bundle();
			resultData.putInt("errorCode", mErrorCode);
			mResultReceiver.send(RESULT_ID, resultData);
		}

		// finish service
		stopSelf(startId);	
		
		Log.d(TAG, "Released lock");
		mLocked = false;
	}
    
    /** convenience method to update all widgets that show one of the given packages */
    public static void updateWidgets(Context context, ArrayList<String> updatePackages) {
    	SharedPreferences sp = context.getSharedPreferences(WidgetConfigure.PREFS_NAME, Context.MODE_PRIVATE);
		@SuppressWarnings("unchecked")
		Map<String, String> allWidgets = ((Map<String, String>) sp.getAll());
		
		if (allWidgets.size() > 0) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			
			Iterator<String> it = allWidgets.keySet().iterator();
			while (it.hasNext()) {
				String id = it.next();
				String entry = allWidgets.get(id);
				
				// group entry
				int groupId = 0;
				// An entry may start with "<groupId>" and end with "@style". For example, "<4>x@1"
				// gives group 4 and style 1.
				if (entry.startsWith("<")) {
					int endPos = entry.indexOf(">");
					String strGroupId = entry.substring(1, endPos);
					if (strGroupId.length() > 0)
						groupId = Integer.valueOf(strGroupId);
				}

				// attach widget style if available
				int widgetStyle = 0;
				int startPos = entry.indexOf("@");
				// '@' at position 0 is not treated as a style marker.
				if (startPos > 0) {
					String strStyle = entry.substring(startPos+1);
					if (strStyle.length() > 0)
						widgetStyle = Integer.valueOf(strStyle);
					entry = entry.substring(0, startPos);
				}	
				
				ArrayList<String> updateList = new ArrayList<String>();
				
				// A group widget is refreshed if any app of the group is in the update list.
				if (groupId > 0) {
					GroupsDatabase db = new GroupsDatabase(context);
					db.open(true);
					updateList = db.getApps(groupId);
					db.close();
				} else
					updateList.add(entry);
				
				for (String packageName : updateList)
					if (updatePackages.contains(packageName))
						try {
							// Preference keys are widget ids. Non-numeric keys throw here, and the
							// exception is ignored.
							int appWidgetId = Integer.valueOf(id);
							// Only default and small style widgets are refreshed.
							if (widgetStyle == WidgetHelper.WIDGET_STYLE_DEFAULT || widgetStyle == WidgetHelper.WIDGET_STYLE_SMALL)
								WidgetSmallProvider.updateWidget(appWidgetManager, appWidgetId, context);
						} catch(Exception e) { }
			}
		}
    }
}
