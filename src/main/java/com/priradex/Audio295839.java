package com.priradex;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the click listener so one onClick handles every transport button, and the two
 * TrackListAdapter listener interfaces so the adapter reports row taps and row context menus back
 * to this activity.
 */
public class Audio295839 extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.OnTrackClickListener,
    TrackListAdapter.OnTrackContextMenuListener {

  // AudioService binding
  private boolean serviceBound = false;
  /**
   * Set when a bind request is issued and cleared only in onStop, so onStart does not issue a
   * second bind while one is pending or already established; onStop unbinds when either this flag
   * or serviceBound is set.
   */
  private boolean serviceBinding = false;
  /**
   * The connection hands the playlist back and forth: it adopts the service's instance when both
   * describe the same list, gives the service this list when it has none, and otherwise leaves the
   * service's list untouched.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The service's binder must be a ServiceBinder, or this cast throws ClassCastException; the
      // reference's get() can yield null, which the audioService null checks below allow for.
      ServiceBinder binder = (ServiceBinder) iBinder;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;

      // Sync UI with player
      updatePlaybackUi();

      // If the currently playing track is paused, start the blinking icon
      if (audioService != null) {
        // A paused service on this activity's own playlist makes the current time blink, matching
        // the Paused branch in AudioServiceReceiver.
        if (isCurrentPlaylistPlaying()) {
          if (audioService.getPlaybackState() == AudioService.State.Paused) {
            startBlinking();
          }
        }
      }

      // If we have a play list for this activity,
      // but no play list for the service,
      // then use the activity's play list for the service.
      if (playlist != null && audioService != null) {
        // Three cases: the service has no list or an empty one, so it receives this one; it holds
        // a list that isSameAs this one, so the activity adopts the service's instance; or it
        // plays some other list, which is left running untouched.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setRestartOnPlay(false);
        } else {
          if (playlist.isSameAs(servicePlaylist)) {
            // After this assignment the activity holds the service's instance, so a later
            // setCurrentIndex in playTrackAt acts on the object the service already holds.
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setRestartOnPlay(false);
            // The adapter was built with the old instance in refreshPlaylistView, so it has to be
            // pointed at the adopted one too or the row indicators would read a stale list.
            TrackListAdapter adapter = ((TrackListAdapter) recyclerView.getAdapter());
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // Start playing automatically?
        if (autoPlayTrack >= 0) {
          // A specific track from the AutoPlayTrack extra wins over pendingAutoPlay; both are
          // cleared so the auto play runs once. This only runs when a playlist already exists; if
          // it is still loading, refreshPlaylistView does the auto play when the list arrives.
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrackAt(0);
          pendingAutoPlay = false;
        }
      }

      // Update the shuffle and repeat indicators
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };

  // AudioCacheService binding
  private boolean cacheServiceBound;

  /**
   * On connection the cache service is switched to the shared cache file, the activity's own cache
   * file is merged into it, and a CacheSyncTask is started; the order matters because the task
   * reads records from the loaded cache.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // Same binder contract as playerConnection: the binder must be a ServiceBinder and its
      // reference supplies the service instance.
      ServiceBinder binder = (ServiceBinder) iBinder;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheServiceBound = true;

      // Switch the service over to the shared cache file
      AudioCacheService cacheService = audioCacheService;
      // When the service already holds a cache under a different file name, that cache is saved
      // and unloaded before the shared file is loaded, so records in memory are written out first;
      // with a cache object but no file name it loads with true, and with no cache object it loads
      // with false.
      String cacheFilename = "audio_cache.dat";
      if (cacheFilename.length() > 0) {
        if (cacheService.cache != null) {
          if (!cacheFilename.equals(cacheService.currentFilename)) {
            if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
              cacheService.loadCache(cacheFilename, true);
            } else {
              cacheService.saveCache(cacheService.currentFilename);
              cacheService.unloadCache(cacheService.currentFilename);
              cacheService.loadCache(cacheFilename, false);
            }
          }
        } else {
          cacheService.loadCache(cacheFilename, false);
        }
      }

      // Merge the activity's own cache file into the shared one
      AudioCacheService mergeService = audioCacheService;
      // The per-activity cache file is handed to AudioCacheLoader with MERGE_AND_DELETE set; this
      // is skipped when isNotFound reports the file absent or when it is already the service's
      // current file.
      String activityCacheFilename = "Audio295839_cache.dat";
      if (activityCacheFilename.length() > 0
          && !AudioCacheService.isNotFound(mergeService, activityCacheFilename)
          && !activityCacheFilename.equals(mergeService.currentFilename)) {
        // The intent targets AudioCacheLoader and is started from the cache service's context
        // rather than the activity's.
        Intent mergeIntent = new Intent(mergeService, AudioCacheLoader.class);
        mergeIntent.putExtra("com.priradex.extra.FILENAME", activityCacheFilename);
        mergeIntent.putExtra("com.priradex.extra.MERGE_AND_DELETE", true);
        mergeService.startService(mergeIntent);
      }

      // Bring the list's cache states up to date
      cacheSyncTask = new CacheSyncTask();
      // The task reads the activity's playlist and both service fields from its background thread,
      // so activity must be assigned before execute; onStop cancels it.
      cacheSyncTask.activity = Audio295839.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Clearing cacheController here ties its lifetime to the cache service binding.
      cacheServiceBound = false;
      // Losing the cache service also drops cacheController, which relied on it.
      cacheController = null;
    }
  };

  // Services
  private AudioService audioService;
  /**
   * Both service fields are set only by the connection callbacks; audioCacheService is never
   * cleared here, while audioService is cleared in onDestroy.
   */
  private AudioCacheService audioCacheService;

  // Broadcast receivers
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * A null receiver means it is not registered: onStart creates and registers each one only when
   * null, and onStop unregisters it and sets it back to null.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Held so onStop can cancel a sync still running when the activity stops.
   */
  private CacheSyncTask cacheSyncTask;

  // Permission requires the request code and the item index
  private int permissionRequestCode = -1;
  /**
   * permissionRequestCode holds the pending sound type (1 ringtone, 2 notification, 3 alarm,
   * matching the context-menu group ids) and permissionItemIndex the playlist index; both survive
   * the dialog, settings screen and permission callback, and are reset to -1 when the flow ends or
   * is refused.
   */
  private int permissionItemIndex = -1;

  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One reused Toast, created lazily by showToast.
   */
  private Toast toast = null;

  /**
   * Example: Color.WHITE is 0xffffffff, and masking with 0xdfffffff gives 0xdfffffff, white at
   * alpha 0xdf (223 of 255, about 87%); applyThemeColors replaces both values.
   */
  private int primaryColor = Color.WHITE & 0xdfffffff;
  private int secondaryColor = Color.WHITE & 0xdfffffff;

  // Views
  private TextView currentTimeView;
  /**
   * These views are looked up lazily by the setters below; titleView and seekBar are nulled in
   * onStop so they are found again after a restart.
   */
  private TextView totalTimeView;
  private TextView titleView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Created once in onCreate without a null check, so the layout must contain R.id.recycler.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  // Toolbar icon menu items that can be enabled/disabled
  private MenuItem refreshMenuItem;

  // Share action item is initially visible
  private boolean showShareAction = true;

  /**
   * These flags decide which items onCreateTrackContextMenu adds, and onContextItemSelected checks
   * them again; with these values only share and track info are offered.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = true;

  /**
   * Cleared when the cache service disconnects.
   */
  private CacheController cacheController;

  // Used to blink the current time when paused
  private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Toggled by the blink task on each run, so successive runs alternate between showing and hiding
   * currentTimeView; stopBlinking forces the view visible again.
   */
  private boolean blinkVisible = false;

  /**
   * Refreshes the seek bar and current time once a second while the service is playing; it stops
   * rescheduling itself as soon as isPlaying is false, and updatePlaybackUi starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Ensure that the service is still bound and we are connected
      if (audioService == null) return;

      // Ensure that the UI is displaying the current track
      if (seekBar == null) return;

      // Update the seek bar and play time
      int position = audioService.getPosition();
      // A position of -1 from the service is shown as 0:00 rather than formatted.
      if (position == -1) {
        seekBar.setProgress(position);
        setCurrentTimeText("0:00");
      } else {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.format(position));
      }

      // Schedule another run
      if (audioService.isPlaying()) {
        // Posting through seekBar ties the loop to that view; once onStop nulls seekBar the next
        // run returns early and the loop ends.
        seekBar.postDelayed(this, 1000);
      }
    }
  };

  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;

  /**
   * Both auto-play fields are consumed by whichever of onServiceConnected or refreshPlaylistView
   * first has both a playlist and a service.
   */
  private int autoPlayTrack = -1; // >=0 means start playing the track at this index
  private boolean pendingAutoPlay; // true means start playing the first track

  /**
   * Chooses the playlist path: when true the list is loaded, expanded and saved through
   * Audio295839_PlaylistManager, otherwise it is built from resource arrays in onCreate. It is
   * saved in the instance state.
   */
  private boolean playlistExpandable;

  /**
   * needRefreshAction decides whether the refresh menu item is kept.
   */
  private boolean needRefreshAction;
  /**
   * Records a request to spin the refresh icon made before the options menu existed;
   * onCreateOptionsMenu applies it, and it is saved across recreation.
   */
  private boolean progressWhenReady;

  // Dialog for track info
  private View trackInfoView;

  /**
   * The fields from here to trackInfoDescription hold the contents and scroll position of the
   * track info dialog and are saved in onSaveInstanceState, so a recreated activity can show the
   * same dialog.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Non-null while track info is being fetched; it is parcelled into the saved state, and a
   * restored non-null value makes onCreate reload the playlist at once.
   */
  AudioItem gettingTrackInfoItem;

  /**
   * The running fetch, kept so a cancel of the progress dialog or onDestroy can stop it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URI of the last live stream whose page gave no info; isDifferentFromLastBad uses it to skip
   * asking again. It is declared volatile, so a write made on any thread is visible to later
   * reads.
   */
  volatile String lastBadHtml;

  // The currently selected playlist
  private Playlist playlist;

  // The status (or last song played) for this activity
  private String statusText;

  /**
   * Created on the thread that constructs the activity, the main thread, and used to post dialog
   * changes from task callbacks.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation recorded in onCreate; -1 until then or when no display is returned.
   */
  private int displayRotation = -1;

  // Visual configuration settings
  private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
  /**
   * themeHelper and firstRun are static, so they are shared by every instance of this activity in
   * the process.
   */
  private static boolean firstRun = true;
  /**
   * -1 means not resolved yet; onCreate fills it from AppUtils.
   */
  int accentColor = -1;
  /**
   * Set by onToolbarSwatchReady and used as the background of the music controls.
   */
  private int toolbarColor;

  @Override
  protected String getActivityTitleForAnalytics() {
    // Title and type below are the labels this activity reports to the analytics base class.
    return getString(R.string.Audio295839_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Up navigation is offered only when the material theme is in use.
    return themeHelper.usesTheme(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * The body is empty and does not call super, so the base class's handling of this hint does not
   * run.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void setContentView() {
    // audio_main holds the music_controls stub that onCreate inflates.
    setContentView(R.layout.audio_main);
  }

  /**
   * Request ACTION_MANAGE_WRITE_SETTINGS permission
   */
  private void requestWriteSettingsPermission(final int type, final int itemIndex) {
    // The pending type and index are stored first because onActivityResult reads them back once
    // the settings screen returns.
    permissionRequestCode = type;
    permissionItemIndex = itemIndex;
    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Opens the system screen that grants WRITE_SETTINGS to this package; request code
                // 50 must match the check in onActivityResult.
                Intent changeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                changeSettingsIntent.setData(Uri.parse("package:com.priradex"));
                startActivityForResult(changeSettingsIntent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              // A negative click and any other button value cancel the flow by clearing the
              // pending request.
              default:
                permissionRequestCode = -1;
                permissionItemIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionItemIndex = -1;
          }
        });
  }

  /**
   * Shows a dialog with "Allow" and "Deny" response options
   *
   * @param message message to display.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener actionListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener that switches on which; the cancel listener covers dismissal
    // by back press or an outside touch, which fires no button.
    AlertDialog dialog = new AlertDialog.Builder(Audio295839.this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, actionListener)
        .setNegativeButton(android.R.string.cancel, actionListener)
        .setOnCancelListener(cancelListener)
        .create();
    dialog.show();
  }

  /**
   * Set a ringtone, notification sound or alarm sound.
   */
  private void setAsSoundWithPermission(int type, int itemIndex) {
    // Set the sound once permission is granted
    permissionRequestCode = type;
    // The flow has three ends: a rationale dialog followed by a request, a direct runtime request,
    // or, when storage permission is already held, setting the sound at once.
    permissionItemIndex = itemIndex;

    // We must ask for runtime permission to write to external storage
    if (ContextCompat.checkSelfPermission(Audio295839.this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Android reports true here after an earlier refusal, so the user first sees the explanation
      // dialog and the request is made only from its OK button.
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio295839.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request code is the pending type, so onRequestPermissionsResult's case
                    // 1, 2 or 3 picks the matching ringtone type.
                    ActivityCompat.requestPermissions(Audio295839.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
              }
            });
        return;
      }
      // Request the permission. The result will be received in the
      // onRequestPermissionsResult() callback method.
      ActivityCompat.requestPermissions(Audio295839.this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
      // Returning here leaves the pending fields set; onRequestPermissionsResult clears them when
      // the answer arrives.
      return;
    }

    // Permission already granted
    switch (type) {
      // Example: type 2 for item 4 calls setAsSound(4, TYPE_NOTIFICATION); any type other than 1,
      // 2 or 3 sets nothing, but the pending fields are still cleared below.
      case 1:
        setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    permissionRequestCode = -1;
    permissionItemIndex = -1;
  }

  /**
   * Checks if WRITE_SETTINGS is allowed
   */
  private boolean canWriteSettings() {
    // Settings.System.canWrite exists from API 23 (M); on earlier versions WRITE_SETTINGS is
    // granted at install, so it counts as allowed.
    boolean canWrite;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }
    return canWrite;
  }

  /**
   * Handle the result when WRITE_SETTINGS is granted
   *
   * @param requestCode The request code passed in startActivityForResult()
   * @param resultCode  Either RESULT_OK or RESULT_CANCELED
   * @param data        An Intent that can return result data to the caller.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only code 50, the write-settings screen, is handled here; every result still reaches super
    // below.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Set the sound now that we have permission
        if (permissionRequestCode != -1 && permissionItemIndex != -1) {
          // Re-entering setAsSoundWithPermission now checks storage permission, so the user may
          // get a second prompt. Example: ringtone for item 4 on API 23 →
          // requestWriteSettingsPermission(1, 4) → settings → back with access →
          // setAsSoundWithPermission(1, 4).
          setAsSoundWithPermission(permissionRequestCode, permissionItemIndex);
        }
      } else {
        // Permission to change system settings was denied
        permissionRequestCode = -1;
        permissionItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    // requestCode is the sound type passed as the request code; an empty grantResults, as when the
    // interaction is interrupted, counts as a refusal.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is reset after every answer, including codes passed on to super.
    permissionRequestCode = -1;
    permissionItemIndex = -1;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Set-up order: views and listeners, restored state, intent extras, then the playlist, then
    // volume, ads, rotation and colours.
    super.onCreate(savedInstanceState);

    // Create a LocalBroadcastManager that lets us stay in our app
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Every receiver registered in onStart goes through this in-process LocalBroadcastManager.
    setToolbarTitle(R.string.Audio295839_activity_title);

    // The music_controls stub is replaced by the music_controls layout; when inflation returns
    // null the stub is hidden so it takes no space.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root with whatever id its own layout gives it.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Get references to playback buttons
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    // Every transport and indicator button routes to this activity's onClick; each lookup is
    // null-checked so a layout without a given button still works.
    ImageButton b = (ImageButton) findViewById(R.id.prev);
    if (b != null) {
      b.setOnClickListener(this);
    }
    b = (ImageButton) findViewById(R.id.next);
    if (b != null) {
      b.setOnClickListener(this);
    }
    b = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (b != null) {
      b.setOnClickListener(this);
    }
    b = (ImageButton) findViewById(R.id.indicator_repeat);
    if (b != null) {
      b.setOnClickListener(this);
    }
    // A fixed size lets RecyclerView skip re-measuring itself when the adapter's contents change.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The accent colour is resolved once; it is later passed to AppUtils.getAppName for the share
    // text.
    if (accentColor == -1) {
      accentColor = AppUtils.getAccentColor(this);
    }

    // Potentially restore our UI and state
    boolean trackInfoPending;
    // trackInfoPending becomes true when the track info dialog was showing or a fetch was in
    // progress at save time; it forces an immediate playlist reload further down.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      // Each key read here must match the one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch interrupted by recreation counts as pending even when the dialog itself was not
      // showing.
      if (gettingTrackInfoItem != null) {
        trackInfoPending = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // Restoring the title at once shows the last status before the service connects and
      // updatePlaybackUi runs again.
      if (statusText != null) {
        setTitleText(statusText);
      }

      // The last three restored flags replace the values the fresh instance starts with; they are
      // recomputed only when the playlist manager is idle.
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    // Check for intent parameters
    final Intent intent = getIntent();
    if (intent != null) {
      // Has the user requested an item to autostart?
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }
    // pendingAutoPlay is reset on every creation, so only the AutoPlayTrack extra can request auto
    // play from here.
    pendingAutoPlay = false;

    // Can the playlist be expanded or should it be loaded?
    if (!Audio295839_PlaylistManager.isLoadingOrExpanding(this)) {
      // Three paths: the manager is idle and the list is expandable, so it is loaded; idle and not
      // expandable, so it is built here; or the manager is busy, so the activity waits for its
      // broadcast.
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        // An expandable list keeps the refresh menu item. The age limit is
        // DateUtils.DAY_IN_MILLIS, 86,400,000 ms, on a normal launch and 0L when the track info
        // dialog or a fetch is involved.
        needRefreshAction = true;
        // Reload right away if track info is involved, otherwise accept a day old copy
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // The resources are not expandable so just use the fixed arrays
        Playlist.Builder builder = new Playlist.Builder(this);
        // The fixed list is built synchronously on the main thread from four parallel string
        // arrays, one entry per track.
        builder.name = "Audio295839/playlist_1";
        builder.loadState = Playlist.Builder.LoadState.LOADING;

        // Retrieve track list from XML resources.
        Resources res = getResources();
        String[] trackFiles = res.getStringArray(R.array.Audio295839_track_files);
        String[] trackTitles = res.getStringArray(R.array.Audio295839_track_titles);
        String[] trackDescriptions = res.getStringArray(R.array.Audio295839_track_descriptions);
        String[] trackTypes = res.getStringArray(R.array.Audio295839_track_types);
        builder.items = null;
        builder.loadState = Playlist.Builder.LoadState.LOADING;
        boolean cancelled = false;
        // The four arrays must have equal lengths. Example: 3 files, 3 titles, 3 descriptions and
        // 2 types skip the loop, items stays null, and the playlist is still built and marked
        // LOADED with no items.
        if (trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null
            && trackFiles.length == trackTitles.length && trackFiles.length == trackDescriptions.length
            && trackFiles.length == trackTypes.length) {
          builder.items = new ArrayList<>(trackFiles.length);
          int length = trackFiles.length;
          for (int i = 0; i < length; i++) {
            // Nothing in this method changes loadState during the loop, so the check can only stop
            // the build if the builder's state is changed elsewhere.
            if (builder.loadState == Playlist.Builder.LoadState.CANCELLED) {
              cancelled = true;
              break;
            }
            String trackFile = trackFiles[i];
            // Enum valueOf throws IllegalArgumentException when a type string is not the exact
            // name of an AudioItem.Type constant, so the types array must hold constant names.
            AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[i]);
            AudioItem.Builder itemBuilder = new AudioItem.Builder();
            itemBuilder.uri = trackFile;
            itemBuilder.title = trackTitles[i];
            itemBuilder.description = trackDescriptions[i];
            itemBuilder.type = trackType;
            AudioItem item = itemBuilder.build();
            builder.items.add(item);
          }
        }
        // The timestamp and the LOADED state are set only when the loop was not cut short by a
        // cancel.
        if (!cancelled) {
          builder.timestamp = System.currentTimeMillis();
          builder.loadState = Playlist.Builder.LoadState.LOADED;
        }

        // Make sure the service gets the same list
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        // The id is the activity's class name, as in expandPlaylist, and both modes come from the
        // saved preferences through the getters.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // refreshPlaylistView right after creates or updates the adapter and handles auto play
        // when the service is already bound.
        playlist = builder.build();

        // Setup the track list
        refreshPlaylistView();
      }
    } else {
      // Saving and loading should be very fast, but if one is happening now we
      // should wait for completion
      if (savedInstanceState == null) {
        // On a fresh launch the flags are computed now; on recreation the restored values are
        // kept. The playlist itself arrives later through PlaylistManagerReceiver, registered in
        // onStart.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
      }
      // Only an expand spins the refresh icon; a running load or save does not.
      if (Audio295839_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    // Makes the volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // The window manager is cast directly; a null display leaves displayRotation at -1.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyThemeColors take the colour from the toolbar theme; onToolbarSwatchReady calls
    // it again with a real text colour.
    applyThemeColors(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    // Reloads the content ad into the same container when the base class signals a delayed ad
    // load.
    super.onDelayedAdLoad();
    AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  private void restoreListPosition() {
    // Return to the same position we were at the last time the activity ran
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // getPreferences is private to this activity, and the position defaults to 0 on a first run;
      // refreshPlaylistView calls this after every adapter update.
      int restoredPosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(restoredPosition);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION (-1) comes back when no item is fully visible, for example an empty list, and
      // is stored as 0 so restoreListPosition gets a valid index.
      if (scrollPosition == RecyclerView.NO_POSITION) {
        scrollPosition = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", scrollPosition);
          if (playlist != null) {
            // The playback state name and current index are written next to the scroll position;
            // nothing in this class reads them back.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously and returns whether the write succeeded; the result is
          // ignored.
          editor.commit();
        }
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // Read on each start, so a preference change made while this activity was stopped takes
    // effect.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the service
    if (!serviceBound && !serviceBinding) {
      // The flag is set before bindService so a second onStart before the callback does not bind
      // twice.
      serviceBinding = true;
      // The service receives this intent's action and PLAYER_TYPE extra only through onBind,
      // because binding does not deliver an intent to onStartCommand.
      Intent startIntent = new Intent("com.priradex.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.priradex.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      // The flag takes bindService's return value, so true means a bind is pending or established
      // and onStop must unbind even when the connection never arrived.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      // These five actions are the service broadcasts AudioServiceReceiver handles; every receiver
      // here is registered with the LocalBroadcastManager, so only broadcasts sent inside this
      // process arrive.
      IntentFilter filter = new IntentFilter("com.priradex.broadcast.STATE_CHANGED");
      filter.addAction("com.priradex.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.priradex.broadcast.POSITION_CHANGED");
      filter.addAction("com.priradex.broadcast.TRACK_CHANGED");
      filter.addAction("com.priradex.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      // Results of SetRingtoneService arrive under these two actions.
      IntentFilter filter = new IntentFilter("com.priradex.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.priradex.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      // The playlist manager's results for this activity: loaded, not loaded, saved, expanded, and
      // error.
      IntentFilter filter = new IntentFilter(
          "com.priradex.Audio295839.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.priradex.Audio295839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.priradex.Audio295839.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.priradex.Audio295839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.priradex.Audio295839.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Binding completes asynchronously, so this call sees whatever audioService the activity still
    // holds (null on a first start); onServiceConnected calls it again once connected.
    updatePlaybackUi();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    // The scroll position is saved on every pause, so returning from another screen restores it.
    super.onPause();
    saveListPosition();

    // Marks that the pause was not part of a configuration-change retain;
    // onRetainCustomNonConfigurationInstance sets it back to true.
    retainingInstance = false;
  }

  @Override
  public void onStop() {
    // Teardown order: save the playlist, cancel the cache sync, unbind both services, unregister
    // the receivers, drop cached views and stop the spinner.
    super.onStop();

    // Save the play list in case we need to restore later
    if (playlistExpandable) {
      // A save is skipped while the manager is already saving or expanding, since an expand writes
      // the file itself.
      if (!Audio295839_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    // Ensure that the cache task has been cancelled
    if (cacheSyncTask != null) {
      // cancel(true) may interrupt the background thread; isCancelled then stops the loops in
      // doInBackground and blocks onPostExecute's redraw.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbind from the service, also while the bind is still pending
    if (serviceBound || serviceBinding) {
      // Unbinding while only a bind request is pending is still required, because bindService
      // registered the connection even if onServiceConnected never ran.
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Nulling seekBar also ends the progressUpdater loop at its next run, and nulling titleView
    // makes setTitleText look the view up again.
    titleView = null;
    seekBar = null;

    // Collapses the spinner and clears any remembered request to show it.
    stopRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // A swatch of -1 means none was found and the controls keep their background; the text colour
    // is applied either way.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    // A textColor of -1 reaches applyThemeColors, which then reads the colour from the toolbar
    // theme instead.
    applyThemeColors(textColor);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Every key written here must match what onCreate reads back.
    super.onSaveInstanceState(outState);

    // The item must be Parcelable to be stored; it is written only when a fetch is in progress,
    // and onCreate reads a missing key back as null.
    if (gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only when the dialog is showing;
    // otherwise the key is not written and onCreate reads back 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    // All track info strings are saved even when null, and come back as null.
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onRestart() {
    // Runs only when coming back from a stop, before onStart binds the services again.
    super.onRestart();

    // Only manager-driven playlists have a status to check; fixed resource lists were already
    // built in onCreate.
    if (playlistExpandable) {
      AdHelper.resume();

      // See what action happened, if any, while we were gone
      PlaylistStatus status = Audio295839_PlaylistManager.getStatus(this);
      // EXPANDED triggers a fresh expand and SAVED a reload that accepts a copy up to a day old;
      // any other status is left alone.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // The flag is set before delegating to the base class.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Start the load of the playlist in the background
   */
  private void loadPlaylist(final long maxAgeInMillis) {
    // Asks the manager service to load the saved JSON playlist; the answer comes back as
    // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver fall back to
    // expandPlaylist.
    Intent loadIntent = new Intent("com.priradex.Audio295839.PlaylistManager.action.LOAD",
        null, this, Audio295839_PlaylistManager.class);
    loadIntent.putExtra(
        "com.priradex.PlaylistManager.extra.FILENAME",
        "Audio295839_playlist.json");
    loadIntent.putExtra(
        "com.priradex.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeInMillis);
    // startService returns at once; loading happens in the manager service.
    startService(loadIntent);
  }

  /**
   * Start the expand of the playlist in the background
   */
  private void expandPlaylist() {
    // Uses the application context, so the intent does not hold on to this activity.
    final Intent expandIntent = new Intent("com.priradex.Audio295839.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio295839_PlaylistManager.class);

    // We need to prepare the playlist
    final Playlist.Builder builder = new Playlist.Builder(this);
    // The seed playlist carries only name, update mode, both modes and id; the manager builds the
    // items from the four resource arrays passed below.
    builder.name = "Audio295839/playlist_1";
    builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    // The seed is handed over through the manager's static current playlist before the intent is
    // sent, and the manager's result comes back the same way.
    Audio295839_PlaylistManager.setCurrentPlaylist(builder.build());

    // Only resource ids are sent, not the arrays; the manager resolves them itself.
    expandIntent.putExtra("com.priradex.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio295839_track_files);
    expandIntent.putExtra("com.priradex.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio295839_track_titles);
    expandIntent.putExtra("com.priradex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio295839_track_descriptions);
    expandIntent.putExtra("com.priradex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio295839_track_types);
    expandIntent.putExtra("com.priradex.PlaylistManager.extra.FILENAME", "Audio295839_playlist.json");
    // Saving after the expand means the next loadPlaylist can find the file; because of it, the
    // PLAYLIST_EXPANDED handler does not call savePlaylist again.
    expandIntent.putExtra("com.priradex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    // The manager answers with PLAYLIST_EXPANDED or with ERROR carrying ERROR_EXPANDING; both stop
    // the spinner started below.
    startService(expandIntent);

    // Start the spinning refresh icon
    startRefreshProgress();
  }

  /**
   * Save the playlist in a background service
   */
  private void savePlaylist() {
    // The playlist travels through the manager's static current playlist; only the file name goes
    // in the intent.
    Intent saveIntent = new Intent("com.priradex.Audio295839.PlaylistManager.action.SAVE",
                                   null, this, Audio295839_PlaylistManager.class);
    saveIntent.putExtra("com.priradex.PlaylistManager.extra.FILENAME", "Audio295839_playlist.json");
    // The activity's playlist, which can be null, replaces whatever the manager held as current.
    Audio295839_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Show the current playlist in the track list and start any pending auto play.
   */
  private void refreshPlaylistView() {
    // Called before onCreate has set up the list, this does nothing.
    if (recyclerView == null) {
      return;
    }
    // The first call creates the adapter with this activity as both the click and the context-menu
    // listener; later calls only swap the playlist in.
    if (recyclerView.getAdapter() == null) {
      final TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist);
      recyclerView.setAdapter(adapter);
    } else {
      TrackListAdapter adapter = ((TrackListAdapter) recyclerView.getAdapter());
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Scrolls back to the position saved in onPause each time the list content is replaced.
    restoreListPosition();

    // Start playing automatically?
    if (playlist != null && audioService != null) {
      // Auto play needs both a playlist and a bound service; otherwise the request waits for
      // onServiceConnected.
      if (autoPlayTrack >= 0) {
        // A specific track is requested
        boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Playback starts only when the service is loading, or is paused on a different list.
        // Example: AutoPlayTrack=2 with the service paused on another activity's list plays track
        // 2; paused on this same list, nothing restarts but the request is still cleared.
        if (audioService.isLoading() || (audioService.isPaused() && !isServicePlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Returning here skips the pendingAutoPlay reset, which is already false.
        if (!pendingAutoPlay) {
          return;
        }
        // A specific track is not requested, but we should auto play anyway
        boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isLoading() || (audioService.isPaused() && !isServicePlaylist)) {
          playTrackAt(0);
        }
      }
      pendingAutoPlay = false;
    }
  }

  /**
   * Get the shuffle mode to use for this activity.
   *
   * @return The shuffle mode to use.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    // The saved preference is used first; the fallback chain below runs only when getPrefs returns
    // null, because readSavedShuffleMode otherwise defaults to SEQUENTIAL.
    Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
    // Fallback order: the activity's playlist, then the service's current mode, then SEQUENTIAL.
    if (shuffleMode == null) {
      if (playlist != null) {
        // Use the same mode as the current playlist
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        // Use the same mode as the currently playing service
        shuffleMode = audioService.getShuffleMode();
      } else {
        // Use sequential mode for a fresh start
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Read the saved shuffle mode for this activity.
   *
   * @return The shuffle mode to use.
   */
  private Playlist.ShuffleMode readSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // Enum valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
      // constant; a missing key yields the SEQUENTIAL name.
      shuffleMode =
          Playlist.ShuffleMode.valueOf(
              prefs.getString("PLAYLIST_MODE",
                  Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return shuffleMode;
  }

  /**
   * Get the repeat mode to use for this activity.
   *
   * @return The repeat mode to use.
   */
  private Playlist.RepeatMode getRepeatMode() {
    // Works like getShuffleMode: the saved REPEAT_MODE wins, and the fallbacks apply only when no
    // preferences object is returned.
    Playlist.RepeatMode repeatMode = readSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        // Use the same mode as the current playlist
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        // Use the same mode as the currently playing service
        repeatMode = audioService.getRepeatMode();
      } else {
        // Use OFF for a fresh start
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Read the saved repeat mode for this activity.
   *
   * @return The repeat mode to use.
   */
  private Playlist.RepeatMode readSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // A missing key yields OFF; an unknown stored name makes valueOf throw.
      repeatMode =
          Playlist.RepeatMode.valueOf(
              prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return repeatMode;
  }

  private SharedPreferences getPrefs() {
    // A named preferences file, separate from the per-activity file that getPreferences returns in
    // saveListPosition; shuffle and repeat modes are stored here.
    return getSharedPreferences("com.priradex.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Set the play list to shuffle or sequential.
   *
   * @param mode    The mode to use.
   * @param message The message to show in a Toast notification.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    // Set playlist shuffle mode if possible
    if (playlist != null) {
      // The activity's list is reshuffled on every switch to SHUFFLE, even when it was already
      // shuffled.
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // The service's playlist is updated separately, since it can be a different object from the
    // activity's.
    Playlist savedPlaylist = null;
    if (audioService != null) {
      savedPlaylist = audioService.getPlaylist();
    }

    // Do we have a play list in the service?
    if (savedPlaylist != null) {
      // The shuffle mode is applied to whatever list the service holds, whether or not it is this
      // activity's.
      savedPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean randomOrderUsed = false;
        // The activity's order is copied when sizes agree or the service list is empty, so both
        // show the same order. Example: an order of 10 entries is copied onto a 10-item service
        // list, while a 12-item service list shuffles itself.
        if (playlist != null && playlist.shuffleOrder != null) {
          if (savedPlaylist.items == null
              || savedPlaylist.items.size() == 0
              || playlist.shuffleOrder.size()
              == savedPlaylist.items.size()) {
            // A new ArrayList is made, so a later reshuffle of one list does not reorder the
            // other.
            savedPlaylist.shuffleOrder =
                new ArrayList<Integer>(playlist.shuffleOrder);
            randomOrderUsed = true;
          }
        }
        // Without a usable copy, the service list gets its own random order.
        if (!randomOrderUsed) {
          savedPlaylist.shuffle();
        }
      }
    }

    // Update the ImageView accordingly
    updateShuffleIndicator(mode);

    // Save the setting
    SharedPreferences prefs = getPrefs();
    // The mode is persisted under PLAYLIST_MODE, the key readSavedShuffleMode reads.
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    // Optionally show the message
    if (message != null) {
      // The options menu passes null and the indicator button passes text, so only the button
      // shows a toast.
      if (message.length() > 0) {
        showToast(message);
      }
    }
  }

  @Override
  public final void onTrackClick(int index) {
    // Negative indexes, such as RecyclerView.NO_POSITION from a row without a position, are
    // ignored.
    if (index < 0) {
      return;
    }
    playTrackAt(index);
    Analytics.trackEvent("Audio", "Play", "Audio295839");
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    // Each menu item's id is the track index and its group id names the action, which is how
    // onContextItemSelected decodes it; an invalid index leaves the menu empty.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Group 6 opens track info and is offered only when the item exists.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, since a device without a phone cannot ring.
      if (ringtoneAllowed && hasPhoneService()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundAllowed) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundAllowed) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // Determine which menu item was selected
    final int itemIndex = menuItem.getItemId();
    // An id of -1 cannot be a track index, so it is handed to the base class.
    if (itemIndex == -1) {
      return super.onContextItemSelected(menuItem);
    }

    // Group ids 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 13 and 19 act on the cache, 14 to
    // 17 control playback, and 18 resets a track's cached size.
    final int type = menuItem.getGroupId();
    switch (type) {
      case 1:
        // Write-settings access is checked first; the storage check follows inside
        // setAsSoundWithPermission. Each allowed flag is checked again because the menu could have
        // been built under different settings.
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(1, itemIndex);
          } else {
            requestWriteSettingsPermission(1, itemIndex);
          }
        }
        break;
      case 2:
        if (notificationSoundAllowed) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(2, itemIndex);
          } else {
            requestWriteSettingsPermission(2, itemIndex);
          }
        }
        break;
      case 3:
        if (alarmSoundAllowed) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(3, itemIndex);
          } else {
            requestWriteSettingsPermission(3, itemIndex);
          }
        }
        break;
      // The share text is built from the selected row, not from the track that is playing.
      case 4: {
        if (shareAllowed) {
          String nowPlaying = "";
          Intent share = null;
          if (playlist != null) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
              nowPlaying = buildNowPlayingText(item);
              // The fallback shares the app name in the listening_to format.
              if (nowPlaying.length() == 0) {
                nowPlaying =
                    getString(R.string.listening_to,
                                      AppUtils.getAppName(Audio295839.this,
                                                                 accentColor));
              }
              share = new Intent(Intent.ACTION_SEND);
              share.setType("text/plain");
              share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
          if (share != null) {
            startActivity(share);
          }
        }
        break;
      }
      case 6:
        // Showing dialog 3 starts the fetch: onPrepareDialog reads gettingTrackInfoItem and picks
        // the matching task.
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemIndex);
          if (item != null) {
            // Go get the track info
            gettingTrackInfoItem = item;
            showDialog(3);
          }
        }
        break;
      case 11: {
        // Cache the track and play it
        if (playlist != null) {
          // Cache and play: the item must be cacheable and not a live stream, since a live stream
          // has no end to download.
          AudioItem item = playlist.getItem(itemIndex);
          if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from ActivityRequestCodes.next(), so
            // Android does not merge it with an earlier PendingIntent built from an equal intent.
            final int requestId = ActivityRequestCodes.next();
            final Playlist currentPlaylist = playlist;
            final String description = item.title;
            // The PLAY intent names the track index, playlist id and manager prefix, so the
            // service can start this list once the download ends.
            final Intent audioIntent =
                new Intent("com.priradex.audio.action.PLAY", null, this, AudioService.class);
            audioIntent.putExtra("com.priradex.extra.TRACK_INDEX", itemIndex);
            audioIntent.putExtra("com.priradex.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              audioIntent.putExtra("com.priradex.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            audioIntent.putExtra("com.priradex.extra.PLAYLIST_MANAGER_PREFIX",
                Audio295839_PlaylistManager.getActionPrefix());
            if (description != null && !description.isEmpty()) {
              audioIntent.putExtra("com.priradex.extra.TITLE", description);
            }
            // A PendingIntent that loads the saved playlist file rides along with the PLAY intent.
            Intent loadIntent =
                Audio295839_PlaylistManager.createLoadIntent(this, "Audio295839_playlist.json");
            audioIntent.putExtra("com.priradex.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, ActivityRequestCodes.next(), loadIntent, 0));
            // The play intent is wrapped so the cache service can fire it later, after the
            // download.
            PendingIntent pendingPlaylistPlayIntent =
                PendingIntent.getService(this, requestId, audioIntent, 0);

            // The null check covers getService returning no PendingIntent; a toast reports the
            // failure.
            if (pendingPlaylistPlayIntent != null) {
              // The AudioCacheService will use the autoplay Intent
              // which starts the AudioService using the playlist.
              if (audioCacheService != null) {
                // A bound cache service is called directly; otherwise a DOWNLOAD intent starts it
                // with the same URI, autoplay flag and PendingIntent.
                audioCacheService.download(
                    item.uri,
                    false,
                    true,
                    pendingPlaylistPlayIntent);
              } else {
                Intent downloadIntent =
                    new Intent(
                        "com.priradex.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                downloadIntent.putExtra("com.priradex.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.priradex.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.priradex.extra.AUTOPLAY_INTENT",
                    pendingPlaylistPlayIntent);
                startService(downloadIntent);
              }
              Analytics.trackEvent("Audio", "Play", "Audio295839");
            } else {
              Toast.makeText(
                  this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case 12: {
        // Cache the track
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemIndex);
          // Cache only: the same cacheable and not-live checks, without autoplay.
          if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            // When the cache service is not bound, a DOWNLOAD intent starts it; when bound, the
            // URI is queued directly.
            if (audioCacheService == null) {
              // AudioCacheService is not running
              Intent downloadIntent = new Intent("com.priradex.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.priradex.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.priradex.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              // AudioCacheService is running
              audioCacheService.enqueueDownload(item.uri);
            }
          }
        }
        break;
      }
      case 13: {
        // Cancel a queued or running download
        if (playlist != null && audioCacheService != null) {
          AudioItem item = playlist.getItem(itemIndex);
          if (item != null) {
            AudioCacheService cacheService = audioCacheService;
            String uri = item.uri;
            // Cancelling needs the loaded cache and a non-empty URI to look up the item's status.
            if (cacheService.cache != null && uri != null && uri.length() > 0) {
              CacheItem.Status status = cacheService.cache.getStatus(uri);
              // Only QUEUED or DOWNLOADING items are cancelled; any other status leaves the
              // request unsent.
              if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                // The cancel goes to FileDownloader, started from the cache service, with the
                // current time and the cache file name so it can find the matching download.
                Intent cancelIntent = new Intent("com.priradex.FileDownloader.action.CANCEL",
                    null, cacheService.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.priradex.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.priradex.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.priradex.extra.AUDIO_CACHE_FILENAME",
                    cacheService.currentFilename);
                cacheService.startService(cancelIntent);
              }
            }
          }
        }
        break;
      }
      // Groups 14 and 15 both play the selected track.
      case 14:
      case 15: {
        playTrackAt(itemIndex);
        Analytics.trackEvent("Audio", "Play", "Audio295839");
        break;
      }
      case 16: {
        // Pause and stop act only when the selected row is the current item of the list the
        // service holds.
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(itemIndex)) {
          // Pause playback
          audioService.startPosition = 0;
          audioService.setRestartOnPlay(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      }
      case 17: {
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(itemIndex)) {
          // Stop playback
          audioService.startPosition = 0;
          audioService.setRestartOnPlay(false);
          Intent stopIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      }
      case 18: {
        // Resets the item's cached size to 0 and redraws the list; when the item is the one
        // playing, playback is also sought back to 0.
        if (audioService != null && playlist != null) {
          // Set item size to zero and change status if necessary
          boolean saveCacheFile = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(itemIndex)) {
            audioService.startPosition = 0;
            audioService.setRestartOnPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
            }
            saveCacheFile = true;
          } else if (audioCacheService != null) {
            // A row other than the current one is reset only in the cache, and only when the cache
            // service is bound.
            audioCacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
            saveCacheFile = true;
          }
          if (saveCacheFile) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19: {
        // Delete the cached track
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemIndex);
          // The cache entry is deleted directly when the cache service is bound, otherwise through
          // a DELETE intent that starts it.
          if (item != null) {
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent("com.priradex.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.priradex.extra.FROM_URI", item.uri);
              startService(deleteIntent);
            } else {
              audioCacheService.deleteItem(item.uri);
            }
          }
        }
        break;
      }
      // Unknown groups go to the base class; every handled group returns true below, even when its
      // checks left nothing to do.
      default:
        return super.onContextItemSelected(menuItem);
    }

    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The menu is inflated from audio_list_options_menu and then trimmed.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Share always shows as a toolbar action with its own icon; when showShareAction is false the
    // item is removed altogether.
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      // Remove the Share action item completely
      menu.removeItem(R.id.share);
    }

    // refreshMenuItem is kept only when a refresh is needed; it must be set before
    // startRefreshProgress so the spinner can attach to it.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spin requested before the menu existed is applied now.
      if (progressWhenReady) {
        startRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The three-argument super call is the base class's own overload and takes the inflater along
    // with the menu.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Radio checks are set each time the menu opens, so they follow mode changes made with the
    // indicator buttons.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Mapping: ONE_TRACK checks the single item, ALL_TRACKS checks all, and anything else
        // checks off.
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  private void stopRefreshProgress() {
    // Collapsing the refresh item's action view ends the spinner.
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Any remembered request to spin is dropped as well.
    progressWhenReady = false;
  }

  private void startRefreshProgress() {
    // With the menu item present the spinner starts now; otherwise the request is remembered for
    // onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Managed dialogs: id 3 is the progress dialog shown while info is fetched, and id 2 shows the
    // result; removeDialog discards one so the next showDialog builds it again.
    Dialog dialog = null;
    switch (id) {
      case 3: {
        // Indeterminate because the tasks report no progress, only a result.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancel the download task
            if (trackInfoTask != null) {
              // Cancelling stops the task and forgets the item, so a later onSaveInstanceState
              // does not report a fetch in progress; with no task recorded, a cancel does nothing
              // further.
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              // Removing dialog 3 makes the next request build a fresh one whose prepare step
              // starts a new fetch.
              removeDialog(3);
            }
          }
        });
        break;
      }
      case 2: {
        // Using the custom layout results in lint errors
        // so we inflate it separately
        final LayoutInflater li = LayoutInflater.from(this);
        // Inflated with a null root and kept in trackInfoView, so onPrepareDialog and
        // onSaveInstanceState can reach its views.
        trackInfoView = li.inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(Audio295839.this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Both the OK button and cancel mark the dialog closed, so it is not restored
                // after recreation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
    // fetch.
    super.onPrepareDialog(id, dialog);
    int visibility;
    switch (id) {
      case 2:
        // Nothing is filled unless showingTrackInfo is set, as showTrackInfo does before showing
        // the dialog.
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
              // An empty title shows the track_has_no_title string instead.
              if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                textView.setText(trackInfoTitle);
              } else {
                textView.setText(getString(R.string.track_has_no_title));
              }
            }

            // Each optional section (artist, album, year, trackInfoShoutcast, description) has a
            // heading, a divider line and a text view that are shown together or hidden together.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // GONE removes an empty section from the layout instead of leaving blank space.
            visibility = View.GONE;
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              visibility = View.VISIBLE;
            }
            if (heading != null) {
              heading.setVisibility(visibility);
            }
            if (line != null) {
              line.setVisibility(visibility);
            }
            if (textView != null) {
              if (visibility == View.VISIBLE) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(visibility);
              } else {
                textView.setVisibility(visibility);
              }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            visibility = View.GONE;
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              visibility = View.VISIBLE;
            }
            if (heading != null) {
              heading.setVisibility(visibility);
            }
            if (line != null) {
              line.setVisibility(visibility);
            }
            if (textView != null) {
              if (visibility == View.VISIBLE) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(visibility);
              } else {
                textView.setVisibility(visibility);
              }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            visibility = View.GONE;
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              visibility = View.VISIBLE;
            }
            if (heading != null) {
              heading.setVisibility(visibility);
            }
            if (line != null) {
              line.setVisibility(visibility);
            }
            if (textView != null) {
              if (visibility == View.VISIBLE) {
                textView.setText(trackInfoYear);
                textView.setVisibility(visibility);
              } else {
                textView.setVisibility(visibility);
              }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            visibility = View.GONE;
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              visibility = View.VISIBLE;
            }
            if (heading != null) {
              heading.setVisibility(visibility);
            }
            if (line != null) {
              line.setVisibility(visibility);
            }
            if (textView != null) {
              if (visibility == View.VISIBLE) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(visibility);
              } else {
                textView.setVisibility(visibility);
              }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            visibility = View.GONE;
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              visibility = View.VISIBLE;
            }
            if (heading != null) {
              heading.setVisibility(visibility);
            }
            if (line != null) {
              line.setVisibility(visibility);
            }
            if (textView != null) {
              if (visibility == View.VISIBLE) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(visibility);
                // The scroll position is restored only when the description section is shown.
                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                  // scrollTo is posted so it runs after the dialog is laid out; it restores the
                  // offset saved in onSaveInstanceState, which showTrackInfo sets to 0 for a new
                  // dialog.
                  scroll.post(new Runnable() {
                    @Override
                    public void run() {
                      scroll.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              } else {
                textView.setVisibility(visibility);
              }
            }
          }
        }
        break;
      case 3: {
        // One of three fetches is chosen: a live stream reads its page through HtmlTrackInfoTask,
        // an asset goes through AssetTrackInfoTask, and any other item through UrlTrackInfoTask;
        // every result ends in showTrackInfo.
        final AudioItem item = gettingTrackInfoItem;
        if (item != null) {
          // The item's type must be set here, since isLiveStream is called on it.
          if (item.type.isLiveStream()) {
            // Example: stream X gave no info once, so lastBadHtml = X and asking again for X shows
            // empty info at once; a different stream Y is fetched.
            if (isDifferentFromLastBad(item.uri)) {
              // Go get the html track info
              gettingTrackInfoItem = item;
              // The owner receives the task's result; both outcomes end in showTrackInfo, which
              // removes dialog 3.
              TrackInfoTaskOwner owner = new TrackInfoTaskOwner() {
                @Override
                public void onTrackInfoReady(TrackInfo trackInfo) {
                  showTrackInfo(item, trackInfo);
                }

                @Override
                public void onTrackNotFound() {
                  // Remember the stream so the page is not requested again
                  lastBadHtml = item.uri;
                  // TrackInfo.empty() is compared by identity in showTrackInfo, so the same shared
                  // empty value must be passed.
                  showTrackInfo(item, TrackInfo.empty());
                }
              };
              // The task is stored before execute so a cancel of dialog 3 can stop it.
              HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(owner);
              trackInfoTask = htmlTask;
              htmlTask.execute(new String[]{item.uri});
              return;
            }
            // A repeated failure, or a null URI, skips the network and shows the title and
            // description alone.
            showTrackInfo(item, TrackInfo.empty());
            return;
          }

          // Retrieve track info from the file itself
          gettingTrackInfoItem = item;
          // This owner does not record failures, so a failed file or URL lookup is tried again
          // next time.
          TrackInfoTaskOwner owner = new TrackInfoTaskOwner() {
            @Override
            public void onTrackInfoReady(TrackInfo trackInfo) {
              showTrackInfo(item, trackInfo);
            }

            @Override
            public void onTrackNotFound() {
              showTrackInfo(item, TrackInfo.empty());
            }
          };
          // An asset is read through a file descriptor from the AssetManager rather than through a
          // URL.
          if (item.isAsset()) {
            // Extract track info from the bundled asset
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(owner);
            trackInfoTask = assetTask;
            try {
              String assetName = item.uri;
              String assetFolder = playlist.folder;
              // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty folder
              // uses the URI alone.
              String assetPath = assetFolder != null && !"".equals(assetFolder)
                  ? assetFolder + "/" + assetName : assetName;
              // openFd throws IOException when the asset cannot be opened as a descriptor, which
              // leads to the catch below.
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
              return;
            } catch (IOException e) {
              // On failure the request is cleared so no fetch looks pending, and the dialog is
              // dismissed with an error toast.
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (handler != null) {
                // The removal is posted so it runs after showDialog(3) has finished showing the
                // dialog being prepared.
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    Toast.makeText(Audio295839.this,
                        getString(R.string.error_could_not_access_track, item.uri),
                        Toast.LENGTH_LONG).show();
                  }
                });
              }
              return;
            }
          }
          // Retrieve track info from the URL
          UrlTrackInfoTask urlTask = new UrlTrackInfoTask(owner);
          // Any remaining item is treated as a URL to read tags from.
          trackInfoTask = urlTask;
          urlTask.execute(new String[]{item.uri});
          return;
        }
        // A null item cannot be fetched, so the progress dialog is removed and an error shown.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
              Toast.makeText(Audio295839.this, R.string.error_could_not_access_track_info,
                  Toast.LENGTH_LONG).show();
            }
          });
        }
        break;
      }
    }
  }

  private boolean isDifferentFromLastBad(String url) {
    // A null URL counts as not different, so a null stream never starts an HTML fetch.
    boolean isDifferent = false;
    if (url != null) {
      // Only a failure on this exact URL blocks a new fetch.
      if (!url.equals(lastBadHtml)) {
        isDifferent = true;
      }
    }
    return isDifferent;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returning true marks an item handled; the shuffle cases and repeat cases without a playlist
    // break out to super instead.
    final int id = item.getItemId();
    switch (id) {
      case R.id.refresh: {
        // The scroll position is saved first, since the expanded list replaces the adapter's
        // contents and refreshPlaylistView then restores it.
        saveListPosition();
        expandPlaylist();
        Analytics.trackEvent("Audio", "Refresh", "Audio295839");
        return true;
      }
      case R.id.share: {
        // Share text comes from the service's current track when it has one, else from this list's
        // current item, else the app name.
        String listeningTo = "";
        if (audioService != null && audioService.hasTrack()) {
          // The no_track placeholder title is never shared.
          String description = audioService.getTrackTitle();
          if (description != null
              && description.length() > 0
              && !description.equals(getString(R.string.no_track))) {
            listeningTo = getString(R.string.listening_to, description);
          }
          AudioItem track = audioService.getCurrentItem();
          // When the item reports an artist, its URI is appended to the text.
          if (track != null && track.hasArtist()) {
            if (listeningTo.length() > 0) {
              listeningTo += " ";
            }
            listeningTo += track.uri;
          }
        } else if (playlist != null) {
          // An index of -1 means no current item, so the text stays empty and the app-name
          // fallback applies.
          if (playlist.getCurrentIndex() != -1) {
            listeningTo = buildNowPlayingText(playlist.getCurrentItem());
          }
        }
        // Example: no service track and a playlist with no current item give the listening_to text
        // with the app name.
        if (listeningTo.length() == 0) {
          listeningTo =
              getString(R.string.listening_to,
                                AppUtils.getAppName(Audio295839.this, accentColor));
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, listeningTo);
        startActivity(share);
        return true;
      }
      // This item only reports that there is no current track.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        return true;
      // The shuffle items break to super after changing the mode, so the base class also sees
      // them.
      case R.id.shuffle_mode_off: {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.repeat_mode_off: {
        // Repeat changes need a playlist; without one the item falls through to super.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          return true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          return true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          return true;
        }
        break;
      }
      // Stop needs only a bound service, regardless of which list it is playing.
      case R.id.stop:
        if (audioService != null) {
          // Stop playback
          Intent stopIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
        }
        return true;
      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onDestroy() {
    // The fetch is cancelled so its callback does not post to a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;

    // Dropping the service reference last lets the base class's teardown run without it.
    audioService = null;
    super.onDestroy();
  }

  /**
   * Set the repeat mode.
   *
   * @param mode The mode to use.
   * @param message  The message to show in a Toast notification.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    // The mode goes to the service, to the activity's list, to the indicator and into REPEAT_MODE,
    // so every reader agrees.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    // Update the ImageView accordingly
    updateRepeatIndicator(mode);

    // Save the setting
    SharedPreferences prefs = getPrefs();
    // Persisted under REPEAT_MODE, the key readSavedRepeatMode reads.
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    // Optionally show the message
    if (message != null) {
      if (message.length() > 0) {
        showToast(message);
      }
    }
  }

  /**
   * Update the repeat indicator based on the repeat mode setting.
   *
   * @param repeatMode The mode currently in use.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    // Icon shape tells ONE_TRACK from the other modes, and colour tells OFF (secondary) from
    // ONE_TRACK and ALL_TRACKS (primary).
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable
                                                                      .ic_repeat_black_24dp));
          color = secondaryColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable
                                                                      .ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable
                                                                      .ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable
                                                                      .ic_repeat_black_24dp));
          view.setColorFilter(
              secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(
          color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Update the shuffle indicator based on the shuffle mode setting.
   *
   * @param shuffleMode The mode currently in use.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    // SEQUENTIAL shows the plain shuffle icon in the secondary colour; SHUFFLE keeps whatever
    // drawable the button already has and turns it primary.
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      // A null shuffleMode would throw NullPointerException in this switch; getShuffleMode always
      // supplies a value.
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    // Each branch compares the clicked view's id; views with other ids do nothing.
    int id = view.getId();
    // Determine which view was clicked
    if (id == R.id.play) {
      // Play hands this list to the service and starts at the list's current index, or 0 when
      // there is no list; pause and stop only need a bound service.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        // The index can be -1 when the list has no current item, and it is sent as is.
        int index = 0;
        if (playlist != null) {
          index = playlist.getCurrentIndex();
        }
        playIntent.putExtra("com.priradex.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.priradex.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        Analytics.trackEvent("Audio", "Play", "Audio295839");
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass());
        startService(pauseIntent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (id == R.id.prev) {
      // If the service is playing our playlist, then start a previous track Intent.
      boolean isCurrentPlaying = isCurrentPlaylistPlaying();
      // When the service plays this list, prev and next go to the service; otherwise only the
      // activity's selection moves, and the list is redrawn to show it.
      if (isCurrentPlaying) {
        Intent playIntent = new Intent(audioService.getPreviousAction(),
            null, this, audioService.getClass());
        startService(playIntent);
      } else {
        // Without a service on this list, moving the selection starts nothing; Play then starts
        // from the new current index.
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      // If the service is playing our playlist, then start a next track Intent.
      boolean isCurrentPlaying = isCurrentPlaylistPlaying();
      // Next uses AdvanceMode.MANUAL, the mode for a user-requested skip.
      if (isCurrentPlaying) {
        Intent playIntent = new Intent(audioService.getNextAction(),
            null, this, audioService.getClass());
        startService(playIntent);
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }

    } else if (id == R.id.indicator_shuffle) {
      // Show the shuffle indicator for the up-coming mode
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
      // mode.
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Show the repeat indicator for the up-coming mode
      Playlist.RepeatMode repeatMode = getRepeatMode();
      // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each new
      // mode.
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Builds text suitable for sending to a social network.
   *
   * @param item The item to use.
   * @return The text.
   */
  private String buildNowPlayingText(AudioItem item) {
    // Format: title, then album, artist and year in parentheses, joined by ", " and only those
    // present. Example: title "Song", album "A", artist "B" gives "Song (A, B)"; only artist "B"
    // gives "Song (B)".
    String output = "";
    // full description with album, artist and year
    if (item != null) {
      String trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        // Null and empty strings both count as missing.
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // With none of the three present, the title stands alone without parentheses.
        if (hasAlbum || hasArtist || hasYear) {
          output = trackTitle + " (";
          if (hasAlbum) {
            output += album;
            if (hasArtist) {
              output += ", " + artist;
            }
            if (hasYear) {
              output += ", " + year;
            }
          } else if (hasArtist) {
            output += artist;
            if (hasYear) {
              output += ", " + year;
            }
          } else if (hasYear) {
            output += year;
          }
          output += ")";
        } else {
          output = trackTitle;
        }
        // hasArtist is checked on the item itself, apart from the artist string, and appends the
        // item's URI after a space.
        if (item.hasArtist()) {
          if (output.length() > 0) {
            output += " ";
          }
          output += item.uri;
        }
      } else {
        // Without a title the URI is used; with neither, output stays empty.
        String uri = item.uri;
        if (uri != null) {
          if (uri.length() > 0) {
            output = item.uri;
          }
        }
      }
    }

    // The result always goes through the listening_to format, so it is never empty even when
    // output is.
    return getString(R.string.listening_to, output);
  }

  // The track-info listeners and tasks beside this class call these three.
  void clearTrackInfoRequest() {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
  }

  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  void removeTrackInfoDialog() {
    // After removal the next showDialog(2) rebuilds the dialog through onCreateDialog with a fresh
    // trackInfoView.
    removeDialog(2);
  }

  void showTrackInfo(final AudioItem track, final TrackInfo trackInfo) {
    // The request is cleared at once; the view changes are posted to the main thread, so task
    // callbacks may call this from any thread.
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null) {
      // With no handler nothing is shown, but the request above is already cleared.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

            // Empty info is detected by identity with the shared TrackInfo.empty(); in that case
            // the dialog shows only the title and description.
            if (trackInfo == null || trackInfo == TrackInfo.empty()) {
              trackInfoTitle = track.title;
              trackInfoShoutcast = "";
            } else {
              // line.separator is read from the system properties; lines below are joined with it.
              String crLf = System.getProperty("line.separator");
              trackInfoTitle = track.title;
              // Example: title "Live" and server name "Radio One" give "Live", a blank line, then
              // "Radio One".
              if (trackInfo.getServerName().length() > 0) {
                trackInfoTitle += crLf + crLf + trackInfo.getServerName();
              }
              // Five lines: online or offline from streamStatus (non-zero means online), current
              // and unique listeners, peak, maximum, and bitrate.
              trackInfoShoutcast =
                  getString(
                  trackInfo.streamStatus != 0 ? R.string.metadata_status_online
                      : R.string.metadata_status_offline) + crLf +
                  getString(
                      R.string.metadata_current_listeners,
                      trackInfo.currentListeners, trackInfo.uniqueListeners) + crLf +
                  getString(
                      R.string.metadata_peak_listeners,
                      trackInfo.peakListeners) + crLf +
                  getString(
                      R.string.metadata_max_listeners,
                      trackInfo.maxListeners) + crLf +
                  getString(R.string.metadata_bitrate, trackInfo.bitrate);
            }

          // Artist, album and year are cleared because no fetch result fills them here, which
          // hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = track.description;

          // A new dialog starts at the top, and showingTrackInfo must be true before showDialog so
          // onPrepareDialog fills it.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
        }
      });
    }
  }

  /**
   * Plays a track in the listing.
   *
   * @param index The 0-based track index in the playlist.
   */
  private void playTrackAt(int index) {
    // The current index is set before the service gets the list, so the service and the list row
    // indicators agree on the track.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    // The adapter confirms the index names a real row; a null item starts nothing.
    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    AudioItem currentItem = null;
    if (adapter != null) {
      currentItem = adapter.getItem(index);
    }
    // A bound service gets this list and a PLAY intent naming the index, starting from position 0.
    if (currentItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      // Start playing at position #0
      audioService.startPosition = 0;
      audioService.setRestartOnPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(),
                                     null, this, audioService.getClass());
      // The PLAY intent goes through startService, so the service receives it in onStartCommand.
      playIntent.putExtra("com.priradex.extra.TRACK_INDEX", index);
      startService(playIntent);

      // Carefully manage the UI
      titleView = null;

      // Ensure there is a service binding available
      if (!serviceBound) {
        // When not bound, the same intent is used to bind and the method returns;
        // onServiceConnected then updates the UI.
        serviceBinding = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      // Runs only when already bound.
      updatePlaybackUi();
    }
  }

  /**
   * Start blinking the current time string.
   */
  private void startBlinking() {
    // The running flag stops a second post while blinking is already active; the first toggle
    // happens after intervalMillis.
    if (blinkHandler != null) {
      BlinkHandler blinker = blinkHandler;
      // Checking and setting running happen together on the main thread.
      if (!blinker.running) {
        blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
        blinker.running = true;
      }
    }
  }

  /**
   * Stop blinking the current time string.
   */
  private void stopBlinking() {
    if (blinkHandler != null) {
      // Without the view nothing is reset, so blinking may continue until a later call.
      if (currentTimeView != null) {
        blinkHandler.reset();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Reset the seek bar and the current time to the start.
   */
  private void resetProgress() {
    // The seek bar is looked up again when onStop cleared it.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Update the UI to reflect the playback state of the AudioService.
   */
  private void updatePlaybackUi() {
    // The seek bar is looked up again on every call, so this works after onStop nulled it; without
    // a seek bar nothing is updated.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Ensure the player is still there
      if (audioService != null) {
        // If the current activity playlist is playing, update the UI
        if (isCurrentPlaylistPlaying()) {
          // Ensure that we are allowed to update the seek bar
          seekBar.setEnabled(true);
          // The seek bar's range is the track duration in the service's units, and position values
          // share that scale.
          if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // Initialize the title
            if (titleView == null || statusText == null
                || statusText.equals(getString(R.string.no_track))) {
              // The service's title is used only when no title view is known yet, no status
              // exists, or the status is the no_track placeholder, so a broadcast title is not
              // overwritten.
              setTitleText(audioService.getTrackTitle());
            }

            // Initialize the current progress
            int position = audioService.getPosition();
            String positionText;
            // -1 means the service has no position, shown as 0 and 0:00.
            if (position == -1) {
              seekBar.setProgress(0);
              positionText = "0:00";
            } else {
              seekBar.setProgress(position);
              positionText = TimeFormatter.format(position);
            }
            setCurrentTimeText(positionText);

            // Initialize the maximum amount of time to play this track
            String durationText;
            int duration = audioService.getDuration();
            // -1 means no known duration and is shown as 0:00.
            if (duration == -1) {
              durationText = "0:00";
            } else {
              durationText = TimeFormatter.format(duration);
            }
            setTotalTimeText(durationText);

            // The progress loop starts one second later and keeps itself going while playing.
            if (audioService.isPlaying()) {
              // Start updating the progress bar
              seekBar.postDelayed(progressUpdater, 1000);
            }
          } else {
            seekBar.setProgress(0);
          }

          // Update the progress bar when it moves
          seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              // Update the text label and seek when user drags the seek handle
              if (fromUser) {
                // Only user drags reach here, so the updates made by progressUpdater and
                // broadcasts do not seek; seeking happens only when the service is playing this
                // list, but the label follows the drag either way.
                if (audioService != null) {
                  if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(progress);
                  }
                  setCurrentTimeText(TimeFormatter.format(progress));
                }
              }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
              // Intentionally empty
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
              // Intentionally empty
            }
          });

          // Play and pause buttons follow the service's playing state.
          updatePlayPauseButtons(audioService.isPlaying());
        } else {
          // We are not playing our list or there is no list
          updateForNoPlaylist();
        }
      } else {
        // There is no audio service
        updateForNoPlaylist();
      }
    }
  }

  /**
   * Expects seekBar and recyclerView to be set; updatePlaybackUi calls it only after finding the
   * seek bar.
   */
  private void updateForNoPlaylist() {
    // Ensure that we are not allowed to update the seek bar
    seekBar.setEnabled(false);
    seekBar.setProgress(0);
    updatePlayPauseButtons(false);
    setCurrentTimeText("0:00");
    setTotalTimeText("0:00");
    setTitleText(getString(R.string.no_track));
    stopBlinking();
    // The list is redrawn so no row keeps a playing indicator.
    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Update the play and pause buttons
   *
   * @param isPlaying boolean indicating if the media player is playing or paused.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    // Update the play and pause buttons
    isPlaying = isPlaying && isCurrentPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    // Exactly one of the two buttons is visible when both exist; pause shows only when playing and
    // the service holds this list.
    if (playButton != null) {
      if (!isPlaying) {
        playButton.setVisibility(View.VISIBLE);
      } else {
        playButton.setVisibility(View.GONE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Check that the play list that is selected by the activity is the same as what is playing.
   *
   * @return true if the activity is currently playing the play list, false otherwise.
   */
  private boolean isCurrentPlaylistPlaying() {
    // True whenever the service holds a list that isSameAs this one, whether it is playing, paused
    // or stopped.
    boolean isCurrentPlaying = false;
    if (audioService != null) {
      Playlist currentPlaying = audioService.getPlaylist();
      // A null activity playlist gives false.
      isCurrentPlaying = ((playlist != null) && (playlist.isSameAs(currentPlaying)));
    }
    return isCurrentPlaying;
  }

  /**
   * Check whether a cached file is present on external storage.
   *
   * @param fileName The cache file name of the item.
   */
  private boolean isCacheFileAvailable(String fileName) {
    // False when the cache service is not bound or the name is empty; otherwise the file system
    // decides.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getItemPath(fileName)).exists();
  }

  /**
   * Update the name of the track currently playing.
   *
   * @param description The current item being played.
   */
  private void setTitleText(final String description) {
    // statusText is updated even without a view, so onSaveInstanceState keeps the latest title.
    statusText = description;

    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(description);
    }
  }

  /**
   * Update the track time of the track currently playing.
   *
   * @param time The current play time.
   */
  private void setCurrentTimeText(String time) {
    // Looked up once and cached until the activity is recreated.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Update the maximum time the track can play for.
   *
   * @param time The maximum play time.
   */
  private void setTotalTimeText(String time) {
    // Looked up once and cached like currentTimeView.
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Set the specified item as the default ringtone, notification sound, or alarm sound.
   *
   * @param index The 0-based index in the playlist.
   * @param ringtoneType   The type of default sound to set.
   */
  private void setAsSound(int index, int ringtoneType) {
    // Check if external storage is mounted
    if (isExternalStorageMounted()) {
      // Checks in order: storage mounted, a playlist, a valid index, not a live stream, and a
      // phone for ringtones; each failure shows its own toast.
      if (playlist == null) {
        // There is no activity playlist
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else {
        // Start a service to set the default sound
        AudioItem item = null;
        // An invalid index leaves item null and shows the could-not-get-item toast.
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          // A live stream cannot become a stored sound; the toast names the sound type.
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else {
            // Check if this item can be set as a ringtone
            if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
              return;
            }

            // SetRingtoneService does the work from the item, the list's folder and the ringtone
            // type; its result is broadcast to SetRingtoneReceiver.
            final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.priradex.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra("com.priradex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("com.priradex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(ringtoneIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private static boolean isExternalStorageMounted() {
    // A read-only mount counts as not mounted here, while CacheSyncTask accepts read-only storage.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private String getSoundTypeName(int type) {
    // The type must be one of the three RingtoneManager constants that setAsSound receives.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        // Any other type throws IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Returns true if the device has a phone, otherwise returns false.
   */
  private boolean hasPhoneService() {
    // A missing TelephonyManager counts as a phone; a device reporting PHONE_TYPE_NONE has no
    // telephony, so ringtones are refused.
    boolean hasPhoneService = false;
    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (manager == null) {
      // Assume mobile device
      hasPhoneService = true;
    } else {
      hasPhoneService = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasPhoneService;
  }

  /**
   * Check to see if the service has been paused or stopped.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // Verify that the current playing item is being played
      if (!isCurrentPlaylistPlaying()) {
        // This check runs before the action is read, covering all five actions.
        return;
      }

      if ("com.priradex.broadcast.STATE_CHANGED".equals(action)) {
        // Get the new state
        String stateName = intent.getStringExtra("com.priradex.extra.STATE");
        // Enum valueOf throws NullPointerException when the STATE extra is missing and
        // IllegalArgumentException for an unknown name.
        switch (AudioService.State.valueOf(stateName)) {
          // Preparing shows the new title and the pause button, and resets progress to 0:00 before
          // playback begins.
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getTrackTitle());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Stopped resets progress and clears the title unless it already shows the no_track
          // placeholder.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track))) {
                setTitleText(""); // Remove text
              }
            }
            break;
          // Playing refreshes the whole player UI, which also restarts the progress loop.
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // Paused shows the play button and starts blinking the time.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }

        // Redraw the list to show the correct indicator UI status
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Every state change redraws the list so its row indicators match the new state.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.priradex.broadcast.POSITION_CHANGED".equals(action)) {
        // Update progress bar
        if (seekBar != null) {
          // A missing position extra is read as 0.
          int position = intent.getIntExtra("com.priradex.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.priradex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // A null or empty text shows no_track; while stopped, a real text is blanked unless the
        // title is already the placeholder, matching the Stopped branch.
        String description = intent.getStringExtra("com.priradex.extra.NOW_PLAYING_TEXT");
        String nowPlayingText;
        if (description != null) {
          if (description.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          } else {
            nowPlayingText = description;
            if (audioService != null) {
              if (audioService.getPlaybackState() == AudioService.State.Stopped) {
                if (statusText != null) {
                  if (!statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = ""; // Remove text
                  }
                }
              }
            }
          }
        } else {
          nowPlayingText = getString(R.string.no_track);
        }
        setTitleText(nowPlayingText);
      } else if (!"com.priradex.broadcast.TRACK_CHANGED".equals(action)
          && "com.priradex.broadcast.ERROR".equals(action)) {
        // TRACK_CHANGED produces no update; ERROR shows its message in the title when present.
        String errorMessage = intent.getStringExtra("com.priradex.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTitleText(errorMessage);
        }
      }
    }
  }

  /**
   * Receiver for cache service status.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Check to see if the playlist manager has output status
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.priradex.Audio295839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the list is replaced: true when a service exists and holds no list or
        // one that isSameAs the old list; false means another list is playing and is left alone.
        final boolean playlistInService =
            !(audioService == null
                || (audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSameAs(playlist)));

        // Save any playlist settings the activity was using
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        // Modes are read before the swap, so the getters' fallback sees the old list; the loaded
        // list then takes them over.
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Use the playlist created by the playlist manager itself
        Playlist loadedPlaylist = Audio295839_PlaylistManager.getCurrentPlaylist();
        // The result comes through the manager's static current playlist; a null result leaves the
        // old list in place.
        if (loadedPlaylist != null) {
          // Every reference the activity holds moves to the loaded list from here on.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Update the play list as required
          savePlayListToService(playlist);

          // Update the activity list view
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Save the play list in case we need to restore it later
          savePlaylist();

          // Force the service play list to be in sync
          if (playlistInService) {
            // A service on this list, or with none, gets the new list and restarts from position
            // 0.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          // Carefully manage the UI
          updatePlaybackUi();

          // Restores the blinking when the service is paused on this list.
          if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
              if (audioService.getPlaybackState() == AudioService.State.Paused) {
                startBlinking();
              }
            }
          }
        }
      } else if ("com.priradex.Audio295839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Start expanding the playlist
        expandPlaylist();
      } else if ("com.priradex.Audio295839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        final boolean playlistInService =
            !(audioService == null
                || (audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSameAs(playlist)));

        // Save any playlist settings the activity was using
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Use the playlist created by the playlist manager itself
        Playlist expandedPlaylist = Audio295839_PlaylistManager.getCurrentPlaylist();
        // Same steps as the loaded case, without savePlaylist, because the expand already saved
        // the file.
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Update the play list as required
          savePlayListToService(playlist);

          // Update the activity list view
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Force the service play list to be in sync
          if (playlistInService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // Cancel the spinning refresh icon
        stopRefreshProgress();
      } else if (!"com.priradex.Audio295839.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.priradex.Audio295839.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING stops the spinner; PLAYLIST_SAVED needs no action.
        final String statusCode = intent.getStringExtra("com.priradex.PlaylistManager.extra.STATUS");
        if (statusCode != null) {
          // Enum valueOf throws IllegalArgumentException when the status string is not a
          // PlaylistStatus name.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Check to see if the ringtone tasks are done.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * The onReceive body is empty, so ringtone results change nothing on screen.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reuses one Toast so quick taps replace its text instead of queueing several toasts.
   */
  private void showToast(String message) {
    if (message != null) {
      if (message.length() > 0) {
        // Created once with empty text; setText fills it on each call.
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  /**
   * -1 takes the colour from the toolbar theme; when no toolbar theme resolves, primaryColor keeps
   * its previous value, the translucent white at first.
   */
  private void applyThemeColors(int themeColor) {
    // Secondary is a blend of the toolbar style and the primary colour, used for the shuffle and
    // repeat indicators.
    if (themeColor == -1) {
      int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        themeColor = ThemeUtils.getColorFromStyle(ThemeUtils.getThemeStyle(this, toolbarTheme));
        primaryColor = themeColor;
      }
    } else {
      primaryColor = themeColor;
    }

    // Without a toolbar theme, secondary equals primary.
    secondaryColor = primaryColor;
    int toolbarTheme = ThemeUtils.resolveThemeResource(this,
        R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      // ThemeUtils.blendColors gets the theme style and the primary colour.
      secondaryColor = ThemeUtils.blendColors(ThemeUtils.getThemeStyle(this, toolbarTheme), primaryColor);
    }

    // SRC_IN keeps each icon's shape and paints it in the given colour; text views take the colour
    // directly.
    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(primaryColor);
    }
    view = (ImageView) findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    // Indicators start in the secondary colour until updateShuffleIndicator and
    // updateRepeatIndicator recolour them for the active modes.
    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(primaryColor);
    }
  }

  /**
   * Callers pass the activity's own list; this brings the service onto it while keeping the
   * service's current track and playback state.
   */
  private void savePlayListToService(Playlist playlist) {
    // Force the service play list to be in sync
    if (audioService != null && playlist != null) {
      // A service without a list skips the matching and just receives this one below.
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        boolean playlistsEqual = true;
        // The same instance needs no comparison; otherwise the fields are compared one by one with
        // ObjectUtils.areEqual.
        if (this.playlist != servicePlaylist) {
          if (this.playlist != null) {
            Playlist otherPlaylist = this.playlist;
            if (!ObjectUtils.areEqual(servicePlaylist.name, otherPlaylist.name)
                || !ObjectUtils.areEqual(servicePlaylist.id, otherPlaylist.id)
                || !ObjectUtils.areEqual(servicePlaylist.updateMode, otherPlaylist.updateMode)
                || !ObjectUtils.areEqual(servicePlaylist.folder, otherPlaylist.folder)
                || !ObjectUtils.areEqual(servicePlaylist.shuffleMode, otherPlaylist.shuffleMode)
                || !ObjectUtils.areEqual(servicePlaylist.timestamp, otherPlaylist.timestamp)
                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, otherPlaylist.repeatMode)
                || !ObjectUtils.areEqual(servicePlaylist.version, otherPlaylist.version)
                || !ObjectUtils.areEqual(servicePlaylist.items, otherPlaylist.items)
                || !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, otherPlaylist.shuffleOrder)) {
              playlistsEqual = false;
            }
          } else {
            playlistsEqual = false;
          }
        }

        // When the lists differ, the service's current track is located in the new list.
        if (!playlistsEqual) {
          // Only continue if the play list is the same one as the service's
          if (!servicePlaylist.isSameAs(playlist)) {
            // A different list leaves the service untouched, so playback elsewhere is not taken
            // over.
            return;
          }
          // Find the current item in the "new" playlist
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is kept when it still points at the playing track. Example: index
          // 3 holds X and X is playing, so 3 is used; otherwise the new list is searched.
          if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
              audioService.getCurrentItem())) {
            index = -1;
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              if (playlist.items != null) {
                // First search: an item equal to the playing one.
                for (int i = 0, size = playlist.items.size(); i < size; ++i) {
                  if (currentItem.equals(playlist.items.get(i))) {
                    index = i;
                    break;
                  }
                }
              }
              // Second search: a URI match ignoring case, so "A.MP3" matches "a.mp3".
              if (index == -1) {
                String trackUri = currentItem.uri;
                if (playlist.items != null && trackUri != null) {
                  for (int i = 0, size = playlist.items.size(); i < size; ++i) {
                    // The first match wins, and items with a null URI never match.
                    if (trackUri.equalsIgnoreCase(playlist.items.get(i).uri)) {
                      index = i;
                      break;
                    }
                  }
                }
              }
            }
          }
          // An index left at -1 does not change the current index.
          if (playlist.isValidIndex(index)) {
            // We found the current item
            playlist.setCurrentIndex(index);
          }
        }

        // Now save the current play list state
        playlist.playbackState = audioService.getPlaybackState();
      }
      // The service always gets the list here, starting from position 0.
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Encapsulates cache synchronization tasks performed
   * on the activity's currently selected Playlist.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * The activity that owns this task.
     */
    Audio295839 activity;

    /**
     * Reconciles the cache service's records for this playlist with files on storage and with
     * playback; it returns whether anything changed, so onPostExecute redraws only then.
     */
    @Override
    protected Object doInBackground(Object[] params) {
      // Runs on a background thread and reads the activity's fields directly, so the playlist can
      // be replaced while the loop runs.
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.audioCacheService != null) {
        // A read-only mount still counts as available, because only the presence of files is
        // checked.
        String externalStorageState = Environment.getExternalStorageState();
        final boolean externalStorageAvailable =
            Environment.MEDIA_MOUNTED.equals(externalStorageState)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
        // The network check gates only the re-queueing of QUEUED items.
        final boolean networkAllowed = NetworkUtils.isNetworkAllowed();
        if (activity.audioService != null) {
          // With a service, the playing item's status is updated as well; without one only file
          // presence is checked.
          final boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // AudioItem.empty() stands for the current item when the service plays another list;
          // with a null URI it can never match a row.
          AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          // We process the tracks in order
          int count = activity.playlist.size();
          // isCancelled is checked on each pass, so cancel in onStop ends the loop early.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              boolean isCurrentItem;
              // Names are compared after AudioItem.normalizeName, ignoring case.
              if (currentItem != null && item.uri != null && currentItem.uri != null) {
                isCurrentItem = AudioItem.normalizeName(item.uri)
                    .equalsIgnoreCase(AudioItem.normalizeName(currentItem.uri));
              } else {
                isCurrentItem = false;
              }
              // Untracked items are skipped for the cache checks but can still take a play status
              // below.
              if (activity.audioCacheService.isItemTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A ready item whose file is missing is marked not ready; a DOWNLOADED item that
                // is not ready becomes ready when its file exists and NONE when it does not.
                if (cacheItem.ready) {
                  // Is the file missing?
                  if (!(externalStorageAvailable && activity.isCacheFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setItemReady(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  // Is the file there?
                  if (externalStorageAvailable && activity.isCacheFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemReady(uri, true);
                  } else {
                    // Assume the item was deleted, so nothing is cached
                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                  }
                  changed = true;
                }

                // QUEUED items are queued again when the network allows and the item is cacheable
                // and not live; a PLAYING or STREAMING status on any row that is not playing
                // becomes STOPPED.
                CacheItem.Status status = cacheItem.status;
                if (networkAllowed && status == CacheItem.Status.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.enqueueDownload(item.uri);
                  }
                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                    && (!isServicePlaylist || !isCurrentItem)) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // The playing row takes its status from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused, and unchanged in any other state.
              if (isServicePlaylist && isCurrentItem) {
                CacheItem.Status playStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    playStatus = CacheItem.Status.STREAMING;
                  } else {
                    playStatus = CacheItem.Status.PLAYING;
                  }
                } else {
                  // The continue skips the status write when the service is neither playing nor
                  // paused.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  playStatus = CacheItem.Status.PAUSED;
                }
                activity.audioCacheService.setItemStatus(uri, playStatus);
                changed = true;
              }
            }
          }
        } else {
          // We process the tracks in order
          int count = activity.playlist.size();
          // Without a service only the two file checks run.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              if (activity.audioCacheService.isItemTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A ready item with its file present is skipped; otherwise it is marked not ready.
                if (cacheItem.ready) {
                  // Is the file missing?
                  if (externalStorageAvailable && activity.isCacheFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemReady(uri, false);
                } else {
                  // Is the file there?
                  if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                    continue;
                  }
                  if (externalStorageAvailable && activity.isCacheFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemReady(uri, true);
                  } else {
                    // Assume the item was deleted, so nothing is cached
                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                  }
                }
                // Any tracked item that reaches here changed one of its flags.
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected void onCancelled() {
      // Intentionally empty
    }

    @Override
    protected void onPostExecute(Object result) {
      // The result unboxes to the changed flag.
      Boolean changed = (Boolean) result;
      // A cancelled task makes no UI change, and a null recycler view is skipped.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          // Update the UI to show the changes
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
