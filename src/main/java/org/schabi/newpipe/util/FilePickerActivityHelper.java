package org.schabi.newpipe.util;

import android.content.Context;
import android.net.Uri;

/** Uris handed out by the app's own FileProvider. */
public final class FilePickerActivityHelper {
    private FilePickerActivityHelper() {
    }

    /** Whether the Uri comes from the app's FileProvider, whose authority is "package.provider". */
    public static boolean isOwnFileUri(final Context context, final Uri uri) {
        return (context.getPackageName() + ".provider").equals(uri.getAuthority());
    }
}
