package org.schabi.newpipe.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import us.shandian.giga.service.DownloadManagerService;
import us.shandian.giga.service.DownloadManagerService.DownloadManagerBinder;

/** Holds the bound download service and tells registered screens when it comes and goes. */
public final class ServiceLocator {
    private static final ServiceLocator INSTANCE = new ServiceLocator();

    public interface ServiceCallback {
        void onServiceReady(DownloadManagerBinder service);

        void onServiceDisconnected();
    }

    private final List<ServiceCallback> callbacks = new CopyOnWriteArrayList<>();
    private DownloadManagerBinder downloadService;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            downloadService = (DownloadManagerBinder) service;
            for (final ServiceCallback callback : callbacks) {
                callback.onServiceReady(downloadService);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            downloadService = null;
            for (final ServiceCallback callback : callbacks) {
                callback.onServiceDisconnected();
            }
        }
    };

    private ServiceLocator() {
    }

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    /** The bound service, or null until it is connected. */
    public DownloadManagerBinder getDownloadService() {
        return downloadService;
    }

    /** Only later changes are told: a screen checks getDownloadService() first. */
    public void registerCallback(final ServiceCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(final ServiceCallback callback) {
        callbacks.remove(callback);
    }

    public void bindDownloadService(final Context context) {
        final Context app = context.getApplicationContext();
        app.bindService(new Intent(app, DownloadManagerService.class), connection,
                Context.BIND_AUTO_CREATE);
    }
}
