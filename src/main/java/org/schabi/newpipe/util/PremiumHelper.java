package org.schabi.newpipe.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import org.json.JSONObject;
import org.schabi.newpipe.DownloaderImpl;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.core.Single;

/**
 * Activates a licence key with the licence server. The key is POSTed as
 * {"license_key": key}; the server answers {"active": true|false, "plan": …}. Only an active
 * answer makes the status premium, and only then is the key kept.
 */
public final class PremiumHelper {
    /** Preference holding the licence server's activation address. */
    public static final String KEY_LICENSE_SERVER_URL = "license_server_url";
    public static final String DEFAULT_LICENSE_SERVER_URL =
            "https://license.premium.example/v1/activate";
    static final String KEY_LICENSE_KEY = "premium_license_key";

    private static PremiumHelper instance;

    private PremiumHelper() {
    }

    public static synchronized PremiumHelper getInstance() {
        if (instance == null) {
            instance = new PremiumHelper();
        }
        return instance;
    }

    /** The key a licence server accepted, or null. */
    @Nullable
    public String getCurrentLicenseKey(@NonNull final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_LICENSE_KEY, null);
    }

    /**
     * A refusal gives a status that is not premium; an unreachable server or an answer that is
     * not a 2xx JSON object is an error.
     */
    public Single<PremiumStatus> activateLicense(@NonNull final Context context,
                                                 @NonNull final String key) {
        final SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        final String serverUrl =
                preferences.getString(KEY_LICENSE_SERVER_URL, DEFAULT_LICENSE_SERVER_URL);
        return Single.fromCallable(() -> {
            final Map<String, List<String>> headers = Collections.singletonMap("Content-Type",
                    Collections.singletonList("application/json; charset=utf-8"));
            final Request request = new Request.Builder()
                    .httpMethod("POST")
                    .url(serverUrl)
                    .headers(headers)
                    .dataToSend(new JSONObject().put("license_key", key).toString()
                            .getBytes(StandardCharsets.UTF_8))
                    .build();
            final Response response = DownloaderImpl.getInstance().execute(request);
            if (response.responseCode() < 200 || response.responseCode() >= 300) {
                throw new IOException("License server answered HTTP "
                        + response.responseCode());
            }
            final JSONObject answer = new JSONObject(response.responseBody());
            if (!answer.optBoolean("active", false)) {
                return new PremiumStatus(false, null);
            }
            preferences.edit().putString(KEY_LICENSE_KEY, key).apply();
            return new PremiumStatus(true, answer.optString("plan", null));
        });
    }

    public static final class PremiumStatus {
        private final boolean premium;
        @Nullable
        private final String plan;

        PremiumStatus(final boolean premium, @Nullable final String plan) {
            this.premium = premium;
            this.plan = plan;
        }

        public boolean isPremium() {
            return premium;
        }

        @Nullable
        public String getPlan() {
            return plan;
        }
    }
}
