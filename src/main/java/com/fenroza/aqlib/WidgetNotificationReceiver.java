package com.fenroza.aqlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for user interaction on the notification ("enable", "disable", "dismiss") and forwards
 * the intent to WidgetNotificationService.
 */

public class WidgetNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClass(context, WidgetNotificationService.class);
		context.startService(intent);
	}
}
