/*
 * Static helpers for working with installed packages and the launcher: finding and starting a
 * package's launcher activity (launchPackage builds on getLaunchIntent), probing whether a file
 * can be opened, checking installation, killing home-app processes based on a stored setting,
 * building the app's private files path, reducing list entries to package names, and turning icon
 * drawables into bitmaps. The methods share no state except the log tag. Each one reads what it
 * needs from the Context or arguments passed to it.
 */
package com.fenroza.aqlib;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.fenroza.roottools.ex.ErrorCode;
import com.fenroza.roottools.ex.ErrorReport;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class Tools {
    final static String TAG = "Tools";

    /**
     * Finds the launch intent for the given package
     */
    public static Intent getLaunchIntent(Context context, String packageName) {
        // Stays null when no launcher activity matches, so every caller must check for null, as
        // launchPackage does.
        Intent result = null;

        Intent intentBase = new Intent(Intent.ACTION_MAIN, null);
        intentBase.setPackage(packageName);
        intentBase.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(intentBase, 0);

        // We found the activity, now build an intent for it
        if (infos.size() > 0) {
            // When a package declares several launcher activities, only the first one returned by
            // the query is used.
            ActivityInfo activity = infos.get(0).activityInfo;
            ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
            result = new Intent(Intent.ACTION_MAIN);
            result.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK lets the intent be started from a non-Activity context such as the
            // application context. RESET_TASK_IF_NEEDED makes the launch behave like a tap on the
            // home screen icon.
            result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            result.setComponent(name);
        }
        return result;
    }

    /**
     * Launch a package
     *
     * @param context target context
     * @param packageName name of package to launch
     */
    public static boolean launchPackage(Context context, String packageName) {
        Intent i = Tools.getLaunchIntent(context, packageName);
        if (i != null) {
            // Returns true once the start request has been issued.
            context.startActivity(i);
            return true;
        }

        return false;
    }

    /**
     * Build and send error report (for debug purposes)
     */
    public static void sendErrorReport(Context c) {
        // The report carries the running processes and the installed package list; the result code
        // passed to the listener below is ignored.
        ErrorReport report = new ErrorReport.Builder(c)
                .setChooserTitle(c.getString(R.string.senderrorreport))
                .setEmailAddress("crash-reports@mail.example")
                .setEmailSubject("App Quarantine error report")
                .setEmailText("Hi, here's my error report!")
                .includeRunningProcesses()
                .includePackages()
                .build();
        report.send(new ErrorCode.Listener() {
            @Override
            public void onResult(int errorCode) {
            }
        });
    }

    /**
     * Checks if a file is accessible in this application
     */
    public static boolean fileAccessible(String file) {
        FileInputStream fis = null;
        try {
            // Readability is tested by actually opening the file; on success the finally block
            // still closes the stream before true is returned.
            fis = new FileInputStream(new File(file));
            return true;
        } catch (Exception ex) {
            // Any failure, such as a missing file or a denied permission, is only logged and then
            // falls through to false.
            Log.d(TAG, "" + ex);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Restart the launcher by killing the background processes of all home apps
     *
     * @param c context
     * @return always true
     */
    static boolean restartLauncher(Context c) {
        // restore settings
        QuarantineSettings qs = new QuarantineSettings();
        // Settings must be restored before value_ForceLauncherRestart is read below.
        qs.Restore(c);

        // should we restart the launcher?
        if (qs.value_ForceLauncherRestart == 1 || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);

            PackageManager pm = c.getPackageManager();
            String lastPackageName = "";

            // find all home apps and kill their background processes
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> resolves = pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
            for (ResolveInfo info : resolves) {
                // Only consecutive duplicates are skipped, so a package with two adjacent home
                // activities is killed once, while a non-adjacent repeat is killed again.
                if (!info.activityInfo.packageName.equals(lastPackageName)) {
                    lastPackageName = info.activityInfo.packageName;
                    am.killBackgroundProcesses(info.activityInfo.packageName);
                }
            }
        }
        // Returns true whether or not anything was killed.
        return true;
    }

    public static boolean isInstalled(Context ctx, String packageName) {
        try {
            // A NameNotFoundException from this lookup is the only way "not installed" is
            // detected; flag 0 requests no extra data.
            ctx.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getDefaultPath(Context ctx) {
        // The path ends with a slash so callers can append file names directly. The result of
        // mkdirs is ignored, so a directory that already exists is fine.
        String path = "/data/data/" + ctx.getPackageName() + "/files/";
        new File(path).mkdirs();
        return path;
    }

    public static ArrayList<String> arrayList2StringList(ArrayList<MyAppListEntry> list, boolean checkedOnly) {
        ArrayList<String> result = new ArrayList<String>();

        for (MyAppListEntry me : list) {
            // With checkedOnly false every entry is kept; e.g. entries A (checked) and B
            // (unchecked) with checkedOnly true give ["A"], in list order.
            if (!checkedOnly || me.Checked) {
                result.add(me.PackageName);
            }
        }
        return result;
    }

    /**
     * The bitmap of an icon; an icon that is no bitmap (adaptive or vector) is drawn into one
     */
    public static Bitmap getBitmap(Drawable icon) {
        if (icon instanceof BitmapDrawable) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        // The drawable must report a positive intrinsic width and height, because createBitmap
        // rejects sizes of zero or less.
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        // Bounds must be set before drawing, or the drawable would draw into whatever bounds it
        // had before.
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }
}
