package com.fenroza.aqlib;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;

/**
 * Small Activity used by the notification to launch a target package that has no launch intent (f.ex. because it is disabled).
 * It enables the target package, launches it and immediately finishes itself.
 */

public class WidgetNotificationLauncher extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setVisible(false);

		String packageName = getIntent().getStringExtra("packageName");

		ArrayList<String> packages = new ArrayList<String>();
		packages.add(packageName);

		Freezer.work(this, packages, Freezer.ACTION_ENABLE, Freezer.FLAG_LAUNCH, null);

		finish();
	}

}
