/*
 * Gives typed access to the store screen's views, from the advertisement list and toolbar to the
 * loading, empty and error states. inflate creates the fragment_store layout and delegates to
 * bind. bind resolves twelve children by id in a fixed order and only then casts the root to
 * CoordinatorLayout. If any child is missing, no instance is made and a NullPointerException names
 * the first absent id.
 */
package org.schabi.newpipe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import vidcombo.video.downloader.R;

/** Binds the store fragment layout. */
public final class FragmentStoreBinding implements ViewBinding {
    /**
     * Root of the store layout; the constructor receives it already cast by bind, and getRoot
     * returns it.
     */
    @NonNull private final CoordinatorLayout rootView;
    @NonNull public final RecyclerView advertisementRecyclerView;
    @NonNull public final AppBarLayout appBarLayout;
    @NonNull public final LinearLayout emptyLayout;
    @NonNull public final LinearLayout errorLayout;
    @NonNull public final TextView errorMessage;
    @NonNull public final ProgressBar loadingProgressBar;
    @NonNull public final Button retryButton;
    @NonNull public final SwipeRefreshLayout swipeRefreshLayout;
    @NonNull public final Toolbar toolbar;
    @NonNull public final TextView toolbarSubtitle;
    @NonNull public final TextView toolbarTitle;
    @NonNull public final ImageButton viewModeButton;

    /**
     * Private, so instances come only from bind with all twelve children already resolved.
     */
    private FragmentStoreBinding(@NonNull CoordinatorLayout rootView,
            @NonNull RecyclerView advertisementRecyclerView,
            @NonNull AppBarLayout appBarLayout,
            @NonNull LinearLayout emptyLayout,
            @NonNull LinearLayout errorLayout,
            @NonNull TextView errorMessage,
            @NonNull ProgressBar loadingProgressBar,
            @NonNull Button retryButton,
            @NonNull SwipeRefreshLayout swipeRefreshLayout,
            @NonNull Toolbar toolbar,
            @NonNull TextView toolbarSubtitle,
            @NonNull TextView toolbarTitle,
            @NonNull ImageButton viewModeButton) {
        this.rootView = rootView;
        this.advertisementRecyclerView = advertisementRecyclerView;
        this.appBarLayout = appBarLayout;
        this.emptyLayout = emptyLayout;
        this.errorLayout = errorLayout;
        this.errorMessage = errorMessage;
        this.loadingProgressBar = loadingProgressBar;
        this.retryButton = retryButton;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.toolbar = toolbar;
        this.toolbarSubtitle = toolbarSubtitle;
        this.toolbarTitle = toolbarTitle;
        this.viewModeButton = viewModeButton;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentStoreBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is used only for layout params here; attaching is left to the explicit
        // addView below, so bind always receives the inflated root itself rather than the parent.
        final View root = inflater.inflate(R.layout.fragment_store, parent, false);
        // A true flag with a null parent fails at addView with a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Walks the twelve required ids in order; each lookup searches beneath rootView, and the first
     * null aborts the whole bind.
     */
    @NonNull
    public static FragmentStoreBinding bind(@NonNull View rootView) {
        // Updated before every lookup, so the error path can name the view whose search failed.
        int id;
        // Breaking out of this labeled block is the only way to reach the throw below; a full pass
        // returns from inside it.
        missingId: {
            id = R.id.advertisement_recycler_view;
            RecyclerView advertisementRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (advertisementRecyclerView == null) {
                break missingId;
            }

            // For instance, if advertisement_recycler_view was found but app_bar_layout is absent,
            // id stays at app_bar_layout and the message names it.
            id = R.id.app_bar_layout;
            AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
            if (appBarLayout == null) {
                break missingId;
            }

            id = R.id.empty_layout;
            LinearLayout emptyLayout = ViewBindings.findChildViewById(rootView, id);
            if (emptyLayout == null) {
                break missingId;
            }

            id = R.id.error_layout;
            LinearLayout errorLayout = ViewBindings.findChildViewById(rootView, id);
            if (errorLayout == null) {
                break missingId;
            }

            id = R.id.error_message;
            TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
            if (errorMessage == null) {
                break missingId;
            }

            id = R.id.loading_progress_bar;
            ProgressBar loadingProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (loadingProgressBar == null) {
                break missingId;
            }

            id = R.id.retry_button;
            Button retryButton = ViewBindings.findChildViewById(rootView, id);
            if (retryButton == null) {
                break missingId;
            }

            id = R.id.swipe_refresh_layout;
            SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefreshLayout == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.toolbar_subtitle;
            TextView toolbarSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (toolbarSubtitle == null) {
                break missingId;
            }

            id = R.id.toolbar_title;
            TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
            if (toolbarTitle == null) {
                break missingId;
            }

            id = R.id.view_mode_button;
            ImageButton viewModeButton = ViewBindings.findChildViewById(rootView, id);
            if (viewModeButton == null) {
                break missingId;
            }

            // The root is cast only here, so a root that is not a CoordinatorLayout fails with
            // ClassCastException after every child has been found.
            return new FragmentStoreBinding((CoordinatorLayout) rootView, advertisementRecyclerView, appBarLayout, emptyLayout, errorLayout, errorMessage, loadingProgressBar, retryButton, swipeRefreshLayout, toolbar, toolbarSubtitle, toolbarTitle, viewModeButton);
        }
        // Converts the failing numeric id to its resource name so the message is readable.
        final String missingId = rootView.getResources().getResourceName(id);
        // The exception reports one id only; once it is present, another missing id may surface on
        // the next call.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
