/*
 * Binds a Playlist to a RecyclerView: onBindViewHolder reads each row's item and asks the playlist
 * whether that row is current and which playerState it holds. Taps and long presses on a row
 * become adapter positions and go to the two listeners given at construction. setPlaylist swaps
 * the data and redraws every row; the adapter does not watch playerState, so a state change shows
 * only when rows are bound again.
 */
package com.welvaren.lagucokelatbandoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks by title. The current track's row is bold and shows the player state;
 * a tap plays a track and a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder>
{
    public interface OnTrackClickListener
    {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null, and getItemCount then reports no rows.
     */
    Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is redrawn, since the new playlist may differ in size and in its current
        // track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Only positions below getItemCount are bound, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);

        boolean current = playlist.isCurrent(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        // Paused shows the pause icon, while Playing and Preparing both show the play icon, so a
        // track that is still loading already looks active; Stopped, and every row that is not
        // current, hide the icon.
        if (current && playlist.playerState == AudioService.State.Paused)
        {
            holder.state.setImageResource(android.R.drawable.ic_media_pause);
            holder.state.setVisibility(View.VISIBLE);
        }
        else if (current && (playlist.playerState == AudioService.State.Playing
                             || playlist.playerState == AudioService.State.Preparing))
        {
            holder.state.setImageResource(android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE keeps the icon's space in the row, so the layout does not shift when the
            // icon appears.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final ImageView state;

        ViewHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            state = (ImageView) row.findViewById(R.id.track_row_state);
            row.setOnClickListener(this);
            // A long press shows the context menu this listener fills.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition gives the row's current position, which can be NO_POSITION (-1)
            // while the adapter's data is changing; it is passed on as is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // The listener fills the menu for the track at this row's current position.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
