/*
 * Sets the shared application state at startup: a paid or free tier, based on whether an unlocker
 * package is installed, plus a what's-new id.
 */
package com.fenroza.appquarantine;

import com.fenroza.aqlib.AQApplication;
import com.fenroza.aqlib.Tools;

public class AQApplicationFree extends AQApplication {
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The tier is Paid only when Tools reports this package installed.
        boolean has_PRO_version = Tools.isInstalled(getApplicationContext(), "com.fenroza.appquarantinepro.unlocker");
        setVersion(has_PRO_version ? Version.Paid : Version.Free);
        setWhatsNew(3);
    }
}
