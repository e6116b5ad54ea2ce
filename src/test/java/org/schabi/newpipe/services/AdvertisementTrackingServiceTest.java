package org.schabi.newpipe.services;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.schabi.newpipe.models.TrackingEventModel;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementTrackingServiceTest {
    @Test
    public void eventThatCannotBeSentIsQueuedAndItsCountSaved() throws Exception {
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
    }
}
