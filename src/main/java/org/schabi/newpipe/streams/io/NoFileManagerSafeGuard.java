package org.schabi.newpipe.streams.io;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;

import org.schabi.newpipe.util.ToastUtil;

import vidcombo.video.downloader.R;

/** Launches a file picker, or tells the user that no file manager is there to handle it. */
public final class NoFileManagerSafeGuard {
    private NoFileManagerSafeGuard() {
    }

    public static void launchSafe(final ActivityResultLauncher<Intent> launcher,
                                  final Intent intent, final String tag,
                                  final Context context) {
        try {
            launcher.launch(intent);
        } catch (final ActivityNotFoundException e) {
            Log.w(tag, "No file manager for " + intent, e);
            ToastUtil.showLong(context, R.string.no_appropriate_file_manager);
        }
    }
}
