package org.schabi.newpipe.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.schabi.newpipe.models.TrackingEventModel;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementTrackingServiceTest {
    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private static long retries() {
        return ShadowLog.getLogsForTag("AdTrackingService").stream()
                .filter(log -> log.msg.equals("Failed to send queued event")).count();
    }

    @Test
    public void eventThatCannotBeSentIsQueuedItsCountSavedAndRetried() throws Exception {
        // The sends run on this thread and the retry loop on a test clock.
        final TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        // The tracking host does not resolve here, so the POST fails.
        final Application app = RuntimeEnvironment.getApplication();
        // Earlier tests in this run have filled the singleton's queue: this test starts empty.
        ReflectionHelpers.setStaticField(AdvertisementTrackingService.class, "instance", null);
        final AdvertisementTrackingService tracking = AdvertisementTrackingService.getInstance();
        tracking.initialize(app);
        tracking.trackEvent(new TrackingEventModel(TrackingEventModel.EventType.LIST_ADS_CLICK,
                "683534a90fb6c5f7178e4fa3")).blockingAwait();

        final String saved = app.getSharedPreferences("ad_tracking_prefs", 0)
                .getString("queued_events", null);
        assertEquals(1, new JSONObject(saved).getInt("queueSize"));

        // The queued event is sent again at once and every 30 s (retry loops of earlier tests
        // may log too, on their own threads).
        final long before = retries();
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        assertTrue(retries() - before >= 3);
    }
}
