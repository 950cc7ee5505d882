package com.priradex;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;

/**
 * The player: a bound and started service that plays a Playlist's tracks with a MediaPlayer and
 * tells the screen what it does through local broadcasts.
 */
public class AudioService extends Service {

  /** The player's state, broadcast by name in STATE_CHANGED. */
  public enum State { Preparing, Playing, Paused, Stopped }

  private static final String ACTION = "com.priradex.audio.action.";
  private static final String EXTRA = "com.priradex.extra.";

  /** The running instance, so that the playlist manager's static hooks reach it (main thread). */
  private static AudioService instance;

  /** Where the next PLAY starts the track, in milliseconds. */
  public int startPosition;

  private boolean restartOnPlay;
  private Playlist playlist;
  private MediaPlayer player;
  /** True once the player holds a prepared track (Playing, or Paused after preparing). */
  private boolean prepared;
  private State state = State.Stopped;
  /** The track in the player and its index in the playlist. */
  private AudioItem currentItem;
  private int currentIndex = -1;
  /** The TITLE extra of the last PLAY, used when the track has no title. */
  private String extraTitle;
  /** Where the track being prepared starts. */
  private int prepareFrom;
  private int playerType;
  /** A PLAY waiting for its playlist to be loaded. */
  private String pendingPlaylistId;
  private int pendingIndex = -1;

  @Override
  public void onCreate() {
    super.onCreate();
    // Read by the static hooks; set last by the newest instance.
    instance = this;
  }

  @Override
  public void onDestroy() {
    if (player != null) {
      player.release();
      player = null;
    }
    prepared = false;
    // Only this instance's own reference is cleared, in case a newer one has set it already.
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && intent.getAction() != null) {
      String action = intent.getAction();
      // Without the extra the last value stays; it is sent along in STATE_CHANGED.
      playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
      if (action.equals(getPlayAction())) {
        handlePlay(intent);
      } else if (action.equals(getPauseAction())) {
        pause();
      } else if (action.equals(getStopAction())) {
        stopPlayback();
      } else if (action.equals(getPreviousAction())) {
        // Without a list -1 goes to skip, which then does nothing.
        skip(playlist != null ? playlist.previous() : -1);
      } else if (action.equals(getNextAction())) {
        skip(playlist != null ? playlist.advance(Playlist.AdvanceMode.MANUAL) : -1);
      }
    }
    // The system does not recreate the service after killing it; the playlist lives only in
    // memory.
    return START_NOT_STICKY;
  }

  public String getPlayAction() {
    return ACTION + "PLAY";
  }

  public String getPauseAction() {
    return ACTION + "PAUSE";
  }

  public String getStopAction() {
    return ACTION + "STOP";
  }

  public String getPreviousAction() {
    return ACTION + "PREVIOUS";
  }

  public String getNextAction() {
    return ACTION + "NEXT";
  }

  /**
   * Called by the playlist manager (on its worker thread) once it has loaded a list: a PLAY that
   * waits for that list then plays.
   */
  public static void onPlaylistLoaded(final Playlist loaded) {
    // Posted to the main thread, where all other uses of the service's fields run.
    new Handler(Looper.getMainLooper()).post(() -> {
      AudioService service = instance;
      // Only the list a PLAY is waiting for is taken; any other, or one arriving after the service
      // is gone, is dropped.
      if (service != null && loaded != null && loaded.id != null
          && loaded.id.equals(service.pendingPlaylistId)) {
        service.pendingPlaylistId = null;
        service.setPlaylist(loaded);
        // pendingIndex -1 plays the list's current track, else the first.
        service.play(service.pendingIndex);
      }
    });
  }

  /**
   * Called by the playlist manager (on its worker thread) when it has expanded a master list: a
   * held list with the same id is replaced by the expanded one, playback kept.
   */
  public static void onPlaylistExpanded(final Playlist expanded) {
    new Handler(Looper.getMainLooper()).post(() -> {
      AudioService service = instance;
      // Only a list held under the same id is swapped, so setPlaylist keeps the track under way.
      if (service != null && expanded != null && expanded.isSameAs(service.playlist)) {
        service.setPlaylist(expanded);
      }
    });
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /**
   * Holds a list. The same list (same id) keeps the track under way; another one stops it.
   */
  public void setPlaylist(Playlist list) {
    // The same object: nothing changes and it already holds the state.
    if (list == playlist) {
      return;
    }
    // A different list, or none, stops the track and forgets its index, which would point into the
    // old list.
    if (list == null || !list.isSameAs(playlist)) {
      if (state != State.Stopped) {
        stopPlayback();
      }
      currentItem = null;
      currentIndex = -1;
    }
    playlist = list;
    if (list != null) {
      // The list mirrors the player's state from here on; setState keeps it current.
      list.playbackState = state;
    }
  }

  public void setRestartOnPlay(boolean restartOnPlay) {
    this.restartOnPlay = restartOnPlay;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null && playlist.shuffleMode != null
        ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null && playlist.repeatMode != null
        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public State getPlaybackState() {
    return state;
  }

  /** True while no track is under way: nothing prepared, or still preparing. */
  public boolean isLoading() {
    // Also true when Stopped, and when paused before preparing ended.
    return !prepared;
  }

  public boolean isPlaying() {
    return state == State.Playing;
  }

  public boolean isPaused() {
    return state == State.Paused;
  }

  /** True when the current track comes over the network (not a bundled asset). */
  public boolean isStreaming() {
    return currentItem != null && (!currentItem.isAsset() || currentItem.type.isLiveStream());
  }

  /** True while a track is preparing, playing or paused. */
  public boolean hasTrack() {
    return currentItem != null && state != State.Stopped;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public String getTrackTitle() {
    if (!hasTrack()) {
      return getString(R.string.no_track);
    }
    String title = currentItem.title;
    // An empty title falls back to the PLAY's TITLE extra, then to no_track.
    return title != null && !title.isEmpty() ? title
        : extraTitle != null ? extraTitle : getString(R.string.no_track);
  }

  /** The position in the track in milliseconds, -1 without a prepared track. */
  public int getPosition() {
    // prepared is only true once startTrack has made the player, so player is not null here.
    return prepared ? player.getCurrentPosition() : -1;
  }

  /** The track's length in milliseconds, -1 without a prepared track. */
  public int getDuration() {
    return prepared ? player.getDuration() : -1;
  }

  public void seekTo(int position) {
    if (prepared) {
      player.seekTo(position);
      // The position sent is the one asked for, before the seek completes.
      send(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
    }
  }

  /**
   * PLAY: a list the service does not hold is loaded first through PLAYLIST_LOAD_INTENT, then
   * played by onPlaylistLoaded.
   */
  private void handlePlay(Intent intent) {
    int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
    String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
    extraTitle = intent.getStringExtra(EXTRA + "TITLE");
    // A PLAY for a list not held waits for it; with no load intent it is dropped.
    if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
      if (loadIntent != null) {
        pendingPlaylistId = playlistId;
        // A later PLAY for another list replaces this one; only the latest waits.
        pendingIndex = index;
        try {
          loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
          // A cancelled intent will never load the list, so no PLAY is left waiting.
          pendingPlaylistId = null;
        }
      }
      return;
    }
    play(index);
  }

  /**
   * Plays the track at the index (the list's current one, else the first, when negative). The
   * track under way resumes when paused, or starts again from startPosition with restartOnPlay.
   */
  private void play(int index) {
    if (playlist == null) {
      return;
    }
    if (index < 0) {
      // e.g. a current index of -1 (none yet) gives 0, the first track.
      index = Math.max(playlist.getCurrentIndex(), 0);
    }
    AudioItem item = playlist.getItem(index);
    if (item == null) {
      return;
    }
    // Same index and URI while a track is under way: the player needs no new track.
    boolean current = hasTrack() && index == currentIndex && AudioItem.isSameTrack(item, currentItem);
    if (current && !restartOnPlay) {
      // Playing or Preparing is left as is; Paused resumes, or, still preparing, returns to
      // Preparing so onPrepared starts it.
      if (state == State.Paused) {
        if (prepared) {
          player.start();
          setState(State.Playing);
        } else {
          setState(State.Preparing);
        }
      }
      return;
    }
    // With restartOnPlay a prepared current track seeks and starts again without reloading; an
    // unprepared one is loaded again below.
    if (current && prepared) {
      player.seekTo(startPosition);
      player.start();
      setState(State.Playing);
      return;
    }
    startTrack(index, startPosition);
  }

  /** PREVIOUS / NEXT: plays the track the list moved to (-1: the list did not move). */
  private void skip(int index) {
    if (index >= 0) {
      // The TITLE extra was for the track PLAY asked for, not the one skipped to.
      extraTitle = null;
      startTrack(index, 0);
    }
  }

  private void pause() {
    if (state == State.Playing) {
      player.pause();
      setState(State.Paused);
    } else if (state == State.Preparing) {
      // onPrepared then leaves it paused
      setState(State.Paused);
    }
  }

  /** Loads a track into the player and prepares it; onPrepared starts it. */
  private void startTrack(int index, int from) {
    AudioItem item = playlist.getItem(index);
    currentIndex = index;
    currentItem = item;
    // The list's index follows the player's, so play(-1) and the list's next and previous start
    // from here.
    playlist.setCurrentIndex(index);
    // Cleared before reset, so getPosition and getDuration do not read a player that holds no
    // prepared track.
    prepared = false;
    prepareFrom = from;
    // One player is kept and reset between tracks; its listeners are set once, when it is made.
    if (player == null) {
      player = new MediaPlayer();
      player.setOnPreparedListener(this::onPrepared);
      player.setOnCompletionListener(mp -> onCompletion());
      player.setOnErrorListener((mp, what, extra) -> {
        fail();
        // Returning true marks the error handled, so the completion listener does not also run.
        return true;
      });
    } else {
      player.reset();
    }
    // State and broadcasts go out before the source is set, so a failing source is followed by
    // Stopped, then ERROR.
    setState(State.Preparing);
    send(broadcast("TRACK_CHANGED"));
    // State is Preparing and currentItem set by now, so this is the new track's title.
    send(broadcast("NOW_PLAYING_TEXT_CHANGED")
        .putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle()));
    try {
      if (item.isAsset()) {
        String folder = playlist.folder;
        AssetFileDescriptor fd = getAssets().openFd(
            folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        try {
          player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
          // The player does not need the descriptor once setDataSource returns, so it is closed at
          // once.
          fd.close();
        }
      } else {
        player.setDataSource(item.uri);
      }
      // Returns at once; onPrepared or the error listener follows on the main thread, where the
      // player was made.
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      fail();
    }
  }

  private void onPrepared(MediaPlayer mp) {
    prepared = true;
    // 0 starts at the beginning without a seek.
    if (prepareFrom > 0) {
      mp.seekTo(prepareFrom);
    }
    // A pause during preparing left the state Paused: the track stays prepared but does not start.
    if (state == State.Preparing) {
      mp.start();
      setState(State.Playing);
    }
  }

  /** At a track's end: on by the list's shuffle and repeat modes, else stop. */
  private void onCompletion() {
    // AUTOMATIC lets the list apply its repeat and shuffle modes; -1 ends playback.
    int next = playlist != null ? playlist.advance(Playlist.AdvanceMode.AUTOMATIC) : -1;
    if (next >= 0) {
      extraTitle = null;
      startTrack(next, 0);
    } else {
      stopPlayback();
    }
  }

  /** The track cannot be played: stop and say so. */
  private void fail() {
    // The title is taken before stopPlayback, which makes hasTrack false and the title no_track.
    String message = "Unable to play " + getTrackTitle();
    stopPlayback();
    send(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
  }

  private void stopPlayback() {
    if (player != null) {
      // reset keeps the player for the next track; it is released only in onDestroy.
      player.reset();
    }
    prepared = false;
    setState(State.Stopped);
    send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
  }

  private void setState(State newState) {
    state = newState;
    if (playlist != null) {
      playlist.playbackState = newState;
    }
    send(broadcast("STATE_CHANGED")
        .putExtra(EXTRA + "STATE", newState.name())
        .putExtra(EXTRA + "PLAYER_TYPE", playerType));
  }

  private static Intent broadcast(String name) {
    // Receivers' filters must list CATEGORY_DEFAULT too: a filter matches only when it holds every
    // category of the intent.
    return new Intent("com.priradex.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
  }

  private void send(Intent intent) {
    // Local broadcasts reach only receivers in this process.
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
