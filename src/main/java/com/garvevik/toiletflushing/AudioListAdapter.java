/*
 * Binds a Playlist to a RecyclerView: the row count and each row's item are read from the
 * playlist, and each bound row takes fresh click and context-menu listeners that report its
 * position to the two callbacks. With no playlist there are no rows, and setPlaylist swaps the
 * data and has every row bound again.
 */
package com.garvevik.toiletflushing;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per playlist item showing its title; the current item's row is marked (activated). A tap
 * goes to the click listener, a long press opens a context menu built by the menu listener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private Playlist playlist;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void buildContextMenu(ContextMenu menu, int position);
    }

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinding every row also refreshes which row is marked current.
        this.notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // With no playlist any position gives null.
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows without a playlist means onBindViewHolder is not reached then, which its
        // unguarded playlist call relies on.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        return new ViewHolder(this.inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        AudioItem item = this.getItem(position);
        // A null item is shown as an empty title rather than failing.
        holder.titleView.setText(item != null ? item.title : "");
        holder.itemView.setActivated(this.playlist.isCurrentIndex(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback gets the position captured when this row was last bound.
                clickListener.onItemClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The menu listener fills the menu for the long-pressed row's position.
                contextMenuListener.buildContextMenu(menu, position);
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        ViewHolder(View itemView) {
            super(itemView);
            // The title view is looked up once per holder, so each bind reuses it.
            this.titleView = itemView.findViewById(R.id.item_title);
        }
    }
}
