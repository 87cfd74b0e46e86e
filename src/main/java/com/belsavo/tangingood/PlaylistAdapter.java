/*
 * Binds a Playlist to a RecyclerView, reading the row count and each row straight from the
 * playlist it holds. Each holder wires its click and context-menu listeners once and passes its
 * current position to the two listener interfaces the screen supplies.
 */
package com.belsavo.tangingood;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row a track, with its title (its url when it has none). The current track's row is
 * activated. A tap goes to the item listener, a long press opens the row's context menu, which
 * the context menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
	interface PlaylistItemListener
	{
		void onPlaylistItemClick(int index);
	}

	interface PlaylistContextMenuListener
	{
		void onPlaylistContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final PlaylistItemListener itemListener;
	private final PlaylistContextMenuListener contextMenuListener;
	private Playlist playlist;

	PlaylistAdapter(Context context, PlaylistItemListener itemListener,
			PlaylistContextMenuListener contextMenuListener, Playlist playlist)
	{
		this.inflater = LayoutInflater.from(context);
		this.itemListener = itemListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is redrawn, since the new playlist may differ in length and in current index.
		notifyDataSetChanged();
	}

	AudioItem getItem(int index)
	{
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount()
	{
		// A null playlist shows as an empty list.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position)
	{
		// Position stays below playlist.size() because the count comes from that same playlist.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
		// Only the current track's row is activated, and only at bind, so a moved cursor needs
		// both rows rebound.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;

		TrackViewHolder(View itemView)
		{
			super(itemView);
			title = itemView.findViewById(R.id.item_title);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// The position is read at tap time, so earlier inserts or moves don't send a stale
			// index; it may be NO_POSITION (-1) while an update is pending.
			if (itemListener != null) itemListener.onPlaylistItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			if (contextMenuListener != null)
			{
				contextMenuListener.onPlaylistContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
