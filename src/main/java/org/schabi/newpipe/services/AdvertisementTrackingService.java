/*
 * Sends ad-tracking events to a remote API as JSON POST requests, and keeps events that fail to
 * send in an in-memory queue that a periodic loop retries. The public track methods build an event
 * and pass it to trackEvent. trackEvent fills in device info on an IO thread and posts the event
 * through sendEvent; any error sends the event to queueEvent instead of reaching the subscriber.
 * queueEvent stores the event, records the queue size in shared preferences and starts the
 * 30-second retry loop. Save and load do nothing while no context is set, so initialize supplies
 * the context used for device info and preferences.
 */
package org.schabi.newpipe.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.DownloaderImpl;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.models.TrackingEventModel;

public class AdvertisementTrackingService {
    private static final String TAG = "AdTrackingService";
    private static final String API_URL = "https://tracking-api.example/api/v1/track";
    /**
     * Lazily created singleton, set only inside the synchronized getInstance.
     */
    private static AdvertisementTrackingService instance;
    /**
     * Application context set by initialize; stays null until then.
     */
    private Context context;
    private final DownloaderImpl downloader = DownloaderImpl.getInstance();
    /**
     * Events whose send failed, waiting for the retry loop; every access in queueEvent and
     * processQueue is done while holding this list's monitor.
     */
    private final List<TrackingEventModel> eventQueue = new ArrayList<>();
    /** The retry loop, once it runs. */
    private Disposable retryLoop;
    
    private AdvertisementTrackingService() {
    }
    
    @NonNull
    public static synchronized AdvertisementTrackingService getInstance() {
        if (instance == null) {
            instance = new AdvertisementTrackingService();
        }
        return instance;
    }
    
    public void initialize(@NonNull Context ctx) {
        // The application context is kept instead of the given one, so this long-lived singleton
        // never holds on to an Activity.
        this.context = ctx.getApplicationContext();
        loadQueuedEvents();
        // The retry loop starts here if the queue is non-empty, else with the first queued event.
        processQueuedEvents();
    }
    
    /**
     * Nothing runs until the result is subscribed; the work then runs on Schedulers.io(). Because
     * the error predicate returns true for every throwable, subscribers always see completion, and
     * a failed send only shows up as the event being queued.
     */
    public Completable trackEvent(@NonNull TrackingEventModel event) {
        return Completable.fromAction(() -> {
            event.fillDeviceInfo(context);
            sendEvent(event);
        })
        .subscribeOn(Schedulers.io())
        .onErrorComplete(throwable -> {
            Log.e(TAG, "Failed to track event, adding to queue", throwable);
            queueEvent(event);
            return true; 
        });
    }
    
    /**
     * Always sends a deviceInfo object, which is empty when the event has none; durationMs and
     * emailAtEventTime are left out when null. Any status code of 400 or above, for example 404 or
     * 500, becomes an IOException so that the caller queues the event; codes below 400 count as
     * success.
     */
    private void sendEvent(@NonNull TrackingEventModel event) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put("adsProductId", event.getAdsProductId());
        json.put("sourceProductId", event.getSourceProductId());
        json.put("deviceId", event.getDeviceId());
        json.put("eventType", event.getEventType());
        json.put("timestamp", event.getTimestamp());
        
        JSONObject deviceInfo = new JSONObject();
        if (event.getDeviceInfo() != null) {
            deviceInfo.put("model", event.getDeviceInfo().getModel());
            deviceInfo.put("os", event.getDeviceInfo().getOs());
            deviceInfo.put("platform", event.getDeviceInfo().getPlatform());
        }
        json.put("deviceInfo", deviceInfo);
        
        if (event.getDurationMs() != null) {
            json.put("durationMs", event.getDurationMs());
        }
        
        if (event.getEmailAtEventTime() != null) {
            json.put("emailAtEventTime", event.getEmailAtEventTime());
        }
        
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Content-Type", Arrays.asList("application/json; charset=utf-8"));
        
        byte[] jsonData = json.toString().getBytes();
        
        Request request = new Request.Builder()
                .url(API_URL)
                .httpMethod("POST")
                .headers(headers)
                .dataToSend(jsonData)
                .build();
        
        Response response = downloader.execute(request);
        if (response.responseCode() >= 400) {
            throw new IOException("Failed to track event: " + response.responseBody());
        }
        
        Log.d(TAG, "Event tracked successfully: " + event.getEventType());
    }
    
    /**
     * Adds the event, records the new size, then makes sure the retry loop is running.
     */
    private void queueEvent(@NonNull TrackingEventModel event) {
        synchronized (eventQueue) {
            eventQueue.add(event);
            saveQueuedEvents();
            processQueuedEvents();
        }
    }
    
    /**
     * Synchronized on the instance, so only one loop can be created at a time. retryLoop is
     * assigned only here, so once a loop has started, later calls return at this check.
     */
    private synchronized void processQueuedEvents() {
        if (eventQueue.isEmpty() || retryLoop != null) {
            return;
        }
        
        // interval(0, 30s) ticks immediately and then every 30 seconds; each tick runs one
        // processQueue pass.
        retryLoop = Observable.interval(0, 30, TimeUnit.SECONDS)
                .flatMapCompletable(tick -> processQueue())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        () -> Log.d(TAG, "Queue processed"),
                        throwable -> Log.e(TAG, "Error processing queue", throwable)
                );
    }
    
    /**
     * Takes a snapshot of the queue and clears it under the lock, so the slow network sends run
     * without blocking queueEvent. Sends that fail go back in through queueEvent for a later tick.
     * For example, with 3 events queued and 1 failing, the queue ends with 1 event and the saved
     * size is 1.
     */
    private Completable processQueue() {
        return Completable.fromAction(() -> {
            List<TrackingEventModel> eventsToProcess;
            synchronized (eventQueue) {
                eventsToProcess = new ArrayList<>(eventQueue);
                eventQueue.clear();
            }
            
            for (TrackingEventModel event : eventsToProcess) {
                try {
                    sendEvent(event);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to send queued event", e);
                    queueEvent(event);
                }
            }
            
            saveQueuedEvents();
        });
    }
    
    /**
     * Writes {"queueSize": n} under "queued_events" in the private "ad_tracking_prefs" file;
     * apply() commits asynchronously. Any exception is logged and swallowed.
     */
    private void saveQueuedEvents() {
        if (context == null) return;
        
        try {
            SharedPreferences prefs = context.getSharedPreferences("ad_tracking_prefs", Context.MODE_PRIVATE);
            
            // Only the queue size is persisted, not the events themselves
            JSONObject queueJson = new JSONObject();
            queueJson.put("queueSize", eventQueue.size());
            
            prefs.edit()
                    .putString("queued_events", queueJson.toString())
                    .apply();
        } catch (Exception e) {
            Log.e(TAG, "Failed to save queued events", e);
        }
    }
    
    /**
     * Reads the value written by saveQueuedEvents and logs its queueSize; an absent key is
     * skipped, and malformed JSON or a missing field is caught and logged.
     */
    private void loadQueuedEvents() {
        if (context == null) return;
        
        try {
            SharedPreferences prefs = context.getSharedPreferences("ad_tracking_prefs", Context.MODE_PRIVATE);
            String queueJson = prefs.getString("queued_events", null);
            
            if (queueJson != null) {
                JSONObject queue = new JSONObject(queueJson);
                int queueSize = queue.getInt("queueSize");
                Log.d(TAG, "Loaded " + queueSize + " queued events");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load queued events", e);
        }
    }
    
    public void trackScreenView() {
        TrackingEventModel event = new TrackingEventModel(TrackingEventModel.EventType.LIST_ADS_SCREEN, null);
        // Fire-and-forget: the returned Completable never signals an error, so a bare subscribe()
        // is enough to start it.
        trackEvent(event).subscribe();
    }
    
    public void trackAdClick(@NonNull String adProductId) {
        TrackingEventModel event = new TrackingEventModel(TrackingEventModel.EventType.LIST_ADS_CLICK, adProductId);
        trackEvent(event).subscribe();
    }
    
    public void trackNavigateClick(@NonNull String adProductId, long durationMs) {
        TrackingEventModel event = new TrackingEventModel(TrackingEventModel.EventType.NAVIGATE_CLICK, adProductId);
        // Makes sendEvent include durationMs in the JSON body.
        event.setDurationMs(durationMs);
        trackEvent(event).subscribe();
    }
}
