/*
 * Groupie item that binds one advertisement to the list layout, or to the grid layout when
 * isGridMode is set. It fills the same title, summary, icon, click and stat fields as the grid
 * holder, and also shows the APK indicator for APK files and always hides the new badge. Here each
 * stat's separator follows whenever that stat is shown. The file also declares the click listener
 * interface used by both holders.
 */
package org.schabi.newpipe.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.squareup.picasso.Picasso;
import com.xwray.groupie.viewbinding.BindableItem;

import org.schabi.newpipe.databinding.ItemAdvertisementBinding;
import org.schabi.newpipe.models.AdvertisementModel;

import vidcombo.video.downloader.R;

public class AdvertisementItemHolder extends BindableItem<ItemAdvertisementBinding> {
    private final AdvertisementModel advertisement;
    private final OnAdvertisementClickListener clickListener;
    /**
     * Chooses the layout in getLayout; the binding class is the same in both modes.
     */
    private final boolean isGridMode;
    /**
     * Callback that receives the tapped item's model.
     */
    public interface OnAdvertisementClickListener {
        void onAdvertisementClick(AdvertisementModel advertisement);
    }
    
    /**
     * Defaults to the list layout.
     */
    public AdvertisementItemHolder(AdvertisementModel advertisement, OnAdvertisementClickListener clickListener) {
        this(advertisement, clickListener, false);
    }
    
    public AdvertisementItemHolder(AdvertisementModel advertisement, OnAdvertisementClickListener clickListener, boolean isGridMode) {
        this.advertisement = advertisement;
        this.clickListener = clickListener;
        this.isGridMode = isGridMode;
    }
    
    @Override
    public void bind(@NonNull ItemAdvertisementBinding viewBinding, int position) {
        viewBinding.advertisementTitle.setText(advertisement.getTitle());
        viewBinding.advertisementSummary.setText(advertisement.getSummary());
        
        // The icon is loaded only for a non-empty URL; ic_apps is shown while loading, on error,
        // and when there is no URL.
        if (advertisement.getIconUrl() != null && !advertisement.getIconUrl().isEmpty()) {
            Picasso.get()
                .load(advertisement.getIconUrl())
                .placeholder(R.drawable.ic_apps)
                .error(R.drawable.ic_apps)
                .into(viewBinding.advertisementIcon);
        } else {
            viewBinding.advertisementIcon.setImageResource(R.drawable.ic_apps);
        }
        
        viewBinding.getRoot().setOnClickListener(v -> 
            clickListener.onAdvertisementClick(advertisement));
        
        // The APK marker is set in both directions, so a reused row never keeps a stale indicator.
        if (advertisement.isApkFile()) {
            viewBinding.advertisementApkIndicator.setVisibility(View.VISIBLE);
        } else {
            viewBinding.advertisementApkIndicator.setVisibility(View.GONE);
        }
        
        View newBadge = viewBinding.newBadge;
        if (newBadge != null) {
            // The badge is always hidden by this bind; a null check covers layouts without the
            // view.
            newBadge.setVisibility(View.GONE);
        }
        
        setupAdditionalInfo(viewBinding);
    }
    
    /**
     * Each stat is shown when its getter is non-null and hidden otherwise, and only views that
     * exist in the bound layout are touched.
     */
    private void setupAdditionalInfo(@NonNull ItemAdvertisementBinding viewBinding) {
        View ratingContainer = viewBinding.ratingContainer;
        TextView ratingText = viewBinding.appRating;
        View ratingSeparator = viewBinding.ratingSeparator;
        
        if (ratingContainer != null && ratingText != null && advertisement.getRating() != null) {
            ratingContainer.setVisibility(View.VISIBLE);
            ratingText.setText(String.format("%.1f", advertisement.getRating()));
            
            // Unlike the grid holder, the separator is shown whenever a rating is shown, even when
            // no size or downloads follow.
            if (ratingSeparator != null) {
                ratingSeparator.setVisibility(View.VISIBLE);
            }
        } else if (ratingContainer != null) {
            ratingContainer.setVisibility(View.GONE);
            if (ratingSeparator != null) {
                ratingSeparator.setVisibility(View.GONE);
            }
        }
        
        TextView sizeView = viewBinding.appSize;
        View sizeSeparator = viewBinding.sizeSeparator;
        
        if (sizeView != null) {
            if (advertisement.getSize() != null) {
                sizeView.setVisibility(View.VISIBLE);
                sizeView.setText(formatFileSize(advertisement.getSize()));
                
                // The size separator follows any shown size, whether or not a download count is
                // present.
                if (sizeSeparator != null) {
                    sizeSeparator.setVisibility(View.VISIBLE);
                }
            } else {
                sizeView.setVisibility(View.GONE);
                if (sizeSeparator != null) {
                    sizeSeparator.setVisibility(View.GONE);
                }
            }
        }
        
        TextView downloadsView = viewBinding.appDownloads;
        if (downloadsView != null) {
            if (advertisement.getDownloadCount() != null) {
                downloadsView.setVisibility(View.VISIBLE);
                downloadsView.setText(formatDownloadCount(advertisement.getDownloadCount()));
            } else {
                downloadsView.setVisibility(View.GONE);
            }
        }
    }
    
    @NonNull
    private String formatFileSize(Long sizeInBytes) {
        if (sizeInBytes == null) return "";
        
        double size = sizeInBytes.doubleValue();
        String[] units = {"B", "KB", "MB", "GB"};
        int unitIndex = 0;
        
        while (size >= 1024 && unitIndex < units.length - 1) {
            size /= 1024;
            unitIndex++;
        }
        
        return String.format("%.1f %s", size, units[unitIndex]);
    }
    
    @NonNull
    private String formatDownloadCount(Integer count) {
        if (count == null) return "";
        
        if (count >= 1_000_000) {
            return String.format("%.1fM+", count / 1_000_000.0);
        } else if (count >= 1_000) {
            return String.format("%.1fK+", count / 1_000.0);
        } else {
            return count + "+";
        }
    }
    
    @Override
    public int getLayout() {
        // The grid layout is chosen when isGridMode was passed as true to the three-argument
        // constructor.
        return isGridMode ? R.layout.item_advertisement_grid : R.layout.item_advertisement;
    }
    
    @Override
    protected ItemAdvertisementBinding initializeViewBinding(@NonNull View view) {
        // Both layouts are bound with ItemAdvertisementBinding, so they share its view IDs
        if (isGridMode) {
            return ItemAdvertisementBinding.bind(view);
        }
        return ItemAdvertisementBinding.bind(view);
    }

    @Override
    public long getId() {
        // The id comes from the product id's hash, so Groupie can match items across updates; two
        // different product ids with the same hash get the same id.
        return advertisement.getIdProduct().hashCode();
    }
}
