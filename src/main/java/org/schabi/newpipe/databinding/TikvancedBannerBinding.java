/*
 * Binds a banner whose outer LinearLayout is also its container, so one object fills both the root
 * and the container field. bind casts the root first, then looks up five children by id in order.
 * It throws a NullPointerException naming the first child that is not found.
 */
package org.schabi.newpipe.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vidcombo.video.downloader.R;

/** Binds the Tikvanced banner layout. */
public final class TikvancedBannerBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;
    /**
     * Same object as rootView; bind passes the cast root for both.
     */
    @NonNull public final LinearLayout tikvancedBannerContainer;
    @NonNull public final ImageButton tikvancedCloseButton;
    @NonNull public final ImageView tikvancedIcon;
    @NonNull public final TextView tikvancedSubtitle;
    @NonNull public final TextView tikvancedTitle;
    @NonNull public final TextView tikvancedTryButton;

    private TikvancedBannerBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout tikvancedBannerContainer,
            @NonNull ImageButton tikvancedCloseButton,
            @NonNull ImageView tikvancedIcon,
            @NonNull TextView tikvancedSubtitle,
            @NonNull TextView tikvancedTitle,
            @NonNull TextView tikvancedTryButton) {
        this.rootView = rootView;
        this.tikvancedBannerContainer = tikvancedBannerContainer;
        this.tikvancedCloseButton = tikvancedCloseButton;
        this.tikvancedIcon = tikvancedIcon;
        this.tikvancedSubtitle = tikvancedSubtitle;
        this.tikvancedTitle = tikvancedTitle;
        this.tikvancedTryButton = tikvancedTryButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Unlike the other views, the container is not looked up by id, so a root that is not a
     * LinearLayout throws ClassCastException before any child is checked.
     */
    @NonNull
    public static TikvancedBannerBinding bind(@NonNull View rootView) {
        // The root view itself is the banner container.
        LinearLayout tikvancedBannerContainer = (LinearLayout) rootView;
        // Holds the id under lookup so the failure message can name it.
        int id;
        // Leaving this block by break means one of the five children was missing.
        missingId: {
            id = R.id.tikvanced_close_button;
            ImageButton tikvancedCloseButton = ViewBindings.findChildViewById(rootView, id);
            if (tikvancedCloseButton == null) {
                break missingId;
            }

            id = R.id.tikvanced_icon;
            ImageView tikvancedIcon = ViewBindings.findChildViewById(rootView, id);
            if (tikvancedIcon == null) {
                break missingId;
            }

            // Example: if the close button and icon exist but tikvanced_subtitle does not, id is
            // tikvanced_subtitle at the break, and the title and try button go unchecked.
            id = R.id.tikvanced_subtitle;
            TextView tikvancedSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (tikvancedSubtitle == null) {
                break missingId;
            }

            id = R.id.tikvanced_title;
            TextView tikvancedTitle = ViewBindings.findChildViewById(rootView, id);
            if (tikvancedTitle == null) {
                break missingId;
            }

            id = R.id.tikvanced_try_button;
            TextView tikvancedTryButton = ViewBindings.findChildViewById(rootView, id);
            if (tikvancedTryButton == null) {
                break missingId;
            }

            // No further cast is needed here because the root was cast before the lookups.
            return new TikvancedBannerBinding(tikvancedBannerContainer, tikvancedBannerContainer, tikvancedCloseButton, tikvancedIcon, tikvancedSubtitle, tikvancedTitle, tikvancedTryButton);
        }
        // Converts the failing id into its resource name for the message.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
