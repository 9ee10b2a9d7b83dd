/*
 * Replacement of the maker's wizardbuilder library (com.fenroza.wizardbuilder), which is not to be had:
 * shows the pages of the current wizard: image, text, back/next, the page's button and dismiss.
 */
package com.fenroza.wizardbuilder;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WizardActivity extends Activity implements View.OnClickListener {
	private WizardBuilder mWizard;
	private int mPage;
	private ImageView mImage;
	private TextView mText;
	private Button mBack, mNext, mButton, mDismiss;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWizard = WizardBuilder.sCurrent;
		if (mWizard == null) {
			finish();
			return;
		}
		if (mWizard.mTitle != null)
			setTitle(mWizard.mTitle);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mImage = new ImageView(this);
		mText = new TextView(this);
		layout.addView(mImage);
		layout.addView(mText);
		mBack = addButton(layout, "Back");
		mNext = addButton(layout, "Next");
		mButton = addButton(layout, "");
		mDismiss = addButton(layout, "Dismiss");
		setContentView(layout);
		showPage(0);
	}

	private Button addButton(LinearLayout layout, String text) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(this);
		layout.addView(button);
		return button;
	}

	private void showPage(int page) {
		mPage = page;
		WizardPage p = mWizard.mPages.get(page);
		mImage.setImageResource(p.mImageId);
		mText.setText(p.mDescriptionId);
		mBack.setVisibility(page > 0 ? View.VISIBLE : View.GONE);
		mNext.setVisibility(page < mWizard.mPages.size() - 1 ? View.VISIBLE : View.GONE);
		mButton.setVisibility(p.mButtonTextId != 0 ? View.VISIBLE : View.GONE);
		if (p.mButtonTextId != 0)
			mButton.setText(p.mButtonTextId);
	}

	@Override
	public void onClick(View v) {
		if (v == mBack)
			showPage(mPage - 1);
		else if (v == mNext)
			showPage(mPage + 1);
		else if (v == mButton && mWizard.mListener != null)
			mWizard.mListener.onClickedButton(mPage);
		else if (v == mDismiss) {
			if (mWizard.mListener != null)
				mWizard.mListener.onClickedDismissButton();
			finish();
		}
	}
}
