/*
 * Binds a Playlist to RecyclerView rows and passes row gestures back to its owner through two
 * listeners. The adapter holds the playlist, which may be null or replaced through setPlaylist.
 * Row count, items and the current-track icon are all read from it at bind time. Each RowHolder
 * registers itself as its row's click and context-menu listener, so a tap or long press reaches
 * the adapter's listeners with the row's adapter position.
 */
package com.mellarex.Newplp2019;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description, and on the current track the playback state. A tap
 * selects the track; a long press opens its context menu, whose items reach the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface TrackSelectionListener
    {
        void onTrackSelected (int position);
    }

    public interface TrackContextMenuListener
    {
        void populateContextMenu (ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackSelectionListener selectionListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final, because setPlaylist swaps it; null stands for an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter (Context context, TrackSelectionListener selectionListener,
        TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes)
    {
        inflater = LayoutInflater.from (context);
        this.selectionListener = selectionListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist (Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in size, items and current track.
        notifyDataSetChanged();
    }

    public Object getItem (int position)
    {
        // Returns null while no playlist is set instead of throwing.
        return playlist != null ? playlist.getItem (position) : null;
    }

    @Override
    public int getItemCount()
    {
        // A zero count while no playlist is set means onBindViewHolder, which reads playlist
        // without a null check, is never called then.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder (ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // layout params.
        return new RowHolder (inflater.inflate (rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder (RowHolder holder, int position)
    {
        AudioItem item = playlist.getItem (position);

        holder.title.setText (item.title);
        holder.description.setText (item.description);

        // Rows are recycled, so every bind sets the icon; 0 clears an icon left over from a row
        // that showed the current track before.
        int icon = 0;

        // Only the current track shows a state: Preparing shows the play icon like Playing, and
        // any other state leaves the icon empty.
        if (position == playlist.getCurrentIndex())
        {
            AudioService.State state = playlist.playbackState;

            if (state == AudioService.State.Playing || state == AudioService.State.Preparing)
            {
                icon = android.R.drawable.ic_media_play;
            }
            else if (state == AudioService.State.Paused)
            {
                icon = android.R.drawable.ic_media_pause;
            }
        }

        holder.state.setImageResource (icon);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final ImageView state;
        final TextView title;
        final TextView description;

        RowHolder (View row)
        {
            super (row);
            state = row.findViewById (R.id.row_state);
            title = row.findViewById (R.id.row_title);
            description = row.findViewById (R.id.row_description);
            row.setOnClickListener (this);
            row.setOnCreateContextMenuListener (this);
        }

        @Override
        public void onClick (View v)
        {
            // Reads the position at click time, so it follows the row if items moved after it was
            // bound.
            selectionListener.onTrackSelected (getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            // Leaves it to the owner to fill the menu for this row, identified by its position at
            // the moment of the long press.
            contextMenuListener.populateContextMenu (menu, getAdapterPosition());
        }
    }
}
