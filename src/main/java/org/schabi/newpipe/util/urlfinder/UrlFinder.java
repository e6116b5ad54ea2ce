package org.schabi.newpipe.util.urlfinder;

import androidx.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UrlFinder {
    private static final Pattern URL = Pattern.compile("https?://[^\\s]+",
            Pattern.CASE_INSENSITIVE);

    private UrlFinder() {
    }

    /** The first http(s) URL in the text, for example in a shared "watch this: https://…". */
    @Nullable
    public static String firstUrlFromInput(@Nullable final String input) {
        if (input == null) {
            return null;
        }
        final Matcher matcher = URL.matcher(input);
        return matcher.find() ? matcher.group() : null;
    }
}
