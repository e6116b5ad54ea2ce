package org.schabi.newpipe.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Reports user actions to analytics. */
public final class FirebaseAnalyticsHelper {
    private FirebaseAnalyticsHelper() {
    }

    /** A paste into a text field: where it happened and how long the pasted text is. */
    public static void trackPasteEvent(final Context context, final String screenName,
                                       final String fieldName, final String pastedText) {
        final Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        params.putString("field_name", fieldName);
        params.putInt("text_length", pastedText.length());
        FirebaseAnalytics.getInstance(context).logEvent("paste_event", params);
    }
}
