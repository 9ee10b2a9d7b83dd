/*
 * Replacement of the maker's roottools library (com.fenroza.roottools.ex), which is not to be had.
 * Builds an error report and offers it as an e-mail (ACTION_SEND chooser), optionally listing the
 * running processes and the installed packages.
 */
package com.fenroza.roottools.ex;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.List;

public class ErrorReport {
	private Builder mBuilder;

	private ErrorReport(Builder builder) {
		mBuilder = builder;
	}

	public void send(ErrorCode.Listener listener) {
		Context context = mBuilder.mContext;
		StringBuilder text = new StringBuilder(mBuilder.mText);
		if (mBuilder.mProcesses) {
			text.append("\n\nRunning processes:\n");
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			if (processes != null)
				for (ActivityManager.RunningAppProcessInfo p : processes)
					text.append(p.processName).append("\n");
		}
		if (mBuilder.mPackages) {
			text.append("\n\nPackages:\n");
			for (PackageInfo p : context.getPackageManager().getInstalledPackages(0))
				text.append(p.packageName).append(" ").append(p.versionName).append("\n");
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mBuilder.mAddress });
		intent.putExtra(Intent.EXTRA_SUBJECT, mBuilder.mSubject);
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());
		Intent chooser = Intent.createChooser(intent, mBuilder.mTitle);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
		listener.onResult(ErrorCode.NONE);
	}

	public static class Builder {
		Context mContext;
		String mTitle, mAddress, mSubject, mText = "";
		boolean mProcesses, mPackages;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setChooserTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setEmailAddress(String address) {
			mAddress = address;
			return this;
		}

		public Builder setEmailSubject(String subject) {
			mSubject = subject;
			return this;
		}

		public Builder setEmailText(String text) {
			mText = text;
			return this;
		}

		public Builder includeRunningProcesses() {
			mProcesses = true;
			return this;
		}

		public Builder includePackages() {
			mPackages = true;
			return this;
		}

		public ErrorReport build() {
			return new ErrorReport(this);
		}
	}
}
