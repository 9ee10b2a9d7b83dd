package com.fenroza.aqlib;

import android.support.v4.app.FragmentActivity;

import com.fenroza.adbtoggle.accesslib.AdbToggleAccess;

/**
 * Enables USB debugging while shown and disables it again on pause if it was enabled here.
 */
public class USBToggleActivity extends FragmentActivity {
    /**
     * True only when onResume enabled debugging here, so onPause never turns off debugging that
     * was already on.
     */
    private boolean needResetUSB = false;

    @Override
    public void onResume() {
        super.onResume();

        // Acts only when debugging is off and the toggle app is installed.
        if (!AdbToggleAccess.isEnabled(this) && AdbToggleAccess.isInstalled(this)) {
            AdbToggleAccess adbToggle = new AdbToggleAccess();
            // needResetUSB takes the result of enable.
            needResetUSB = adbToggle.enable(this, new AdbToggleAccess.OnAdbToggleListener() {
                @Override
                public void onFinished(boolean successful) {
                    // nothing to do here
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (needResetUSB) {
            AdbToggleAccess adbToggle = new AdbToggleAccess();
            adbToggle.disable(this, null);
        }
    }
}
