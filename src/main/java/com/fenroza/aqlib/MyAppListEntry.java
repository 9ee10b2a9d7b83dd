/*
 * Holds one row of an app list, an app or a folder, with its install details and check state, and
 * orders rows for sorting.
 */
package com.fenroza.aqlib;

import android.graphics.drawable.Drawable;

public class MyAppListEntry {

    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_FOLDER = 1;

    public Drawable Icon;
    public String Name;
    public String Partition;
    public String PackageName;
    public String Version;
    public String DataDir;
    public boolean Checked;
    public boolean isSystemApp;
    public boolean isInstalledApp;
    public boolean isAppOnSD;
    public boolean Locked;
    public long LastUpdateTime;
    public long FirstInstallTime;
    public String OrgDir;
    public String SourceDir;
    public int Type = TYPE_DEFAULT;
    public long GroupId;

    /**
     * The higher Type comes first, so TYPE_FOLDER (1) sorts before TYPE_DEFAULT (0); equal types
     * fall back to case-insensitive Name order, putting "apps" before "Browser".
     */
    public int compareTo(MyAppListEntry other) {
        if (Type != other.Type) {
            if (Type > other.Type)
                return -1;

            if (Type < other.Type)
                return 1;
        }

        return Name.compareToIgnoreCase(other.Name);
    }
}
