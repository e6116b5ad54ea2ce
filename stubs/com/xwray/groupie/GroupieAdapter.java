/*
 * A RecyclerView adapter over a flat list of items, whose view type is each item's layout id.
 */
package com.xwray.groupie;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xwray.groupie.viewbinding.BindableItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Groupie's adapter (Groupie is not served here): a RecyclerView adapter over a list
 * of items, one view type per item layout.
 */
public class GroupieAdapter extends RecyclerView.Adapter<GroupieAdapter.ViewHolder> {
    private final List<BindableItem<?>> items = new ArrayList<>();

    public void add(@NonNull final BindableItem<?> item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @NonNull
    public BindableItem<?> getItem(final int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(final int position) {
        return items.get(position).getLayout();
    }

    @Override
    public long getItemId(final int position) {
        return items.get(position).getId();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int layout) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // This stub makes a fresh binding on every bind, unlike Groupie, which makes one per view
        // holder.
        items.get(position).bindView(holder.itemView, position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(@NonNull final View itemView) {
            super(itemView);
        }
    }
}
