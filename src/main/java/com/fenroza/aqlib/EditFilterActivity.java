/*
 * Hosts a FilterFragment on the edit screen and links the action bar to it. The save item asks the
 * fragment to save and returns RESULT_OK, while up-navigation or any other exit leaves the default
 * RESULT_CANCELED. The checkbox selection and the permission list are copied out of the fragment
 * into the saved-state bundle and pushed back into it on restore, so onCreate must have set
 * mFilterFragment before either callback runs.
 */
package com.fenroza.aqlib;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

public class EditFilterActivity extends SherlockFragmentActivity {
	
	private FilterFragment mFilterFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_filter);
		
		setTitle(R.string.editFilter);
		// Set early so that leaving by the up button or the back key reports a cancel; only the
		// save branch replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Looks up the fragment by the tag "1" that the transaction below gives it, so a recreated
		// activity can reuse an instance the fragment manager kept.
		mFilterFragment = (FilterFragment) getSupportFragmentManager().findFragmentByTag("1");
		
		if (mFilterFragment == null) {
			mFilterFragment = new FilterFragment();
		}
		
		// create the fragment
		FragmentTransaction tr = getSupportFragmentManager().beginTransaction();		
		tr.add(R.id.mainFragment, mFilterFragment, "1");
		tr.commit();		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.actionbar_edit_filter, menu);
		return true;
	}

	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
		// nothing to do for now...
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = true;
		
		int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
        	// Go back to parent
    		finish();				
        }
        else if (itemId == R.id.save) {
    		// Save filter to database
        	mFilterFragment.save();
		
        	setResult(RESULT_OK);
        	finish();
        }
        else {
        	handled = super.onOptionsItemSelected(item);
        }
		return handled;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Remember checkbox selection 
		boolean selection = mFilterFragment.getSelection();
		ArrayList<String> permissions = mFilterFragment.getSelectedPermissions();
		
		outState.putBoolean("selection", selection);
		outState.putStringArrayList("permissions", permissions);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Recall checkbox selection 

		boolean selection = savedInstanceState.getBoolean("selection");
	    ArrayList<String> permissions = savedInstanceState.getStringArrayList("permissions");
	    
		mFilterFragment.updateSelection(selection);
		mFilterFragment.updatePermissions(permissions);
	}
}
