/*
 * Hosts a ToggleFragment in the toggle layout, hands it the package name from the launching
 * intent, and closes when the fragment finishes and asks to. Looking the fragment up by tag before
 * creating one makes a recreated activity reuse the restored fragment instead of adding a second.
 */
package com.fenroza.aqlib;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

public class WidgetSmallActivity extends USBToggleActivity implements ToggleFragment.OnToggleListener {
	
	private ToggleFragment mToggleFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.toggle);
		
		mToggleFragment = (ToggleFragment)getSupportFragmentManager().findFragmentByTag("ToggleFragment");
    	if (mToggleFragment == null) {
    		mToggleFragment = new ToggleFragment();
    		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        	transaction.add(R.id.mainFragment, mToggleFragment, "ToggleFragment");
        	transaction.commit();
    	}

        // Pass data to the toggle fragment
    	String packageName = getIntent().getStringExtra("packageName");
    	// Runs for both a new and a reused fragment, so its data is refreshed from the current
    	// intent.
    	mToggleFragment.setData(packageName, true);
	}

	@Override
	public void onFinished(boolean successful) {
		// Close the activity if the ToggleFragment says so
		if (mToggleFragment.getFinishAfterToggle()) {
			finish();
		}
	}

}
