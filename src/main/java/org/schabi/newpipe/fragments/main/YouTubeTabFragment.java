/*
 * Builds the YouTube section: a search card that opens SearchBottomSheet with an empty query, a
 * ViewPager of up to four child pages (trending kiosk, feed, subscriptions, bookmarks), and a row
 * of chips that mirror and drive the pager. The adapter and page fragments outlive the view until
 * onDestroy, so initViews creates them only while tabAdapter is null and otherwise reattaches the
 * kept adapter and listener. The selected page index lives in lastSelectedTab, which the page
 * listener updates and onDestroyView reads back from the pager, and it is saved in the instance
 * state. Chip clicks move the pager, and the pager's selection callback recolors the chips and
 * centers the selected one.
 */
package org.schabi.newpipe.fragments.main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.schabi.newpipe.BaseFragment;
import org.schabi.newpipe.databinding.FragmentYoutubeTabBinding;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.fragments.detail.TabAdapter;
import org.schabi.newpipe.fragments.list.kiosk.KioskFragment;
import org.schabi.newpipe.fragments.list.search.SearchBottomSheet;
import org.schabi.newpipe.local.bookmark.BookmarkFragment;
import org.schabi.newpipe.local.feed.FeedFragment;
import org.schabi.newpipe.local.subscription.SubscriptionFragment;

import vidcombo.video.downloader.R;

public class YouTubeTabFragment extends BaseFragment {

    /**
     * Bundle key under which lastSelectedTab is saved and then restored in onCreate.
     */
    private static final String KEY_SELECTED_TAB_INDEX = "saved_tab_position";

    /**
     * Set in onCreateView and null after onDestroyView.
     */
    private FragmentYoutubeTabBinding binding;

    /**
     * Kept across view recreation. A null value tells initViews to build everything from scratch.
     */
    private TabAdapter tabAdapter;

    /**
     * Created once by createFragments. trendingFragment stays null when the kiosk cannot be
     * created, which removes that page and its chip.
     */
    private KioskFragment trendingFragment;
    private FeedFragment whatsNewFragment;
    private SubscriptionFragment subscriptionFragment;
    private BookmarkFragment bookmarkFragment;

    /**
     * Pager position of the selected page. It is also the chip index, because chips are numbered
     * the same way as the adapter's pages.
     */
    private int lastSelectedTab = 0;

    /**
     * Chip views in pager order, rebuilt by each setupTabChips call.
     */
    private List<View> tabChips = new ArrayList<>();

    /** Made with the adapter, and added again to the pager of a recreated view. */
    private ViewPager.OnPageChangeListener pageChangeListener;

    @Override
    protected void initViews(final View rootView,
                             final Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);

        setupSearchBar();
        setupProfileButton();

        // On a recreated view the new ViewPager has neither the adapter nor the listener, so both
        // are attached again. The saved page is then restored without animation.
        if (tabAdapter == null) {
            createFragments();
            setupViewPager();
            setupTabChips();
        } else {
            binding.viewPager.setAdapter(tabAdapter);
            binding.viewPager.addOnPageChangeListener(pageChangeListener);
            setupTabChips();
            binding.viewPager.setCurrentItem(lastSelectedTab, false);
        }
    }

    private void setupSearchBar() {
        binding.searchCard.setOnClickListener(v -> {
            // An empty query makes the sheet focus its search field and show the keyboard when it
            // resumes.
            final SearchBottomSheet searchSheet =
                    SearchBottomSheet.newInstance(ServiceList.YouTube.getServiceId(), "");
            searchSheet.show(getParentFragmentManager(), "search_bottom_sheet");
        });
    }

    private void setupProfileButton() {

    }

    private void setupViewPager() {
        // Uses the child fragment manager so the pages belong to this fragment. Pages are added in
        // a fixed order and null ones are skipped, and setupTabChips has to keep the same order.
        tabAdapter = new TabAdapter(getChildFragmentManager());

        if (trendingFragment != null) {
            tabAdapter.addFragment(trendingFragment, getString(R.string.trending));
        }
        if (whatsNewFragment != null) {
            tabAdapter.addFragment(whatsNewFragment, getString(R.string.whats_new));
        }
        if (subscriptionFragment != null) {
            tabAdapter.addFragment(subscriptionFragment, getString(R.string.tab_subscriptions));
        }
        if (bookmarkFragment != null) {
            tabAdapter.addFragment(bookmarkFragment, getString(R.string.tab_bookmarks));
        }

        binding.viewPager.setAdapter(tabAdapter);
        // A limit of 3 on each side keeps all four pages alive from any position, for example page
        // 0 keeps pages 1 to 3.
        binding.viewPager.setOffscreenPageLimit(3);

        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset,
                                       final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Recorded here so that a recreated view can restore this page and
                // onSaveInstanceState can persist it.
                lastSelectedTab = position;
                updateTabSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        };
        binding.viewPager.addOnPageChangeListener(pageChangeListener);
    }

    private void createFragments() {
        try {
            // If the kiosk cannot be created, the exception is logged and the trending page is
            // left out. The other three pages are always created.
            trendingFragment = KioskFragment.getInstance(
                    ServiceList.YouTube.getServiceId(), "Trending");
        } catch (final ExtractionException e) {
            Log.e("YouTubeTabFragment", "Error creating trending fragment", e);
        }

        whatsNewFragment = new FeedFragment();
        subscriptionFragment = new SubscriptionFragment();
        bookmarkFragment = new BookmarkFragment();
    }

    private void setupTabChips() {
        final ViewGroup tabContainer = binding.tabContainer;
        // Clearing both the container and the list keeps a repeated setup from producing duplicate
        // chips.
        tabContainer.removeAllViews();
        tabChips.clear();

        final String[] tabTitles = {
                getString(R.string.trending),
                getString(R.string.whats_new),
                getString(R.string.tab_subscriptions),
                getString(R.string.tab_bookmarks)
        };

        final int[] tabIcons = {
                R.drawable.ic_trending_up,
                R.drawable.ic_whats_new,
                R.drawable.ic_subscriptions,
                R.drawable.ic_bookmark
        };

        // Without a trending page, its chip is left out and the others shift down by one.
        final int first = trendingFragment == null ? 1 : 0;
        // For example, with no trending page first is 1, so the "What's new" chip (i = 1) gets
        // index 0, which is also its adapter position because setupViewPager skipped the null
        // trending page too.
        for (int i = first; i < tabTitles.length; i++) {
            final View tabChip = createTabChip(tabTitles[i], tabIcons[i], i - first);
            tabContainer.addView(tabChip);
            tabChips.add(tabChip);
        }

        // Highlights the restored selection on the freshly built chips.
        updateTabSelection(lastSelectedTab);
    }

    private View createTabChip(final String title, final int iconRes, final int index) {
        // Inflated without a parent, so addView in setupTabChips supplies the layout params.
        final View chipView = LayoutInflater.from(getContext())
                .inflate(R.layout.youtube_tab_chip, null);

        final ImageView icon = chipView.findViewById(R.id.tabIcon);
        final TextView text = chipView.findViewById(R.id.tabTitle);

        icon.setImageResource(iconRes);
        text.setText(title);

        // setCurrentItem fires onPageSelected when the page actually changes, and that call
        // recolors the chips. The scale animation runs on every click, including a click on the
        // chip that is already selected.
        chipView.setOnClickListener(v -> {
            binding.viewPager.setCurrentItem(index, true);
            animateTabSelection(index);
        });

        return chipView;
    }

    private void updateTabSelection(final int selectedIndex) {
        for (int i = 0; i < tabChips.size(); i++) {
            final View chip = tabChips.get(i);
            final boolean isSelected = (i == selectedIndex);

            chip.setSelected(isSelected);

            final ImageView icon = chip.findViewById(R.id.tabIcon);

            // The selected chip's icon is tinted white and the others white_60.
            icon.setColorFilter(isSelected
                    ? getResources().getColor(R.color.white)
                    : getResources().getColor(R.color.white_60));
        }

        scrollToTab(selectedIndex);
    }

    private void scrollToTab(final int index) {
        // Only the upper bound is checked. Example: scroll view width 400 and a chip with left 500
        // and width 100 gives 500 − 200 + 50 = 350, which puts the chip's center at 550 in the
        // middle of the view.
        if (index < tabChips.size()) {
            final View targetTab = tabChips.get(index);
            // center the tab inside the horizontal scroll view
            final int scrollTo = targetTab.getLeft()
                    - (binding.tabScrollView.getWidth() / 2)
                    + (targetTab.getWidth() / 2);

            binding.tabScrollView.smoothScrollTo(scrollTo, 0);
        }
    }

    private void animateTabSelection(final int index) {
        // Shrinks the chip to 95% over 100 ms, then scales it back to full size over another 100
        // ms, for a 200 ms press effect.
        final View selectedTab = tabChips.get(index);

        selectedTab.animate()
                .scaleX(0.95f)
                .scaleY(0.95f)
                .setDuration(100)
                .withEndAction(() -> {
                    selectedTab.animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .setDuration(100)
                            .start();
                })
                .start();
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the index saved by onSaveInstanceState, and falls back to 0 when the key is
        // missing.
        if (savedInstanceState != null) {
            lastSelectedTab = savedInstanceState.getInt(KEY_SELECTED_TAB_INDEX, 0);
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        binding = FragmentYoutubeTabBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_TAB_INDEX, lastSelectedTab);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (binding != null && binding.viewPager != null) {
            // The pager's current item is read before the binding is released, so the next
            // initViews can return to that page.
            lastSelectedTab = binding.viewPager.getCurrentItem();
        }
        binding = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the adapter and pages makes any later initViews build new ones, because
        // tabAdapter is null again.
        tabAdapter = null;
        trendingFragment = null;
        whatsNewFragment = null;
        subscriptionFragment = null;
        bookmarkFragment = null;
        tabChips.clear();
    }
}
