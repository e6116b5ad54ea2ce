package org.schabi.newpipe.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import vidcombo.video.downloader.R;

/**
 * The app's community channels, read from the bundled res/raw/social_channels.json, and what the
 * user answered to the channels dialog, kept in the default preferences.
 */
public class SocialChannelManager {
    static final String KEY_LAST_SHOWN = "social_channels_last_shown";
    static final String KEY_NEVER_SHOW = "social_channels_never_show";
    /** The colour of a channel that gives none. */
    public static final String DEFAULT_COLOR = "#2196F3";

    private final Context context;
    private final SharedPreferences preferences;

    public SocialChannelManager(final Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The configured channels, or null when the bundled file can't be read. */
    @Nullable
    public SocialChannelsConfig getSocialChannelsConfig() {
        try (InputStream in = context.getResources().openRawResource(R.raw.social_channels)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            final JSONArray array = new JSONObject(out.toString(StandardCharsets.UTF_8.name()))
                    .getJSONArray("channels");
            final SocialChannelsConfig config = new SocialChannelsConfig();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject item = array.getJSONObject(i);
                final SocialChannel channel = new SocialChannel();
                channel.name = item.getString("name");
                channel.type = item.optString("type");
                channel.url = item.getString("url");
                channel.color = item.optString("color", DEFAULT_COLOR);
                channel.iconUrl = item.optString("iconUrl");
                config.channels.add(channel);
            }
            return config;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** The dialog was shown and left with "Later" or a channel tap. */
    public void onDialogShown() {
        preferences.edit().putLong(KEY_LAST_SHOWN, System.currentTimeMillis()).apply();
    }

    public void onNeverShowAgain() {
        preferences.edit().putBoolean(KEY_NEVER_SHOW, true).apply();
    }

    public static class SocialChannelsConfig {
        public final List<SocialChannel> channels = new ArrayList<>();
    }

    public static class SocialChannel {
        public String name;
        public String type;
        public String url;
        public String color;
        public String iconUrl;
    }
}
