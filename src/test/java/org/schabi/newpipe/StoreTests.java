/*
 * Shared helpers for the Store tests. openStore launches StoreActivity through Robolectric and
 * blocks until its list shows three ads, using waitFor to drive the main looper meanwhile.
 * serviceGives installs a global RxJava assembly hook that counts each callable-based observable
 * in FETCHES and can replace it with a given result.
 */
package org.schabi.newpipe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.internal.operators.observable.ObservableFromCallable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import vidcombo.video.downloader.R;

/** What the Store tests share: waiting on the main looper, opening the Store, the ads' source. */
public final class StoreTests {
    /** Calls of AdvertisementService.fetchAdvertisements. */
    public static final AtomicInteger FETCHES = new AtomicInteger();

    private StoreTests() {
    }

    /**
     * Polls for up to ten seconds. Each round sleeps 10 ms of real time so background threads can
     * run, then advances the main looper by 20 ms so posted and delayed tasks execute; the final
     * assert fails the test on timeout.
     */
    public static void waitFor(final BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Launches StoreActivity and waits for the service's three ads. */
    public static StoreActivity openStore() throws InterruptedException {
        // Picasso's content provider is set up before the activity, so the library has its context
        // when images are loaded.
        Robolectric.setupContentProvider(PicassoProvider.class);
        final StoreActivity activity =
                Robolectric.buildActivity(StoreActivity.class).setup().visible().get();
        final RecyclerView list = activity.findViewById(R.id.advertisement_recycler_view);
        waitFor(() -> list.getChildCount() == 3);
        return activity;
    }

    /** The service's fetch gives result (null: its own data); callers reset RxJavaPlugins. */
    public static void serviceGives(final Observable<?> result) {
        RxJavaPlugins.setOnObservableAssembly(o -> {
            if (!(o instanceof ObservableFromCallable)) {
                // Any other observable passes through unchanged; with a null result the counted
                // one is kept as well.
                return o;
            }
            FETCHES.incrementAndGet();
            return result == null ? o : (Observable) result;
        });
    }
}
