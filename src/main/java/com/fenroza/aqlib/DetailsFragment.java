/*
 * Fills the app details layout with one entry's name, icon, package name, partition, last-update
 * time and version, and wires two buttons to DetailsActivity's static helpers. The string overload
 * looks up the package and builds the entry with PackageCache.createEntry. The entry overload does
 * the display, hiding the whole layout for a null entry. Views are found through the host
 * activity, so the fragment must be attached and its view created first.
 */
package com.fenroza.aqlib;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.text.DateFormat;
import java.util.Date;

public class DetailsFragment extends SherlockFragment
{
	/**
	 * Root view kept from onCreateView so showDetails can toggle its visibility.
	 */
	private View m_Layout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		m_Layout = inflater.inflate(R.layout.app_details, container, false);
		return m_Layout;
	}

	/**
	 * Title and value are toggled together so a label never shows without its value.
	 */
	private void showLastUpdateTime(int visibility)
	{
		getActivity().findViewById(R.id.titleLastUpdateTime).setVisibility(visibility);
		getActivity().findViewById(R.id.valueLastUpdateTime).setVisibility(visibility);
	}

	public void showDetails(String packageName)
	{
		PackageManager pm = getActivity().getPackageManager();
		PackageInfo p = null;
		try
		{
			p = pm.getPackageInfo(packageName, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		// An unknown package changes nothing, so the previously shown entry stays on screen.
		if (p != null)
		{
			showDetails(PackageCache.createEntry(pm, p));
		}
	}

	public void showDetails(final MyAppListEntry entry)
	{
		// Relies on onCreateView having run, since m_Layout is only set there.
		m_Layout.setVisibility(entry != null ? View.VISIBLE : View.GONE);
		if (entry != null && getActivity() != null)
		{
			TextView textSelectedApp = (TextView) getActivity().findViewById(R.id.textSelectedApp);
			if (textSelectedApp != null)
				textSelectedApp.setText(entry.Name);
			ImageView imgSelectedApp = (ImageView) getActivity().findViewById(R.id.imgSelectedApp);
			if (imgSelectedApp != null)
				imgSelectedApp.setImageDrawable(entry.Icon);
			((TextView) getActivity().findViewById(R.id.valuePackageName)).setText(entry.PackageName);
			((TextView) getActivity().findViewById(R.id.valuePartition)).setText(entry.Partition);
			// A non-positive time counts as unknown; INVISIBLE hides the rows but keeps their
			// space, unlike GONE.
			if (entry.LastUpdateTime > 0)
			{
				Date dateLast = new Date(entry.LastUpdateTime);
				// Formatted with the default locale's date-time style.
				String stringDateLast = DateFormat.getDateTimeInstance().format(dateLast);
				((TextView) getActivity().findViewById(R.id.valueLastUpdateTime)).setText(stringDateLast);
				showLastUpdateTime(View.VISIBLE);
			}
			else
			{
				showLastUpdateTime(View.INVISIBLE);
			}
			// A null or empty version leaves the field's previous text in place.
			if (entry.Version != null && entry.Version.length() > 0)
				((TextView) getActivity().findViewById(R.id.valueAppVersion)).setText(entry.Version);

			Button buttonAppInfo = (Button) getActivity().findViewById(R.id.buttonAppInfo);
			if (buttonAppInfo != null)
			{
				// Each call replaces the listener, and the captured final entry makes a click act
				// on the package shown when it was set.
				buttonAppInfo.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// getActivity is read at click time, not when the listener was created.
						DetailsActivity.showApplicationInfo(getActivity(), entry.PackageName);
					}
				});
			}
			Button buttonPlayStore = (Button) getActivity().findViewById(R.id.buttonPlayStore);
			if (buttonPlayStore != null)
			{
				buttonPlayStore.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						DetailsActivity.showGooglePlayPage(getActivity(), entry.PackageName);
					}
				});
			}
		}
	}
}
