package org.schabi.newpipe.services;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/** The app's values from Firebase Remote Config. */
public final class FirebaseRemoteConfigService {
    /** Remote config key of the address of the newest .apk. */
    public static final String KEY_DOWNLOAD_URL = "download_url";

    private static FirebaseRemoteConfigService instance;

    private FirebaseRemoteConfigService() {
    }

    public static synchronized FirebaseRemoteConfigService getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfigService();
        }
        return instance;
    }

    public String getDownloadUrl() {
        return FirebaseRemoteConfig.getInstance().getString(KEY_DOWNLOAD_URL);
    }
}
