/*
 * Exercises the store screen through StoreTests helpers, which open a StoreActivity, swap what the
 * advertisement service returns and poll for a condition. One test reads the three advertisement
 * rows in list and grid form and checks that a second activity opens in the mode last chosen. The
 * other triggers a refresh to reach the empty and error layouts, then retries to load rows.
 */
package org.schabi.newpipe.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.schabi.newpipe.StoreTests.serviceGives;
import static org.schabi.newpipe.StoreTests.waitFor;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.schabi.newpipe.StoreActivity;
import org.schabi.newpipe.StoreTests;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import vidcombo.video.downloader.R;

@RunWith(RobolectricTestRunner.class)
public class StoreFragmentTest {
    @After
    public void tearDown() {
        // Clears every RxJava hook, so hooks set during one test do not carry into the next.
        RxJavaPlugins.reset();
    }

    /** Waits for rows of the given layout; gives their titles and summaries' starts. */
    private static String rows(final RecyclerView list, final int layout) throws Exception {
        // The row's view type is compared with a layout id. This means the wait also covers the
        // rows being rebound after a mode switch, not just the presence of three rows.
        waitFor(() -> list.getChildCount() == 3
                && list.getChildViewHolder(list.getChildAt(0)).getItemViewType() == layout);
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            final View row = list.getChildAt(i);
            // Only the summary's text before the first " a " is kept; for example, a summary "X is
            // a note app" gives "X is". That way the expected string does not depend on the rest
            // of each summary.
            text.append(((TextView) row.findViewById(R.id.advertisement_title)).getText())
                    .append(": ").append(((TextView) row.findViewById(R.id.advertisement_summary))
                            .getText().toString().split(" a ")[0]).append("; ");
        }
        return text.toString();
    }

    @Test
    public void showsAdsAsListOrGridAndKeepsTheChoice() throws Exception {
        final String ads = "Melodia: Melodia is; Scribbly: AI Note Taker, Notebook: Scribbly is; "
                + "ClipSaver: ClipSaver is; ";
        final StoreActivity first = StoreTests.openStore();
        final RecyclerView list = first.findViewById(R.id.advertisement_recycler_view);
        assertEquals(ads, rows(list, R.layout.item_advertisement));

        first.findViewById(R.id.view_mode_button).performClick();
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(ads, rows(list, R.layout.item_advertisement_grid));

        // A new activity that starts in grid form shows that the mode chosen in the first one was
        // kept.
        final StoreActivity second = StoreTests.openStore();
        final RecyclerView list2 = second.findViewById(R.id.advertisement_recycler_view);
        assertEquals(ads, rows(list2, R.layout.item_advertisement_grid));
        second.findViewById(R.id.view_mode_button).performClick();
        assertEquals(ads, rows(list2, R.layout.item_advertisement));
    }

    private static void pull(final StoreActivity activity) throws Exception {
        // The refresh listener is read from SwipeRefreshLayout's private field by reflection and
        // called directly, in place of a pull gesture.
        final Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(
                activity.findViewById(R.id.swipe_refresh_layout))).onRefresh();
        assertEquals("Store refreshed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsEmptyThenErrorTextAndRetryLoads() throws Exception {
        final StoreActivity activity = StoreTests.openStore();
        final View empty = activity.findViewById(R.id.empty_layout);
        final View error = activity.findViewById(R.id.error_layout);
        final RecyclerView list = activity.findViewById(R.id.advertisement_recycler_view);

        // An empty list brings up the empty layout, and a failing observable then brings up the
        // error layout with the exception's message.
        serviceGives(Observable.just(new ArrayList<>()));
        pull(activity);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        serviceGives(Observable.error(new IOException("HTTP 503")));
        pull(activity);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("HTTP 503",
                ((TextView) activity.findViewById(R.id.error_message)).getText().toString());

        // With null passed, the retry loads three rows, as the default data in the first test
        // does.
        serviceGives(null);
        activity.findViewById(R.id.retry_button).performClick();
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
