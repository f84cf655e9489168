package app.remote;

import android.app.SearchManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class ConnectionService extends Service implements
    MediaPlayer.OnCompletionListener,
    RemoteControlService.RemoteControlListener,
    FileSender.FileSenderCallback,
    FileWriter.FileWriterCallback,
    PlaybackTracker.MessageListener {

  private static Handler mainHandler;
  private final IBinder binder = new LocalBinder();
  private volatile boolean running;
  private long maxIdleMs;
  private final String deviceName2;
  private ConnectionWatchdog watchdogThread;
  private MediaSessionManager.OnActiveSessionsChangedListener sessionsListener;
  private BluetoothAdapter btAdapter;
  private boolean listeningForSessions;
  private AcceptThread btServerThread;
  private ConnectThread btClientThread;
  private DataSenderThread btSendThread;
  private RateLimitWaitThread pollerThread;
  private boolean autoStartPending;
  private volatile boolean active;
  private BroadcastReceiver commandReceiver;
  private BroadcastReceiver actionReceiver;
  private BroadcastReceiver bluetoothReceiver;
  private BroadcastReceiver stateReceiver;
  private ServiceConnection serviceConnection;
  private volatile RemoteControlService remoteControl;
  private volatile boolean remoteBound;
  private String selectedPackage;
  private boolean busy2;
  private byte lastButton;
  private long lastAction;

  private int currentPlayer;
  private String[] packageNames;
  private int errorCount;
  private int currentMode;
  private volatile boolean paused;
  private boolean ignoreTimeout;
  private Runnable pendingRunnable;
  private android.support.v4.app.z.c notificationBuilder;
  private boolean connected2;
  private volatile long lastCommandTime;
  private MediaController mediaController;
  private PlaybackTracker mediaCallback;
  private boolean artworkLoaded;
  private int connectionType;
  private Bitmap albumArt;
  private String lastTrackKey;
  private RemoteController.MetadataEditor metadataEditor;
  private long noDiscogsImagesUntil;

  private final List<Intent> pendingIntents;
  private boolean clientActivityReady;
  private long lastWriteTime;
  private final long baseTime;
  private final Object bitmapLock;
  private final Object infoLock;
  private final Object cacheLock;
  private final AtomicLong byteCounter;
  private final AtomicReference<String> currentCommand;
  private final AtomicBoolean isNotifying;
  private final AtomicInteger commandCounter;
  private final AtomicInteger cacheCapacity;
  private final AtomicBoolean checking;
  private final AtomicLong lastImageRequestTime;

  private List<String> playlistNames;
  private final List<String> playlistPaths;
  private final List<Long> playlistIds;
  private ArrayList<QueueEntry> entries;
  private int retryCount;
  private String[] fallbackPackages;
  private boolean debugLogging;
  private MediaPlayer mediaPlayer;
  private MediaItem currentItem;
  private boolean busy3;
  private byte[] albumArtBytes;
  private org.apache.commons.b.a.a_2<Long> albumArtCache;
  private String[] albumInfo;

  private class PlaybackSyncTask implements Runnable {

    private volatile int expectedIndex = -1;

    private PlaybackSyncTask(int index) {
      expectedIndex = index;
    }

    @Override
    public void run() {
      boolean doTimeout = false;

      // Runs on the main handler; expectedIndex is the track id captured when the watch started,
      // so a later track change makes this check a no-op.
      if (mediaController != null) {
        if (currentItem.getTrackId() == expectedIndex) {
          // A queue position of 0 means no queue advance was recorded, so only a recorded position
          // that differs from the session's active queue item counts as the player moving on.
          if (currentItem.getPosition() > 0L && mediaController.getPlaybackState() != null &&
              currentItem.getPosition() != mediaController.getPlaybackState().getActiveQueueItemId()) {
            doTimeout = true;
          }
        }
      }

      // Removes any queued copy first so at most one poll of this task is pending at a time.
      mainHandler.removeCallbacks(pendingRunnable);

      // The watch keeps rescheduling itself every 200 ms only while the link runs, session mode is
      // active and ignoreTimeout is set; clearing any of these ends the loop.
      if (running && active && ignoreTimeout) {
        if (!doTimeout) {
          mainHandler.postDelayed(pendingRunnable, 200);
        } else {
          // The player advanced past the requested track, so playback is stopped, the watch is
          // switched off and the peer is told the track finished.
          mediaController.getTransportControls().stop();
          ignoreTimeout = false;
          notifyPlayer("<|fk3pf|>");
        }
      }
    }
  }

  class LocalBinder extends Binder {
    ConnectionService getService() {
      return ConnectionService.this;
    }
  }

  public void closeInternalPlayer() {
    if (mediaPlayer != null) {
      try {
        boolean isPlaying = mediaPlayer.isPlaying();
        if (isPlaying) {
          mediaPlayer.stop();
          // Playback was stopped here, so errorCount is set to 2; recordCommand later maps code
          // 107 with this value to button 100.
          errorCount = 2;
          if (running) {
            sendIntOnSecondary(errorCount, "<|fk3ps|>");
          }
        }
      } catch (IllegalStateException ignored) {
      }
      // release() runs even if the state query threw, so the player is always freed and the field
      // reset to null.
      mediaPlayer.release();
      mediaPlayer = null;
    }
    android.support.v4.a.c.a(this).a(
        new Intent("fk33.remote.action_close_internal_player_dialog"));
  }

  private void showInternalPlayerDialog() {
    android.support.v4.a.c.a(this).a(
        new Intent("fk33.remote.action_show_internal_player_dialog"));
  }

  public MediaItem getTrackState() {
    return currentItem;
  }

  private void handleNotFound() {
    sendIntOnSecondary(0, "<|fk3nf|>");
    applyPlaybackApp();
  }

  private void launchSearchIntent() {
    String artist = currentItem.getArtist();
    String track = currentItem.getTitle();
    String album = currentItem.getAlbum();
    Intent searchIntent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
    searchIntent.setPackage(packageNames[currentPlayer]);
    searchIntent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Media.ENTRY_CONTENT_TYPE);
    searchIntent.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, artist);
    searchIntent.putExtra(MediaStore.EXTRA_MEDIA_TITLE, track);

    // The query is "artist title", with " album" appended only when the album is non-empty; an
    // empty album also means no album extra is set.
    String query = artist + " " + track;

    if (album.length() > 0) {
      searchIntent.putExtra(MediaStore.EXTRA_MEDIA_ALBUM, album);
      query += " " + album;
    }
    searchIntent.putExtra(SearchManager.QUERY, query);
    searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    try {
      startActivity(searchIntent);
    } catch (ActivityNotFoundException e) {
      // No activity in the selected player handles the search, so the peer gets message code 70.
      sendIntOnSecondary(70, "<|fk3mc|>");
    }
  }

  private void launchAnotherPlayerSearch() {

    // A session listener is needed to see which track the player starts; without notification
    // access registration fails and no search is sent.
    if (sessionsListener == null) {
      boolean result = registerSessionListener();
      if (!result) {
        return;
      }
    }

    launchSearchIntent();

    if (packageNames[currentPlayer].equals("com.jrtstudio.AnotherMusicPlayer")) {

      // This player may ignore the first search request, so retry if its session shows another track
      Runnable anotherPlayerRunnable = new Runnable() {
        @Override
        public void run() {
          boolean playerStarted = false;
          if (ConnectionService.this.mediaController != null) {
            MediaMetadata metadata = ConnectionService.this.mediaController.getMetadata();
            String compareTrack = ConnectionService.this.currentItem.getArtist() + " "
                + ConnectionService.this.currentItem.getTitle();
            if (metadata != null) {
              playerStarted = (metadata.getString(MediaMetadata.METADATA_KEY_ARTIST) + " " +
                  metadata.getString(MediaMetadata.METADATA_KEY_TITLE)).equals(compareTrack);
            }
          }
          if (!playerStarted) {
            launchSearchIntent();
          }
        }
      };

      // The check runs once, 2 s after the first search, and at most one retry follows.
      mainHandler.postDelayed(anotherPlayerRunnable, 2000);
    }
  }

  private boolean registerSessionListener() {
    MediaSessionManager mediaSessionManager =
        (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
    ComponentName component = new ComponentName(this, RemoteControlService.class);
    try {
      sessionsListener = new MediaSessionManager.OnActiveSessionsChangedListener() {
        @Override
        public void onActiveSessionsChanged(List<MediaController> controllers) {
          ConnectionService.this.selectSessionController(controllers);
        }
      };
      if (mediaSessionManager != null) {
        mediaSessionManager.addOnActiveSessionsChangedListener(sessionsListener, component);
      }
      return true;
    } catch (SecurityException e) {
      // Without notification access the listener cannot be added, so any partial state is cleared
      // and the UI is asked to prompt for that permission.
      unregisterSessionListener();
      android.support.v4.a.c.a(this).a(
          new Intent("fk33.remote.action_check_notification_permission"));
      return false;
    }
  }

  private void selectSessionController(List<MediaController> controllers) {
    // Controllers are picked only while waiting for a session or in session mode; outside session
    // mode the chosen player is currentMode, inside it currentPlayer.
    if (listeningForSessions || active) {

      int selectedPlayer;

      if (!active) {
        selectedPlayer = currentMode;
      } else {
        selectedPlayer = currentPlayer;
        // Player 59 is the internal MediaPlayer, which has no external session to attach to.
        if (currentPlayer == 59) {
          return;
        }
      }

      String selectedPackage = packageNames[selectedPlayer];

      for (MediaController controller : controllers) {

        String controllerPackage = controller.getPackageName();

        boolean packageMatched = controllerPackage.equals(selectedPackage);

        if (packageMatched) {
          // Only the first controller whose package matches is used; later matches are ignored.
          mediaController = controller;
          mediaCallback = new PlaybackTracker(this);
          mediaController.registerCallback(mediaCallback);

          if (!active) {
            publishTrackMetadata();
          }
          break;
        }
      }
    }
  }

  /**
   * A NullPointerException from a missing queue or playback state is swallowed and logged only
   * when debug logging is on.
   */
  private void pollQueueAdvance() {
    try {
      List<MediaSession.QueueItem> queue = mediaController.getQueue();
      boolean queueSizeOne = false;
      boolean atEnd = false;

      // A queue with a single item cannot advance, so no watch is started.
      if (queue != null && queue.size() == 1) {
        queueSizeOne = true;
      }

      if (queue != null && queue.size() > 1) {
        int index = -1;

        for (MediaSession.QueueItem item : queue) {
          if (mediaController.getPlaybackState() != null) {
            if (item.getQueueId() == mediaController.getPlaybackState().getActiveQueueItemId()) {
              // The index is only found when the queue is an ArrayList; otherwise it stays -1 and
              // the watch starts.
              if (queue instanceof ArrayList) {
                index = queue.indexOf(item);
              }
            }
          }
        }

        // When the active item is the last in the queue there is nothing to advance to, so no
        // watch is started.
        if (index == queue.size() - 1) {
          atEnd = true;
        }
      }

      if (!queueSizeOne && !atEnd) {
        // Records the active queue id so PlaybackSyncTask can detect when the player moves to
        // another item.
        currentItem.setPosition(mediaController.getPlaybackState().getActiveQueueItemId());
        startPlaybackWatch();
      }
    } catch (NullPointerException e) {
      if (debugLogging) {
        com.a.a.a_2.a(e);
      }
    }
  }

  private void startPlaybackWatch() {
    // ignoreTimeout must be set before posting, because PlaybackSyncTask only reschedules itself
    // while it is true.
    ignoreTimeout = true;
    pendingRunnable = new PlaybackSyncTask(currentItem.getTrackId());
    mainHandler.post(pendingRunnable);
  }

  @Override
  public void onPlaybackStateChanged2(PlaybackState state) {

    publishTrackMetadata();

    Runnable refreshPlayerArt = new Runnable() {
      @Override
      public void run() {
        ConnectionService.this.publishTrackMetadata();
      }
    };

    // A second publish 250 ms later picks up metadata that some players update after the state
    // change.
    mainHandler.postDelayed(refreshPlayerArt, 250);

    if (active) {

      boolean trackMatched = false;

      if (currentItem == null) {
        return;
      }

      String controllerTrack = currentItem.getArtist() + " " + currentItem.getTitle();

      if (mediaController == null || mediaController.getMetadata() == null) {
        return;
      }

      String sessionTrack = mediaController.getMetadata().getString(MediaMetadata.METADATA_KEY_ARTIST) + " " +
          mediaController.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE);

      long currentDuration = currentItem.getDuration();

      // The finish logic runs only when no watch is active, the duration is non-negative and the
      // session shows the requested track; otherwise the method returns.
      if (!ignoreTimeout && currentDuration >= 0L && controllerTrack.equals(sessionTrack)) {
        trackMatched = true;
      } else {
        return;
      }

      if (trackMatched && !currentItem.isStarred()) {
        currentItem.setStarred(true);

        if (currentPlayer == 13 ||
            currentPlayer == 4 ||
            currentPlayer == 5) {
          pollQueueAdvance();
        }
      }

      // For player 13, reaching PLAYING marks the track downloaded; its later STOPPED or NONE is
      // then read as the end of the track.
      if (trackMatched
          && currentPlayer == 13 && state.getState() == PlaybackState.STATE_PLAYING) {
        currentItem.setDownloaded(true);
        return;
      }

      if ((state.getState() == PlaybackState.STATE_PAUSED)
          || (state.getState() == PlaybackState.STATE_NONE)
          || (state.getState() == PlaybackState.STATE_STOPPED)) {
        if (currentPlayer == 13 &&
            (state.getState() == PlaybackState.STATE_NONE
                || state.getState() == PlaybackState.STATE_STOPPED)) {
          if (currentItem.isDownloaded()) {
            notifyPlayer("<|fk3pf|>");
          }
          return;
        }
      } else {
        return;
      }

      // Except for player 4, a pause under 1 s into the track is treated as the start of playback
      // rather than the end.
      if (currentPlayer != 4) {

        if (mediaController.getPlaybackState() != null) {

          if (mediaController.getPlaybackState().getPosition() < 1000L) {
            return;
          }
        }
      }

      long trackDuration = currentItem.getDuration();
      long position = state.getPosition();
      // Player 4 is treated as having reached the end whenever it pauses or stops.
      if (currentPlayer == 4) {
        position = trackDuration;
      }
      // Example: with a threshold of 3000 ms, duration 200000 and position 198500, the track
      // counts as finished; if a command came within the last 3 s and it was button 101, fk3sl is
      // sent instead of fk3pf.
      long compareMs = entries.get(currentPlayer).getFinishThresholdMs();

      if (position == trackDuration) {
        notifyPlayer("<|fk3pf|>");
      } else {

        if (trackDuration - position < compareMs) {

          if (System.currentTimeMillis() - lastCommandTime < compareMs) {

            if (lastButton == 101) {
              notifyPlayer("<|fk3sl|>");
            } else {
              notifyPlayer("<|fk3pf|>");
            }
          } else {
            notifyPlayer("<|fk3pf|>");
          }
        } else if (System.currentTimeMillis() - lastCommandTime > compareMs) {
          notifyPlayer("<|fk3pf|>");
        }
      }
    }
  }

  @Override
  public void onMetadataChanged2(MediaMetadata metadata) {

    publishTrackMetadata();

    if (active) {

      boolean trackChanged = false;

      if (currentItem == null) {
        return;
      }

      String changedTrack = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST) + " " +
          metadata.getString(MediaMetadata.METADATA_KEY_TITLE);

      String lastTrack = currentItem.getArtist() + " " + currentItem.getTitle();

      // trackChanged is true when the new metadata matches the requested track, that is, when the
      // player has switched to it.
      if (changedTrack.equals(lastTrack)) {
        trackChanged = true;
      } else {
        trackChanged = false;
      }

      if (trackChanged) {

        if (currentPlayer == 13) {
          currentItem.setDownloaded(true);
        }

        if (!currentItem.isStarred()) {

          currentItem.setStarred(true);

          if (currentPlayer == 13 ||
              currentPlayer == 4 ||
              currentPlayer == 5) {
            pollQueueAdvance();
          }
        }
      }
    }
  }

  private void resetTrackState() {

    // The old item is reset before it is replaced, in case other code still holds a reference to
    // it.
    if (currentItem != null) {
      currentItem.setDownloaded(false);
      currentItem.setStarred(false);
      currentItem = new MediaItem();
    }
  }

  private void disconnectSession() {

    ignoreTimeout = false;
    listeningForSessions = false;
    busy2 = false;

    if (remoteBound) {
      resetRemoteControl();
    }

    // Session listeners and controller callbacks exist only on API 21 and later.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      unregisterSessionListener();
    }

    if (mediaController != null) {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        mediaController.unregisterCallback(mediaCallback);
      }
      mediaController = null;
    }
  }

  private void recordCommand(byte code) {

    lastCommandTime = System.currentTimeMillis();
    // byteCounter mirrors the time of the last command so other threads can read it atomically.
    byteCounter.set(lastCommandTime);

    // Code 107 does not overwrite lastButton directly; it maps errorCount 3 to 101 and 2 to 100,
    // and other values leave it unchanged.
    if (code != 107) {
      lastButton = code;
    } else {

      if (errorCount == 3) {
        lastButton = 101;
      }
      if (errorCount == 2) {
        lastButton = 100;
      }
    }
  }

  public void setLoggingEnabled(boolean enabled) {

    boolean changed = (debugLogging != enabled);

    debugLogging = enabled;

    if (debugLogging) {
      a.a.a.a.c.a(this, new com.a.a.a_2());
    } else if (changed) {
      showToast(fk33.remote.paid.R.string.restart_app_change);
    }
  }

  public boolean isLoggingEnabled() {
    return debugLogging;
  }

  private void stopPlayback() {

    if (mediaController != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      mediaController.getTransportControls().stop();
    } else if (remoteBound) {
      remoteControl.sendMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
    }
  }

  private void seekToSeconds(int progress) {

    boolean result = false;
    long currentAction = System.currentTimeMillis();

    if (lastAction > 0L) {
      long difference = currentAction - lastAction;

      // Seeks closer than 500 ms apart are dropped so dragging a slider does not flood the player.
      if (difference < 500) {
        return;
      }
    }

    lastAction = currentAction;

    recordCommand((byte) 108);

    if (active) {
      if (currentPlayer == 38) {
        // Poweramp is driven through its API service
        Intent seekIntent = new Intent("com.maxmpz.audioplayer.API_COMMAND");
        // Two commands are sent to the Poweramp API service, command 15 with the position, then
        // command 16; both use its API component and package.
        seekIntent.putExtra("cmd", 15);
        seekIntent.putExtra("pos", progress);
        seekIntent.setComponent(AppConfig.POWERAMP_API_COMPONENT);
        seekIntent.setPackage("com.maxmpz.audioplayer");
        startService(seekIntent);
        Intent persistIntent = new Intent("com.maxmpz.audioplayer.API_COMMAND");
        persistIntent.putExtra("cmd", 16);
        persistIntent.setComponent(AppConfig.POWERAMP_API_COMPONENT);
        persistIntent.setPackage("com.maxmpz.audioplayer");
        startService(persistIntent);
        return;
      } else if (currentPlayer == 59) {
        if (mediaPlayer != null) {
          // The internal player seeks in milliseconds, so progress in seconds is multiplied by
          // 1000.
          mediaPlayer.seekTo(progress * 1000);
          publishInternalPlayerState();
        }
        return;
      }
    }

    // The product is computed in int before widening, so progress above about 2147483 seconds
    // overflows.
    long millis = progress * 1000;

    // API 19 seeks through the RemoteController; API 21 and later seek through the session
    // controller.
    if (android.os.Build.VERSION.SDK_INT == 19 && remoteBound) {
      result = remoteControl.seekTo(millis);
    }

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && mediaController != null) {
      mediaController.getTransportControls().seekTo(millis);
      result = true;
    }

    if (result) {
      Runnable refreshPlayerArt = new Runnable() {
        @Override
        public void run() {
          ConnectionService.this.publishTrackMetadata();
        }
      };

      mainHandler.postDelayed(refreshPlayerArt, 1000);
    }
  }

  public boolean isMediaSessionMode() {

    return active;
  }

  private void publishTrackMetadata() {

    String[] metaData;
    String artist;
    String title;
    String position;
    String trackAge;
    String album;
    String duration;
    String isPaused;

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && mediaController != null) {

      PlaybackState playbackState = mediaController.getPlaybackState();
      MediaMetadata currentTrackData = mediaController.getMetadata();
      String trackPlayer = mediaController.getPackageName();

      if (playbackState != null && currentTrackData != null && trackPlayer != null) {

        artist = currentTrackData.getString(MediaMetadata.METADATA_KEY_ARTIST);
        title = currentTrackData.getString(MediaMetadata.METADATA_KEY_TITLE);

        if (artist != null && !artist.isEmpty()) {
          if (title != null && !title.isEmpty()) {

            duration = String.valueOf(currentTrackData.getLong(MediaMetadata.METADATA_KEY_DURATION));
            position = String.valueOf(playbackState.getPosition());
            album = currentTrackData.getString(MediaMetadata.METADATA_KEY_ALBUM);

            // When the album is missing the title is used instead, so the art lookup key is never
            // "artist - null".
            if (album == null || album.isEmpty()) {
              album = title;
            }

            isPaused = String.valueOf(playbackState.getState() == PlaybackState.STATE_PAUSED
                || playbackState.getState() == PlaybackState.STATE_STOPPED
                || playbackState.getState() == PlaybackState.STATE_NONE);

            metaData = new String[]{artist, title, position, duration, isPaused, trackPlayer};

            sendStringArrayOnSecondary(metaData, "<|fk3td|>");

            if (artworkLoaded) {
              trackAge = artist + " - " + album;
              // Album art is fetched only when artist and album differ from the last fetched key,
              // which avoids repeat lookups on every state change.
              if (!trackAge.equals(lastTrackKey)) {
                fetchAlbumArt(new String[]{artist, title, album});
              }
            }
          }
        }
      }
    }

    if (android.os.Build.VERSION.SDK_INT == 19 && remoteBound && metadataEditor != null) {

      if (connectionType != 0) {

        artist = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "");
        title = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "");

        if (artist != null && !artist.isEmpty()) {
          if (title != null && !title.isEmpty()) {

            long trackAge2 = metadataEditor.getLong(MediaMetadataRetriever.METADATA_KEY_DURATION, -1);
            duration = String.valueOf(trackAge2);
            position = String.valueOf(remoteControl.getPlaybackPosition());
            // On API 19 only connectionType 3 is treated as playing; every other nonzero type
            // reports paused.
            isPaused = String.valueOf(connectionType != 3);
            String trackPlayer = getPackageName();

            // Tracks without a positive duration are not sent.
            if (trackAge2 > 0 && artist.length() > 0 && title.length() > 0) {

              metaData = new String[]{artist, title, position, duration, isPaused, trackPlayer};
              sendStringArrayOnSecondary(metaData, "<|fk3td|>");
            }
          }
        }
      }
    }
  }

  public void setSelectedPlayer(int selectedPlayer) {
    currentMode = selectedPlayer;
    // An out-of-range index keeps the previous selectedPackage but still stores the new
    // currentMode.
    try {
      selectedPackage = packageNames[currentMode];
    } catch (ArrayIndexOutOfBoundsException e) {
    }
  }

  private void unregisterSessionListener() {
    if (sessionsListener != null) {
      MediaSessionManager mediaSessionManager =
          (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
      if (mediaSessionManager != null) {
        mediaSessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
      }
      sessionsListener = null;
    }
  }

  private void bindRemoteService() {
    Intent intent = new Intent(this, RemoteControlService.class);
    startService(intent);
    // startService runs before the bind so the remote control service outlives this binding; flag
    // 0 means the bind does not create the service itself.
    bindService(intent, serviceConnection, 0);
  }

  /**
   * Intents sent before the client activity is ready are queued and delivered later, in order, by
   * flushPendingIntents.
   */
  private void dispatchIntent(Intent intent) {
    if (clientActivityReady) {
      android.support.v4.a.c.a(this).a(intent);
    } else {
      queueIntent(intent);
    }
  }

  private void queueIntent(Intent intent) {
    pendingIntents.add(intent);
  }

  private void flushPendingIntents() {
    android.support.v4.a.c manager =
        android.support.v4.a.c.a(this);
    for (Intent intent : pendingIntents) {
      manager.a(intent);
    }
    clearPendingIntents();
  }

  private void clearPendingIntents() {
    pendingIntents.clear();
  }

  private void sendOrReplaceIntent(Intent intent) {
    // While the client is not ready, at most one queued intent per action is kept; the newest
    // replaces the first one found with the same action and moves to the end of the queue.
    if (!clientActivityReady) {
      Iterator<Intent> iterator = pendingIntents.iterator();
      while (iterator.hasNext()) {
        Intent existing = iterator.next();
        if (existing.getAction() != null && existing.getAction().equals(intent.getAction())) {
          iterator.remove();
          break;
        }
      }
      pendingIntents.add(intent);
    } else {
      android.support.v4.a.c.a(this).a(intent);
    }
  }

  private void publishInternalPlayerState() {

    if (mediaPlayer != null) {
      long trackDuration = mediaPlayer.getDuration();
      // getDuration reports -1 when the duration is unknown, so no state is sent until it is
      // known.
      if (trackDuration > -1L) {

        String trackLength = String.valueOf(trackDuration);
        String trackPosition = String.valueOf((long) mediaPlayer.getCurrentPosition());
        String isPaused = String.valueOf(!mediaPlayer.isPlaying());

        String[] metaData = new String[]{currentItem.getArtist(), currentItem.getTitle(), trackPosition,
            trackLength, isPaused, getPackageName()};

        sendStringArrayOnSecondary(metaData, "<|fk3td|>");
      }
    }
  }

  /**
   * Publishes three times at 300, 600 and 1000 ms, because players update their metadata at
   * different delays after a command.
   */
  private void scheduleMetadataRefresh() {
    Runnable refreshPlayerArt = new Runnable() {
      @Override
      public void run() {
        ConnectionService.this.publishTrackMetadata();
      }
    };

    mainHandler.postDelayed(refreshPlayerArt, 300);

    Runnable refreshPlayerArt2 = new Runnable() {
      @Override
      public void run() {
        ConnectionService.this.publishTrackMetadata();
      }
    };

    mainHandler.postDelayed(refreshPlayerArt2, 600);

    Runnable refreshPlayerArt3 = new Runnable() {
      @Override
      public void run() {
        ConnectionService.this.publishTrackMetadata();
      }
    };

    mainHandler.postDelayed(refreshPlayerArt3, 1000);
  }

  public boolean isConnected() {
    return connected2;
  }

  public void togglePlayback() {
    if (running) {
      stopSession();
    } else {
      broadcastClientDisconnected();
    }
  }

  public long getTrackLength() {
    return maxIdleMs;
  }

  private boolean canOpenMedia(String path) {
    try {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      // Only IllegalArgumentException is caught and the retriever is never released; other
      // failures propagate.
      retriever.setDataSource(path);
      return true;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  private void addToPlaylist(String playlistName, String relativePath) {

    String playlistPath = "";

    if (StorageUtils.isExternalStorageWritable()) {
      // Names without a .m3u or .m3u8 ending get .m3u8, which is then written as UTF-8.
      if (!playlistName.endsWith(".m3u") && !playlistName.endsWith(".m3u8")) {
        playlistName = playlistName + ".m3u8";
      }

      for (int i = 0; i < playlistNames.size(); i++) {

        // When names repeat, the last match wins.
        if (playlistNames.get(i).equals(playlistName)) {
          playlistPath = playlistPaths.get(i);
        }
      }

      // An empty path means the playlist is not known yet, so the file is created in the Playlists
      // folder first.
      if (playlistPath.isEmpty()) {
        createPlaylistFile(playlistName, relativePath);
      } else {
        appendToPlaylist(playlistName, playlistPath, relativePath);
      }
    } else {
      reportError(2);
    }
  }

  private void createPlaylistFile(String fileName, String relativePath) {

    File playlistDir = new File(StorageUtils.getExternalStorageDir() + "/Playlists");

    if (!playlistDir.exists()) {
      if (playlistDir.mkdir()) {
        String parentPath = playlistDir.getAbsolutePath();
        boolean fileReady = ensurePlaylistFile(parentPath, fileName);
        if (fileReady) {
          appendToPlaylist(fileName, parentPath, relativePath);
        } else {
          reportError(4);
        }
      } else {
        reportError(3);
      }
    } else {
      if (playlistDir.isDirectory()) {
        String parentPath = playlistDir.getAbsolutePath();
        boolean fileReady = ensurePlaylistFile(parentPath, fileName);
        if (fileReady) {
          appendToPlaylist(fileName, parentPath, relativePath);
        } else {
          reportError(4);
        }
      } else {
        reportError(1);
      }
    }
  }

  private boolean ensurePlaylistFile(String dirPath, String fileName) {

    File file = new File(dirPath + "/" + fileName);

    // The canonical path must lie under the folder, so a name containing "../" cannot create or
    // write a file elsewhere.
    if (!isInsideDir(new File(dirPath), file)) {
      return false;
    }

    if (file.exists()) {
      registerPlaylist(dirPath, fileName);
      return true;
    } else {
      try {
        boolean created = file.createNewFile();
        if (created) {
          registerPlaylist(dirPath, fileName);
          return true;
        }
      } catch (IOException e) {
      }
    }

    return false;
  }

  private static boolean isInsideDir(File dir, File file) {
    try {
      String base = dir.getCanonicalPath();
      String target = file.getCanonicalPath();
      // The separator is appended so a sibling such as "Playlists2" does not pass as inside
      // "Playlists".
      return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  private void registerPlaylist(String dirPath, String fileName) {

    playlistNames.add(fileName);
    playlistPaths.add(dirPath);
    // New files get id 0, which keeps the three lists in step index by index.
    playlistIds.add(0L);

    String[] trackList = getTrackList();
    sendStringArrayOnSecondary(trackList, "<|fk3pu|>");
  }

  private void appendToPlaylist(String fileName, String dirPath, String trackPath) {

    BufferedWriter writer = null;
    Charset encoding = Charset.defaultCharset();

    // .m3u8 files are written as UTF-8; plain .m3u uses the platform default charset.
    if (fileName.endsWith(".m3u8")) {
      encoding = Charset.forName("UTF8");
    }

    File playlistFile = new File(dirPath + "/" + fileName);

    try {
      // Opened in append mode, so each call adds exactly one line for the track.
      FileOutputStream fos = new FileOutputStream(playlistFile, true);
      OutputStreamWriter osw = new OutputStreamWriter(fos, encoding);
      writer = new BufferedWriter(osw);
      writer.write(trackPath, 0, trackPath.length());
      writer.newLine();
      // Success is reported before close flushes the buffer, so a failed flush is never reported.
      notifyPlaylistWritten();
    } catch (FileNotFoundException e) {
      reportError(6);
    } catch (IOException e) {
      reportError(7);
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException e) {
        }
      }
    }
  }

  private void notifyPlaylistWritten() {
    sendIntOnSecondary(140, "<|fk3mc|>");
  }

  private void reportError(int errorCode) {
    sendIntOnSecondary(errorCode, "<|fk3wf|>");
  }

}
