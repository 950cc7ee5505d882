/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It keeps one
 * playlist in a static field shared with callers, and reports progress both as a status name
 * stored in SharedPreferences and as local broadcasts. onHandleIntent dispatches on the action
 * suffix, with loads going through loadPlaylist and saves through savePlaylist, and each status
 * change goes through setStatus so the field and the stored value agree. CANCEL is acted on in
 * onStartCommand on the main thread by setting flags the worker checks after loading or expanding,
 * and onDestroy cancels work still pending or running. EXPAND and SAVE read the static playlist,
 * so a load or setCurrentPlaylist must come first.
 */
package com.priradex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio295839_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Set in onCreate, so every broadcast helper relies on onCreate having run.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static so the playlist outlives each service instance; it is replaced by broadcastLoaded,
	 * broadcastExpanded and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio295839_PlaylistManager() {
		super("Audio295839_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns the staleness check in loadPlaylist off, unlike a missing extra, which
	 * onHandleIntent treats as one day.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Audio295839_PlaylistManager.class);
		intent.putExtra("com.priradex.PlaylistManager.extra.FILENAME", playlistFile);
		intent.putExtra("com.priradex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist with status FRESH and tells AudioService, or returns null with status
	 * ERROR_LOADING, STALE or NOT_FOUND already set for broadcastNotLoaded to report.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			try {
				// Taken before loading, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				this.loader.load(this, fileName);
				if (this.loader.isCancelled() ||
					this.loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
					// A cancel is reported by the caller in place of this status.
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				// Example with the one-day default of 86,400,000 ms: a file saved two days earlier
				// has an age of 172,800,000, which is over the limit, so it is STALE. A timestamp
				// in the future gives a negative age and is also STALE.
				long age = now - this.loader.timestamp;
				if (maxAge > 0 &&
					(age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				Playlist playlist = new Playlist(this.loader, this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}
	
	/**
	 * Readable from any context without a running service. A stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.priradex.Audio295839.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null &&
			prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.priradex.Audio295839.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING with an
	 * error broadcast; only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		if (playlist != null &&
			fileName != null &&
			!"".equals(fileName)) {
			
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", this.status);
	}
	
	private void broadcastSaved(String fileName) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.priradex.PlaylistManager.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(broadcast);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(
				"com.priradex.Audio295839.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editPrefs = prefs.edit();
			if (editPrefs != null) {
				editPrefs.putString(key, status.name());
				editPrefs.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so setStatus must be called before this for
	 * receivers to see which error occurred.
	 */
	private void broadcastError(String fileName, String playlistId) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.priradex.PlaylistManager.extra.STATUS", this.status.name());
		
		if (fileName != null) {
			broadcast.putExtra("com.priradex.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.priradex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcaster.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.state == Playlist.PlaylistLoader.LoaderState.PENDING ||
					this.loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING) {
					// Still in progress, so cancel it
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (this.expander != null) {
			if (this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
				this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
				// Still in progress, so cancel it
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * IntentService runs this on one worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra("com.priradex.PlaylistManager.extra.FILENAME");
				// A missing extra means a one-day limit.
				final long maxAge = intent.getLongExtra("com.priradex.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				playlist = loadPlaylist(fileName, maxAge);
				
				// A cancel takes priority over the result, so even a successful load is reported
				// as CANCELLED_LOADING and no loaded broadcast is sent.
				if (this.cancelled ||
					(this.loader != null && this.loader.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				if (playlist != null) {
					broadcastLoaded(fileName, playlist);
					
				} else {
					broadcastNotLoaded(fileName);
				}
				
				return;
				
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The static field is read once, so later changes to it do not affect this
				// expansion.
				final Playlist masterPlaylist = Audio295839_PlaylistManager.currentPlaylist;
				
				if (masterPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String masterPlaylistId = masterPlaylist.id;
				
				// Missing extras give 0, and Resources.getStringArray throws
				// Resources.NotFoundException for an id that names no array.
				final int filesResId = intent.getIntExtra("com.priradex.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.priradex.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descsResId = intent.getIntExtra("com.priradex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.priradex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				// If a filename is given and saving is requested, the expanded playlist
				// is saved to that file after expanding.
				final String playlistFileName = intent.getStringExtra("com.priradex.PlaylistManager.extra.FILENAME");
				// A null file name passes this test; savePlaylist then reports ERROR_SAVING for
				// it.
				final boolean doSave = !"".equals(playlistFileName) &&
										intent.getBooleanExtra("com.priradex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				
				// A cancel that arrived before this intent started skips expanding altogether.
				if (this.cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, masterPlaylist.id);
					playlist = null;
					
				} else if (masterPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						this.expander = new Playlist.PlaylistExpander(masterPlaylist.id, masterPlaylist.title);
						
						if (this.expander != null) {
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							
							this.expander.description = masterPlaylist.description;
							this.expander.category = masterPlaylist.category;
							this.expander.author = masterPlaylist.author;
							this.expander.artwork = masterPlaylist.artwork;
							
							// The expander copies the master playlist's metadata and builds a new
							// playlist from the four parallel resource arrays.
							playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// As with loading, a cancel during expansion wins over any playlist it produced.
				if (this.expander != null &&
					this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, masterPlaylistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// broadcastExpanded then makes the expanded playlist the current one.
					AudioService.onPlaylistExpanded(playlist);
					broadcastExpanded(playlist);
					
					// Saves the playlist just built rather than reading the static field.
					if (doSave) {
						savePlaylist(playlist, playlistFileName);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, masterPlaylistId);
				}
				
				return;
				
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				
				// Saves whatever playlist is current; if none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.priradex.PlaylistManager.extra.FILENAME");
				savePlaylist(Audio295839_PlaylistManager.currentPlaylist, fileName);
				return;
				
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Nothing to do here, since onStartCommand has already acted on the cancel.
				return;
			}
		}
		
		return;
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach a
	 * loader or expander that the worker is still using. The intent is still passed to super and
	 * later reaches onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			String action = intent.getAction();
			
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastExpanded(Playlist playlist) {
		
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static field is set before sending, so receivers calling getCurrentPlaylist see
			// the new playlist.
			Audio295839_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra("com.priradex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastLoaded(String fileName, Playlist playlist) {
		
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio295839_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra("com.priradex.PlaylistManager.extra.FILENAME", fileName);
			intent.putExtra("com.priradex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	/**
	 * The status carried is the one loadPlaylist left, such as STALE or NOT_FOUND.
	 */
	private void broadcastNotLoaded(String fileName) {
		
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.priradex.PlaylistManager.extra.STATUS", this.status.name());
		intent.putExtra("com.priradex.PlaylistManager.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(intent);
	}
}
