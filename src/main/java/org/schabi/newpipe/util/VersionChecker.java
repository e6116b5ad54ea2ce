package org.schabi.newpipe.util;

import java.io.Serializable;

/** What the update dialog tells about a newer version of the app. */
public final class VersionChecker {
    private VersionChecker() {
    }

    public static class VersionInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String updateMessage;
        public String currentVersionName;
        public String latestVersionName;
        public String changelog;
        /** The page the user is sent to when remote config holds no .apk address. */
        public String downloadUrl;
    }
}
