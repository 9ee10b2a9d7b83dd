package com.fenroza.aqlib;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fenroza.roottools.ex.AsyncShell;
import com.fenroza.roottools.ex.ErrorCode;
import com.fenroza.roottools.ex.ParamBuilder;

import java.util.ArrayList;
import java.util.List;

public class GoQuarantine {
	static final String TAG = "AppQuarantine";
	static final String GO_DB = "/data/data/com.gau.go.launcherex/databases/androidheart.db";
	
	public static boolean isInstalled(final Context context) {
		return Tools.isInstalled(context, "com.gau.go.launcherex");
	}
	
	public static void update(final Context context, final ArrayList<String> entries, final boolean disable) {
		// The GO database is reached through a symlink in the app's own path.
		final String localDB = Tools.getDefaultPath(context) + "androidheart.db";
		
		// remove an old link and link the GO launcher database to a local path
		ParamBuilder cmds = new ParamBuilder()
			.addCommand("rm " + localDB)
			.addCommand("ln -s " + GO_DB + " " + localDB)
			.addCommand("chmod 777 " + localDB);
		
		AsyncShell.send(true, cmds, new ErrorCode.OutputListener() {
			@Override
			public void onResult(int errorCode, List<String> output) {
				// Runs whatever the shell result was. If opening fails, the exception is
				// swallowed.
				disablePackages(context, disable, localDB, entries);
			}
		});
	}
	
	private static void disablePackages(Context context, boolean disable, String localDB, ArrayList<String> entries) {
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(localDB, null, SQLiteDatabase.OPEN_READWRITE);

			if (disable) {
				// disable all selected apps (add to disabled list)
				for (String entry : entries)
					disablePackage(context, db, entry);
			} 
			else 
				// enable all selected apps (remove from disabled list)
				enablePackages(context, db, entries);
		}
		catch(Exception e) { }
		finally {
			// db is still null if opening failed.
			try { db.close(); } catch(Exception e) { }
		}
		
		// The link is always removed after the update.
		AsyncShell.send(true, "rm " + localDB, null);
	}
	
	private static void disablePackage(Context context, SQLiteDatabase db, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// Packages without a launcher intent get no row.
		if (intent != null) {
			// obviously the intent into the GO db is somehow minimized.
			// Its not equal to what would be the result of intent.toUri(Intent.URI_INTENT_SCHEME);
			String myComponent = packageName+"/"+intent.getComponent().getShortClassName();
			String myIntent = "#Intent;" +
				"action=android.intent.action.MAIN;" +
				"category=android.intent.category.LAUNCHER;" +
				"launchFlags=0x10200000;" +
				"component=" + myComponent + ";" +
				"end";

			ContentValues values = new ContentValues();
			values.put("intent", myIntent);
			values.put("ishide", 1);
			
			// Duplicates are not checked, so repeated disables add more rows.
			if (db.insert("apphidelist", null, values) < 0) {
				Log.e(TAG, "db.insert failed.");
			}
		}
	}
	
	private static void enablePackages(Context context, SQLiteDatabase db, ArrayList<String> entries) {
		ArrayList<String> intentList = new ArrayList<String>();
		
		// build list of all intents that belong to enabled apps
		Cursor query = db.query("apphidelist", new String[] { "intent" }, null, null, null, null, null);
		if (query.moveToFirst()) {
			do {
				String myIntent = query.getString(query.getColumnIndex("intent"));
				for (String e : entries) {
					// Matching on the trailing '/' keeps "a.b" from matching "a.bc".
					if (myIntent.contains("component=" + e + "/")) {
						intentList.add(myIntent);
						break;
					}
				}
			} while (query.moveToNext());
		}
		query.close();
		
		// remove all those intents from disable list
		for (String intent : intentList) 
			db.delete("apphidelist", "intent=?", new String[] { intent });
	}
}
