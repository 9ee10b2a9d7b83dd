package com.fenroza.aqlib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Sets, changes or clears the password (an empty one clears it). Started with the extra
 * action=ask, it asks for the password on behalf of PasswordCheck.
 */
public class PasswordActivity extends Activity
{
	private boolean mAsk;
	private EditText mPassword1;
	private EditText mPassword2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password);
		// Leaving by Cancel, Back or finishing in ask mode reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		mAsk = "ask".equals(getIntent().getStringExtra("action"));
		setTitle(mAsk ? R.string.password_enter : R.string.password);
		mPassword1 = (EditText) findViewById(R.id.password1);
		mPassword1.setHint(mAsk ? R.string.password_enter : R.string.password_new);
		mPassword2 = (EditText) findViewById(R.id.password2);
		// The second field only confirms a new password; asking needs one.
		mPassword2.setVisibility(mAsk ? View.GONE : View.VISIBLE);

		findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String password = mPassword1.getText().toString();
				if (mAsk)
				{
					// An entered password is passed on unchecked; PasswordCheck judges it.
					PasswordCheck.answer(PasswordActivity.this, password);
				}
				else if (!password.equals(mPassword2.getText().toString()))
				{
					mPassword2.setError(getString(R.string.password_mismatch));
					// Returns without finish() so the user can correct the mismatch.
					return;
				}
				else
				{
					// An empty password reaches here as well and clears it.
					PasswordCheck.setPassword(PasswordActivity.this, password);
					setResult(RESULT_OK);
				}
				finish();
			}
		});

		findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// a question left unanswered is a refusal; a rotated prompt still asks it
		if (mAsk && isFinishing())
			PasswordCheck.answer(this, null);
	}
}
