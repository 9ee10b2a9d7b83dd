/*
 * Lets the user pick an app or an app group for a newly added home-screen widget and stores the
 * choice in shared preferences under the widget id. onCreate reads the widget id, attaches an
 * adapter over m_Entries and sets a canceled result in advance. Every onResume starts
 * RefreshListTask, which collects packages and groups into its own cache on a background thread;
 * onFinishUpdateList then copies that cache into m_Entries on the UI thread and notifies the
 * adapter. Tapping a row's name, details or icon calls onSelectEntry, which stores the value,
 * updates the widget and finishes with RESULT_OK.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WidgetConfigure extends Activity {
    static final String TAG = "WidgetConfigure";
    /**
     * Each key in this preferences file is a widget id written as a decimal string.
     */
    protected static final String PREFS_NAME = "com.fenroza.appquarantine.widgets";

    /**
     * Keeps its field default of 0 if the intent has no extras; if extras exist but hold no id, it
     * becomes INVALID_APPWIDGET_ID.
     */
    protected int mAppWidgetId;
    protected int mWidgetStyle;
    /**
     * This is the adapter's backing list, so it must be refilled in place rather than replaced, or
     * the adapter would keep showing the old list.
     */
    protected ArrayList<MyAppListEntry> m_Entries = new ArrayList<MyAppListEntry>();

    /**
     * Read and written only on the UI thread, in refreshList and onFinishUpdateList.
     */
    boolean isBusy = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView; requesting a window feature after content has been
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.widget_configure);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        mWidgetStyle = WidgetHelper.WIDGET_STYLE_DEFAULT;

        // The adapter is attached while the list is still empty; rows appear after the first
        // refresh finishes.
        initListView((ListView) findViewById(R.id.listApps), m_Entries);

        // request results to be send with mAppWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // Setting a canceled result up front means that leaving without a selection tells the host
        // to discard the widget. onSelectEntry replaces it with RESULT_OK.
        setResult(RESULT_CANCELED, resultValue);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume picks up packages that were installed or disabled while the
        // activity was in the background.
        refreshList();
    }

    /**
     * Called when this activity is resumed
     */
    private void refreshList() {
        // A resume that arrives during a running refresh is dropped, not queued.
        if (!isBusy) {
            isBusy = true;
            new RefreshListTask().execute();
        }
    }

    /**
     * Called by AsyncTask when RefreshListTask is finished
     *
     * @param cache ArrayList containing all installed apps
     */
    private void onFinishUpdateList(ArrayList<MyAppListEntry> cache) {
        m_Entries.clear();

        for (MyAppListEntry e : cache) {
            m_Entries.add(e);
        }

        ListView lv = (ListView) findViewById(R.id.listApps);
        if (lv != null) {
            // This is the adapter installed by initListView. If listApps is absent, no adapter was
            // ever set and lv is null here as well.
            ArrayAdapter<MyAppListEntry> adapter = (ArrayAdapter<MyAppListEntry>) lv.getAdapter();
            adapter.notifyDataSetChanged();
        }

        // The busy flag is cleared only after the new data has been handed to the adapter.
        isBusy = false;
    }

    /**
     * Initialize the ListView
     *
     * @param lv   ListView to use
     * @param list ArrayList with data
     */
    private void initListView(ListView lv, ArrayList<MyAppListEntry> list) {

        if (lv != null) {
            lv.setAdapter(new ArrayAdapter<MyAppListEntry>(this, R.layout.widget_list_entry, list) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // the associated view
                    View v = convertView;

                    // Rows are recycled, so every field below is rewritten to keep the previous
                    // entry's data from showing.
                    if (convertView == null) {
                        LayoutInflater li = LayoutInflater.from(getApplicationContext());
                        v = li.inflate(R.layout.widget_list_entry, null);
                    }

                    // get the entry for the given position
                    MyAppListEntry entry = getItem(position);

                    // restore settings
                    QuarantineSettings qua = new QuarantineSettings();
                    // Settings are restored on every getView call, so a changed details option
                    // applies the next time rows are drawn.
                    qua.Restore(getApplicationContext());
                    boolean showDetails = qua.value_ShowDetails == 1;

                    // set package name text (only visible if option is set in preferences)
                    TextView tvDetails = (TextView) v.findViewById(R.id.textDetails);
                    if (tvDetails != null) {
                        tvDetails.setText(entry.PackageName);
                        tvDetails.setVisibility(showDetails ? View.VISIBLE : View.GONE);
                        // Each view carries its entry as a tag, so a click handler can find the
                        // item it belongs to without knowing the row position.
                        tvDetails.setTag(entry);
                        tvDetails.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                MyAppListEntry item = (MyAppListEntry) view.getTag();

                                onSelectEntry(item);
                            }
                        });
                    }

                    // set app name text
                    TextView tv = (TextView) v.findViewById(R.id.textName);
                    if (tv != null) {
                        if (entry.Name != null) {
                            tv.setText(entry.Name);
                        } else {
                            tv.setText(R.string.InvalidItem);
                        }

                        // Entries from the system partition are drawn red and all others white;
                        // Partition is derived from the source path in RefreshListTask.
                        boolean isSystem = (entry.Partition != null && entry.Partition.equals("system"));
                        tv.setTextColor(isSystem ? Color.RED : Color.WHITE);

                        tv.setTag(entry);

                        // associate click listener
                        tv.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                MyAppListEntry item = (MyAppListEntry) view.getTag();

                                onSelectEntry(item);
                            }
                        });
                    }

                    // set icon image
                    if (entry.Icon != null) {
                        ImageView imgIcon = (ImageView) v.findViewById(R.id.imgIcon);

                        if (imgIcon != null) {
                            imgIcon.setImageDrawable(entry.Icon);
                            imgIcon.setTag(entry);

                            // associate click listener
                            imgIcon.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    MyAppListEntry item = (MyAppListEntry) view.getTag();

                                    onSelectEntry(item);
                                }
                            });
                        }
                    } else {
                        // a recycled row shows no other app's icon
                        ImageView imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
                        if (imgIcon != null) {
                            // No click listener is set here, but a recycled view may keep a
                            // listener from an earlier row. Because that listener reads the tag,
                            // which now holds this entry, the click still selects the current
                            // entry.
                            imgIcon.setImageDrawable(null);
                            imgIcon.setTag(entry);
                        }
                    }

                    return v;
                }
            });
        }
    }

    void onSelectEntry(MyAppListEntry item) {
        Context context = getApplicationContext();

        // When an entry is selected, store it for this widget
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor settings = prefs.edit();

        // For example, widget id 42 gives the key "42".
        String key = mAppWidgetId + "";
        String value = item.PackageName;

        // groups are stored as "<groupId>name"
        if (item.Type == MyAppListEntry.TYPE_FOLDER) {
            // For example, group id 5 titled Games is stored as "<5>Games", followed by "@" and
            // the style number.
            value = "<" + item.GroupId + ">" + item.PackageName;
        }

        value += "@" + mWidgetStyle;

        settings.putString(key, value);
        // commit writes synchronously, so the value is stored before the widget update below runs.
        settings.commit();

        Log.d(TAG, "Create widget key=" + key + " package=" + value);

        // Push widget update with the newly stored settings
        updateWidget(context);

        // request results to be send with mAppWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        // finish is called only after the OK result is set, so the host receives this result and
        // not the earlier cancel.
        finish();
    }

    /**
     * Update a widget
     */
    protected void updateWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Only the default and small styles are updated here; any other style gets no update from
        // this activity.
        if (mWidgetStyle == WidgetHelper.WIDGET_STYLE_DEFAULT || mWidgetStyle == WidgetHelper.WIDGET_STYLE_SMALL) {
            WidgetSmallProvider.updateWidget(appWidgetManager, mAppWidgetId, context);
        }
    }

    /**
     * Rebuild the list
     */
    private class RefreshListTask extends AsyncTask<Void, Void, Long> {
        /**
         * Filled on the background thread and read in onPostExecute, so m_Entries is never touched
         * off the UI thread.
         */
        public ArrayList<MyAppListEntry> m_Cache = new ArrayList<MyAppListEntry>();

        @Override
        protected Long doInBackground(Void... values) {
            m_Cache.clear();

            PackageManager pm = getPackageManager();
            List<PackageInfo> apps = pm.getInstalledPackages(0);

            for (int ii = 0; ii < apps.size(); ii++) {
                PackageInfo p = apps.get(ii);

                // exclude our package
                if (p.packageName.equals(getPackageName())) {
                    continue;
                }

                // Packages that PackageCache reports as superuser apps are left out of the list.
                if (PackageCache.packageIsSuperUser(p.packageName)) {
                    continue;
                }

                // is frozen or disabled
                int componentState = pm.getApplicationEnabledSetting(p.packageName);
                // Covers packages disabled through the package manager and packages disabled by
                // the user.
                boolean isLocked = (componentState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        || componentState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER);

                Intent launchIntent = pm.getLaunchIntentForPackage(p.packageName);
                // A package is listed if it has a launch intent or is disabled; an enabled package
                // with no launcher activity is skipped.
                if (launchIntent == null && !isLocked) {
                    continue;
                }

                // determine the partition from the source path
                boolean isSystemApp = p.applicationInfo.sourceDir.startsWith("/system/");
                boolean isInstalledApp = p.applicationInfo.sourceDir.startsWith("/data/");
                boolean isAppOnSD = p.applicationInfo.sourceDir.startsWith("/mnt/asec/");

                MyAppListEntry entry = new MyAppListEntry();
                entry.Name = p.applicationInfo.loadLabel(pm).toString();
                entry.Type = MyAppListEntry.TYPE_DEFAULT;
                entry.Locked = false;
                entry.Checked = false;

                try {
                    entry.Icon = p.applicationInfo.loadIcon(pm);
                } catch (Exception e) {
                    // A failed icon load leaves Icon null, and getView then clears the row's
                    // image.
                    entry.Icon = null;
                }

                entry.SourceDir = p.applicationInfo.sourceDir;
                entry.DataDir = p.applicationInfo.dataDir;
                entry.PackageName = p.packageName;
                entry.Version = p.versionName;
                entry.LastUpdateTime = 0;
                entry.FirstInstallTime = 0;

                if (isSystemApp) {
                    entry.Partition = "system";
                } else if (isInstalledApp) {
                    entry.Partition = "data";
                } else if (isAppOnSD) {
                    entry.Partition = "sdcard";
                } else {
                    entry.Partition = "?";
                }

                m_Cache.add(entry);
            }

            // Groups are appended after the apps; a null result means no groups are added.
            ArrayList<MyAppListEntry> groups = GroupHelper.populate(WidgetConfigure.this, 3);
            if (groups != null) {
                m_Cache.addAll(groups);
            }

            // sort array list
            Collections.sort(m_Cache, new Comparator<MyAppListEntry>() {

                @Override
                public int compare(MyAppListEntry obj1, MyAppListEntry obj2) {
                    return obj1.compareTo(obj2);
                }
            });

            // The task's result is not used; onPostExecute reads m_Cache instead.
            return null;
        }

        @Override
        protected void onPreExecute() {
            // set the please wait message
            TextView tv = (TextView) findViewById(R.id.select_the_apps);
            if (tv != null) {
                tv.setText(getString(R.string.refreshing_list));
            }
        }

        /**
         * Runs on the UI thread after doInBackground: it restores the heading text, then hands the
         * cache to onFinishUpdateList.
         */
        @Override
        protected void onPostExecute(Long result) {
            // reset text above appslist
            TextView tv = (TextView) findViewById(R.id.select_the_apps);
            if (tv != null) {
                tv.setText(getString(R.string.select_the_apps));
            }

            // show the list on display
            onFinishUpdateList(m_Cache);
        }
    }
}
