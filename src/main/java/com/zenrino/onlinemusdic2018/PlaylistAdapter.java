package com.zenrino.onlinemusdic2018;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist with the screen's own row layout: title, description and a mark on the current
 * row while the player holds it. A tap plays the row; a long press opens the row's context menu,
 * which the screen fills and which offers the download and playback groups 11 to 19 for
 * downloadable items that are not live streams.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private static final int[][] DOWNLOAD_GROUPS = {
            {11, R.string.audio_context_menu_download_and_play},
            {12, R.string.audio_context_menu_download},
            {13, R.string.audio_context_menu_cancel_download},
            {14, R.string.audio_context_menu_play},
            {15, R.string.audio_context_menu_resume},
            {16, R.string.audio_context_menu_pause},
            {17, R.string.audio_context_menu_stop},
            {18, R.string.audio_context_menu_restart},
            {19, R.string.audio_context_menu_delete_download}
    };

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlayerState.Stopped;
        holder.playing.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setActivated(current);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View playing;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            playing = row.findViewById(R.id.row_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            menuListener.onCreateItemContextMenu(menu, position);
            AudioItem item = playlist.getItem(position);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                for (int[] group : DOWNLOAD_GROUPS) {
                    menu.add(group[0], position, 0, group[1]);
                }
            }
        }
    }
}
