/*
 * Shows a list of file conversions in a RecyclerView, one row per ConversionItem, and passes play
 * and delete taps to a ConversionListener. The adapter owns its own item list. setItems replaces
 * the whole list and rebinds every row, while updateProgress changes one matching item in place
 * and rebinds only that row. Each bind sets the thumbnail, the format chip and the visibility of
 * every state-dependent view from the item's audio flag and Status, so a recycled row never keeps
 * the look of the item it showed before.
 */
package org.schabi.newpipe.fragments.convert;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import vidcombo.video.downloader.R;

public class UnifiedConversionAdapter extends RecyclerView.Adapter<UnifiedConversionAdapter.ConversionViewHolder> {
    
    /**
     * Used in bind to resolve colors and localized strings; the inflater is built from it once in
     * the constructor.
     */
    private final Context context;
    /**
     * The adapter's own list: setItems copies entries into it instead of keeping the caller's
     * list, so later changes to that list do not reach the rows until setItems is called again.
     */
    private final List<ConversionItem> items;
    private final LayoutInflater inflater;
    /**
     * May be null; the click handlers check it at tap time, so rows still bind and taps are simply
     * ignored.
     */
    private final ConversionListener listener;
    
    public UnifiedConversionAdapter(Context context, ConversionListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = new ArrayList<>();
        this.inflater = LayoutInflater.from(context);
    }
    
    @NonNull
    @Override
    public ConversionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself; passing parent still
        // lets the row's layout params be applied.
        View view = inflater.inflate(R.layout.item_conversion, parent, false);
        return new ConversionViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ConversionViewHolder holder, int position) {
        ConversionItem item = items.get(position);
        holder.bind(item);
    }
    
    @Override
    public int getItemCount() {
        return items.size();
    }
    
    /**
     * Clearing first makes the list hold exactly newItems even when the new list is shorter;
     * notifyDataSetChanged then rebinds every visible row, since no per-item difference is worked
     * out.
     */
    public void setItems(List<ConversionItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }
    
    /**
     * Scans for the first item whose id equals itemId, sets its progress and rebinds only that row
     * through notifyItemChanged, which runs bind again. Status is not touched, so the new
     * percentage appears only while the item is ACTIVE, and an unknown id changes nothing.
     * Example: progress 42 for the second item updates index 1, and its row then reads the
     * converting label followed by 42%.
     */
    public void updateProgress(String itemId, int progress) {
        for (int i = 0; i < items.size(); i++) {
            ConversionItem item = items.get(i);
            if (item.id.equals(itemId)) {
                item.progress = progress;
                notifyItemChanged(i);
                break;
            }
        }
    }
    
    /**
     * Mutable row model whose public fields are changed in place by updateProgress, so the
     * instance given to setItems is the one that rows and listener callbacks see.
     */
    public static class ConversionItem {
        public String id;
        public String fileName;
        public String filePath;
        public String outputFormat;
        public Status status;
        public int progress;
        public boolean isAudioOnly;
        public Uri thumbnailUri;
        
        /**
         * progress starts at 0 whatever the status. isAudioOnly is worked out once here, ignoring
         * case, from six audio extensions: "M4A" gives true, while "mp4" or a null format gives
         * false. Reassigning outputFormat later leaves the flag unchanged.
         */
        public ConversionItem(String id, String fileName, String filePath, String outputFormat, Status status) {
            this.id = id;
            this.fileName = fileName;
            this.filePath = filePath;
            this.outputFormat = outputFormat;
            this.status = status;
            this.progress = 0;
            
            // Determine if audio-only based on format
            this.isAudioOnly = outputFormat != null && (
                outputFormat.equalsIgnoreCase("mp3") ||
                outputFormat.equalsIgnoreCase("aac") ||
                outputFormat.equalsIgnoreCase("wav") ||
                outputFormat.equalsIgnoreCase("flac") ||
                outputFormat.equalsIgnoreCase("ogg") ||
                outputFormat.equalsIgnoreCase("m4a")
            );
        }
        
        /**
         * Chooses which views bind shows: ACTIVE shows the progress views, COMPLETED the play
         * button, FAILED the failure text.
         */
        public enum Status {
            ACTIVE, COMPLETED, FAILED
        }
    }
    
    /**
     * Non-static so that bind can reach the adapter's context and listener.
     */
    class ConversionViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;
        private final TextView fileName;
        private final ProgressBar progressBar;
        private final TextView progressText;
        private final TextView formatChip;
        private final ImageButton playButton;
        private final ImageButton deleteButton;
        private final ProgressBar progressIndicator;
        private final TextView statusText;
        
        ConversionViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            fileName = itemView.findViewById(R.id.fileName);
            progressBar = itemView.findViewById(R.id.progressBar);
            progressText = itemView.findViewById(R.id.progressText);
            formatChip = itemView.findViewById(R.id.formatChip);
            playButton = itemView.findViewById(R.id.playButton);
            deleteButton = itemView.findViewById(R.id.deleteButton);
            progressIndicator = itemView.findViewById(R.id.progressIndicator);
            statusText = itemView.findViewById(R.id.statusText);
        }
        
        /**
         * Rows are recycled, so every look that depends on the item is set on each call. The color
         * filter is cleared first so that a red FAILED tint or the previous item's icon tint does
         * not carry over, and each status branch sets the visibility of all the status views.
         */
        void bind(ConversionItem item) {
            // Set filename
            fileName.setText(item.fileName);
            
            // Reset thumbnail appearance
            thumbnail.clearColorFilter();
            
            // Set thumbnail based on file type
            if (item.isAudioOnly) {
                // Audio-only file: show music note icon
                thumbnail.setImageResource(R.drawable.ic_music_note);
                // Tints the generic note icon; a video row showing a real thumbnail URI gets no
                // filter because of the reset above.
                thumbnail.setColorFilter(context.getResources().getColor(R.color.vidcombo_text_secondary));
            } else {
                // Video file
                if (item.thumbnailUri != null) {
                    // Try to load actual thumbnail
                    thumbnail.setImageURI(item.thumbnailUri);
                } else {
                    // Use play icon as fallback
                    thumbnail.setImageResource(R.drawable.ic_play_arrow);
                    thumbnail.setColorFilter(context.getResources().getColor(R.color.vidcombo_electric_blue));
                }
            }
            
            // Set format chip
            formatChip.setText(item.outputFormat.toUpperCase());
            // Audio formats get their own badge background with white text, and every other format
            // shares the tag background with secondary-colored text.
            if (item.isAudioOnly) {
                formatChip.setBackgroundResource(R.drawable.format_audio_badge);
                formatChip.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                formatChip.setBackgroundResource(R.drawable.format_tag_background);
                formatChip.setTextColor(context.getResources().getColor(R.color.vidcombo_text_secondary));
            }
            
            // Handle different states
            switch (item.status) {
                case ACTIVE:
                    // Converting state
                    progressBar.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);
                    progressIndicator.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                    
                    // Update progress
                    progressBar.setProgress(item.progress);
                    // The label is the localized converting text, a space, then the percentage;
                    // progress 42 gives the label followed by " 42%".
                    progressText.setText(context.getString(R.string.convert_status_converting) + " " + item.progress + "%");
                    
                    // The progress indicator takes the thumbnail's place while converting
                    thumbnail.setVisibility(View.GONE);
                    break;
                    
                // Shows the thumbnail again because a recycled row may come from an ACTIVE item
                // that hid it.
                case COMPLETED:
                    // Completed state
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    progressIndicator.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    thumbnail.setVisibility(View.VISIBLE);
                    break;
                    
                case FAILED:
                    // Failed state
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    progressIndicator.setVisibility(View.GONE);
                    statusText.setText(R.string.convert_failed);
                    statusText.setVisibility(View.VISIBLE);
                    // Applied after the type-based tint above, so a failed row's icon or thumbnail
                    // is red whatever the file type.
                    thumbnail.setColorFilter(context.getResources().getColor(android.R.color.holo_red_dark));
                    playButton.setVisibility(View.GONE);
                    thumbnail.setVisibility(View.VISIBLE);
                    break;
            }
            
            // Set click listeners
            playButton.setOnClickListener(v -> {
                // Listeners are set again on every bind so each lambda holds the item now in this
                // row. The delete button's visibility is never changed here, so it stays as the
                // layout set it in every state.
                if (listener != null) {
                    listener.onPlayClick(item);
                }
            });
            
            deleteButton.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onDeleteClick(item);
                }
            });
        }
    }
    
    /**
     * Both callbacks receive the bound item instance itself, so a handler can read its id, path
     * and status directly.
     */
    public interface ConversionListener {
        void onPlayClick(ConversionItem item);
        void onDeleteClick(ConversionItem item);
    }
}
