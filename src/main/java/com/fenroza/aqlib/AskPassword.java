/*
 * Puts actions behind a password check, asking once and then granting directly until reset arms
 * the prompt again.
 */
package com.fenroza.aqlib;

import android.content.Context;

public class AskPassword
{
	private Context mContext;
	private boolean mAskPassword = true;

	public static interface Listener
	{
		void onGranted();
	}

	public AskPassword(Context context)
	{
		mContext = context;
	}

	public void reset(boolean askAgain)
	{
		mAskPassword = askAgain;
	}

	public void force(final Listener listener)
	{
		PasswordCheck.grant(mContext, new PasswordCheck.PasswordCheckListener()
		{
			@Override
			public void onFinished(boolean granted)
			{
				if (granted)
				{
					listener.onGranted();
					// The flag clears only after a granted check; when granted is false the
					// listener is not called and the next ask prompts again.
					mAskPassword = false;
				}
			}
		});
	}

	public void ask(final Listener listener)
	{
		if (!mAskPassword)
		{
			listener.onGranted();
		}
		else
		{
			force(listener);
		}
	}
}
