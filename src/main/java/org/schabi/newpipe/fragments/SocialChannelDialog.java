/*
 * Shows a dialog listing the social channels held in SocialChannelManager's config, and lets the
 * user open a channel, postpone the prompt or stop it. onCreate builds the manager and reads the
 * config. onCreateDialog then inflates the layout, fills a RecyclerView through ChannelsAdapter
 * and ChannelViewHolder, and wires two buttons. Each row shows a name, a type and an icon that
 * comes from a URL or from a coloured oval. Tapping a row or either button reports to the manager
 * before dismissing, so the manager learns how the prompt ended.
 */
package org.schabi.newpipe.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.schabi.newpipe.util.SocialChannelManager;

import vidcombo.video.downloader.R;

public class SocialChannelDialog extends DialogFragment {
    
    private SocialChannelManager manager;
    private SocialChannelManager.SocialChannelsConfig config;
    
    public static SocialChannelDialog newInstance() {
        return new SocialChannelDialog();
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager and config are set up here, before onCreateDialog runs, so config.channels
        // is ready when the list is built; the config is read once per fragment instance.
        manager = new SocialChannelManager(requireContext());
        config = manager.getSocialChannelsConfig();
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        
        // Create custom layout
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_social_channels, null);
        
        // Setup recycler view
        RecyclerView recyclerView = dialogView.findViewById(R.id.channels_recycler_view);
        // A vertical LinearLayoutManager puts one channel on each row; without a layout manager
        // the RecyclerView would show nothing.
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        ChannelsAdapter adapter = new ChannelsAdapter(config.channels);
        recyclerView.setAdapter(adapter);
        
        // Setup buttons
        TextView laterButton = dialogView.findViewById(R.id.later_button);
        // Later and Never differ only in the manager call, onDialogShown versus onNeverShowAgain;
        // what each one records is decided inside SocialChannelManager.
        laterButton.setOnClickListener(v -> {
            manager.onDialogShown();
            dismiss();
        });
        
        TextView neverShowButton = dialogView.findViewById(R.id.never_show_button);
        neverShowButton.setOnClickListener(v -> {
            manager.onNeverShowAgain();
            dismiss();
        });
        
        builder.setView(dialogView);
        
        return builder.create();
    }
    
    /**
     * Turns the channel list into rows: the item count is the list size, and row n binds
     * channels.get(n), so a list of three channels gives three rows.
     */
    private class ChannelsAdapter extends RecyclerView.Adapter<ChannelViewHolder> {
        private final List<SocialChannelManager.SocialChannel> channels;
        
        ChannelsAdapter(List<SocialChannelManager.SocialChannel> channels) {
            this.channels = channels;
        }
        
        @NonNull
        @Override
        public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_social_channel, parent, false);
            return new ChannelViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
            holder.bind(channels.get(position));
        }
        
        @Override
        public int getItemCount() {
            return channels.size();
        }
    }
    
    /**
     * Declared as an inner class so its click handler can reach the enclosing dialog's manager,
     * startActivity and dismiss.
     */
    private class ChannelViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView nameView;
        private final TextView typeView;
        
        ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.channel_icon);
            nameView = itemView.findViewById(R.id.channel_name);
            typeView = itemView.findViewById(R.id.channel_type);
        }
        
        void bind(SocialChannelManager.SocialChannel channel) {
            nameView.setText(channel.name);
            typeView.setText(channel.type);
            
            // Load icon from URL if available
            if (channel.iconUrl != null && !channel.iconUrl.isEmpty()) {
                // Picasso fetches the icon asynchronously into iconView; the coloured oval below
                // is drawn only when iconUrl is null or empty.
                Picasso.get()
                        .load(channel.iconUrl)
                        .into(iconView);
            } else {
                // Create a simple colored circle background
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.OVAL);
                // Color.parseColor accepts only "#RRGGBB", "#AARRGGBB" or a named colour, and
                // throws IllegalArgumentException for anything else: such a channel gets the
                // manager's default blue.
                try {
                    drawable.setColor(Color.parseColor(channel.color));
                } catch (IllegalArgumentException e) {
                    drawable.setColor(Color.parseColor(SocialChannelManager.DEFAULT_COLOR));
                }
                iconView.setBackground(drawable);
            }
            
            // Set click listener
            itemView.setOnClickListener(v -> {
                // Each bind sets a fresh listener, so a recycled holder opens the channel it
                // currently shows. ACTION_VIEW hands the channel URL to an app that can open it;
                // the tap then counts as the prompt being shown, as with Later, and closes the
                // dialog.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(channel.url));
                startActivity(intent);
                manager.onDialogShown();
                dismiss();
            });
        }
    }
}
