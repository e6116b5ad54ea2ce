package org.schabi.newpipe.fragments.convert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mediatranscoder.MediaTranscoder;
import vidcombo.video.downloader.R;

/**
 * Foreground service that converts the files of each ACTION_CONVERT intent, one after another,
 * into {@code <name>.<format>} in the output folder (a document tree Uri or a folder path). Every
 * file goes through a ConversionHistoryManager entry and the listener; the service stops itself
 * once its last intent is done. The listener is called from the worker thread.
 */
public class ConversionService extends Service {
    public static final String ACTION_CONVERT = "org.schabi.newpipe.ACTION_CONVERT";
    private static final String CHANNEL_ID = "conversion";
    private static final int NOTIFICATION_ID = 4815;

    public interface ConversionListener {
        void onConversionStarted(String fileName);

        void onConversionProgress(String fileName, int progress);

        /** @param outputFile the written file for a folder path; null for a document tree */
        void onConversionCompleted(String fileName, File outputFile);

        void onConversionFailed(String fileName, String error);

        void onQueueCompleted();
    }

    public class LocalBinder extends Binder {
        public ConversionService getService() {
            return ConversionService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile ConversionListener listener;
    private ConversionHistoryManager history;

    @Override
    public void onCreate() {
        super.onCreate();
        history = new ConversionHistoryManager(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.convert_converting),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // the unbound client must not be called back any more
        listener = null;
        return false;
    }

    public void setConversionListener(final ConversionListener conversionListener) {
        listener = conversionListener;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent == null || !ACTION_CONVERT.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        startForeground(NOTIFICATION_ID, notification(getString(R.string.convert_converting), 0));
        final List<Uri> inputs = intent.getParcelableArrayListExtra("input_uris");
        final String format = intent.getStringExtra("format");
        final String digits = String.valueOf(intent.getStringExtra("bitrate")).replaceAll("\\D", "");
        final int bitrateKbps = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        final String outputDir = intent.getStringExtra("output_directory");
        worker.execute(() -> {
            if (inputs != null) {
                for (final Uri input : inputs) {
                    convert(input, format, bitrateKbps, outputDir);
                }
            }
            final ConversionListener l = listener;
            if (l != null) {
                l.onQueueCompleted();
            }
            if (stopSelfResult(startId)) {
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    private void convert(final Uri input, final String format, final int bitrateKbps,
                         final String outputDir) {
        final ContentResolver resolver = getContentResolver();
        String name = input.getLastPathSegment();
        long size = -1;
        try (Cursor c = resolver.query(input,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null)) {
            if (c != null && c.moveToFirst()) {
                name = c.isNull(0) ? name : c.getString(0);
                size = c.isNull(1) ? -1 : c.getLong(1);
            }
        } catch (final RuntimeException e) {
            // not queryable: the name stays the Uri's last segment and the size unknown
        }
        final String fileName = name;
        final int dot = fileName.lastIndexOf('.');
        final String outName = (dot > 0 ? fileName.substring(0, dot) : fileName) + "." + format;

        final long id = history.addEntry(fileName, format);
        ConversionListener l = listener;
        if (l != null) {
            l.onConversionStarted(fileName);
        }
        try (InputStream in = resolver.openInputStream(input)) {
            final File outputFile;
            final String outputPath;
            final OutputStream out;
            if (outputDir.startsWith(ContentResolver.SCHEME_CONTENT + "://")) {
                final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(format);
                final DocumentFile document = DocumentFile.fromTreeUri(this, Uri.parse(outputDir))
                        .createFile(mime != null ? mime : "application/octet-stream", outName);
                if (document == null) {
                    throw new IOException("Cannot create " + outName + " in " + outputDir);
                }
                outputFile = null;
                outputPath = document.getUri().toString();
                out = resolver.openOutputStream(document.getUri());
            } else {
                outputFile = new File(outputDir, outName);
                outputPath = outputFile.getAbsolutePath();
                out = new FileOutputStream(outputFile);
            }
            try (OutputStream o = out) {
                MediaTranscoder.transcode(in, o, size, format, bitrateKbps, percent -> {
                    history.setProgress(id, percent);
                    NotificationManagerCompat.from(this)
                            .notify(NOTIFICATION_ID, notification(fileName, percent));
                    final ConversionListener pl = listener;
                    if (pl != null) {
                        pl.onConversionProgress(fileName, percent);
                    }
                });
            }
            history.markCompleted(id, outputPath);
            l = listener;
            if (l != null) {
                l.onConversionCompleted(fileName, outputFile);
            }
        } catch (final IOException | RuntimeException e) {
            history.markFailed(id);
            l = listener;
            if (l != null) {
                l.onConversionFailed(fileName, e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
    }

    private Notification notification(final String title, final int progress) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_music_note)
                .setContentTitle(title)
                .setContentText(getString(R.string.convert_status_converting) + " " + progress + "%")
                .setProgress(100, progress, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }
}
