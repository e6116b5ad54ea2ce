/*
 * Groupie item that binds one advertisement to the grid layout. It sets the title and summary,
 * loads the icon through Picasso with ic_apps as the fallback, and forwards clicks to the
 * listener. It then shows each of rating, size and download count only when the model has that
 * value, and shows a separator only when a later stat follows it.
 */
package org.schabi.newpipe.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.squareup.picasso.Picasso;
import com.xwray.groupie.viewbinding.BindableItem;

import org.schabi.newpipe.databinding.ItemAdvertisementGridBinding;
import org.schabi.newpipe.models.AdvertisementModel;

import vidcombo.video.downloader.R;

public class AdvertisementGridItemHolder extends BindableItem<ItemAdvertisementGridBinding> {
    private final AdvertisementModel advertisement;
    /**
     * Listener type declared in AdvertisementItemHolder; it is called with this item's model when
     * the cell is tapped.
     */
    private final AdvertisementItemHolder.OnAdvertisementClickListener clickListener;
    
    public AdvertisementGridItemHolder(@NonNull AdvertisementModel advertisement, 
                                     AdvertisementItemHolder.OnAdvertisementClickListener clickListener) {
        this.advertisement = advertisement;
        this.clickListener = clickListener;
    }
    
    @Override
    public void bind(@NonNull ItemAdvertisementGridBinding viewBinding, int position) {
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
            
        setupAdditionalInfo(viewBinding);
            
    }
    
    /**
     * A null getter hides that stat. The null checks on the binding fields keep this working when
     * a layout lacks one of these views.
     */
    private void setupAdditionalInfo(@NonNull ItemAdvertisementGridBinding viewBinding) {
        boolean hasRating = advertisement.getRating() != null;
        boolean hasSize = advertisement.getSize() != null;
        boolean hasDownloads = advertisement.getDownloadCount() != null;
        
        View ratingContainer = viewBinding.ratingContainer;
        TextView ratingText = viewBinding.appRating;
        View ratingSeparator = viewBinding.ratingSeparator;
        
        if (ratingContainer != null && ratingText != null && hasRating) {
            ratingContainer.setVisibility(View.VISIBLE);
            ratingText.setText(String.format("%.1f", advertisement.getRating()));
            
            // The rating separator appears only when size or downloads follow it. For example,
            // rating plus downloads shows the rating separator, while size and its separator are
            // set to GONE.
            if (ratingSeparator != null && (hasSize || hasDownloads)) {
                ratingSeparator.setVisibility(View.VISIBLE);
            }
        } else {
            if (ratingContainer != null) {
                ratingContainer.setVisibility(View.GONE);
            }
            if (ratingSeparator != null) {
                ratingSeparator.setVisibility(View.GONE);
            }
        }
        
        TextView sizeView = viewBinding.appSize;
        View sizeSeparator = viewBinding.sizeSeparator;
        
        if (sizeView != null && hasSize) {
            sizeView.setVisibility(View.VISIBLE);
            sizeView.setText(formatFileSize(advertisement.getSize()));
            
            // The size separator appears only when a download count follows it.
            if (sizeSeparator != null && hasDownloads) {
                sizeSeparator.setVisibility(View.VISIBLE);
            }
        } else {
            if (sizeView != null) {
                sizeView.setVisibility(View.GONE);
            }
            if (sizeSeparator != null) {
                sizeSeparator.setVisibility(View.GONE);
            }
        }
        
        TextView downloadsView = viewBinding.appDownloads;
        if (downloadsView != null) {
            if (hasDownloads) {
                downloadsView.setVisibility(View.VISIBLE);
                downloadsView.setText(formatDownloadCount(advertisement.getDownloadCount()));
            } else {
                downloadsView.setVisibility(View.GONE);
            }
        }
    }
    
    @NonNull
    private String formatDownloadCount(Integer count) {
        // Values of one million or more are shown in M, values of a thousand or more in K, each to
        // one decimal place with a trailing plus. For example, 1_500_000 gives "1.5M+", 2_500
        // gives "2.5K+" and 999 gives "999+".
        if (count == null) return "";
        
        if (count >= 1_000_000) {
            return String.format("%.1fM+", count / 1_000_000.0);
        } else if (count >= 1_000) {
            return String.format("%.1fK+", count / 1_000.0);
        } else {
            return count + "+";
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
    
    @Override
    public int getLayout() {
        return R.layout.item_advertisement_grid;
    }
    
    @Override
    protected ItemAdvertisementGridBinding initializeViewBinding(@NonNull View view) {
        return ItemAdvertisementGridBinding.bind(view);
    }

    @Override
    public long getId() {
        // The id comes from the product id's hash, so Groupie can match items across updates; two
        // different product ids with the same hash get the same id.
        return advertisement.getIdProduct().hashCode();
    }
}
