/*
 * Reuses WidgetConfigure but sets mWidgetStyle to the small style after the parent's onCreate.
 */
package com.fenroza.aqlib;

import android.os.Bundle;

public class WidgetSmallConfigure extends WidgetConfigure {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Always use small style
		mWidgetStyle = WidgetHelper.WIDGET_STYLE_SMALL;
	}
	
}
