/*
 * Handles taps on notification actions. A dismiss action clears the notification through
 * WidgetNotification.dismiss. Disable and enable actions turn the semicolon-separated packageName
 * extra into a package list, pass it to Freezer.work with the notification flag, and then refresh
 * the notification with the same list and action. The listener stops the service for this start ID
 * once Freezer reports either completion or a wrong password.
 */
package com.fenroza.aqlib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;

public class WidgetNotificationService extends Service {
	
	public static final String ACTION_DISMISS_ALL = "com.fenroza.aqlib.ACTION_DISMISS_ALL";
	public static final String ACTION_DISABLE = "com.fenroza.aqlib.ACTION_DISABLE";
	public static final String ACTION_ENABLE = "com.fenroza.aqlib.ACTION_ENABLE";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (intent != null) {
			Context context = getApplicationContext();
			if (intent.getAction().equals(ACTION_DISMISS_ALL)) {
				WidgetNotification.dismiss(context);
				
			} else {
				// Determine action
				int action = 0;
				// An action that is neither disable nor enable leaves action at 0, and that 0 is
				// still passed to Freezer and to the notification update.
				if (intent.getAction().equals(ACTION_DISABLE)) {
					action = Freezer.ACTION_DISABLE;
				} else if (intent.getAction().equals(ACTION_ENABLE)) {
					action = Freezer.ACTION_ENABLE;
				}
				
				// Get packages
				String packageName = intent.getStringExtra("packageName");
				final ArrayList<String> packages = new ArrayList<String>();
				if (!packageName.contains(";")) {
					packages.add(packageName);
					
				} else {
					// Example: "a;;b;" splits to a, an empty token and b, since split drops the
					// trailing empty token; the empty one is skipped below, giving [a, b].
					String[] tokens = packageName.split(";");

					for (String s : tokens) {
						if (s.isEmpty()) continue;
						
						packages.add(s);
					}
				}

				Freezer.work(context, packages, action, Freezer.FLAG_NOTIFICATION, 
						new Freezer.FreezerListener() {

					@Override
					public void OnFinished(int errorCode) {
						// Stop the current service
						WidgetNotificationService.this.stopSelf(startId);
					}

					@Override
					public void OnWrongPassword() {
						// Stop the current service
						WidgetNotificationService.this.stopSelf(startId);
					}
				});
				
				// Update the notification
				WidgetNotification.update(context, packages, action);
			}
		}
		
		// A sticky restart may deliver a null intent, which the check above turns into a no-op.
		return START_STICKY;
	}

}
