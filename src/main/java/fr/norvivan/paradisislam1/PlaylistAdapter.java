/*
 * Adapts a Playlist, which setPlaylist can replace or clear, to rows inflated from the given
 * layout; every row lookup goes through getItem, which yields null for a missing playlist or an
 * index the playlist rejects. The state text and the context menu entries are both worked out when
 * they are needed, from the playlist's current index and playerState and from the shared audio
 * cache index. Rows therefore show new player or download state only after the adapter is
 * notified. Each holder gets its click and menu listeners once, at creation, and they read the
 * holder's position when fired rather than when bound.
 */
package fr.norvivan.paradisislam1;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of an audio screen: one row per playlist item, showing its title and, for the
 * current track, the player state (for another track, its download state). A tap reports the row
 * to the TrackClickListener; a long press opens the row's context menu, built by the
 * TrackMenuListener and followed by the cache and playback entries that apply to that row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
	public interface TrackClickListener
	{
		void onTrackSelected( int position );
	}

	public interface TrackMenuListener
	{
		void buildContextMenu( ContextMenu menu, int position );
	}

	// context menu groups handled by the screens' onContextItemSelected; the item id is the
	// track position
	static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	static final int GROUP_DOWNLOAD = 12;
	static final int GROUP_CANCEL_DOWNLOAD = 13;
	static final int GROUP_PLAY = 14;
	static final int GROUP_RESUME = 15;
	static final int GROUP_PAUSE = 16;
	static final int GROUP_STOP = 17;
	static final int GROUP_RESET_POSITION = 18;
	static final int GROUP_DELETE_CACHED_FILE = 19;

	/** The shared cache index that both screens select in AudioCacheService. */
	private static final String CACHE_INDEX_FILE = "audio_cache.dat";

	private final Context context;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null, in which case the adapter reports no rows and every lookup returns null.
	 */
	private Playlist playlist;

	public PlaylistAdapter( Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
	                        Playlist playlist, int rowLayout )
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist( Playlist playlist )
	{
		this.playlist = playlist;
		// Every row is rebound, since the current track, titles and count may all differ in the
		// new playlist.
		notifyDataSetChanged();
	}

	/**
	 * The item at position, or null when there is none.
	 */
	public AudioItem getItem( int position )
	{
		return playlist != null && playlist.isValidIndex( position ) ? playlist.getItem( position ) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
	{
		View row = LayoutInflater.from( context ).inflate( rowLayout, parent, false );
		final TrackViewHolder holder = new TrackViewHolder( row );

		row.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				if ( clickListener != null )
				{
					// The position is read when the click happens, so a recycled or moved row
					// reports the index it shows now.
					clickListener.onTrackSelected( holder.getAdapterPosition() );
				}
			}
		} );

		row.setOnCreateContextMenuListener( new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
			{
				int position = holder.getAdapterPosition();
				// A holder that is being removed or waits for layout has no position, and then no
				// entries at all are added.
				if ( position == RecyclerView.NO_POSITION )
				{
					return;
				}
				if ( menuListener != null )
				{
					menuListener.buildContextMenu( menu, position );
				}
				// The screen's own entries come first; the track entries are appended after them
				// in the same menu.
				addTrackEntries( menu, position );
			}
		} );

		return holder;
	}

	@Override
	public void onBindViewHolder( TrackViewHolder holder, int position )
	{
		AudioItem item = getItem( position );
		String title = item != null ? item.title : null;
		// A missing or empty title falls back to the uri, so a track with title "" and uri "a.mp3"
		// shows "a.mp3".
		if ( ( title == null || title.length() == 0 ) && item != null )
		{
			title = item.uri;
		}
		holder.title.setText( title );

		String state = null;
		// Player state takes precedence, and only the current row has one, so every other row
		// falls through to its download state.
		AudioService.State playerState = getPlayerState( position );
		if ( playerState == AudioService.State.Playing )
		{
			state = context.getString( R.string.track_state_playing );
		}
		else if ( playerState == AudioService.State.Paused )
		{
			state = context.getString( R.string.track_state_paused );
		}
		else if ( playerState == AudioService.State.Preparing )
		{
			state = context.getString( R.string.track_state_preparing );
		}
		else if ( item != null )
		{
			CacheItem.CacheStatus status = getCacheStatus( item.uri );
			// Being cached is checked before the status, so a cached track shows downloaded
			// whatever its status says.
			if ( isCached( item.uri ) )
			{
				state = context.getString( R.string.track_state_downloaded );
			}
			else if ( status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING )
			{
				state = context.getString( R.string.track_state_downloading );
			}
		}

		// The activated flag marks the current track independently of the state text, which can be
		// empty for it.
		holder.itemView.setActivated( playlist != null && playlist.isCurrentIndex( position ) );
		holder.state.setText( state );
		// GONE rather than INVISIBLE, so a row without state text gives up the space of that line.
		holder.state.setVisibility( state != null ? View.VISIBLE : View.GONE );
	}

	/**
	 * The player state of the row when it is the playlist's current track, else null.
	 */
	private AudioService.State getPlayerState( int position )
	{
		// Every row other than the current one yields null, which callers read as no player state.
		if ( playlist == null || !playlist.isCurrentIndex( position ) )
		{
			return null;
		}
		return playlist.playerState;
	}

	/**
	 * Adds the cache and playback entries that apply to the row at position: download (and play)
	 * for a downloadable track that is neither cached nor downloading, cancel while it downloads,
	 * play, resume, pause and stop after the player state of the current track, reset position for
	 * the current or a cache-tracked track, and delete for a cached one.
	 */
	private void addTrackEntries( ContextMenu menu, int position )
	{
		AudioItem item = getItem( position );
		if ( item == null )
		{
			return;
		}

		String uri = item.uri;
		CacheItem.CacheStatus status = getCacheStatus( uri );
		boolean cached = isCached( uri );
		// A queued download counts as downloading: it hides the download entries and offers cancel
		// instead.
		boolean downloading = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;

		// Live streams never get the download entries, even when they are downloadable and not
		// cached.
		if ( item.isDownloadable() && !item.trackType.isLiveStream() && !cached && !downloading )
		{
			menu.add( GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play );
			menu.add( GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download );
		}
		if ( downloading )
		{
			menu.add( GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download );
		}

		AudioService.State playerState = getPlayerState( position );
		// Preparing is handled like Playing, offering pause and stop.
		if ( playerState == AudioService.State.Playing || playerState == AudioService.State.Preparing )
		{
			menu.add( GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause );
			menu.add( GROUP_STOP, position, 0, R.string.audio_context_menu_stop );
		}
		else if ( playerState == AudioService.State.Paused )
		{
			menu.add( GROUP_RESUME, position, 0, R.string.audio_context_menu_resume );
			menu.add( GROUP_STOP, position, 0, R.string.audio_context_menu_stop );
		}
		else
		{
			// Non-current rows, and the current row in any other or a null state, offer only play.
			menu.add( GROUP_PLAY, position, 0, R.string.audio_context_menu_play );
		}

		// A Paused non-current row cannot occur, so for other rows this depends only on the cache
		// having an entry for the uri.
		if ( playerState == AudioService.State.Playing || playerState == AudioService.State.Paused || hasCacheEntry( uri ) )
		{
			menu.add( GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position );
		}
		if ( cached )
		{
			menu.add( GROUP_DELETE_CACHED_FILE, position, 0, R.string.audio_context_menu_delete_cached_file );
		}
	}

	private static AudioCacheMap getCache()
	{
		// The cache map is fetched again on every call, so binding one row looks it up twice and
		// building a menu looks it up three times.
		return AudioCacheService.getCache( CACHE_INDEX_FILE );
	}

	private static boolean hasCacheEntry( String uri )
	{
		AudioCacheMap cache = getCache();
		// No cache or no uri reads as no entry.
		return cache != null && uri != null && cache.hasItem( uri );
	}

	private static boolean isCached( String uri )
	{
		AudioCacheMap cache = getCache();
		return cache != null && uri != null && cache.isCached( uri );
	}

	private static CacheItem.CacheStatus getCacheStatus( String uri )
	{
		AudioCacheMap cache = getCache();
		// Null when there is no cache or uri; callers treat null as neither queued nor
		// downloading.
		return cache != null && uri != null ? cache.getStatus( uri ) : null;
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView state;

		TrackViewHolder( View row )
		{
			super( row );
			// The row layout must hold both ids, since binding sets text on both views without a
			// null check.
			title = (TextView)row.findViewById( R.id.row_title );
			state = (TextView)row.findViewById( R.id.row_state );
		}
	}
}
