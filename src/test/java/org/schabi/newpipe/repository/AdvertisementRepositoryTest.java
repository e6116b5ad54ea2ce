/*
 * Robolectric tests for the AdvertisementRepository singleton's error messages and cache. The
 * service's answer is set with StoreTests.serviceGives and its calls are counted in FETCHES. I/O
 * work runs inline and the timeout runs on a TestScheduler, so time moves only through
 * advanceTimeBy, and tearDown resets the RxJava plugins.
 */
package org.schabi.newpipe.repository;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.schabi.newpipe.StoreTests.FETCHES;
import static org.schabi.newpipe.StoreTests.serviceGives;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.schabi.newpipe.models.AdvertisementModel;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementRepositoryTest {
    /**
     * This is a singleton, so its cache and streams carry over between tests; each test therefore
     * starts with a forced fetch.
     */
    private final AdvertisementRepository repository = AdvertisementRepository.getInstance();
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() {
        // The service runs on this thread, its timeout on a test clock.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private void fetch(final boolean force) {
        repository.fetchAdvertisements(force);
        // Idling delivers results posted to the main thread before the caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The method subscribes before fetching so that the error is caught, and it returns only the
     * last message emitted. With never() at 29 s that last message must be "", while at 30 s it is
     * the timeout text, which places the timeout at 30 s on the test clock.
     */
    private String errorFor(final Observable<?> serviceResult, final int seconds) {
        final List<String> errors = new ArrayList<>();
        final Disposable subscription = repository.getErrors().subscribe(errors::add);
        serviceGives(serviceResult);
        fetch(true);
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        subscription.dispose();
        return errors.get(errors.size() - 1);
    }

    @Test
    public void errorMessageNamesTheCause() {
        assertEquals("", errorFor(Observable.never(), 29));
        assertEquals("Connection timeout. Please check your internet connection.",
                errorFor(Observable.never(), 30));
        // The message depends on the exception: text containing ReCaptchaException gets a fixed
        // message, "HTTP 503" is passed through, and an exception with no message gets the generic
        // text.
        assertEquals("ReCaptcha verification required.",
                errorFor(Observable.error(new IOException("ReCaptchaException: 429")), 0));
        assertEquals("HTTP 503", errorFor(Observable.error(new IOException("HTTP 503")), 0));
        assertEquals("Failed to load advertisements",
                errorFor(Observable.error(new IOException()), 0));
    }

    @Test
    public void secondFetchUsesCacheUnlessItWasEmpty() {
        final List<List<AdvertisementModel>> lists = new ArrayList<>();
        final Disposable subscription = repository.getAdvertisements().subscribe(lists::add);
        serviceGives(null);
        fetch(true);
        final int fetches = FETCHES.get();
        // After a forced fetch that gave three ads, a plain fetch must reuse the cache, leaving
        // FETCHES unchanged.
        fetch(false);
        assertEquals(fetches, FETCHES.get());
        assertEquals(3, lists.get(lists.size() - 1).size());

        serviceGives(Observable.just(new ArrayList<>()));
        fetch(true);
        fetch(false);
        // An empty result is not reused, so the plain fetch reaches the service too, giving two
        // calls on top of the earlier count.
        assertEquals(fetches + 2, FETCHES.get());
        assertEquals(0, lists.get(lists.size() - 1).size());
        subscription.dispose();
    }
}
