/*
 * Holds a typed reference to each child view of the advertisement detail bottom sheet, so callers
 * read fields instead of calling findViewById. An instance comes from inflate or bind: inflate
 * creates the layout and hands its root to bind. bind looks up each required child by id and stops
 * at the first one that is absent. A successful bind yields an object whose root and ten child
 * fields are all non-null and fixed for its lifetime.
 */
package org.schabi.newpipe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vidcombo.video.downloader.R;

/** Binds the bottom sheet layout that shows advertisement details. */
public final class BottomSheetAdvertisementDetailBinding implements ViewBinding {
    /**
     * Root of the inflated layout, reachable from outside only through getRoot.
     */
    @NonNull private final LinearLayout rootView;
    @NonNull public final TextView advertisementDescription;
    @NonNull public final ImageView advertisementIcon;
    @NonNull public final ImageView advertisementImage;
    @NonNull public final TextView advertisementSummary;
    @NonNull public final TextView advertisementTitle;
    @NonNull public final Button downloadApkButton;
    @NonNull public final ProgressBar downloadProgressBar;
    @NonNull public final CardView downloadProgressCard;
    @NonNull public final TextView downloadProgressText;
    @NonNull public final Button openStoreButton;

    /**
     * Only bind calls this, after it has found every child, so no field is ever stored as null.
     */
    private BottomSheetAdvertisementDetailBinding(@NonNull LinearLayout rootView,
            @NonNull TextView advertisementDescription,
            @NonNull ImageView advertisementIcon,
            @NonNull ImageView advertisementImage,
            @NonNull TextView advertisementSummary,
            @NonNull TextView advertisementTitle,
            @NonNull Button downloadApkButton,
            @NonNull ProgressBar downloadProgressBar,
            @NonNull CardView downloadProgressCard,
            @NonNull TextView downloadProgressText,
            @NonNull Button openStoreButton) {
        this.rootView = rootView;
        this.advertisementDescription = advertisementDescription;
        this.advertisementIcon = advertisementIcon;
        this.advertisementImage = advertisementImage;
        this.advertisementSummary = advertisementSummary;
        this.advertisementTitle = advertisementTitle;
        this.downloadApkButton = downloadApkButton;
        this.downloadProgressBar = downloadProgressBar;
        this.downloadProgressCard = downloadProgressCard;
        this.downloadProgressText = downloadProgressText;
        this.openStoreButton = openStoreButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BottomSheetAdvertisementDetailBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent with attach set to false lets the inflater build layout params from the
        // parent without adding the view yet, and the returned view is the layout's own root; the
        // add happens below only when asked.
        final View root = inflater.inflate(R.layout.bottom_sheet_advertisement_detail, parent,
                false);
        // When attachToParent is true, parent must be non-null, otherwise addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Finds each required child under rootView in a fixed order and builds the binding; if one is
     * missing it throws a NullPointerException naming that id, so the layout and this class must
     * agree on every id.
     */
    @NonNull
    public static BottomSheetAdvertisementDetailBinding bind(@NonNull View rootView) {
        // Holds the id currently being searched, so after a break it still names the view that was
        // not found.
        int id;
        // Any lookup that returns null breaks out of this block and skips the constructor, falling
        // through to the error path below.
        missingId: {
            id = R.id.advertisement_description;
            TextView advertisementDescription = ViewBindings.findChildViewById(rootView, id);
            if (advertisementDescription == null) {
                break missingId;
            }

            // If advertisement_description exists but advertisement_icon does not, the break here
            // leaves id at advertisement_icon, and that is the id reported.
            id = R.id.advertisement_icon;
            ImageView advertisementIcon = ViewBindings.findChildViewById(rootView, id);
            if (advertisementIcon == null) {
                break missingId;
            }

            id = R.id.advertisement_image;
            ImageView advertisementImage = ViewBindings.findChildViewById(rootView, id);
            if (advertisementImage == null) {
                break missingId;
            }

            id = R.id.advertisement_summary;
            TextView advertisementSummary = ViewBindings.findChildViewById(rootView, id);
            if (advertisementSummary == null) {
                break missingId;
            }

            id = R.id.advertisement_title;
            TextView advertisementTitle = ViewBindings.findChildViewById(rootView, id);
            if (advertisementTitle == null) {
                break missingId;
            }

            id = R.id.download_apk_button;
            Button downloadApkButton = ViewBindings.findChildViewById(rootView, id);
            if (downloadApkButton == null) {
                break missingId;
            }

            id = R.id.download_progress_bar;
            ProgressBar downloadProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (downloadProgressBar == null) {
                break missingId;
            }

            id = R.id.download_progress_card;
            CardView downloadProgressCard = ViewBindings.findChildViewById(rootView, id);
            if (downloadProgressCard == null) {
                break missingId;
            }

            id = R.id.download_progress_text;
            TextView downloadProgressText = ViewBindings.findChildViewById(rootView, id);
            if (downloadProgressText == null) {
                break missingId;
            }

            id = R.id.open_store_button;
            Button openStoreButton = ViewBindings.findChildViewById(rootView, id);
            if (openStoreButton == null) {
                break missingId;
            }

            // The cast runs only after all ten lookups succeed, and throws ClassCastException if
            // the root is not a LinearLayout.
            return new BottomSheetAdvertisementDetailBinding((LinearLayout) rootView, advertisementDescription, advertisementIcon, advertisementImage, advertisementSummary, advertisementTitle, downloadApkButton, downloadProgressBar, downloadProgressCard, downloadProgressText, openStoreButton);
        }
        // getResourceName turns the numeric id into its package:type/entry name for the message.
        final String missingId = rootView.getResources().getResourceName(id);
        // Only the first missing id is reported, even if later ones are also absent, because the
        // lookups stop at the first null.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
