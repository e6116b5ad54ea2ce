/*
 * Binds the grid form of an advertisement card with a CardView root; it resolves the same ids as
 * ItemAdvertisementBinding except the APK indicator and new badge. There is no inflate method, so
 * callers inflate the grid item and pass its root to bind. A missing child stops the lookup and
 * raises a NullPointerException naming its id.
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

/** Binds the grid item layout that renders an advertisement. */
public final class ItemAdvertisementGridBinding implements ViewBinding {
    /**
     * Holds the root passed to bind after its cast to CardView.
     */
    @NonNull private final CardView rootView;
    @NonNull public final ImageView advertisementIcon;
    @NonNull public final TextView advertisementSummary;
    @NonNull public final TextView advertisementTitle;
    @NonNull public final TextView appDownloads;
    @NonNull public final TextView appRating;
    @NonNull public final TextView appSize;
    @NonNull public final LinearLayout ratingContainer;
    @NonNull public final TextView ratingSeparator;
    @NonNull public final TextView sizeSeparator;

    /**
     * Only bind constructs instances, after all nine lookups have returned views.
     */
    private ItemAdvertisementGridBinding(@NonNull CardView rootView,
            @NonNull ImageView advertisementIcon,
            @NonNull TextView advertisementSummary,
            @NonNull TextView advertisementTitle,
            @NonNull TextView appDownloads,
            @NonNull TextView appRating,
            @NonNull TextView appSize,
            @NonNull LinearLayout ratingContainer,
            @NonNull TextView ratingSeparator,
            @NonNull TextView sizeSeparator) {
        this.rootView = rootView;
        this.advertisementIcon = advertisementIcon;
        this.advertisementSummary = advertisementSummary;
        this.advertisementTitle = advertisementTitle;
        this.appDownloads = appDownloads;
        this.appRating = appRating;
        this.appSize = appSize;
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
     * Checks the nine ids in declaration order against views beneath rootView and returns a
     * binding only if every one is found.
     */
    @NonNull
    public static ItemAdvertisementGridBinding bind(@NonNull View rootView) {
        // Always set before its lookup, so after a break it identifies the view that was not
        // found.
        int id;
        // A break from here skips the return and lands on the error handling after the block.
        missingId: {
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

            // Example: if icon, summary, title and downloads are found but app_rating is absent,
            // the message names app_rating and the last four ids are never checked.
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

            // The CardView cast happens last, so a root of another type fails with
            // ClassCastException only after all children are found.
            return new ItemAdvertisementGridBinding((CardView) rootView, advertisementIcon, advertisementSummary, advertisementTitle, appDownloads, appRating, appSize, ratingContainer, ratingSeparator, sizeSeparator);
        }
        // getResourceName yields a readable name for the failing id.
        final String missingId = rootView.getResources().getResourceName(id);
        // Thrown instead of returning a partial binding, so callers never see null fields.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
