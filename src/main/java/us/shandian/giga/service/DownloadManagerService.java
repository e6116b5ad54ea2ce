/*
 * The service builds one DownloadManager in onCreate, whose handler runs on the main looper and
 * sends every mission state message to onMissionEvent. onStartCommand turns the extras that
 * startMission packed into a StoredFileHelper in the Music or Movies folder and gives it to the
 * manager. The binder exposes that manager, the listener list and the notificationsEnabled flag,
 * all of which onMissionEvent reads on each event.
 */
package us.shandian.giga.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.schabi.newpipe.settings.NewPipeSettings;
import org.schabi.newpipe.streams.io.StoredFileHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import us.shandian.giga.get.DownloadMission;
import vidcombo.video.downloader.R;

/**
 * Runs the download missions. Screens bind it for its DownloadManagerBinder; a new mission comes
 * in through startMission. Every mission event goes to the registered listeners, and ends in a
 * notification while notifications are enabled.
 */
public class DownloadManagerService extends Service {
    private static final String TAG = "DownloadManagerService";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_KIND = "kind";
    private static final String CHANNEL_ID = "downloads";

    /**
     * A copy-on-write list lets a listener add or remove listeners while onMissionEvent is looping
     * over them, without a ConcurrentModificationException.
     */
    private final List<Handler.Callback> listeners = new CopyOnWriteArrayList<>();
    private final DownloadManagerBinder binder = new DownloadManagerBinder();
    private DownloadManager manager;
    private boolean notificationsEnabled = true;
    /**
     * Incremented before each notify, so the first end gets id 1 and each later end gets a new id
     * instead of replacing an earlier notification.
     */
    private int notificationId;

    /** Starts the service with a new mission: the link, the file's name and its kind 'v' or 'a'. */
    public static void startMission(final Context context, final String url,
                                    final String fileName, final char kind) {
        context.startService(new Intent(context, DownloadManagerService.class)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_NAME, fileName)
                .putExtra(EXTRA_KIND, kind));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Missions send their messages from their download threads; this main-looper handler
        // delivers them on the main thread, so listeners may touch views.
        manager = new DownloadManager(new Handler(Looper.getMainLooper(), this::onMissionEvent));
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent, or one without a link, starts no mission.
        if (intent != null && intent.hasExtra(EXTRA_URL)) {
            // A missing kind counts as 'v'; any kind other than 'a' goes to the Movies folder and
            // is labeled video.
            final char kind = intent.getCharExtra(EXTRA_KIND, 'v');
            final File dir = NewPipeSettings.getDir(kind == 'a'
                    ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_MOVIES);
            try {
                manager.startMission(intent.getStringExtra(EXTRA_URL),
                        new StoredFileHelper(this, Uri.fromFile(dir),
                                Uri.fromFile(new File(dir, intent.getStringExtra(EXTRA_NAME))),
                                kind == 'a' ? "audio" : "video"), kind);
            } catch (final IOException e) {
                // When the storage cannot be made, no mission is created, so no listener or
                // notification hears of it.
                Log.e(TAG, "No storage for the new mission", e);
            }
        }
        // The system is not asked to recreate the service after a kill, so the in-memory missions
        // are gone then.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    private boolean onMissionEvent(final Message message) {
        // Only FINISHED and ERROR produce a notification; RUNNING and PAUSED go only to the
        // listeners.
        if (notificationsEnabled && (message.what == DownloadMission.FINISHED
                || message.what == DownloadMission.ERROR)) {
            notifyEnd((DownloadMission) message.obj, message.what == DownloadMission.FINISHED);
        }
        for (final Handler.Callback listener : listeners) {
            listener.handleMessage(message);
        }
        // Returning true tells the Handler that the message was handled.
        return true;
    }

    private void notifyEnd(final DownloadMission mission, final boolean finished) {
        final NotificationManager notifications = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id keeps that one channel, so calling this on
            // every end makes no duplicates.
            notifications.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.download_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // The title is the file name and the text tells finished or failed; auto-cancel removes
        // the notification when it is tapped.
        notifications.notify(++notificationId, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_cloud_download)
                .setContentTitle(mission.storage.getName())
                .setContentText(getString(finished
                        ? R.string.download_finished : R.string.download_failed))
                .setAutoCancel(true)
                .build());
    }

    public class DownloadManagerBinder extends Binder {
        public DownloadManager getDownloadManager() {
            return manager;
        }

        /** The listener gets every mission event: what is the new state, obj the mission. */
        public void addMissionEventListener(final Handler.Callback listener) {
            // The contains check keeps one listener from being added twice and so receiving each
            // event twice.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeMissionEventListener(final Handler.Callback listener) {
            listeners.remove(listener);
        }

        /** Whether a mission's end is told by a notification (while no screen shows it). */
        public void enableNotifications(final boolean enable) {
            // The flag is read on the main thread by onMissionEvent at each event, so a change
            // applies from the next event on.
            notificationsEnabled = enable;
        }
    }
}
