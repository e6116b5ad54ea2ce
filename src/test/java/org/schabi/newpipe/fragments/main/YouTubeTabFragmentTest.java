/*
 * Robolectric tests that host YouTubeTabFragment in a bare AppCompatActivity under the tag "tabs".
 * They check that the chip row and the ViewPager follow each other both ways, and that the search
 * card opens a bottom sheet with an empty, focused search field. They also check that this sheet
 * still closes when it is dismissed partway through setup, and that the chosen page survives a
 * view detach/attach and an activity recreation. The helpers look the fragment up afresh on every
 * call, because recreation replaces it.
 */
package org.schabi.newpipe.fragments.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.schabi.newpipe.fragments.list.search.SearchBottomSheet;
import org.schabi.newpipe.fragments.list.search.SearchFragment;

import java.time.Duration;

import vidcombo.video.downloader.R;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTabFragmentTest {
    private ActivityController<AppCompatActivity> controller;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the commitNow below can
        // build the fragment's view at once.
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new YouTubeTabFragment(), "tabs").commitNow();
    }

    /**
     * This is looked up by tag on each call rather than stored in a field, because
     * controller.recreate() makes a new fragment and detach/attach makes a new view, which would
     * leave a stored reference stale.
     */
    private YouTubeTabFragment fragment() {
        return (YouTubeTabFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("tabs");
    }

    private ViewPager pager() {
        return fragment().requireView().findViewById(R.id.view_pager);
    }

    private ViewGroup chips() {
        return fragment().requireView().findViewById(R.id.tab_container);
    }

    /** Checks that the pager shows page and only that chip is selected, with a white icon. */
    private void assertPage(int page) {
        assertEquals(page, pager().getCurrentItem());
        final int white = controller.get().getColor(R.color.white);
        final int white60 = controller.get().getColor(R.color.white_60);
        for (int i = 0; i < chips().getChildCount(); i++) {
            assertEquals(i == page, chips().getChildAt(i).isSelected());
            // The filter is compared by value, so the colour and the SRC_ATOP mode must both
            // match. For page 2, chip 2 must carry white and chips 0, 1 and 3 white_60.
            assertEquals(new PorterDuffColorFilter(i == page ? white : white60,
                            PorterDuff.Mode.SRC_ATOP),
                    ((ImageView) chips().getChildAt(i).findViewById(R.id.tabIcon))
                            .getColorFilter());
        }
    }

    @Test
    public void chipsAndPagerFollowEachOtherAndSearchCardOpensAnEmptySearch() {
        final String[] titles = {"Trending", "What's New", "Subscriptions", "Bookmarks"};
        // There are four pages and the chip titles are matched by index, so chip i stands for page
        // i throughout.
        assertEquals(4, pager().getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) chips().getChildAt(i)
                    .findViewById(R.id.tabTitle)).getText().toString());
        }
        assertPage(0);
        // A chip click must move the pager, and the pager move on the next lines must move the
        // selection back, so both directions are covered.
        chips().getChildAt(2).performClick();
        assertPage(2);
        pager().setCurrentItem(1);
        assertPage(1);

        fragment().requireView().findViewById(R.id.search_card).performClick();
        // The 500 ms of idling lets the posted work that shows the sheet and focuses the field run
        // before the sheet is found by its tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        final SearchBottomSheet sheet = (SearchBottomSheet) controller.get()
                .getSupportFragmentManager().findFragmentByTag("search_bottom_sheet");
        final SearchFragment search = (SearchFragment) sheet.getChildFragmentManager()
                .findFragmentById(R.id.search_fragment_container);
        assertEquals("", search.getSearchEditText().getText().toString());
        assertTrue(search.getSearchEditText().hasFocus());

        // a sheet closed after the focus request and before the keyboard request
        final FragmentManager fm = controller.get().getSupportFragmentManager();
        sheet.dismiss();
        fragment().requireView().findViewById(R.id.search_card).performClick();
        // Committing now makes the second sheet findable at once, without idling the looper as the
        // first open did.
        fm.executePendingTransactions();
        final SearchBottomSheet closed =
                (SearchBottomSheet) fm.findFragmentByTag("search_bottom_sheet");
        closed.getChildFragmentManager().executePendingTransactions();
        final View field = ((SearchFragment) closed.getChildFragmentManager()
                .findFragmentById(R.id.search_fragment_container)).getSearchEditText();
        // Main-looper tasks run one at a time and stop as soon as the field gains focus, so the
        // later keyboard request is still queued when the back button closes the sheet. The cap of
        // 100 keeps the loop finite if focus never comes.
        for (int task = 0; task < 100 && !field.hasFocus(); task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        closed.requireView().findViewById(R.id.back_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The sheet must be gone even though that queued request ran after the close.
        assertFalse(closed.isAdded());
    }

    @Test
    public void pageSurvivesViewAndActivityRecreation() {
        chips().getChildAt(3).performClick();
        // Detach destroys the view but keeps the fragment, so page 3 must come back from the
        // fragment's own state.
        controller.get().getSupportFragmentManager().beginTransaction()
                .detach(fragment()).commitNow();
        controller.get().getSupportFragmentManager().beginTransaction()
                .attach(fragment()).commitNow();
        assertPage(3);
        pager().setCurrentItem(1);
        assertPage(1);

        // Recreation builds a new activity and fragment from saved state, and idling lets their
        // posted restore work finish.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertPage(1);
    }
}
