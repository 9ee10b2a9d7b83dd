/*
 * Replacement of the maker's wizardbuilder library (com.fenroza.wizardbuilder), which is not to be had.
 * A wizard is shown once per name and whats-new id (remembered in preferences) unless it is shown
 * always; it shows its pages in WizardActivity, started as a new task, so any context can show it.
 */
package com.fenroza.wizardbuilder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class WizardBuilder {
	private static final String PREFS_NAME = "com.fenroza.wizardbuilder";

	/** The wizard that WizardActivity shows */
	static WizardBuilder sCurrent;

	Context mContext;
	String mName;
	String mTitle;
	int mWhatsNewId;
	boolean mShowAlways;
	ArrayList<WizardPage> mPages = new ArrayList<WizardPage>();
	WizardListener mListener;

	public interface WizardListener {
		void onClickedButton(int page);

		void onClickedDismissButton();
	}

	public boolean show() {
		return show(mShowAlways);
	}

	boolean show(boolean always) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (!always && prefs.getInt(mName, -1) == mWhatsNewId)
			return false;
		prefs.edit().putInt(mName, mWhatsNewId).commit();
		sCurrent = this;
		Intent intent = new Intent(mContext, WizardActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
		return true;
	}

	public static class Builder {
		private WizardBuilder mWizard = new WizardBuilder();

		public Builder(Context context, String name) {
			mWizard.mContext = context;
			mWizard.mName = name;
		}

		public Builder setWhatsNewId(int id) {
			mWizard.mWhatsNewId = id;
			return this;
		}

		public Builder setTitle(String title) {
			mWizard.mTitle = title;
			return this;
		}

		public Builder addPage(WizardPage page) {
			mWizard.mPages.add(page);
			return this;
		}

		public Builder setListener(WizardListener listener) {
			mWizard.mListener = listener;
			return this;
		}

		public Builder setShowAlways() {
			mWizard.mShowAlways = true;
			return this;
		}

		public WizardBuilder build() {
			return mWizard;
		}
	}
}
