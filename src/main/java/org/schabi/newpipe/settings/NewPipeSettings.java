package org.schabi.newpipe.settings;

import android.content.Context;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import java.io.File;

/** Download storage settings. */
public final class NewPipeSettings {
    /** The key of SettingsActivity's switch. */
    public static final String STORAGE_USE_SAF_KEY = "storage_use_saf";

    private NewPipeSettings() {
    }

    /** Whether new locations are picked through the system's document picker. */
    public static boolean useStorageAccessFramework(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(STORAGE_USE_SAF_KEY, false);
    }

    /** The public folder of that type, e.g. Environment.DIRECTORY_MOVIES. */
    public static File getDir(final String type) {
        return Environment.getExternalStoragePublicDirectory(type);
    }
}
