/*
 * Application-wide holder for the version tier and a what's-new id, which a subclass sets in
 * onCreate and which getters expose.
 */
package com.fenroza.aqlib;

import android.app.Application;

public class AQApplication extends Application {

	/**
	 * Stays null until setVersion is called.
	 */
	private Version mVersion;
	private int mWhatsNewId = 0;
	
	public static enum Version {
		Free,
		Paid,
	}

	public void setVersion(Version version) {
		mVersion = version;
	}

	public Version getVersion() {
		return mVersion;
	}

    public void setWhatsNew(int whatsNewId) {
        mWhatsNewId = whatsNewId;
    }

    public int getWhatsNew() {
        return mWhatsNewId;
    }

}
