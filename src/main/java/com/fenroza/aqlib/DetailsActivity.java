/*
 * Shows one installed package, named by the "packageName" extra, with its icon and label in the
 * action bar and its fields in a hosted DetailsFragment. The fragment is refreshed on every
 * resume. Menu items open the system app-info screen or the store page through two static helpers,
 * which DetailsFragment also calls from its buttons. The app-info helper picks a different intent
 * depending on the platform API level.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class DetailsActivity extends SherlockFragmentActivity
{
	protected DetailsFragment mDetailsFragment;
	protected String mPackageName;

	/**
	 * URI scheme for the package: URI passed to the app-details settings action on API 9 and
	 * above.
	 */
	private static final String SCHEME = "package";
	/**
	 * Settings activity showing app details below API 9
	 */
	private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
	private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
	/**
	 * Extra key for the package name: "pkg" in API 8, the settings key before that
	 */
	private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
	private static final String APP_PKG_NAME_22 = "pkg";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details);

		mPackageName = getIntent().getStringExtra("packageName");

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		PackageManager pm = getPackageManager();
		// If the package is not installed, p stays null and the action bar keeps its default icon
		// and title.
		PackageInfo p = null;
		try
		{
			p = pm.getPackageInfo(mPackageName, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		if (p != null)
		{
			actionBar.setIcon(p.applicationInfo.loadIcon(pm));
			actionBar.setTitle(p.applicationInfo.loadLabel(pm).toString());
		}

		// After recreation the fragment manager already holds the tagged fragment, so a new one is
		// added only when none is found, avoiding a second copy in the container.
		mDetailsFragment = (DetailsFragment) getSupportFragmentManager().findFragmentByTag("Details");
		if (mDetailsFragment == null)
		{
			mDetailsFragment = new DetailsFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.mainFragment, mDetailsFragment, "Details");
			transaction.commit();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Details are re-read from PackageManager each time the activity returns to the
		// foreground, not only on creation.
		mDetailsFragment.showDetails(mPackageName);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int itemId = item.getItemId();

		if (itemId == android.R.id.home)
		{
			finish();
		}
		else if (itemId == R.id.appinfo)
		{
			showApplicationInfo(this, mPackageName);
		}
		else if (itemId == R.id.playstore)
		{
			showGooglePlayPage(this, mPackageName);
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public static void showApplicationInfo(Context context, String packageName)
	{
		Intent intent = new Intent();
		// NEW_TASK lets the helper start the screen from any Context, not only an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final int apiLevel = Build.VERSION.SDK_INT;
		// API 9 and above use the public details action with a package: URI; older levels target
		// the Settings component directly with the package name as an extra.
		if (apiLevel >= Build.VERSION_CODES.GINGERBREAD)
		{
			intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts(SCHEME, packageName, null);
			intent.setData(uri);
		}
		else
		{
			// Only API 8 uses "pkg"; every lower level uses the longer settings key.
			final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_22 : APP_PKG_NAME_21);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
			intent.putExtra(appPkgName, packageName);
		}
		context.startActivity(intent);
	}

	public static void showGooglePlayPage(Context context, String packageName)
	{
		Uri uri = Uri.parse("market://details?id=" + packageName);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
	}
}
