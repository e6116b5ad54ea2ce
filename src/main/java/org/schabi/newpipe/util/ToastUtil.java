package org.schabi.newpipe.util;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

/**
 * Short and long toasts. Callers often pass getContext(), which is null once a fragment is
 * detached; then nothing is shown.
 */
public final class ToastUtil {
    private ToastUtil() {
    }

    public static void showShort(@Nullable final Context context, final String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showLong(@Nullable final Context context, final String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static void showLong(@Nullable final Context context, @StringRes final int message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
