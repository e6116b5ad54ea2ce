package org.schabi.newpipe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import vidcombo.video.downloader.R;

/** Binds the four-tab page layout. */
public final class FragmentYoutubeTabBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;
    @NonNull public final CardView searchCard;
    @NonNull public final LinearLayout tabContainer;
    @NonNull public final HorizontalScrollView tabScrollView;
    @NonNull public final ViewPager viewPager;

    private FragmentYoutubeTabBinding(@NonNull LinearLayout rootView,
            @NonNull CardView searchCard,
            @NonNull LinearLayout tabContainer,
            @NonNull HorizontalScrollView tabScrollView,
            @NonNull ViewPager viewPager) {
        this.rootView = rootView;
        this.searchCard = searchCard;
        this.tabContainer = tabContainer;
        this.tabScrollView = tabScrollView;
        this.viewPager = viewPager;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentYoutubeTabBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        final View root = inflater.inflate(R.layout.fragment_youtube_tab, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentYoutubeTabBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.search_card;
            CardView searchCard = ViewBindings.findChildViewById(rootView, id);
            if (searchCard == null) {
                break missingId;
            }

            id = R.id.tab_container;
            LinearLayout tabContainer = ViewBindings.findChildViewById(rootView, id);
            if (tabContainer == null) {
                break missingId;
            }

            id = R.id.tab_scroll_view;
            HorizontalScrollView tabScrollView = ViewBindings.findChildViewById(rootView, id);
            if (tabScrollView == null) {
                break missingId;
            }

            id = R.id.view_pager;
            ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
            if (viewPager == null) {
                break missingId;
            }

            return new FragmentYoutubeTabBinding((LinearLayout) rootView, searchCard,
                    tabContainer, tabScrollView, viewPager);
        }
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
