package org.schabi.newpipe.util;

import android.app.Activity;

import vidcombo.video.downloader.R;

public final class ThemeHelper {
    private ThemeHelper() {
    }

    /** Applies the app theme; call it before the activity's super.onCreate. */
    public static void setTheme(final Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
