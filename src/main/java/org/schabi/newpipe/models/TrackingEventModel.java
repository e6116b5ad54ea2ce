package org.schabi.newpipe.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * One tracked store event: what happened, to which product, on which device and when.
 */
public class TrackingEventModel {
    public enum EventType {
        LIST_ADS_SCREEN, LIST_ADS_CLICK, NAVIGATE_CLICK
    }

    private final EventType eventType;
    private final String adsProductId;
    private String sourceProductId;
    private String deviceId;
    private long timestamp;
    private DeviceInfo deviceInfo;
    private Long durationMs;
    private String emailAtEventTime;

    public TrackingEventModel(final EventType eventType, final String adsProductId) {
        this.eventType = eventType;
        this.adsProductId = adsProductId;
    }

    /** Stamps the event with this app, this device and the current time. */
    @SuppressLint("HardwareIds")
    public void fillDeviceInfo(final Context context) {
        sourceProductId = context.getPackageName();
        deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        deviceInfo = new DeviceInfo(Build.MODEL, "Android " + Build.VERSION.RELEASE, "android");
        timestamp = System.currentTimeMillis();
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getAdsProductId() {
        return adsProductId;
    }

    public String getSourceProductId() {
        return sourceProductId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public Long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(final long durationMs) {
        this.durationMs = durationMs;
    }

    public String getEmailAtEventTime() {
        return emailAtEventTime;
    }

    public static class DeviceInfo {
        private final String model;
        private final String os;
        private final String platform;

        DeviceInfo(final String model, final String os, final String platform) {
            this.model = model;
            this.os = os;
            this.platform = platform;
        }

        public String getModel() {
            return model;
        }

        public String getOs() {
            return os;
        }

        public String getPlatform() {
            return platform;
        }
    }
}
