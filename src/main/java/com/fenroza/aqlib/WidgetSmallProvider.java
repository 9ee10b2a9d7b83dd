/*
 * Acts as the small widget's provider, passing broadcasts, deletion and drawing to WidgetHelper
 * along with this class. onUpdate sends each supplied widget id through updateWidget, which logs
 * it and has WidgetHelper rebuild that one widget.
 */
package com.fenroza.aqlib;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WidgetSmallProvider extends AppWidgetProvider {
	
	private static final String TAG = "WidgetSmallProvider";

	/**
	 * Being static, this can refresh a single widget without a provider instance.
	 */
	public static void updateWidget(AppWidgetManager appWidgetManager, int appWidgetId, Context context) {
		Log.d(TAG, "updateWidget " + appWidgetId);

		WidgetHelper.updateSmallWidget(appWidgetManager, appWidgetId, context, WidgetSmallProvider.class);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		WidgetHelper.onReceive(context, WidgetSmallProvider.class, intent);
		// WidgetHelper sees every broadcast before the base class dispatches it to onUpdate or
		// onDeleted.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		Log.d(TAG, "Found widgets: " + N);

		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];
		
			updateWidget(appWidgetManager, appWidgetId, context);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		WidgetHelper.onDeleted(context, appWidgetIds);
	}

}
