/*
 * Checks whether the toggling package is installed, reads the current USB debugging setting, and
 * sends it enable or disable requests. enable and disable both go through request, which refuses
 * when the package is missing and otherwise sends an ordered broadcast whose final receiver turns
 * the returned result code into a success flag for the listener.
 */
package com.fenroza.adbtoggle.accesslib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Access to the ADB Toggle app, which switches USB debugging on and off on request.
 * The request is an ordered broadcast to its package; it answers with RESULT_OK when it succeeded.
 */
public class AdbToggleAccess {
	public static final String PACKAGE_NAME = "com.fenroza.adbtoggle";
	public static final String ACTION_ENABLE = "com.fenroza.adbtoggle.ENABLE";
	public static final String ACTION_DISABLE = "com.fenroza.adbtoggle.DISABLE";

	public interface OnAdbToggleListener {
		void onFinished(boolean successful);
	}

	/**
	 * The lookup throws NameNotFoundException for an unknown package, which is mapped to false.
	 */
	public static boolean isInstalled(Context context) {
		try {
			context.getPackageManager().getApplicationInfo(PACKAGE_NAME, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Reads the secure setting directly, so it shows the device state rather than whether a
	 * request succeeded; a missing setting counts as off.
	 */
	public static boolean isEnabled(Context context) {
		return Settings.Secure.getInt(context.getContentResolver(), "adb_enabled", 0) == 1;
	}

	public boolean enable(Context context, OnAdbToggleListener listener) {
		return request(context, ACTION_ENABLE, listener);
	}

	public boolean disable(Context context, OnAdbToggleListener listener) {
		return request(context, ACTION_DISABLE, listener);
	}

	private boolean request(Context context, String action, final OnAdbToggleListener listener) {
		if (!isInstalled(context))
			return false;

		Intent intent = new Intent(action);
		intent.setPackage(PACKAGE_NAME);
		// The initial result code is RESULT_CANCELED, so the listener gets false unless a receiver
		// in the package sets RESULT_OK.
		context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (listener != null)
					listener.onFinished(getResultCode() == Activity.RESULT_OK);
			}
		}, null, Activity.RESULT_CANCELED, null, null);
		// True only means the broadcast was sent; the outcome arrives later through the listener,
		// which may be null.
		return true;
	}
}
