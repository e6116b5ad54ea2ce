package us.shandian.giga.get;

import android.os.Handler;

import org.schabi.newpipe.streams.io.StoredFileHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One download: its link fetched over HTTP on a background thread into its storage. Every change
 * of state is sent to the handler as a message whose what is the new state and whose obj is the
 * mission. Progress is not sent: readers poll done and length.
 */
public class DownloadMission {
    public static final int RUNNING = 0;
    public static final int PAUSED = 1;
    public static final int FINISHED = 2;
    public static final int ERROR = 3;

    public static final int ERROR_NONE = 0;
    /** The link could not be fetched. */
    public static final int ERROR_HTTP = 1;
    /** The storage could not be written. */
    public static final int ERROR_STORAGE = 2;

    public final String source;
    public final char kind;
    /** Replaced when a mission is recovered to a new place. */
    public StoredFileHelper storage;
    public volatile long done;
    /** Total bytes, or -1 while unknown. */
    public volatile long length = -1;
    public volatile int state = PAUSED;
    public volatile int errorCode = ERROR_NONE;

    private final Handler handler;
    /** The thread downloading now; a thread that is no longer this one stops at its next read. */
    private volatile Thread thread;

    public DownloadMission(final String source, final StoredFileHelper storage, final char kind,
                           final Handler handler) {
        this.source = source;
        this.storage = storage;
        this.kind = kind;
        this.handler = handler;
    }

    /** Starts a paused or failed mission. A paused one continues where it stopped. */
    public synchronized void start() {
        if (state == RUNNING || state == FINISHED) {
            return;
        }
        if (state == ERROR) {
            done = 0;
        }
        thread = new Thread(this::run, "download-" + storage.getName());
        setState(RUNNING, ERROR_NONE);
        thread.start();
    }

    /** Stops a running mission: its thread writes nothing more and ends at its next read. */
    public synchronized void pause() {
        if (state != RUNNING) {
            return;
        }
        thread = null;
        setState(PAUSED, ERROR_NONE);
    }

    public boolean isFinished() {
        return state == FINISHED;
    }

    /** Bytes this mission stands for: its total when known. */
    public long getSize() {
        return length >= 0 ? length : done;
    }

    private void run() {
        final Thread self = Thread.currentThread();
        int error = ERROR_HTTP;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(source).openConnection();
            if (done > 0) {
                c.setRequestProperty("Range", "bytes=" + done + "-");
            }
            final int code = c.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                done = 0;
            }
            final long size = c.getContentLengthLong();
            length = size < 0 ? -1 : done + size;
            try (InputStream in = c.getInputStream()) {
                error = ERROR_STORAGE;
                try (OutputStream out = storage.openOutputStream(done > 0)) {
                    error = ERROR_HTTP;
                    final byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1 && thread == self) {
                        error = ERROR_STORAGE;
                        out.write(buffer, 0, read);
                        done += read;
                        error = ERROR_HTTP;
                    }
                }
            }
            end(self, FINISHED, ERROR_NONE);
        } catch (final IOException e) {
            end(self, ERROR, error);
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /** Ends the run of the given thread, unless it was paused (or started again) meanwhile. */
    private synchronized void end(final Thread self, final int newState, final int error) {
        if (thread != self) {
            return;
        }
        thread = null;
        setState(newState, error);
    }

    private void setState(final int newState, final int error) {
        state = newState;
        errorCode = error;
        handler.obtainMessage(newState, this).sendToTarget();
    }
}
