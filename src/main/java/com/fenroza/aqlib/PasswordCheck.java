package com.fenroza.aqlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Grants access at once when no password is set; else asks for the password in PasswordActivity,
 * which works from any context (also a service's), and grants only the right one.
 */
public class PasswordCheck
{
	private static final String PREFS_NAME = "com.fenroza.appquarantine.password";
	private static PasswordCheckListener sListener;

	public interface PasswordCheckListener
	{
		void onFinished(boolean granted);
	}

	public static void grant(Context context, PasswordCheckListener listener)
	{
		if (getPassword(context).length() == 0)
		{
			listener.onFinished(true);
			return;
		}

		sListener = listener;
		Intent i = new Intent(context, PasswordActivity.class);
		i.putExtra("action", "ask");
		if (!(context instanceof Activity))
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	/** Called by PasswordActivity with the password the user typed, or null when cancelled */
	static void answer(Context context, String password)
	{
		PasswordCheckListener listener = sListener;
		sListener = null;
		if (listener != null)
			listener.onFinished(password != null && password.equals(getPassword(context)));
	}

	static String getPassword(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("password", "");
	}

	static void setPassword(Context context, String password)
	{
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("password", password).commit();
	}
}
