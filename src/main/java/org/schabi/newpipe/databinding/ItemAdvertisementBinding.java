/*
 * Wraps an already inflated advertisement row, rooted in a CardView, in an object with one field
 * per child view. Only bind is offered, so the caller inflates the row itself and passes its root
 * in. bind looks up eleven children by id in a fixed order and builds the instance only when all
 * are found. Otherwise it throws a NullPointerException naming the first id that is missing.
 */
package org.schabi.newpipe.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vidcombo.video.downloader.R;

/** Binds the row layout that renders an individual advertisement entry. */
public final class ItemAdvertisementBinding implements ViewBinding {
    /**
     * Same object that bind received, narrowed to CardView.
     */
    @NonNull private final CardView rootView;
    @NonNull public final TextView advertisementApkIndicator;
    @NonNull public final ImageView advertisementIcon;
    @NonNull public final TextView advertisementSummary;
    @NonNull public final TextView advertisementTitle;
    @NonNull public final TextView appDownloads;
    @NonNull public final TextView appRating;
    @NonNull public final TextView appSize;
    @NonNull public final TextView newBadge;
    @NonNull public final LinearLayout ratingContainer;
    @NonNull public final TextView ratingSeparator;
    @NonNull public final TextView sizeSeparator;

    /**
     * Reached only from bind once every lookup has succeeded, so all fields are non-null.
     */
    private ItemAdvertisementBinding(@NonNull CardView rootView,
            @NonNull TextView advertisementApkIndicator,
            @NonNull ImageView advertisementIcon,
            @NonNull TextView advertisementSummary,
            @NonNull TextView advertisementTitle,
            @NonNull TextView appDownloads,
            @NonNull TextView appRating,
            @NonNull TextView appSize,
            @NonNull TextView newBadge,
            @NonNull LinearLayout ratingContainer,
            @NonNull TextView ratingSeparator,
            @NonNull TextView sizeSeparator) {
        this.rootView = rootView;
        this.advertisementApkIndicator = advertisementApkIndicator;
        this.advertisementIcon = advertisementIcon;
        this.advertisementSummary = advertisementSummary;
        this.advertisementTitle = advertisementTitle;
        this.appDownloads = appDownloads;
        this.appRating = appRating;
        this.appSize = appSize;
        this.newBadge = newBadge;
        this.ratingContainer = ratingContainer;
        this.ratingSeparator = ratingSeparator;
        this.sizeSeparator = sizeSeparator;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    /**
     * Requires rootView to be the row's root CardView with every id below somewhere beneath it,
     * since each child is looked up under rootView.
     */
    @NonNull
    public static ItemAdvertisementBinding bind(@NonNull View rootView) {
        // Tracks the id being looked up, so the failure path knows which one was absent.
        int id;
        // Each null result leaves this block early; falling out of it means some view was missing.
        missingId: {
            id = R.id.advertisement_apk_indicator;
            TextView advertisementApkIndicator = ViewBindings.findChildViewById(rootView, id);
            if (advertisementApkIndicator == null) {
                break missingId;
            }

            id = R.id.advertisement_icon;
            ImageView advertisementIcon = ViewBindings.findChildViewById(rootView, id);
            if (advertisementIcon == null) {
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

            id = R.id.app_downloads;
            TextView appDownloads = ViewBindings.findChildViewById(rootView, id);
            if (appDownloads == null) {
                break missingId;
            }

            id = R.id.app_rating;
            TextView appRating = ViewBindings.findChildViewById(rootView, id);
            if (appRating == null) {
                break missingId;
            }

            id = R.id.app_size;
            TextView appSize = ViewBindings.findChildViewById(rootView, id);
            if (appSize == null) {
                break missingId;
            }

            // Example: with the first seven views present and new_badge absent, id is new_badge
            // when the break fires, so that is the id reported.
            id = R.id.new_badge;
            TextView newBadge = ViewBindings.findChildViewById(rootView, id);
            if (newBadge == null) {
                break missingId;
            }

            id = R.id.rating_container;
            LinearLayout ratingContainer = ViewBindings.findChildViewById(rootView, id);
            if (ratingContainer == null) {
                break missingId;
            }

            id = R.id.rating_separator;
            TextView ratingSeparator = ViewBindings.findChildViewById(rootView, id);
            if (ratingSeparator == null) {
                break missingId;
            }

            id = R.id.size_separator;
            TextView sizeSeparator = ViewBindings.findChildViewById(rootView, id);
            if (sizeSeparator == null) {
                break missingId;
            }

            // All eleven children are non-null here; the cast to CardView still throws
            // ClassCastException if the root is of another type.
            return new ItemAdvertisementBinding((CardView) rootView, advertisementApkIndicator, advertisementIcon, advertisementSummary, advertisementTitle, appDownloads, appRating, appSize, newBadge, ratingContainer, ratingSeparator, sizeSeparator);
        }
        // Builds the message from the resource name rather than the raw integer id.
        final String missingId = rootView.getResources().getResourceName(id);
        // Later ids are not checked once one is missing, so at most one id is named per call.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
