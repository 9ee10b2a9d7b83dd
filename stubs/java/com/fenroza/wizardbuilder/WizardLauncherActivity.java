/*
 * Replacement of the maker's wizardbuilder library (com.fenroza.wizardbuilder), which is not to be had:
 * an activity whose menu items can each show a wizard, always.
 */
package com.fenroza.wizardbuilder;

import android.util.SparseArray;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class WizardLauncherActivity extends SherlockFragmentActivity {
	private SparseArray<WizardBuilder> mWizards = new SparseArray<WizardBuilder>();

	public void addWizardLauncher(int menuItemId, WizardBuilder wizard) {
		mWizards.put(menuItemId, wizard);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		WizardBuilder wizard = mWizards.get(item.getItemId());
		if (wizard != null)
			return wizard.show(true);
		return super.onOptionsItemSelected(item);
	}
}
