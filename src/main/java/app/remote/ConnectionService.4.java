package app.remote;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteController;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Callback hub for a connected remote: it receives player broadcasts, remote-controller state and
 * local MediaPlayer completion, and relays track data and commands to the peer over the secondary
 * channel.
 */
public class ConnectionService extends Service implements MediaPlayer.OnCompletionListener, RemoteControlService.RemoteControlListener, FileSender.FileSenderCallback, FileWriter.FileWriterCallback, PlaybackTracker.MessageListener {
    private static Handler mainHandler;

    private String[] packageNames;
    private SharedPreferences prefs;
    private TrackInfo currentItem;
    private volatile long lastActivityTime;
    private boolean receiverRegistered;
    private String lastTrackKey;
    private boolean artworkLoaded;
    private Bitmap albumArt;
    private OutgoingConnectThread clientThread;
    private String[] fallbackPackages;
    private int currentPlayer;
    private int playerIndex;
    private ArrayList<QueueEntry> entries;
    private MediaPlayer mediaPlayer;
    private boolean debugLogging;
    private long lastDetailsTime;
    private RemoteController.MetadataEditor metadataEditor;
    private long lastSeekTime;
    private boolean autoStartPending;
    private BroadcastReceiver bluetoothReceiver;
    private BroadcastReceiver serviceReceiver;
    private android.support.v4.app.z.c notificationBuilder;
    private BluetoothAdapter bluetoothAdapter;
    private ConnectThread connectThread;
    private boolean connected;
    private volatile RemoteControlService remoteControl;
    private Runnable pendingRunnable;
    private boolean autoStart = true;
    private final IBinder binder = new LocalBinder();
    private final String serviceName;
    private final UUID serviceUuid;
    private volatile boolean running;
    private final List<BluetoothDevice> bondedDevices;
    private volatile boolean paused;
    private boolean ignoreTimeout;
    private volatile long lastCommandTime;
    private long lastPosition;
    private int errorCount;
    private final List<String> queuedStrings;
    private volatile int currentIndex;
    private volatile boolean active;
    private final List<Intent> pendingIntents;
    private int connectionType;
    private long lastAction;
    private final AtomicInteger commandCounter;
    private final AtomicReference<String> currentTag;
    private final AtomicBoolean checking;
    private final Object bitmapLock;
    private final Object infoLock;
    private final Object cacheLock;
    private final AtomicLong lastImageRequestTime;
    private final AtomicBoolean active2;
    private final AtomicReference<String> currentCommand;


    private void registerStatusReceivers() {
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null)
                    action = "";
                if (action.equals("com.maxmpz.audioplayer.TRACK_CHANGED")) {
                    Bundle bundle = intent.getBundleExtra("track");
                    if (bundle != null) {
                        String artist = bundle.getString("artist");
                        String title = bundle.getString("title");
                        // The player reports seconds, while the peer expects milliseconds. For
                        // example, dur 215 becomes "215000".
                        String duration = String.valueOf(bundle.getInt("dur") * 1_000);
                        String elapsed = String.valueOf(bundle.getInt("pos") * 1_000);
                        // A track change clears the flag, so the fifth field reports false.
                        autoStart = false;
                        String[] toSend = new String[]{artist, title, elapsed, duration, String.valueOf(autoStart), "com.maxmpz.audioplayer"};
                        sendStringArrayOnSecondary(toSend, "<|fk3td|>");
                    }
                }
                if (action.equals("com.maxmpz.audioplayer.TPOS_SYNC")) {
                    int elapsed = intent.getIntExtra("pos", -1);
                    if (elapsed > -1) {
                        // Registering with a null receiver only returns the last sticky
                        // TRACK_CHANGED intent. This gives the current artist, title and duration
                        // without subscribing.
                        Intent staticIntent = registerReceiver(null, new IntentFilter("com.maxmpz.audioplayer.TRACK_CHANGED"));
                        int duration = 0;
                        String artist = "";
                        String title = "";
                        if (staticIntent != null) {
                            Bundle bundle = staticIntent.getBundleExtra("track");
                            artist = bundle.getString("artist");
                            title = bundle.getString("title");
                            duration = bundle.getInt("dur");
                        }
                        // A position is sent only when a complete current track is known. Empty
                        // names or zero duration are dropped.
                        if (artist != null && title != null && !artist.isEmpty() && !title.isEmpty() && duration > 0) {
                            String durationFinal = String.valueOf(duration * 1_000);
                            String elapsedFinal = String.valueOf(elapsed * 1_000);
                            String[] toSend = new String[]{artist, title, elapsedFinal, durationFinal, String.valueOf(autoStart), "com.maxmpz.audioplayer"};
                            sendStringArrayOnSecondary(toSend, "<|fk3td|>");
                        }
                    }
                }
                if (action.equals("com.maxmpz.audioplayer.STATUS_CHANGED")) {
                    int playerState = intent.getIntExtra("status", 0);
                    switch (playerState) {
                        case 3: {
                            // The initial sticky broadcast replays old state on registration.
                            // Skipping it keeps a stale status from ending the current item.
                            if (autoStartPending && !bluetoothReceiver.isInitialStickyBroadcast()) {
                                Intent staticIntent = registerReceiver(null, new IntentFilter("com.maxmpz.audioplayer.TRACK_CHANGED"));
                                String artist = "";
                                String title = "";
                                if (staticIntent != null) {
                                    Bundle bundle = staticIntent.getBundleExtra("track");
                                    artist = bundle.getString("artist");
                                    title = bundle.getString("title");
                                }
                                // The item is reported finished only when the player's current
                                // track matches the one this service queued.
                                if (artist != null && title != null && artist.equals(currentItem.getArtist())
                                        && title.equals(currentItem.getTitle())) {
                                    notifyPlayer("<|fk3pf|>");
                                }
                            }
                            break;
                        }
                        case 1: {
                            Intent staticIntent = registerReceiver(null, new IntentFilter("com.maxmpz.audioplayer.TRACK_CHANGED"));
                            int duration = 0;
                            String artist = "";
                            String title = "";
                            if (staticIntent != null) {
                                Bundle bundle = staticIntent.getBundleExtra("track");
                                artist = bundle.getString("artist");
                                title = bundle.getString("title");
                                duration = bundle.getInt("dur");
                            }
                            if (artist != null && title != null && !artist.isEmpty() && !title.isEmpty() && duration > 0) {
                                String durationFinal = String.valueOf(duration * 1_000);
                                int elapsed = intent.getIntExtra("pos", -1);
                                if (elapsed > -1) {
                                    String elapsedFinal = String.valueOf(elapsed * 1_000);
                                    // The paused extra becomes the autostart field sent with this
                                    // update, and it persists for later TPOS_SYNC messages.
                                    autoStart = intent.getBooleanExtra("paused", false);
                                    String[] toSend = new String[]{artist, title, elapsedFinal, durationFinal, String.valueOf(autoStart), "com.maxmpz.audioplayer"};
                                    sendStringArrayOnSecondary(toSend, "<|fk3td|>");
                                }
                            }
                        }
                    }
                }
            }
        };
        // All three actions share one receiver, so it must be unregistered once only, guarded by
        // receiverRegistered.
        registerReceiver(bluetoothReceiver, new IntentFilter("com.maxmpz.audioplayer.STATUS_CHANGED"));
        registerReceiver(bluetoothReceiver, new IntentFilter("com.maxmpz.audioplayer.TRACK_CHANGED"));
        registerReceiver(bluetoothReceiver, new IntentFilter("com.maxmpz.audioplayer.TPOS_SYNC"));
        receiverRegistered = true;
    }

    private boolean requestRemoteControl() {
        // The listener is attached only after a successful registration, so failed attempts leave
        // no callback behind.
        if (remoteControl.registerRemoteController()) {
            remoteControl.setListener(ConnectionService.this);
            return true;
        }
        return false;
    }

    private void startPositionTracking() {
        ignoreTimeout = true;
        paused = false;
        // Clearing the index before the search launch keeps the launch from running against a
        // stale state. It is then set to 3 to mark that tracking is armed.
        currentIndex = -1;
        launchSearchIntent();
        currentIndex = 3;
        // The track duration is both the countdown base for the poller and the initial remaining
        // time.
        long startPosition = lastActivityTime = currentItem.getDuration();
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                if (remoteControl == null)
                    return;
                long position = remoteControl.getPosition();
                // once tracking is armed, finish the track shortly before its end
                if (paused) {
                    // The remaining time is the track duration captured at arm time minus the
                    // current position. For a 180000 ms track at position 179400, this leaves 600
                    // ms.
                    lastActivityTime = startPosition - position;
                    if (lastActivityTime < 1_000) {
                        // Fire the end handler at most 450 ms early. With 800 ms left the delay is
                        // 800 - 450 = 350 ms; with 300 ms left the delay is 0.
                        final long remaining = lastActivityTime > 450 ? 450 : lastActivityTime;
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // If state 3 is still set, no playback state moved it, so the
                                // player is stopped explicitly. Otherwise the end is resolved
                                // against the last command time.
                                if (currentIndex == 3)
                                    sendStopCommand();
                                else
                                    handlePositionEnd();
                            }
                        }, lastActivityTime - remaining);
                    }
                }
                // Drop any queued copy before deciding whether to reschedule, so only one polling
                // tick is ever pending.
                mainHandler.removeCallbacks(pendingRunnable);
                // Polling stops once under a second remains, or when the service is no longer
                // active or running. Otherwise it repeats every 500 ms.
                if (lastActivityTime < 1_000 || !active || !running)
                    return;
                mainHandler.postDelayed(pendingRunnable, 500);
            }
        };
        mainHandler.post(pendingRunnable);
    }

    private void sendStopCommand() {
        remoteControl.sendMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
        currentIndex = 1;
        paused = false;
        pendingRunnable = null;
        notifyPlayer("<|fk3pf|>");
    }

    private void handlePositionEnd() {
        // A command in the last second means the end came from a user action, so the track is
        // reported as skipped, not finished, and no stop key is sent.
        if (System.currentTimeMillis() - lastCommandTime < 1_000) {
            currentIndex = 1;
            paused = false;
            pendingRunnable = null;
            notifyPlayer("<|fk3sl|>");
        } else {
            sendStopCommand();
        }
    }

    private void notifyPlayer(String cmd) {
        // A negative track id means there is no peer-side track to report. The local state is
        // reset either way.
        if (currentItem.getTrackId() > -1) {
            sendIntOnSecondary(currentItem.getTrackId(), cmd);
        }
        resetTrackState();
    }

    // playback state updates from the remote controller
    @Override
    public void onPlaybackState(int state, long position, long duration, float speed) {
        connectionType = state;
        if (metadataEditor != null) {
            // The "artist - title" key must match the display name format of the current item. A
            // mismatch while active means another track is playing, so the tracking index is
            // cleared.
            String endString = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "") + " - " + metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "");
            if (active && currentItem != null && !endString.equals(currentItem.getDisplayName())) {
                currentIndex = -1;
                return;
            }
        }
        publishTrackMetadata();
        // Metadata is published again 250 ms later to catch fields that arrive after the state
        // change.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                publishTrackMetadata();
            }
        }, 250);
        // Only a real change in state or position is processed. Repeated callbacks with the same
        // state are ignored.
        if (!active || !ignoreTimeout || position == lastPosition || currentIndex == state)
            return;
        lastPosition = position;
        currentIndex = state;
        if (currentIndex == PlaybackState.STATE_PAUSED && paused)
            maybeSendPause();
        if (currentIndex == PlaybackState.STATE_PLAYING) {
            if (!paused) {
                // When playing starts with at most one second of duration reported, the end check
                // is armed. Later PLAYING or PAUSED states then run maybeSendPause.
                if (duration <= 1_000) {
                    paused = true;
                }
            } else {
                maybeSendPause();
            }
        }
    }

    @Override
    public void onMetadataUpdate(RemoteController.MetadataEditor metadata) {
        metadataEditor = metadata;
        if (metadataEditor == null || !active)
            return;
        String endString = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "") + " - " + metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "");
        // publish the metadata once it matches the current track
        if (currentItem != null && endString.equals(currentItem.getDisplayName())) {
            publishTrackMetadata();
        }
    }

    private void maybeSendPause() {
        // Within one second of a sent command, state changes are treated as caused by that command
        // and are ignored.
        if (System.currentTimeMillis() - lastCommandTime <= 1_000)
            return;
        // Position value 8 is consumed and reset to 0 instead of finishing the track.
        if (lastPosition != 8) {
            notifyPlayer("<|fk3pf|>");
            return;
        }
        lastPosition = 0;
    }

    // resets the remote and stops callbacks
    private void resetRemoteControl() {
        // Pending polls are removed before the remote is released, so no tick calls into an
        // unregistered controller.
        mainHandler.removeCallbacks(pendingRunnable);
        pendingRunnable = null;
        if (remoteControl != null) {
            remoteControl.unregisterRemoteController();
            remoteControl.setListener(null);
        }
        connectionType = PlaybackState.STATE_NONE;
    }

    public int getPlaybackApp() {
        return currentPlayer;
    }

    public void setPlaybackApp(int value) {
        // Tearing down the previous app's session must happen before currentPlayer is overwritten,
        // since the check reads the old value.
        if ((currentPlayer == 13 || currentPlayer == 41 || currentPlayer == 4 || currentPlayer == 5) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            stopPlayback();
        currentPlayer = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_key_playlist_playback_app", currentPlayer);
        editor.apply();
        // The choice is always persisted, but the live components are switched only while the
        // service runs.
        if (!running)
            return;
        if (currentPlayer != 38)
            disableAutoStart();
        if (currentPlayer != 59)
            closeInternalPlayer();
        if (currentPlayer != 13 && currentPlayer != 41 && currentPlayer != 4 && currentPlayer != 5 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            disconnectSession();
        // Session-based apps on KitKat and later need notification access, so a local broadcast
        // asks the UI to check it.
        if ((value == 13 || value == 41 || value == 4 || value == 5) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent permissionIntent = new Intent("fk33.remote.action_check_notification_permission");
            android.support.v4.a.c.a(this).a(permissionIntent);
        }
    }

    // sends an API command to the player and keeps its service running
    private void sendPlayerCommand(int command) {
        Intent commandIntent = new Intent("com.maxmpz.audioplayer.API_COMMAND");
        commandIntent.putExtra("cmd", command);
        commandIntent.setComponent(AppConfig.PLAYER_API_COMPONENT);
        commandIntent.setPackage("com.maxmpz.audioplayer");
        // keepService asks the player to keep its service alive after the command instead of
        // stopping once it is handled.
        commandIntent.putExtra("keepService", true);
        startService(commandIntent);
    }

    // disables automatic playback requests
    private void disableAutoStart() {
        autoStartPending = false;
        Intent commandIntent = new Intent("com.maxmpz.audioplayer.API_COMMAND");
        commandIntent.putExtra("cmd", 14);
        commandIntent.setComponent(AppConfig.PLAYER_API_COMPONENT);
        commandIntent.setPackage("com.maxmpz.audioplayer");
        startService(commandIntent);
    }

    private IntentFilter buildMetadataFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.aimp.player.metachanged");
        intentFilter.addAction("com.amazon.mp3.metachanged");
        intentFilter.addAction("com.andrew.apollo.metachanged");
        intentFilter.addAction("com.apple.android.music.metachanged");
        intentFilter.addAction("com.kodarkooperativet.blackplayerfree.metachanged");
        intentFilter.addAction("com.kodarkooperativet.blackplayerex.metachanged");
        intentFilter.addAction("deezer.android.app.metachanged");
        intentFilter.addAction("com.musicplayer.music.metachanged");
        intentFilter.addAction("com.doubleTwist.androidPlayer.metachanged");
        intentFilter.addAction("hr.palamida.metachanged");
        intentFilter.addAction("com.cyanogenmod.eleven.metachanged");
        intentFilter.addAction("com.djit.equalizerplusforandroidfree.metachanged");
        intentFilter.addAction("com.djit.equalizerplusforandroidpro.metachanged");
        intentFilter.addAction("com.android.music.metachanged");
        intentFilter.addAction("com.htc.music.metachanged");
        intentFilter.addAction("com.jetappfactory.jetaudio.metachanged");
        intentFilter.addAction("com.jetappfactory.jetaudioplus.metachanged");
        intentFilter.addAction("com.ventismedia.android.mediamonkey.metachanged");
        intentFilter.addAction("com.miui.player.metachanged");
        intentFilter.addAction("in.krosbits.musicolet.metachanged");
        intentFilter.addAction("com.sonyericsson.music.metachanged");
        intentFilter.addAction("media.music.musicplayer.mp3player.metachanged");
        intentFilter.addAction("media.music.musicplayer.metachanged");
        intentFilter.addAction("com.jrtstudio.music.metachanged");
        intentFilter.addAction("media.audioplayer.musicplayer.metachanged");
        intentFilter.addAction("com.musicplayer.player.mp3player.white.metachanged");
        intentFilter.addAction("com.eliferun.music.metachanged");
        intentFilter.addAction("media.mp3.audio.musicplayer.metachanged");
        intentFilter.addAction("com.n7mobile.nplayer.metachanged");
        intentFilter.addAction("com.rhapsody.napster.metachanged");
        intentFilter.addAction("com.neutroncode.mp.metachanged");
        intentFilter.addAction("com.dogsbark.noozy.metachanged");
        intentFilter.addAction("com.pandora.android.metachanged");
        intentFilter.addAction("com.kabouzeid.gramophone.metachanged");
        intentFilter.addAction("com.Project100Pi.themusicplayer.metachanged");
        intentFilter.addAction("it.ncaferra.pixelplayerfree.metachanged");
        intentFilter.addAction("it.ncaferra.pixelplayerpaid.metachanged");
        intentFilter.addAction("com.tbig.playerpro.metachanged");
        intentFilter.addAction("com.maxmpz.audioplayer.metachanged");
        intentFilter.addAction("com.rhmsoft.pulsar.metachanged");
        intentFilter.addAction("uk.co.radioplayer.metachanged");
        intentFilter.addAction("com.jrtstudio.AnotherMusicPlayer.metachanged");
        intentFilter.addAction("com.sec.android.app.music.metachanged");
        intentFilter.addAction("another.music.player.metachanged");
        intentFilter.addAction("com.soundcloud.android.metachanged");
        intentFilter.addAction("com.spotify.music.metadatachanged");
        intentFilter.addAction("ru.stellio.player.metachanged");
        intentFilter.addAction("com.aspiro.tidal.metachanged");
        intentFilter.addAction("tunein.player.metachanged");
        intentFilter.addAction("org.videolan.vlc.metachanged");
        intentFilter.addAction("com.nullsoft.winamp.metachanged");
        intentFilter.addAction("com.google.android.youtube.metachanged");
        intentFilter.addAction("com.google.android.apps.youtube.kids.metachanged");
        intentFilter.addAction("com.google.android.apps.youtube.music.metachanged");
        intentFilter.addAction("com.aimp.player.playstatechanged");
        intentFilter.addAction("com.amazon.mp3.playstatechanged");
        intentFilter.addAction("com.andrew.apollo.playstatechanged");
        intentFilter.addAction("com.apple.android.music.playstatechanged");
        intentFilter.addAction("com.kodarkooperativet.blackplayerfree.playstatechanged");
        intentFilter.addAction("com.kodarkooperativet.blackplayerex.playstatechanged");
        intentFilter.addAction("deezer.android.app.playstatechanged");
        intentFilter.addAction("com.musicplayer.music.playstatechanged");
        intentFilter.addAction("com.doubleTwist.androidPlayer.playstatechanged");
        intentFilter.addAction("hr.palamida.playstatechanged");
        intentFilter.addAction("com.cyanogenmod.eleven.playstatechanged");
        intentFilter.addAction("com.djit.equalizerplusforandroidfree.playstatechanged");
        intentFilter.addAction("com.djit.equalizerplusforandroidpro.playstatechanged");
        intentFilter.addAction("com.android.music.playstatechanged");
        intentFilter.addAction("com.htc.music.playstatechanged");
        intentFilter.addAction("com.jetappfactory.jetaudio.playstatechanged");
        intentFilter.addAction("com.jetappfactory.jetaudioplus.playstatechanged");
        intentFilter.addAction("com.ventismedia.android.mediamonkey.playstatechanged");
        intentFilter.addAction("com.miui.player.playstatechanged");
        intentFilter.addAction("in.krosbits.musicolet.playstatechanged");
        intentFilter.addAction("com.sonyericsson.music.playstatechanged");
        intentFilter.addAction("media.music.musicplayer.mp3player.playstatechanged");
        intentFilter.addAction("media.music.musicplayer.playstatechanged");
        intentFilter.addAction("com.jrtstudio.music.playstatechanged");
        intentFilter.addAction("media.audioplayer.musicplayer.playstatechanged");
        intentFilter.addAction("com.musicplayer.player.mp3player.white.playstatechanged");
        intentFilter.addAction("com.eliferun.music.playstatechanged");
        intentFilter.addAction("media.mp3.audio.musicplayer.playstatechanged");
        intentFilter.addAction("com.n7mobile.nplayer.playstatechanged");
        intentFilter.addAction("com.rhapsody.napster.playstatechanged");
        intentFilter.addAction("com.neutroncode.mp.playstatechanged");
        intentFilter.addAction("com.dogsbark.noozy.playstatechanged");
        intentFilter.addAction("com.pandora.android.playstatechanged");
        intentFilter.addAction("com.kabouzeid.gramophone.playstatechanged");
        intentFilter.addAction("com.Project100Pi.themusicplayer.playstatechanged");
        intentFilter.addAction("it.ncaferra.pixelplayerfree.playstatechanged");
        intentFilter.addAction("it.ncaferra.pixelplayerpaid.playstatechanged");
        intentFilter.addAction("com.tbig.playerpro.playstatechanged");
        intentFilter.addAction("com.maxmpz.audioplayer.playstatechanged");
        intentFilter.addAction("com.rhmsoft.pulsar.playstatechanged");
        intentFilter.addAction("uk.co.radioplayer.playstatechanged");
        intentFilter.addAction("com.jrtstudio.AnotherMusicPlayer.playstatechanged");
        intentFilter.addAction("com.sec.android.app.music.playstatechanged");
        intentFilter.addAction("another.music.player.playstatechanged");
        intentFilter.addAction("com.soundcloud.android.playstatechanged");
        intentFilter.addAction("com.spotify.music.playbackstatechanged");
        intentFilter.addAction("ru.stellio.player.playstatechanged");
        intentFilter.addAction("com.aspiro.tidal.playstatechanged");
        intentFilter.addAction("tunein.player.playstatechanged");
        intentFilter.addAction("org.videolan.vlc.playstatechanged");
        intentFilter.addAction("com.nullsoft.winamp.playstatechanged");
        intentFilter.addAction("com.google.android.youtube.playstatechanged");
        intentFilter.addAction("com.google.android.apps.youtube.kids.playstatechanged");
        intentFilter.addAction("com.google.android.apps.youtube.music.playstatechanged");
        // The last five packageNames entries are user-defined players. Empty slots are skipped.
        // Each used slot adds both the metachanged and playstatechanged actions. The array must
        // hold at least five entries.
        int baseIndex = packageNames.length;
        for (int i = 1; i < 6; i++) {
            String name = packageNames[baseIndex - i];
            if (name.equals(""))
                continue;
            intentFilter.addAction(name + ".metachanged");
            intentFilter.addAction(name + ".playstatechanged");
        }
        return intentFilter;
    }

    public int getPlayerIndex() {
        return playerIndex;
    }

    private void loadPlaylistPlayers() {
        String[] loadedPlayers = getResources().getStringArray(fk33.remote.paid.R.array.playlist_players);
        entries = new ArrayList<>();
        for (String element : loadedPlayers) {
            String[] pieces = element.split(",");
            // Each resource entry is "name,int,long". A malformed entry throws here and stops
            // loading the list.
            entries.add(new QueueEntry(pieces[0], Integer.parseInt(pieces[1]), Long.parseLong(pieces[2])));
        }
    }

    public ArrayList<QueueEntry> getPlaylistPlayers() {
        return entries;
    }

    // call to play an audio track in local player
    private void playTrack(final String path) {
        // Preparing the player is blocking, so it runs on a worker thread. The dialog is posted
        // back to the main handler.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // release the previous player before creating a new one
                if (mediaPlayer != null) {
                    try {
                        // stop can throw in some player states, but release still has to run.
                        if (mediaPlayer.isPlaying())
                            mediaPlayer.stop();
                    } catch (IllegalStateException e) {
                    }
                    mediaPlayer.release();
                }
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(ConnectionService.this);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    // A data source failure is reported as not found. Other IO errors only log and
                    // leave playback unstarted.
                    if (e.getMessage().contains("setDataSource failed")) {
                        handleNotFound();
                        return;
                    }
                    if (debugLogging)
                        com.a.a.a_2.a(e);
                    return;
                } catch (IllegalStateException e) {
                    sendIntOnSecondary(700, "<|fk3ec|>");
                    showToast(fk33.remote.paid.R.string.error_playing_track);
                    if (debugLogging)
                        com.a.a.a_2.a(e);
                }
                mediaPlayer.start();
                // errorCount holds the local player's PlaybackState value and is broadcast as the
                // current state.
                errorCount = PlaybackState.STATE_PLAYING;
                broadcastPlayerState();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showInternalPlayerDialog();
                    }
                });
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    // tell the remote device the track finished playing
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (!running)
            return;
        // Value 2 is PlaybackState.STATE_PAUSED, which is reported to the peer before the finish
        // notice.
        errorCount = 2;
        sendIntOnSecondary(errorCount, "<|fk3ps|>");
        notifyPlayer("<|fk3pf|>");
        Intent closeIntent = new Intent("fk33.remote.action_close_internal_player_dialog");
        android.support.v4.a.c.a(this).a(closeIntent);
    }

    private void togglePlayPause() {
        try {
            // With no player, the current state is still broadcast. Illegal-state failures are
            // swallowed and change nothing.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    errorCount = PlaybackState.STATE_PAUSED;
                } else {
                    mediaPlayer.start();
                    errorCount = PlaybackState.STATE_PLAYING;
                }
            }
            broadcastPlayerState();
        } catch (IllegalStateException e) {
        }
    }

    private void applyPlaybackApp() {
        // Re-applies the teardown for the currently selected app, in the same shape as
        // setPlaybackApp's cleanup.
        if (currentPlayer == 59)
            closeInternalPlayer();
        if ((currentPlayer == 13 || currentPlayer == 41 || currentPlayer == 4 || currentPlayer == 5) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            stopPlayback();
        if (currentPlayer == 38)
            disableAutoStart();
    }
}
