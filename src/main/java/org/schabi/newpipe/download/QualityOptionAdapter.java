/*
 * Binds a list of video or audio streams into selectable card rows for a download quality picker.
 * onBindViewHolder derives the card background from the single selectedPosition, hands the row to
 * the video or audio binder according to the isVideo flag and the stream's type, and shows a size
 * read from the parallel streamSizes array. A tap either moves the selection, refreshing the old
 * and new rows and notifying the listener, or, for a video resolution that the premium config
 * locks for non-premium users, shows a toast and a premium bottom sheet instead. Locked rows run
 * an endless shimmer whose AnimatorSet is stored in the overlay's view tag so later binds can
 * cancel it.
 */
package org.schabi.newpipe.download;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.Stream;
import org.schabi.newpipe.extractor.stream.VideoStream;
import org.schabi.newpipe.fragments.PremiumBottomSheetFragment;
import org.schabi.newpipe.premium.utils.PremiumConfigManager;
import org.schabi.newpipe.util.PremiumHelper;

import vidcombo.video.downloader.R;

/**
 * Modern adapter for quality options with glassmorphism design and shimmer effects.
 */
public class QualityOptionAdapter extends RecyclerView.Adapter<QualityOptionAdapter.ViewHolder> {

    private final Context context;
    /**
     * Raw list of Stream objects; index i here pairs with streamSizes[i].
     */
    private final List streams;
    private final boolean isVideo;
    /**
     * Byte sizes indexed like streams; when it is null or shorter than the list, the missing rows
     * show "Unknown".
     */
    private final long[] streamSizes;
    private final OnQualitySelectedListener listener;
    /**
     * Index of the one highlighted row; -1 means nothing is selected yet.
     */
    private int selectedPosition = -1;

    /**
     * Called with the tapped position only after the selection actually changes and passes the
     * premium check.
     */
    public interface OnQualitySelectedListener {
        void onQualitySelected(int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View cardBackground;
        View shimmerOverlay;
        TextView qualityBadge;
        TextView qualityText;
        TextView qualityDetails;
        TextView formatDescription;
        TextView fileSizeText;
        TextView premiumBadge;

        /**
         * Looks up the child views once per holder, so each bind only sets content.
         */
        ViewHolder(View itemView) {
            super(itemView);
            cardBackground = itemView.findViewById(R.id.card_background);
            shimmerOverlay = itemView.findViewById(R.id.shimmer_overlay);
            qualityBadge = itemView.findViewById(R.id.quality_badge);
            qualityText = itemView.findViewById(R.id.quality_text);
            qualityDetails = itemView.findViewById(R.id.quality_details);
            formatDescription = itemView.findViewById(R.id.format_description);
            fileSizeText = itemView.findViewById(R.id.file_size_text);
            premiumBadge = itemView.findViewById(R.id.premium_badge);
        }
    }

    public QualityOptionAdapter(Context context, List streams, boolean isVideo,
                                long[] streamSizes, OnQualitySelectedListener listener) {
        this.context = context;
        this.streams = streams;
        this.isVideo = isVideo;
        this.streamSizes = streamSizes;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while the parent
        // still supplies the layout params.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.download_quality_option_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Stream stream = (Stream) streams.get(position);
        // Selection is recomputed from the adapter field on every bind, so a row changes its look
        // only when it is rebound, for example through notifyItemChanged.
        boolean isSelected = position == selectedPosition;

        // Set background and selection state
        if (isSelected) {
            holder.cardBackground.setBackgroundResource(R.drawable.quality_option_selected_glow);
            // The scale-in replays each time the selected row is bound, including after it is
            // refreshed on selection.
            animateSelection(holder.itemView);
        } else {
            holder.cardBackground.setBackgroundResource(R.drawable.quality_option_card_glass);
        }

        // Handle different stream types
        if (isVideo && stream instanceof VideoStream) {
            bindVideoStream(holder, (VideoStream) stream, position);
        } else if (!isVideo && stream instanceof AudioStream) {
            bindAudioStream(holder, (AudioStream) stream, position);
        }

        // Set file size
        long fileSize = streamSizes != null && position < streamSizes.length
                ? streamSizes[position] : 0;
        // A missing entry becomes 0, which formatSize renders as "Unknown".
        holder.fileSizeText.setText(formatSize(fileSize));

        // Click handling
        holder.itemView.setOnClickListener(v -> {
            // Tapping the row that is already selected does nothing.
            if (position != selectedPosition) {
                // Check premium restrictions
                if (isVideo && stream instanceof VideoStream) {
                    VideoStream videoStream = (VideoStream) stream;
                    String quality = videoStream.getResolution();
                    PremiumConfigManager config = PremiumConfigManager.getInstance();

                    // Same lock test as in bindVideoStream, so a row drawn as locked can't be
                    // selected and the listener never hears about it.
                    if (config.isPremiumEnabled() && !PremiumHelper.getInstance().isPremium(context)
                            && !config.isQualityAllowedForFreeUser(quality)) {
                        String message = config.getQualityLimitMessage(quality);
                        Toast.makeText(context,
                                message,
                                Toast.LENGTH_SHORT).show();

                        // Show premium bottom sheet
                        showPremiumBottomSheet();
                        // Returns before selectedPosition changes, so the previous choice stays
                        // highlighted.
                        return;
                    }
                }

                int oldPosition = selectedPosition;
                selectedPosition = position;
                // Both rows are refreshed: the old one loses its glow, and the new one gains it
                // and replays animateSelection.
                notifyItemChanged(oldPosition);
                notifyItemChanged(selectedPosition);
                if (listener != null) {
                    listener.onQualitySelected(position);
                }
            }
        });
    }

    private void bindVideoStream(ViewHolder holder, VideoStream videoStream, int position) {
        String quality = videoStream.getResolution();
        holder.qualityText.setText(quality);

        // Check premium restrictions
        PremiumConfigManager config = PremiumConfigManager.getInstance();
        // A row is locked only when premium is enabled, the user is not premium, and the
        // resolution is not allowed for free users.
        boolean showPremiumLock = config.isPremiumEnabled() && !PremiumHelper.getInstance().isPremium(context)
                && !config.isQualityAllowedForFreeUser(quality);

        // Set quality badge based on resolution
        if (quality.contains("p")) {
            try {
                // Parses the digits before the first 'p', e.g. "1080p60" gives 1080, which falls
                // in the FHD tier, and "720p" gives HD.
                int resolution = Integer.parseInt(quality.substring(0, quality.indexOf('p')));
                if (resolution >= 2160) {
                    holder.qualityBadge.setText("4K");
                    holder.qualityBadge.setBackgroundResource(R.drawable.quality_badge_2160p);
                } else if (resolution >= 1440) {
                    holder.qualityBadge.setText("2K");
                    holder.qualityBadge.setBackgroundResource(R.drawable.quality_badge_1440p);
                } else if (resolution >= 1080) {
                    holder.qualityBadge.setText("FHD");
                    holder.qualityBadge.setBackgroundResource(R.drawable.quality_badge_1080p);
                } else if (resolution >= 720) {
                    holder.qualityBadge.setText("HD");
                    holder.qualityBadge.setBackgroundResource(R.drawable.quality_badge_720p);
                } else {
                    holder.qualityBadge.setText("SD");
                    holder.qualityBadge.setBackgroundResource(R.drawable.quality_badge_sd_gradient);
                }
            } catch (NumberFormatException e) {
                // A prefix that isn't an integer, such as the empty prefix of "p", falls back to
                // an HD badge with the hd gradient.
                holder.qualityBadge.setText("HD");
                holder.qualityBadge.setBackgroundResource(R.drawable.quality_badge_hd_gradient);
            }
        }

        // Set format details
        MediaFormat format = videoStream.getFormat();
        // Details are joined with " • ": format name, then codec when present, then the premium
        // note for locked rows.
        String details = format != null ? format.getName() : "";
        if (videoStream.getCodec() != null) {
            details += " • " + videoStream.getCodec();
        }
        // Add premium indicator to details if content requires premium
        if (showPremiumLock) {
            details += " • Premium only";
        }
        holder.qualityDetails.setText(details);

        // Set marketing description for video streams
        String description = getVideoMarketingDescription(videoStream);
        // Locked rows drop the marketing line; their details already carry the "Premium only"
        // note.
        if (description != null && !showPremiumLock) {
            holder.formatDescription.setText(description);
            holder.formatDescription.setVisibility(View.VISIBLE);
        } else {
            holder.formatDescription.setVisibility(View.GONE);
        }

        // Show/hide premium overlays
        if (showPremiumLock) {
            holder.shimmerOverlay.setVisibility(View.VISIBLE);
            holder.premiumBadge.setVisibility(View.VISIBLE);
            // Started on every bind of a locked row; animateShimmer cancels any set already stored
            // in the tag before starting a new one.
            animateShimmer(holder.shimmerOverlay);
        } else {
            holder.shimmerOverlay.setVisibility(View.GONE);
            holder.premiumBadge.setVisibility(View.GONE);

            // Stop shimmer animation if it was running
            if (holder.shimmerOverlay.getTag() instanceof AnimatorSet) {
                ((AnimatorSet) holder.shimmerOverlay.getTag()).cancel();
            }
            // Clearing the tag leaves no stale set for a later bind to find.
            holder.shimmerOverlay.setTag(null);
        }
    }

    private void bindAudioStream(ViewHolder holder, AudioStream audioStream, int position) {
        MediaFormat format = audioStream.getFormat();

        // Set audio badge
        holder.qualityBadge.setText("AUDIO");
        holder.qualityBadge.setBackgroundResource(R.drawable.quality_badge_audio_gradient);

        // Set quality text
        int bitrate = audioStream.getAverageBitrate();
        // A zero or negative average bitrate shows plain "Audio" rather than "0 kbps".
        if (bitrate > 0) {
            holder.qualityText.setText(bitrate + " kbps");
        } else {
            holder.qualityText.setText("Audio");
        }

        // Set format details
        String details = format != null ? format.getName() : "";
        // Only M4A and WEBMA get an extra label; other formats show just the name and codec.
        if (format == MediaFormat.M4A) {
            details += " • Best Quality";
        } else if (format == MediaFormat.WEBMA) {
            details += " • Efficient";
        }
        if (audioStream.getCodec() != null) {
            details += " • " + audioStream.getCodec();
        }
        holder.qualityDetails.setText(details);
    }

    private void animateSelection(View view) {
        // Scale animation for selected item
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0.95f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0.95f, 1.0f);

        // Grows the row from 95% to full size over 200 ms; it needs no end listener because it
        // finishes at normal scale.
        AnimatorSet scaleSet = new AnimatorSet();
        scaleSet.playTogether(scaleX, scaleY);
        scaleSet.setDuration(200);
        scaleSet.setInterpolator(new DecelerateInterpolator());
        scaleSet.start();
    }

    /**
     * Runs for as long as the row stays locked: a 3 s linear sweep from one overlay width left to
     * one width right, restarting forever, played together with a 2 s alpha pulse between 0.6 and
     * 1.
     */
    private void animateShimmer(View shimmerOverlay) {
        // A rebound locked row still runs the set from its last bind: stop it before replacing it.
        if (shimmerOverlay.getTag() instanceof AnimatorSet) {
            ((AnimatorSet) shimmerOverlay.getTag()).cancel();
        }
        // Create shimmer effect animation
        ObjectAnimator translateAnimation = ObjectAnimator.ofFloat(shimmerOverlay, "translationX",
                -shimmerOverlay.getWidth(), shimmerOverlay.getWidth());
        translateAnimation.setDuration(3000);
        translateAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        translateAnimation.setRepeatMode(ObjectAnimator.RESTART);
        translateAnimation.setInterpolator(new LinearInterpolator());

        // Pulse animation for the overlay
        ObjectAnimator pulseAnimation = ObjectAnimator.ofFloat(shimmerOverlay, "alpha",
                0.6f, 1f, 0.6f);
        pulseAnimation.setDuration(2000);
        pulseAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        // With the symmetric 0.6, 1, 0.6 keyframes, playing in reverse traces the same shape, so
        // the pulse repeats evenly.
        pulseAnimation.setRepeatMode(ObjectAnimator.REVERSE);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(translateAnimation, pulseAnimation);
        animatorSet.start();

        // The tag holds the running set so the next bind of this overlay, locked or not, can
        // cancel it.
        shimmerOverlay.setTag(animatorSet);
    }

    /**
     * Uses the same parse and thresholds as the badge, so for parsable resolutions the text tier
     * matches the badge tier; strings without 'p' or with a non-numeric prefix get the generic
     * line.
     */
    private String getVideoMarketingDescription(VideoStream videoStream) {
        String quality = videoStream.getResolution();

        if (quality.contains("p")) {
            try {
                int resolution = Integer.parseInt(quality.substring(0, quality.indexOf('p')));
                if (resolution >= 2160) {
                    return "Ultra HD • Cinema experience";
                } else if (resolution >= 1440) {
                    return "Quad HD • Crystal clear";
                } else if (resolution >= 1080) {
                    return "Full HD • Perfect detail";
                } else if (resolution >= 720) {
                    return "HD • Great quality";
                } else {
                    return "Standard • Fast download";
                }
            } catch (NumberFormatException e) {
                return "High quality video";
            }
        }
        return "High quality video";
    }

    private void showPremiumBottomSheet() {
        // Showing the sheet needs a FragmentActivity's fragment manager; with any other Context
        // nothing appears and the user sees only the toast.
        if (context instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) context;
            PremiumBottomSheetFragment bottomSheet = PremiumBottomSheetFragment.newInstance();
            bottomSheet.show(activity.getSupportFragmentManager(), "PremiumBottomSheet");
        }
    }

    private String formatSize(long bytes) {
        // Zero or negative sizes, including missing entries, read "Unknown".
        if (bytes <= 0) return "Unknown";
        String[] unit = {"B", "KB", "MB", "GB"};
        int unitIndex = 0;
        double size = bytes;
        // Divides by 1024 until the value is under 1024 or the unit reaches GB, e.g. 1,536,000 B
        // becomes 1500 KB, then 1.46 MB, and prints as "1.5 MB"; a terabyte or more stays in GB.
        while (size >= 1024 && unitIndex < unit.length - 1) {
            size /= 1024;
            unitIndex++;
        }
        // Locale.US keeps the dot as the decimal separator whatever the device locale.
        return String.format(Locale.US, "%.1f %s", size, unit[unitIndex]);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return streams != null ? streams.size() : 0;
    }

    public void setSelectedPosition(int position) {
        // Ignores out-of-range indexes and the current selection, so a caller can preselect a row
        // without triggering a needless refresh or a listener call.
        if (position != selectedPosition && position >= 0 && position < getItemCount()) {
            int oldPosition = selectedPosition;
            selectedPosition = position;
            notifyItemChanged(oldPosition);
            notifyItemChanged(selectedPosition);
        }
    }
}
