package com.fenroza.aqlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (not a test, asserts nothing): App Quarantine on Robolectric's phone with three example
 * apps, started from its launcher intent. Prints the tabs and their lists and writes a picture of the
 * first screen to target/main.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {
	/**
	 * This writes target/main.png relative to the working directory. FileOutputStream throws if
	 * target does not exist.
	 */
	@Test
	public void start() throws Exception {
		Phone.reset();
		Phone.installExamples();
		final Main main = MainTest.startMain();

		View screen = main.getWindow().getDecorView();
		// The decor view is laid out for the 360dp by 640dp mdpi screen, where 1dp is 1 px.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// the first drawing starts the list's layout animation, whose clock stands still here: end it by hand
		screen.draw(new Canvas(picture));
		ViewGroup list = (ViewGroup) main.findViewById(R.id.listApps);
		for (int i = 0; i < list.getChildCount(); i++)
			list.getChildAt(i).clearAnimation();
		// This second draw, after the animations are cleared, is the one saved.
		screen.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream("target/main.png");
		// The quality 100 is ignored for PNG, which is lossless.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		System.out.println("Tab \"" + main.getSupportActionBar().getTabAt(0).getText() + "\": "
				+ Phone.names(main.mLockFragment.m_Entries));
		main.getSupportActionBar().getTabAt(1).select();
		// The second tab loads its list when selected. If waitFor times out, whatever is loaded
		// gets printed.
		Phone.waitFor(() -> !main.mUnlockFragment.isBusy && main.mUnlockFragment.m_Entries.size() > 0);
		System.out.println("Tab \"" + main.getSupportActionBar().getTabAt(1).getText() + "\": "
				+ Phone.names(main.mUnlockFragment.m_Entries));
		System.out.println("Picture of the first screen: target/main.png");
		// There is no @After here, so the test clears its own files.
		Phone.reset();
	}
}
