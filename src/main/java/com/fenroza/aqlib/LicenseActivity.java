/*
 * Shows the license text in a scrolling text view, built in code without inflating a layout and
 * titled with the license string.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

public class LicenseActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.license);

		TextView text = new TextView(this);
		text.setId(R.id.text);
		text.setText(R.string.license_text);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
