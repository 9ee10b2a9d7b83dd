package com.fenroza.aqlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Sets up Robolectric's phone as a user's phone would be, and waits for the app's background work. */
public class Phone {
	/**
	 * Package names of the three example apps, used as keys throughout the tests.
	 */
	public static final String USER = "com.example.user";
	public static final String SYSTEM = "com.example.system";
	public static final String DISABLED = "com.example.disabled";

	public static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	public static PackageInfo install(String packageName, String label, boolean system, boolean launchable,
			String... permissions) {
		PackageInfo p = new PackageInfo();
		p.packageName = packageName;
		p.requestedPermissions = permissions;
		// A fixed version and update time keep lists and pictures the same on every run.
		p.versionName = "1.2";
		p.lastUpdateTime = 1000000000000L;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = packageName;
		p.applicationInfo.nonLocalizedLabel = label;
		p.applicationInfo.sourceDir = (system ? "/system/app/" : "/data/app/") + packageName + ".apk";
		p.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(context().getPackageManager()).installPackage(p);
		// icons of 2013 are bitmaps
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		icon.eraseColor(system ? Color.GRAY : Color.BLUE);
		shadowOf(context().getPackageManager()).setApplicationIcon(packageName, new BitmapDrawable(context().getResources(), icon));
		// Both icon getters return the same 48 by 48 bitmap, so code reading either one sees the
		// same icon.
		shadowOf(context().getPackageManager()).setUnbadgedApplicationIcon(packageName, new BitmapDrawable(context().getResources(), icon));
		// Only launchable apps get a MAIN/LAUNCHER activity, named package plus ".Start", for
		// example com.example.user.Start.
		if (launchable) {
			ComponentName activity = new ComponentName(packageName, packageName + ".Start");
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(context().getPackageManager()).addActivityIfNotPresent(activity);
			shadowOf(context().getPackageManager()).addIntentFilterForActivity(activity, filter);
		}
		return p;
	}

	public static void setEnabled(String packageName, boolean enabled) {
		// Enabled maps to DEFAULT, the state of a package that was never toggled. Disabled maps to
		// DISABLED_USER, the state pm disable-user sets.
		context().getPackageManager().setApplicationEnabledSetting(packageName, enabled
				? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
	}

	/** A user app, a system app and a disabled app, as a phone has them; USB debugging on */
	public static void installExamples() {
		install(USER, "User App", false, true);
		install(SYSTEM, "System App", true, true);
		install(DISABLED, "Disabled App", false, true);
		// The package must be installed before its state can be set.
		setEnabled(DISABLED, false);
		setUsbDebugging(true);
	}

	/** adb_enabled, which the phone keeps in Settings.Global and answers to Secure's readers too */
	public static void setUsbDebugging(boolean on) {
		Settings.Global.putInt(context().getContentResolver(), Settings.Global.ADB_ENABLED, on ? 1 : 0);
		Settings.Secure.putInt(context().getContentResolver(), Settings.Secure.ADB_ENABLED, on ? 1 : 0);
	}

	public static void installPro() {
		install("com.fenroza.appquarantinepro.unlocker", "Unlocker", false, false);
		((AQApplication) context()).setVersion(AQApplication.Version.Paid);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the services that were started, as Android would; the phone's package states follow Freezer's pm */
	public static void runStartedServices() throws Exception {
		Intent intent;
		// Fetches again after each run, so services started by an earlier service are also run.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Freezer's pm calls do not touch Robolectric's package manager, so the state is
			// mirrored here first. A missing "action" reads 0 and counts as disable.
			if (intent.getComponent().getClassName().equals(Freezer.class.getName())) {
				for (String p : intent.getStringArrayListExtra("packageNames")) {
					if (Tools.isInstalled(context(), p))
						setEnabled(p, intent.getIntExtra("action", 0) == Freezer.ACTION_ENABLE);
				}
			}
			Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
		}
	}

	/** Runs the main looper and the started services until the condition holds, for a few seconds at most */
	public static boolean waitFor(Callable<Boolean> condition) {
		try {
			// At most 300 rounds with 20 ms sleeps, about 6 seconds plus the work itself. A
			// timeout returns false and does not throw.
			for (int i = 0; i < 300; i++) {
				idle();
				runStartedServices();
				if (condition.call())
					return true;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// Wraps checked exceptions, so callers can pass lambdas without declaring throws.
			throw new RuntimeException(e);
		}
		return false;
	}

	/** The directory the stand-ins in stubs/bin log to */
	public static File stubDir() {
		// AQ_STUB_DIR must be set. new File(null) throws NullPointerException.
		return new File(System.getenv("AQ_STUB_DIR"));
	}

	/** What the stand-ins were asked, one line a call */
	public static List<String> stubLog() {
		try {
			File log = new File(stubDir(), "log");
			// No log file means no call was made, so this returns an empty list rather than
			// failing.
			return log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Clears the stand-ins' log and the app's files on the real disk */
	public static void reset() {
		// File.delete returns false for a missing file and does not throw, so reset also works
		// from a clean start.
		new File(stubDir(), "log").delete();
		new File(stubDir(), "su-deny").delete();
		new File(Tools.getDefaultPath(context()), "quarantine").delete();
		new File(Tools.getDefaultPath(context()), "packages.xml").delete();
	}

	public static ArrayList<String> names(List<MyAppListEntry> entries) {
		ArrayList<String> names = new ArrayList<String>();
		for (MyAppListEntry e : entries)
			names.add(e.Name);
		return names;
	}
}
