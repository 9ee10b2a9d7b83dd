package com.fenroza.aqlib;

import android.content.Context;

import com.fenroza.roottools.ex.AsyncShell;
import com.fenroza.roottools.ex.ErrorCode;
import com.fenroza.roottools.ex.ParamBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks that the system's package list holds the state that pm has just set, since some ROMs
 * overwrite it; writes a corrected copy and installs it through the root shell (the change
 * lasts after a reboot).
 */
public class PackageConfiguration
{
	/**
	 * Written through the root shell by install(); the app itself only reads it.
	 */
	static String PACKAGES_XML = "/data/system/packages.xml";
	private static final String COPY_NAME = "packages.xml";

	private String mCorrected;

	/** @return true when the package list holds the state of all given packages or cannot be read */
	public boolean verify(Context context, ArrayList<String> packageNames, boolean enabled)
	{
		// Cleared first so that update() never writes a correction left over from an earlier call.
		mCorrected = null;
		// An unreadable list counts as verified, so the caller never tries to correct it.
		if (!Tools.fileAccessible(PACKAGES_XML))
			return true;

		FileInputStream in = null;
		try
		{
			File file = new File(PACKAGES_XML);
			byte[] data = new byte[(int) file.length()];
			in = new FileInputStream(file);
			int read = 0;
			// read() may return fewer bytes than asked, so it loops until the buffer is full.
			while (read < data.length)
				read += in.read(data, read, data.length - read);
			in.close();

			String xml = new String(data, "UTF-8");
			String corrected = xml;
			for (String packageName : packageNames)
				corrected = setState(corrected, packageName, enabled);
			if (!corrected.equals(xml))
				mCorrected = corrected;
		}
		catch (Exception e)
		{
			// in is still null when the failure came before opening; that exception is swallowed
			// too.
			try { in.close(); } catch (Exception e2) { }
			return true;
		}

		// True only when no package needed a change.
		return mCorrected == null;
	}

	private static String setState(String xml, String packageName, boolean enabled)
	{
		// The closing quote stops "com.a" from matching the tag of "com.ab".
		String start = "<package name=\"" + packageName + "\"";
		// Quoting makes the dots in the name literal; [^>]*> runs to the end of the opening tag
		// only.
		Matcher tag = Pattern.compile(Pattern.quote(start) + "[^>]*>").matcher(xml);
		if (!tag.find())
			return xml;

		Matcher state = Pattern.compile(" enabled=\"(\\d+)\"").matcher(tag.group());
		// Values 2 and 3 count as disabled; any other value, or no attribute, counts as enabled.
		boolean disabled = state.find() && (state.group(1).equals("2") || state.group(1).equals("3"));
		// The list already agrees with the wanted state.
		if (disabled != enabled)
			return xml;

		// Example: from <package name="a" enabled="2" flags="0"> this leaves ' flags="0">'.
		// Enabling writes the tag back with no attribute; disabling writes enabled="3".
		String attributes = tag.group().substring(start.length()).replaceAll(" enabled=\"\\d+\"", "");
		String newTag = start + (enabled ? "" : " enabled=\"3\"") + attributes;
		// Only the opening tag is replaced; the rest of the file is kept as read.
		return xml.substring(0, tag.start()) + newTag + xml.substring(tag.end());
	}

	/** Writes the corrected copy; false when there is nothing to correct or it cannot be written */
	public boolean update(Context context)
	{
		if (mCorrected == null)
			return false;

		FileOutputStream out = null;
		try
		{
			// The copy goes to the app's own folder; install() later moves it into place.
			out = new FileOutputStream(Tools.getDefaultPath(context) + COPY_NAME);
			out.write(mCorrected.getBytes("UTF-8"));
			out.close();
			return true;
		}
		catch (Exception e)
		{
			// out is null when the file could not be opened; that exception is swallowed.
			try { out.close(); } catch (Exception e2) { }
			return false;
		}
	}

	public void install(Context context, ErrorCode.OutputListener listener)
	{
		String copy = Tools.getDefaultPath(context) + COPY_NAME;
		// The redirect overwrites the existing file in place, so its owner and mode stay. The copy
		// is removed only after that, since the commands run in order.
		AsyncShell.send(true, new ParamBuilder()
				.addCommand("cat " + copy + " > " + PACKAGES_XML)
				.addCommand("rm " + copy), listener);
	}
}
