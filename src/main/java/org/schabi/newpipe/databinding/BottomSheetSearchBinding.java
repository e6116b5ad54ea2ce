package org.schabi.newpipe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vidcombo.video.downloader.R;

/** Binds the search bottom sheet layout. */
public final class BottomSheetSearchBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;
    @NonNull public final ImageButton backButton;
    @NonNull public final View dragHandle;
    @NonNull public final FrameLayout searchFragmentContainer;

    private BottomSheetSearchBinding(@NonNull LinearLayout rootView,
            @NonNull ImageButton backButton,
            @NonNull View dragHandle,
            @NonNull FrameLayout searchFragmentContainer) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.dragHandle = dragHandle;
        this.searchFragmentContainer = searchFragmentContainer;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BottomSheetSearchBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        final View root = inflater.inflate(R.layout.bottom_sheet_search, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BottomSheetSearchBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.back_button;
            ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            id = R.id.drag_handle;
            View dragHandle = ViewBindings.findChildViewById(rootView, id);
            if (dragHandle == null) {
                break missingId;
            }

            id = R.id.search_fragment_container;
            FrameLayout searchFragmentContainer = ViewBindings.findChildViewById(rootView, id);
            if (searchFragmentContainer == null) {
                break missingId;
            }

            return new BottomSheetSearchBinding((LinearLayout) rootView, backButton, dragHandle,
                    searchFragmentContainer);
        }
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
