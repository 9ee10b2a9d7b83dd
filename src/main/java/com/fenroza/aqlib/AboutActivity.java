/*
 * About screen that links three buttons to outside pages: a fixed profile page, this app's store
 * listing and a fixed website. The action bar's home/up item closes the screen, and one shared
 * click listener picks the link by the clicked view's id.
 */
package com.fenroza.aqlib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class AboutActivity extends SherlockActivity
{
	private OnButtonClickListener buttonClickListener = new OnButtonClickListener();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		ActionBar actionBar = getSupportActionBar();
		// The support action bar can be absent, so the up arrow is enabled only when it exists.
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.buttonPlusOne).setOnClickListener(buttonClickListener);
		findViewById(R.id.buttonRate).setOnClickListener(buttonClickListener);
		findViewById(R.id.buttonWebsite).setOnClickListener(buttonClickListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		// Home/up finishes the activity and reports the item as handled; other items return the
		// superclass result.
		return handled;
	}
	
	private class OnButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.buttonPlusOne)
			{
				Uri uri = Uri.parse("https://plus.google.com/000000000000000000000/about");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
			}
			else if (v.getId() == R.id.buttonRate)
			{
				// The store link is built from the running package's own name, so it follows
				// whichever package this code ships in.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
			}
			else if (v.getId() == R.id.buttonWebsite)
			{
				Uri uri = Uri.parse("http://appmaker.example");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
			}
		}
	}	
}
