package app.remote;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteController;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.NotificationManagerCompat;
import android.view.KeyEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.ByteBuffer;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import java.io.ByteArrayOutputStream;
import android.media.session.PlaybackState;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Iterator;
import android.content.ContentValues;
import java.util.HashMap;
import java.util.Map;
import android.content.ContentUris;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import io.fabric.sdk.android.Fabric;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.Os;
import android.system.StructStatVfs;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.ListIterator;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import javax.net.ssl.HttpsURLConnection;
import fk33.remote.paid.R;
import android.os.HandlerThread;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import android.os.Message;
import java.io.ByteArrayInputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import android.bluetooth.BluetoothServerSocket;
import java.io.InvalidClassException;
import java.io.ObjectStreamClass;

/**
 * Callback hub for a connected remote: it receives player broadcasts, remote-controller state and
 * local MediaPlayer completion, and relays track data and commands to the peer over the secondary
 * channel.
 */
/*
    Background service for maintaining connection to server
 */
public class ConnectionService extends Service implements MediaPlayer.OnCompletionListener,
            RemoteControlService.PlaybackListener, FileSender.FileSenderCallback,
            FileWriter.FileWriterCallback, PlaybackTracker.PlaybackListener {

    /**
     * Checks whether the player has moved away from the expected queue item and stops it if so;
     * otherwise it keeps polling.
     */
    private class PlaybackSyncTask implements Runnable {

        /**
         * Starts at -1 so no track id matches until the constructor sets a real index.
         */
        private volatile int expectedIndex = -1;

        private PlaybackSyncTask(int expectedIndex) {
            this.expectedIndex = expectedIndex;
        }

        @Override
        public void run() {
            boolean mismatch = false;
            if (mediaController != null) {
                // A mismatch counts only while the current item is still the track this task was
                // created for, has a positive position, and the controller reports a playback
                // state.
                if (currentItem.getTrackId() == expectedIndex) {
                    if (currentItem.getPosition() > 0) {
                        if (mediaController.getPlaybackState() != null) {
                            // The item's position is compared with the controller's active queue
                            // item id, so both must use the same numbering.
                            if (currentItem.getPosition() != mediaController.getPlaybackState().getActiveQueueItemId()) {
                                mismatch = true;
                            }
                        }
                    }
                }
            }
            // Any earlier copy of the pending runnable is dropped first, so at most one poll is
            // queued at a time.
            mainHandler.removeCallbacks(pendingRunnable);
            // Polling continues only while the service is running, active and ignoreTimeout is
            // set. Clearing any of these ends the loop at the next tick.
            if (running && active) {
                if (ignoreTimeout) {
                    if (mismatch) {
                        // When the player has moved off the expected item, playback is stopped
                        // once and ignoreTimeout is cleared, which ends the polling.
                        mediaController.getTransportControls().stop();
                        ignoreTimeout = false;
                        notifyPlayer("<|fk3pf|>");
                    } else {
                        // With no mismatch, the check repeats every 200 ms until a mismatch occurs
                        // or a flag is cleared.
                        mainHandler.postDelayed(pendingRunnable, 200);
                    }
                }
            }
        }
    }

    /**
     * Returns this instance directly, so binding only works within the same process.
     */
    class LocalBinder extends Binder {

        // Gives bound clients direct access to the service
        ConnectionService getService() {
            return ConnectionService.this;
        }
    }

    /**
     * Static, so the handler outlives a single service instance. onStartCommand replaces it on
     * every start command.
     */
    private static Handler mainHandler;
    private static Handler clientHandler;
    private int currentMode;
    private String[] packageNames;
    private SharedPreferences prefs;
    private String selectedPackage;
    private AudioManager audioManager;
    private boolean lanRestartServer;
    private MediaItem currentItem;
    private int selectedPlaylist;
    private List<MediaItem> items;
    private volatile long remainingTime;
    private boolean receiverRegistered;
    private String lastTrackKey;
    private boolean artworkLoaded;
    private Bitmap albumArt;
    private byte[] albumArtBytes;
    private String[] albumInfo;
    private org.apache.commons.collections4.queue.CircularFifoQueue<Long> requestWindow;
    private DiscogsSearchThread discogsThread;
    private String[] pendingQuery;
    private int lastReportedRateLimit;
    private RateLimitWaitThread rateLimitThread;
    private long noDiscogsImagesUntil;
    private File currentDir;
    private Uri treeUri;
    private Uri destinationUri;
    private long remoteFreeSpace;
    private int currentPlayer;
    private int remoteApiLevel;
    private String deviceName;
    private ArrayList<QueueEntry> entries;
    private MediaPlayer mediaPlayer;
    private MediaSessionManager.OnActiveSessionsChangedListener sessionsListener;
    private MediaController mediaController;
    private PlaybackTracker mediaCallback;
    private MediaSessionCompat mediaSession;
    private MediaSessionCompat.Callback sessionCallback;
    private PlaybackStateCompat.Builder playbackStateBuilder;
    private boolean usingRemoteController;
    private boolean listeningForSessions;
    private boolean playlistActive;
    private boolean debugLogging;
    private boolean resumePending;
    private boolean clientReady;
    private long lastDetailsTime;
    private RemoteController.MetadataEditor metadataEditor;
    private long tempPlaylistId;
    private boolean autoStartPending;
    private long peerFreeSpace;
    private File[] currentFiles;
    private RemoteFile currentRemoteFolder;
    private RemoteFile[] remoteFiles;
    private int dirDepth;
    private int remoteDepth;
    private List<Integer> selectedIndices;
    private boolean pendingFileListRefresh;
    private DocumentFile treeDocument;
    private Queue<File> copyQueue;
    private List<RemoteFile> fileList;
    private FileSender fileSender;
    private float bytesTotal;
    private float copiedBytes;
    private float copyProgress;
    private List<String> failedNames;
    private FileWriter activeDownloader;
    private boolean copyInProgress;
    private boolean serverCopyInProgress;
    private int copyMode;
    private boolean pieRenameGlitch;
    private Bitmap cachedBitmap;
    private NotificationListener notificationListener;
    private BroadcastReceiver playbackReceiver;
    private BroadcastReceiver exitReceiver;
    private BroadcastReceiver playerStatusReceiver;
    private BroadcastReceiver importReceiver;
    private BroadcastReceiver actionReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private BluetoothAdapter bluetoothAdapter;
    private OutgoingConnectThread clientThread;
    private AcceptThread acceptThread;
    private ServerLinkThread serverLink;
    private ClientLinkThread clientLink;
    private boolean listeningForClients;
    private ServiceConnection remoteConnection;
    private volatile RemoteControlService remoteControl;
    private volatile boolean remoteBound;
    private Runnable pendingRunnable;
    private boolean autoStart = true;
    private final IBinder binder = new LocalBinder();
    private final String serviceName;
    private final UUID serviceUuid;
    private volatile boolean running;
    private final List<BluetoothDevice> pairedDevices;
    private volatile boolean endCheckArmed;
    private boolean ignoreTimeout;
    private volatile long lastCommandTime;
    private final AtomicLong lastCommandStamp;
    private long lastPosition;
    private byte lastButton;
    private final int notificationId;
    private int playState;
    private List<String> playlistNames;
    private final List<String> playlistPaths;
    private final List<Long> playlistIds;
    private boolean importingPlaylist;
    private final AtomicBoolean busy;
    private volatile int trackingState;
    private volatile boolean active;
    private boolean controlPending;
    private final List<Intent> pendingIntents;
    private int remoteControllerState;
    private long lastAction;
    private final AtomicInteger tempPlaylistCounter;
    private final AtomicReference<String> lastTrackTitle;
    private final AtomicBoolean startingPlaylist;
    private final Object bitmapLock;
    private final Object infoLock;
    private final Object requestWindowLock;
    private final AtomicBoolean rateLimited;
    private final AtomicLong lastImageRequestTime;
    private final AtomicBoolean lookupDelayed;
    private final AtomicInteger requestWindowSize;
    private final AtomicReference<String> lastDiscogsQuery;
    private final long defaultCacheSizeLimit;
    private long cacheSizeLimit;
    private boolean serverHasNotifAccess;

	private static final int SERVER = 0;
	private static final int CLIENT = 1;

	private static final int SOCKET_IO_ERROR = 10;
	private static final int SOCKET_DISCONNECT_ERROR = 11;

	private static final int POSITION_FILE_OPERATION_COPY_ALL = 0;
	private static final int POSITION_FILE_OPERATION_COPY_SELECTED = 1;

    public ConnectionService() {
        serviceName = "Phone To Tablet Remote";
        serviceUuid = UUID.fromString("039a6959-6437-4089-9523-fd3dccc75474");
        running = false;
        pairedDevices = new ArrayList<>();
        endCheckArmed = false;
        ignoreTimeout = false;
        lastCommandTime = 0L;
        lastCommandStamp = new AtomicLong();
        lastPosition = 0L;
        lastButton = 0;
        // The id passed to startForeground and to every notify call.
        notificationId = 205;
        playState = 0;
        // These lists are synchronized wrappers because other threads reach them. Iterating over
        // them still needs a lock on the list.
        playlistNames = Collections.synchronizedList(new ArrayList<>());
        playlistPaths = Collections.synchronizedList(new ArrayList<>());
        playlistIds = Collections.synchronizedList(new ArrayList<>());
        importingPlaylist = false;
        busy = new AtomicBoolean(false);
        trackingState = -1;
        active = false;
        controlPending = false;
        pendingIntents = new ArrayList<>();
        remoteControllerState = 0;
        lastAction = -1L;
        tempPlaylistCounter = new AtomicInteger();
        lastTrackTitle = new AtomicReference<>();
        startingPlaylist = new AtomicBoolean();
        bitmapLock = new Object();
        infoLock = new Object();
        requestWindowLock = new Object();
        rateLimited = new AtomicBoolean();
        lastImageRequestTime = new AtomicLong();
        lookupDelayed = new AtomicBoolean();
        // -1 means that no art request has been issued yet.
        requestWindowSize = new AtomicInteger(-1);
        // Starts as an empty string instead of null, so comparisons against it need no null check.
        lastDiscogsQuery = new AtomicReference<>("");
        // The default cache size limit is 75,000,000 bytes. cacheSizeLimit starts equal to it.
        defaultCacheSizeLimit = 75000000L;
        cacheSizeLimit = 75000000L;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("prefs_file", MODE_PRIVATE);
        debugLogging = prefs.getBoolean("pref_key_errstat_reporting", false);
        if (debugLogging) {
            Fabric.with(this, new Crashlytics());
        }
        lanRestartServer = prefs.getBoolean("pref_key_lan_restart_server", false);
        // MediaSessionCompat throws IllegalArgumentException when it cannot find a media button
        // receiver on its own. The catch then passes this service as the receiver component and a
        // PendingIntent.
        try {
            mediaSession = new MediaSessionCompat(this, "fk33.remote.media_session_tag");
        } catch (IllegalArgumentException e) {
            // Fall back to an explicit media button receiver component
            ComponentName name = new ComponentName(this, ConnectionService.class);
            PendingIntent mediaButtonIntent = PendingIntent.getService(this, 1, new Intent(this, ConnectionService.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mediaSession = new MediaSessionCompat(this, "fk33.remote.media_session_tag", name, mediaButtonIntent);
        }
        mediaSession.setFlags(1);
        // Media button presses are forwarded to the playlist screen while it is open
        sessionCallback = new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                if (!playlistActive) {
                    sendByte((byte) 100);
                } else {
                    Intent intent = new Intent("fk33.remote.action_button_press");
                    intent.putExtra("key_button_byte", (byte) 100);
                    LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(intent);
                }
            }

            @Override
            public void onPause() {
                super.onPause();
                if (!playlistActive) {
                    sendByte((byte) 101);
                } else {
                    Intent intent = new Intent("fk33.remote.action_button_press");
                    intent.putExtra("key_button_byte", (byte) 101);
                    LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(intent);
                }
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                if (!playlistActive) {
                    sendByte((byte) 104);
                } else {
                    Intent intent = new Intent("fk33.remote.action_button_press");
                    intent.putExtra("key_button_byte", (byte) 104);
                    LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(intent);
                }
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                if (!playlistActive) {
                    sendByte((byte) 102);
                } else {
                    Intent intent = new Intent("fk33.remote.action_button_press");
                    intent.putExtra("key_button_byte", (byte) 102);
                    LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(intent);
                }
            }

            @Override
            public void onStop() {
                super.onStop();
                if (!playlistActive) {
                    sendByte((byte) 103);
                } else {
                    Intent intent = new Intent("fk33.remote.action_button_press");
                    intent.putExtra("key_button_byte", (byte) 103);
                    LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(intent);
                }
            }
        };
        // The callback must be attached before the session is activated on the next line.
        // Otherwise early button events would have no handler.
        mediaSession.setCallback(sessionCallback);
        mediaSession.setActive(true);
        playbackStateBuilder = new PlaybackStateCompat.Builder();
        // Sets the initial playback state before the first update, so the session is never left
        // without a state.
        playbackStateBuilder.setActions(566L);
        playbackStateBuilder.setState(1, -1L, 0.0F);
        PlaybackStateCompat initialState = playbackStateBuilder.build();
        mediaSession.setPlaybackState(initialState);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppConfig.notificationsEnabled = true;
        // Routes a media button intent that started the service to the session callback above.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        if (notificationListener != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationListener);
        notificationListener = new NotificationListener();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A new handler is created on each start command, so messages posted to an earlier handler
        // stay bound to it.
        mainHandler = new ServerHandler(this);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(notificationListener, new IntentFilter("fk33.remote.action_previous"));
        broadcastManager.registerReceiver(notificationListener, new IntentFilter("fk33.remote.action_play_pause"));
        broadcastManager.registerReceiver(notificationListener, new IntentFilter("fk33.remote.action_next"));
        broadcastManager.registerReceiver(notificationListener, new IntentFilter("fk33.remote.action_volume_down"));
        broadcastManager.registerReceiver(notificationListener, new IntentFilter("fk33.remote.action_volume_up"));
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, NotificationActivity.class), 0);
        // The builder is built once and reused on later start commands, so the title, text and
        // icon set here persist until changed elsewhere.
        if (notificationBuilder == null) {
            // Notification channels exist only above API 25. A failed channel creation falls back
            // to a channel-less builder and shows a message.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                if (createNotificationChannel() == null) {
                    notificationBuilder = new NotificationCompat.Builder(this);
                    showToast(fk33.remote.paid.R.string.notif_fail);
                } else {
                    notificationBuilder = new NotificationCompat.Builder(this, "fk33_notification_channel");
                }
            } else {
                notificationBuilder = new NotificationCompat.Builder(this);
            }
            notificationBuilder.setContentTitle(getString(fk33.remote.paid.R.string.app_name)).setShowWhen(false)
                    .setContentText(getString(fk33.remote.paid.R.string.not_connected))
                    .setSmallIcon(fk33.remote.paid.R.drawable.ic_play_arrow_white_48dp).setContentIntent(contentIntent).setPriority(0);
        }
        // The service must enter the foreground with this id soon after being started, or the
        // system may stop it.
        startForeground(notificationId, notificationBuilder.build());
        currentMode = prefs.getInt("pref_key_saved_app", 0);
        debugLogging = prefs.getBoolean("pref_key_errstat_reporting", false);
        packageNames = getResources().getStringArray(fk33.remote.paid.R.array.packages);
        // The last five entries are user-defined packages
        int length = packageNames.length;
        // This assumes the packages array has at least five entries, or the index goes negative.
        // Empty strings here mark unset custom slots.
        packageNames[length - 5] = prefs.getString("pref_key_custom_package_1", "");
        packageNames[length - 4] = prefs.getString("pref_key_custom_package_2", "");
        packageNames[length - 3] = prefs.getString("pref_key_custom_package_3", "");
        packageNames[length - 2] = prefs.getString("pref_key_custom_package_4", "");
        packageNames[length - 1] = prefs.getString("pref_key_custom_package_5", "");
        // currentMode must be a valid index into packages. The code does not range-check it.
        selectedPackage = packageNames[currentMode];
        currentPlayer = prefs.getInt("pref_key_playlist_playback_app", 59);
        noDiscogsImagesUntil = prefs.getLong("pref_key_no_discogs_images_until", -1L);
        if (exitReceiver != null) broadcastManager.unregisterReceiver(exitReceiver);
        exitReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("fk33.remote.action_mainactivity_exiting")) {
                        // On main activity exit, the connect thread is only told to stop while
                        // connected. The service then leaves the foreground and stops itself.
                        if (running && serverLink != null) {
                            serverLink.close();
                        }
                        AppConfig.notificationsEnabled = false;
                        stopForeground(true);
                        stopSelf();
                    }
                    if (action.equals("fk33.remote.action_clientactivity_exiting")) {
                        // Client exit resets client state and cancels any in-progress import. It
                        // also interrupts a running discogs lookup and clears the notify flag, so
                        // a later lookup is not blocked.
                        clearPendingIntents();
                        clientReady = false;
                        if (clientLink != null) {
                            if (importingPlaylist) {
                                importingPlaylist = false;
                            }
                            clientLink.close();
                        }
                        pendingQuery = null;
                        if (rateLimitThread != null && rateLimitThread.isAlive()) {
                            rateLimitThread.interrupt();
                            rateLimited.set(false);
                        }
                    }
                }
            }
        };
        broadcastManager.registerReceiver(exitReceiver, new IntentFilter("fk33.remote.action_mainactivity_exiting"));
        broadcastManager.registerReceiver(exitReceiver, new IntentFilter("fk33.remote.action_clientactivity_exiting"));
        if (importReceiver != null) broadcastManager.unregisterReceiver(importReceiver);
        importReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals("fk33.remote.action_import_playlist_cancelled")) {
                    importingPlaylist = false;
                }
            }
        };
        broadcastManager.registerReceiver(importReceiver, new IntentFilter("fk33.remote.action_import_playlist_cancelled"));
        if (actionReceiver != null) broadcastManager.unregisterReceiver(actionReceiver);
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A null action becomes "", because a switch on a null String throws
                // NullPointerException.
                if (action == null) {
                    action = "";
                }
                switch (action) {
                    case "fk33.remote.action_turn_on_error_reporting":
                        setErrorReporting(true);
                        break;
                    case "fk33.remote.action_turn_off_error_reporting":
                        setErrorReporting(false);
                        break;
                    case "fk33.remote.action_playlist_open":
                        {
                            playlistActive = intent.getBooleanExtra("key_playlist_status", false);
                            break;
                        }
                    case "fk33.remote.action_broadcast_exception":
                        // Only type 1 is forwarded, because the extra is cast to
                        // NullPointerException. Any other serializable type would fail the cast.
                        if (debugLogging && intent.getIntExtra("key_exception_type", -1) == 1) {
                            Crashlytics.logException((NullPointerException) intent.getSerializableExtra("key_exception"));
                        }
                        break;
                    case "fk33.remote.action_clientactivity_receiver_registered":
                        {
                            clientReady = true;
                            flushPendingIntents();
                            break;
                        }
                    case "fk33.remote.action_lan_restart_server_changed":
                        {
                            lanRestartServer = intent.getBooleanExtra("pref_key_lan_restart_server", false);
                            break;
                        }
                    case "fk33.remote.action_album_selected":
                        {
                            String selectedAlbum = intent.getStringExtra("key_selected_album");
                            if (selectedAlbum != null) {
                                String[] albumFields = selectedAlbum.split(Pattern.quote("<|fk3sd|>"));
                                // albumFields needs at least four fields, and field 3 must parse
                                // as an integer. A shorter or non-numeric string throws here.
                                if (Integer.valueOf(albumFields[3]).intValue() != 3) {
                                    sendStringArray(albumFields, "<|fk3pa|>");
                                    break;
                                }
                                // Albums of this type need a one-time confirmation, remembered per album
                                if (prefs.getBoolean(albumFields[2], false)) {
                                    sendStringArray(albumFields, "<|fk3co|>");
                                    break;
                                }
                                sendStringArray(albumFields, "<|fk3pa|>");
                            }
                            break;
                        }
                    case "fk33.remote.action_album_selected_play_sub":
                        {
                            String selectedAlbum = intent.getStringExtra("key_selected_album");
                            if (selectedAlbum != null) {
                                String[] albumFields = selectedAlbum.split(Pattern.quote("<|fk3sd|>"));
                                sendStringArray(albumFields, "<|fk3pb|>");
                            }
                            break;
                        }
                    case "fk33.remote.action_track_selected":
                        {
                            String selectedTrack = intent.getStringExtra("key_selected_track");
                            if (selectedTrack != null) {
                                String[] trackFields = selectedTrack.split(Pattern.quote("<|fk3sd|>"));
                                sendStringArray(trackFields, "<|fk3pt|>");
                            }
                            break;
                        }
                    case "fk33.remote.action_play_google_album_confirmed":
                        {
                            String[] albumFields = intent.getStringArrayExtra("key_album_info_array");
                            if (albumFields != null) {
                                sendStringArray(albumFields, "<|fk3co|>");
                                // The confirmation is stored under the album's field 2 so the
                                // check above finds it on the next selection of this album.
                                prefs.edit().putBoolean(albumFields[2], true).apply();
                            }
                            break;
                        }
                    case "fk33.remote.action_confirm_play_google_album_sub":
                        {
                            String[] albumFields = intent.getStringArrayExtra("key_album_info_array");
                            if (albumFields != null) {
                                sendStringArray(albumFields, "<|fk3cs|>");
                            }
                            break;
                        }
                    case "fk33.remote.action_clean_shared_preferences":
                        clearPreferences();
                        break;
                    default:
                        break;
                }
            }
        };
        broadcastManager.registerReceiver(actionReceiver, new IntentFilter("fk33.remote.action_playlist_open"));
        broadcastManager.registerReceiver(actionReceiver, new IntentFilter("fk33.remote.action_broadcast_exception"));
        broadcastManager.registerReceiver(actionReceiver, new IntentFilter("fk33.remote.action_album_selected"));
        broadcastManager.registerReceiver(actionReceiver, new IntentFilter("fk33.remote.action_album_selected_play_sub"));
        broadcastManager.registerReceiver(actionReceiver, new IntentFilter("fk33.remote.action_track_selected"));
        broadcastManager.registerReceiver(actionReceiver, new IntentFilter("fk33.remote.action_clean_shared_preferences"));
        broadcastManager.registerReceiver(actionReceiver, new IntentFilter("fk33.remote.action_play_google_album_confirmed"));
        broadcastManager.registerReceiver(actionReceiver, new IntentFilter("fk33.remote.action_confirm_play_google_album_sub"));
        broadcastManager.registerReceiver(actionReceiver, new IntentFilter("fk33.remote.action_clientactivity_receiver_registered"));
        broadcastManager.registerReceiver(actionReceiver, new IntentFilter("fk33.remote.action_turn_on_error_reporting"));
        broadcastManager.registerReceiver(actionReceiver, new IntentFilter("fk33.remote.action_turn_off_error_reporting"));
        broadcastManager.registerReceiver(actionReceiver, new IntentFilter("fk33.remote.action_lan_restart_server_changed"));
        // On API 19 media control goes through the bound RemoteControlService
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            remoteConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                        RemoteControlService.LocalBinder controlBinder = (RemoteControlService.LocalBinder) binder;
                        remoteControl = controlBinder.getService();
                        remoteBound = true;
                        // If control could not be obtained, error 600 is reported. A playback
                        // start deferred through controlPending runs only after success.
                        if (requestRemoteControl()) {
                            if (controlPending) {
                                controlPending = false;
                                startPositionTracking();
                            }
                        } else {
                            sendIntOnSecondary(600, "<|fk3ec|>");
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    remoteBound = false;
                }
            };
        }
        loadPlaylistPlayers();
        // With START_NOT_STICKY the system does not recreate the service after killing it
        // unless a new start arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void writeFileChunk(String fileName, String filePath, byte[] data) {
        // With no active writer, one is created only while connected or when offline writing is
        // allowed. Otherwise the chunk is dropped.
        if (activeDownloader == null) {
            // A writer started while connected also sets serverCopyInProgress and switches copyMode
            // to 1.
            if (this.running) {
                this.serverCopyInProgress = true;
                copyMode = 1;
                activeDownloader = new FileWriter(this, fileName, filePath);
                activeDownloader.enqueueWrite(data);
            } else if (copyInProgress) {
                activeDownloader = new FileWriter(this, fileName, filePath);
                activeDownloader.enqueueWrite(data);
            }
        } else if (activeDownloader.getExpectedHash().equals(fileName)) {
            if (activeDownloader.isSuccessful()) {
                activeDownloader.enqueueWrite(data);
            }
        } else {
            // A different file arrived: reopen the writer for it
            activeDownloader.restart(fileName, filePath);
            // Chunks are skipped while the writer is closed, for example after cancel or after a
            // failed reopen.
            if (activeDownloader.isSuccessful()) {
                activeDownloader.enqueueWrite(data);
            }
        }
    }

    @Override
    public void onFailure() {
        if (activeDownloader != null) {
            // The rescan flag is read from the writer only on API 28. On other levels it keeps its
            // earlier value.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                pieRenameGlitch = activeDownloader.needsRetry();
            }
            // Connected clients get the rescan variant of the message once. When not connected,
            // the path is saved in failedNames, which is created on first use.
            if (running) {
                if (pieRenameGlitch) {
                    sendFileMessage(activeDownloader.getExpectedHash(), "<|fk3cx|>");
                    pieRenameGlitch = false;
                } else {
                    sendFileMessage(activeDownloader.getExpectedHash(), "<|fk3cw|>");
                }
            } else {
                sendFileMessage(activeDownloader.getExpectedHash(), "<|fk3cw|>");
                if (failedNames == null) {
                    failedNames = new ArrayList<>();
                }
                failedNames.add(activeDownloader.getFilePath());
            }
        } else {
            // Error code 340 means a completion arrived with no active writer.
            sendMessageCodeToClient(340);
        }
    }

    @Override
    public void onSuccess() {
        if (activeDownloader != null) {
            // A cancelled write and a stopped write send different messages. Nothing is sent
            // without an active writer.
            if (activeDownloader.isDone()) {
                sendFileMessage(activeDownloader.getExpectedHash(), "<|fk3ct|>");
            } else {
                sendFileMessage(activeDownloader.getExpectedHash(), "<|fk3sc|>");
            }
        }
    }

    public void startBluetooth() {
        // Devices are loaded only once. Later calls resend the cached names even if pairings
        // changed, until the list is cleared.
        if (pairedDevices.size() == 0) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fk33.remote.action_bluetooth_not_supported"));
            } else if (!bluetoothAdapter.isEnabled()) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fk33.remote.action_bluetooth_not_enabled"));
            } else {
                loadPairedDevices();
            }
        } else {
            broadcastDeviceNames();
        }
    }

    public void loadPairedDevices() {
        if (bluetoothAdapter != null) {
            pairedDevices.clear();
            // The list is rebuilt from the adapter each time. An empty result broadcasts a
            // not-paired message instead of a device list.
            pairedDevices.addAll(bluetoothAdapter.getBondedDevices());
            if (pairedDevices.size() > 0) {
                if (broadcastDeviceNames()) {
                    startListening();
                }
            } else {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fk33.remote.action_not_paired"));
            }
        } else {
            showToast(fk33.remote.paid.R.string.bluetooth_adapter_error);
        }
    }

    /** Sends the names of the paired devices; returns false if none of them has a usable name. */
    private boolean broadcastDeviceNames() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        List<String> deviceNames = new ArrayList<>();
        int unnamedCount = 0;
        for (BluetoothDevice device : pairedDevices) {
            try {
                // getName() can return null, which throws here. The catch counts such devices.
                // Names of length zero are skipped without counting.
                if (device.getName().length() > 0) {
                    deviceNames.add(device.getName());
                }
            } catch (NullPointerException e) {
                unnamedCount++;
            }
        }
        int size = deviceNames.size();
        if (size > 0) {
            String[] names = deviceNames.toArray(new String[size]);
            Intent intent = new Intent("fk33.remote.action_device_list");
            intent.putExtra("devices", names);
            broadcastManager.sendBroadcast(intent);
            return true;
        }
        // Null names are reported only when error reporting is on. Either way, the no-names
        // broadcast follows.
        if (unnamedCount > 0 && debugLogging) {
            Crashlytics.logException(new NullPointerException("getName() returned null for " + unnamedCount + " bluetooth device(s)"));
        }
        broadcastManager.sendBroadcast(new Intent("fk33.remote.action_no_bluetooth_names"));
        return false;
    }


    public void startListening(){
        acceptThread = new AcceptThread();
        // The accept thread starts only if it is actually listening; otherwise the reference is
        // dropped, so stopListening and onDestroy have nothing to cancel.
        if(acceptThread.isListening()) {
            acceptThread.start();
        }
        else{
            acceptThread = null;
        }
        // This flag is set even when listening could not start.
        listeningForClients = true;
    }

    public void stopListening(){
        if(acceptThread != null) acceptThread.cancel();
        listeningForClients = false;
    }

    public void connectDevice(int position){
        createClientHandler();
        // Any earlier outgoing attempt is cancelled before it is replaced, so only one client
        // thread runs at a time.
        if(clientThread != null) clientThread.cancel();
        try{
            clientThread = new OutgoingConnectThread(pairedDevices.get(position));
            if(clientThread.isCreated()){
                clientThread.start();
            }
            else{
                clientThread = null;
            }
        }
        catch(IndexOutOfBoundsException e){
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fk33.remote.action_device_position_out_of_bounds").putExtra("key_device_position", position));
        }
    }

    public void createClientHandler(){
        clientHandler = new ClientHandler(this);
    }

    public void connectToPeer(boolean overNetwork, boolean showAlbumArt){
        // Only one sender thread may be alive. If one already runs, no new socket is opened and a
        // single byte 116 is sent on the existing link instead.
        if(!(clientLink != null && clientLink.isAlive())){
            Socket socket = null;
            BluetoothSocket bluetoothSocket = null;
            boolean connectionAvailable;
            if(overNetwork){
                socket = ConnectionHolder.getSocket();
                connectionAvailable = socket != null;
            }
            else {
                bluetoothSocket = ConnectionHolder.getBluetoothSocket();
                connectionAvailable = bluetoothSocket != null;
            }
            if(connectionAvailable){
                if(overNetwork) {
                    clientLink = new ClientLinkThread(socket);
                }
                else{
                    clientLink = new ClientLinkThread(bluetoothSocket);
                }
                if(clientLink.isConnected()){
                    clientLink.start();
                    // The mode byte is the first thing written once the sender thread starts.
                    sendByte((byte) currentMode);
                    if(overNetwork){
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fk33.remote.action_send_server_details"));
                    }
                    if(showAlbumArt){
                        sendIntAndString(190, "<|fk3mc|>");
                    }
                }
                else{
                    // A sender that failed to connect is discarded, so the isAlive check above
                    // lets a later call retry.
                    clientLink = null;
                }
            }
            else{
                showToast(fk33.remote.paid.R.string.socket_not_found);
            }
        }
        else {
            sendByte((byte) 116);
        }

        // The media session is set active on every path, including when no socket was found.
        mediaSession.setActive(true);
    }

    void startSession(boolean overNetwork){
        running = true;
        // The session listener is released before the stream thread takes over playback reporting.
        unregisterSessionListener();
        updateNotificationForState(3);
        if(overNetwork) {
            serverLink = new ServerLinkThread(ConnectionHolder.getSocket());
        }
        else {
            serverLink = new ServerLinkThread(ConnectionHolder.getBluetoothSocket());
        }
        // The receiver registration and the version and state messages below are sent only when
        // the stream socket connected. Otherwise the thread is dropped.
        if(serverLink.isConnected()){
            serverLink.start();
            registerPlaybackReceiver();
            sendIntOnSecondary(55, "<|fk3vi|>");
            sendIntOnSecondary(Build.VERSION.SDK_INT, "<|fk3av|>");
            sendStringOnSecondary(Build.VERSION.RELEASE, "<|fk3ar|>");
            if(overNetwork){
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fk33.remote.action_send_server_details"));
            }
            mediaSession.setActive(false);
            // If the chosen player needs a newer SDK than this device has, playback falls back to
            // player 59 and the peer is told. This needs entries to be loaded and currentPlayer to
            // be a valid index.
            if(entries != null && currentPlayer > -1 && Build.VERSION.SDK_INT < entries.get(currentPlayer).getMinApiLevel()){
                setPlaybackApp(59);
                sendIntOnSecondary(59, "<|fk3pp|>");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Whether this package has notification-listener access is reported as 1 or 0. The
                // check only runs on SDK 19 and above.
                if (!NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName())) {
                    sendIntOnSecondary(0, "<|fk3nn|>");
                } else {
                    sendIntOnSecondary(1, "<|fk3nn|>");
                }
            }
        } else {
            serverLink = null;
        }
    }

    public void openClientActivity(){
        updateNotificationForState(2);
        Intent clientActivity = new Intent(this, ClientActivity.class);
        clientActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        clientActivity.putExtra("key_errstat_reporting", debugLogging);
        startActivity(clientActivity);
    }

    public void stopSession(){
        if(serverLink != null){
            serverLink.close();
        }
    }

    private void showToast(int id){
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fk33.remote.action_show_toast").putExtra("key_string_id", id));
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        if (notificationListener != null) {
            // Unregistering a receiver that was never registered throws IllegalArgumentException.
            // It is ignored so the rest of the teardown still runs.
            try {
                broadcastManager.unregisterReceiver(notificationListener);
            } catch (IllegalArgumentException ignored) {}
        }
        if(exitReceiver != null){
            try{
                broadcastManager.unregisterReceiver(exitReceiver);
            } catch (IllegalArgumentException ignored) {}
        }
        if(importReceiver != null){
            try{
                broadcastManager.unregisterReceiver(importReceiver);
            } catch (IllegalArgumentException ignored) {}
        }
        if(actionReceiver != null){
            try{
                broadcastManager.unregisterReceiver(actionReceiver);
            } catch (IllegalArgumentException ignored) {}
        }
        if(clientThread != null) clientThread.cancel();
        if(acceptThread != null) acceptThread.cancel();
        if(serverLink != null) serverLink.close();
        if(clientLink != null) clientLink.close();
        // Pending callbacks are removed, including the delayed 100 ms stop posted by handleStop,
        // so nothing fires after destroy.
        if(mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
        if(clientHandler != null) clientHandler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            try {
                // isPlaying throws IllegalStateException in some player states. It is caught so
                // release always runs.
                if(mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch(IllegalStateException ignored){}
            mediaPlayer.release();
        }
        if(mediaSession != null){
            // The session is set inactive before it is released.
            mediaSession.setActive(false);
            mediaSession.release();
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) disconnectSession();
    }

    private void handlePlay(){
        recordCommand((byte) 100);
        // Dispatch priority is: active session controller, then the bound remote-control service,
        // then the in-app or API player, then a broadcast media key.
        if (listeningForSessions) {
            if (mediaController != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mediaController.getTransportControls().play();
                }
            }
        }
         else if (usingRemoteController) {
            if (remoteBound) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    remoteControl.dispatchKey(KeyEvent.KEYCODE_MEDIA_PLAY);
                }
            }
        }
         else if (active){
            if (currentPlayer == 59) {
                togglePlayPause();
            }
             else if (currentPlayer == 38) {
                 sendApiCommand(1);
             }
             else{
                 sendMediaKey(this, KeyEvent.KEYCODE_MEDIA_PLAY);
             }
         }
         else{
             sendMediaKey(this, KeyEvent.KEYCODE_MEDIA_PLAY);
         }
    }

    private void handleStop() {
        recordCommand((byte) 103);
        // An open internal player is closed as on leaving the playlist, and the client's list
        // waits to start the selected row again.
        if (active && currentPlayer == 59 && mediaPlayer != null) {
            closeInternalPlayer();
            notifyPlayer("<|fk3pd|>");
            return;
        }
        // In mode 37 without a session or remote route, a pause key is sent instead of stop. Mode
        // 0 also gets an extra pause after the stop.
        if(currentMode != 37) {
            sendMediaKey(this, KeyEvent.KEYCODE_MEDIA_STOP);
        }
        else{
            if(!listeningForSessions && !usingRemoteController) {
                sendMediaKey(this, KeyEvent.KEYCODE_MEDIA_PAUSE);
            }
        }
        if(currentMode == 0){
            sendMediaKey(this, KeyEvent.KEYCODE_MEDIA_PAUSE);
        }
        if (listeningForSessions) {
            if (mediaController != null) {
                switch(currentMode){
                    case 37:
                        // Pause first, then stop shortly after
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mediaController.getTransportControls().pause();
                        }
                        // Mode 37 pauses first, then stops 100 ms later. The controller is checked
                        // again because it may be cleared before the runnable runs.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(mediaController != null) {
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        mediaController.getTransportControls().stop();
                                    }
                                }
                            }
                        }, 100);
                        break;
                    case 39:
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mediaController.getTransportControls().pause();
                        }
                        break;
                    default:
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mediaController.getTransportControls().stop();
                        }
                        break;
                }
            }
        }
         else if (usingRemoteController && remoteBound) {
            switch(currentMode){
                case 37:
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        remoteControl.dispatchKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
                    }
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The remote binding is checked again when the delayed stop runs,
                            // since it may have been unbound during the 100 ms wait.
                            if(remoteBound) {
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    remoteControl.dispatchKey(KeyEvent.KEYCODE_MEDIA_STOP);
                                }
                            }
                        }
                    }, 100);
                    break;
                case 39:
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        remoteControl.dispatchKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
                    }
                    break;
                default:
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        remoteControl.dispatchKey(KeyEvent.KEYCODE_MEDIA_STOP);
                    }
                    break;
            }
        }
    }

    private void handlePause(){
        recordCommand((byte) 101);
        if (listeningForSessions) {
            if (mediaController != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mediaController.getTransportControls().pause();
                }
            }
            // Each route returns once handled, so only one target receives the pause.
            return;
        }
        if (usingRemoteController) {
            if (remoteBound) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    remoteControl.dispatchKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
                }
            }
            return;
        }
        if (active){
            if (currentPlayer == 59) {
                togglePlayPause();
                return;
            }
            if (currentPlayer == 38) {
                sendApiCommand(1);
                return;
            }
        }
        // Mode 30 gets an explicit pause. Other modes get a play/pause toggle.
        if(currentMode == 30){
            sendMediaKey(this, KeyEvent.KEYCODE_MEDIA_PAUSE);
        }
        else{
            sendMediaKey(this, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        }
    }

    private void handleNext(){
        if (listeningForSessions && mediaController != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaController.getTransportControls().skipToNext();
            }
            return;
        }
        if (usingRemoteController && remoteBound) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                remoteControl.dispatchKey(KeyEvent.KEYCODE_MEDIA_NEXT);
            }
            return;
        }
        sendMediaKey(this, KeyEvent.KEYCODE_MEDIA_NEXT);
    }
    private void handlePrevious(){
        if (listeningForSessions && mediaController != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaController.getTransportControls().skipToPrevious();
            }
            return;
        }
        if (usingRemoteController && remoteBound) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                remoteControl.dispatchKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            }
            return;
        }
        sendMediaKey(this, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    private void volumeUp() {
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume is stepped by one and clamped to the range 0 to max. Out-of-range values are
        // never requested.
        if (currentVolume < maxVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + 1, AudioManager.FLAG_SHOW_UI);
        }
    }

    private void volumeDown() {
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume > 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume - 1, AudioManager.FLAG_SHOW_UI);
        }
    }

    private void handlePlayPause(){
        recordCommand((byte)107);
        if(listeningForSessions && mediaController !=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The controller receives a full down and up pair, as a hardware button would send.
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            mediaController.dispatchMediaButtonEvent(down);
            KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            mediaController.dispatchMediaButtonEvent(up);
            return;
        }
        if(usingRemoteController && remoteBound){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                remoteControl.dispatchKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            }
            return;
        }
        if(active){
            if(currentPlayer == 59){
                togglePlayPause();
                return;
            }
            if(currentPlayer == 38){
                sendApiCommand(1);
                return;
            }
        }
        if(currentMode == 30){
            // In mode 30 the key depends on playState: 2 sends play, 3 sends pause, and any other
            // value sends nothing.
            if(playState == 2){
                sendMediaKey(this, KeyEvent.KEYCODE_MEDIA_PLAY);
            }
            else if(playState == 3){
                sendMediaKey(this, KeyEvent.KEYCODE_MEDIA_PAUSE);
            }
        }
        else{
            sendMediaKey(this, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        }
    }

    private void loadPlaylists(){
        // The lists are cleared on the calling thread and refilled on the worker thread. The three
        // lists stay index-aligned: name, source and id share one index.
        playlistNames.clear();
        playlistIds.clear();
        playlistPaths.clear();
        new Thread(new Runnable(){
            @Override
            public void run(){

                Cursor c = null;
                Uri googleMusicUri = Uri.parse("content://com.google.android.music.MusicContent/playlists");
                String[] googleMusicColumns = {"_id", "playlist_name"};
                // A provider that is not installed makes query throw IllegalArgumentException.
                // That source is skipped.
                try {
                    c = getContentResolver().query(googleMusicUri, googleMusicColumns, null, null, null);
                } catch(IllegalArgumentException ignored){}
                if (c != null) {
                    if(c.getCount() > 0) {
                        addPlaylistRows(c, googleMusicUri.toString());
                    }

                    c.close();

                }
                Uri powerampUri = Uri.parse("content://com.maxmpz.audioplayer.data/playlists");
                String[] playlistColumns = {"_id", "name"};
                c = null;
                try {
                    c = getContentResolver().query(powerampUri, playlistColumns, null, null, null);
                } catch(IllegalArgumentException ignored){}
                if (c != null) {
                    if(c.getCount() > 0) {
                        addPlaylistRows(c, powerampUri.toString());
                    }
                    c.close();
                }
                c = null;
                try {
                    c = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistColumns, null, null, null);
                } catch(IllegalArgumentException ignored) {}
                if(c!=null){
                    if(c.getCount() > 0){
                        addPlaylistRows(c, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString());
                    }
                    c.close();
                }

                File playlistFiles[];

                String musicDirs[] = new String[]{Environment.getExternalStorageDirectory().getAbsolutePath()+"/Playlists",
                        Environment.getExternalStorageDirectory().getAbsolutePath()+"/Music"};
                for(String directory : musicDirs){
                    File dir = new File(directory);
                    if(dir.exists()){
                        playlistFiles = dir.listFiles();
                        if(playlistFiles!=null){
                            for (File playlistFile : playlistFiles) {
                                String fileName = playlistFile.getName();
                                // Playlist files match by suffix only. Their source entry is the
                                // directory and their id is 0, which loadPlaylist uses to tell
                                // them apart from content sources.
                                if (fileName.endsWith("m3u") || fileName.endsWith("m3u8")) {
                                    playlistNames.add(fileName);
                                    playlistPaths.add(directory);
                                    playlistIds.add((long) 0);
                                }
                            }
                        }
                    }
                }

                // With no playlists found, a 0 is sent instead of an empty list.
                if(playlistNames.size() == 0){
                    sendIntOnSecondary(0, "<|fk3np|>");
                }
                else {
                    sendStringArrayOnSecondary(getTrackList(), "<|fk3pn|>");
                    
                }

            }
        }).start();
    }

    /**
     * Column 0 is the id and column 1 is the name. String.valueOf turns a null name into the text
     * "null".
     */
    private void addPlaylistRows(Cursor cursor, String uri){
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String playlistName = String.valueOf(cursor.getString(1));
                playlistNames.add(playlistName);
                playlistPaths.add(uri);
                playlistIds.add(cursor.getLong(0));
                cursor.moveToNext();
            }
        }
    }

    private void loadPlaylist(int playlistNumber){

        // The selected index is remembered. It must be within the lists filled by loadPlaylists,
        // or get throws.
        selectedPlaylist = playlistNumber;
        final String source = playlistPaths.get(selectedPlaylist);
        final String id = String.valueOf(playlistIds.get(playlistNumber));
        final String fileName = playlistNames.get(playlistNumber);

        new Thread(new Runnable(){

            @Override
            @SuppressLint("SdCardPath")
            public void run(){
                items = new ArrayList<>();

                // Sources that start with "content:" are provider URIs. Anything else is a
                // directory holding the playlist file.
                if(source.startsWith("content:")){
                    Uri uri = null;
                    String[] columns = new String[]{};
                    if(source.contains("com.maxmpz.audioplayer.data")){
                        uri = Uri.parse(source+"/"+id+"/"+"files");
                        columns = new String[]{"artist", "folder_files.title_tag", "duration", "folders.path||folder_files.name"};
                    }
                    if(source.contains("com.google.android.music")){
                        uri = Uri.parse(source+"/"+id+"/"+"members");
                        columns = new String[]{"artist", "title", "duration", "audio_id"};
                    }
                    // Any other provider is read with the MediaStore playlist-members columns.
                    if(uri==null){
                        uri = Uri.parse(source+"/"+id+"/"+"members");
                        columns = new String[]{MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA};
                    }
                    Cursor c;
                    try {
                        c = getContentResolver().query(uri, columns, null, null, null);
                    }
                    catch(SecurityException e){
                        if(e.getMessage().startsWith("Permission Denial: reading com.google.android.music.store.ConfigContentProvider")){
                            sendIntOnSecondary(130, "<|fk3mc|>");
                        }
                        return;
                    }
                    if (c != null) {
                        if(c.moveToFirst()){
                            // The type of column 3 is read once from the first row. String values
                            // are taken as paths, and integer values are turned into a file path
                            // built from the id.
                            int columnType = c.getType(3);
                            while (!c.isAfterLast()) {
                                String artist = c.isNull(0) ? "" : c.getString(0);
                                String title = c.isNull(1) ? "" : c.getString(1);
                                long duration = c.getLong(2);
                                String path = "";
                                if(columnType == Cursor.FIELD_TYPE_STRING){
                                    path = c.getString(3);
                                }
                                if(columnType == Cursor.FIELD_TYPE_INTEGER){
                                    path = "/data/data/com.google.android.music/files/music/"+String.valueOf(c.getInt(3))+".mp3";
                                }
                                MediaItem item = new MediaItem(items.size());
                                // When both artist and title are empty, the item keeps neither
                                // value set.
                                if(artist.length() > 0 || title.length() > 0){
                                    if(artist.length() > 0){
                                        item.setArtist(artist);
                                    }
                                    else{
                                        item.setArtist(getString(fk33.remote.paid.R.string.unknown_artist));
                                    }
                                    if(title.length() > 0){
                                        item.setTitle(title);
                                    }
                                    else{
                                        item.setTitle(getString(fk33.remote.paid.R.string.unknown_title));
                                    }
                                }
                                item.setDuration(duration);
                                item.setCoverUrl(path);
                                items.add(item);
                                c.moveToNext();
                                // Setting busy cancels the load. The flag is reset, the partial
                                // list is discarded, and the empty-list reply below is sent.
                                if(busy.get()){
                                    busy.set(false);
                                    items.clear();
                                    break;
                                }
                            }
                        }
                        c.close();
                    }
                }
                else{
                    File playlistFile = new File(source, fileName);
                    final long length = playlistFile.length();
                    // Files larger than 4096 bytes have their size sent first, so the peer can
                    // expect a slow load.
                    if(length > 4096){
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendStringOnSecondary(String.valueOf(length), "<|fk3fs|>");
                            }
                        });
                    }
                    // Kept across lines: a track without a duration reuses the previous one
                    long duration = -1;
                    try (BufferedReader playlistReader = new BufferedReader(new FileReader(playlistFile))) {
                        String line;
                        MediaMetadataRetriever mmdr = new MediaMetadataRetriever();
                        int itemCount = 0;
                        while ((line = playlistReader.readLine()) != null) {
                            // Extended M3U header and info lines, and blank lines, name no track
                            if (line.startsWith("#") || line.trim().isEmpty()) {
                                continue;
                            }
                            mmdr.setDataSource(line);
                            String artist = mmdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                            if (artist == null) artist = getString(fk33.remote.paid.R.string.unknown_artist);
                            String title = mmdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                            if (title == null) title = getString(fk33.remote.paid.R.string.unknown_title);
                            String durationString = mmdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            if (durationString != null) {
                                duration = Long.parseLong(durationString);
                            }
                            int position = items.size();
                            items.add(new MediaItem(position, artist, title, "", duration, line));
                            itemCount++;
                            // Progress is reported every 10 items, for example 10, 20 and 30.
                            if(itemCount%10==0) {
                                final int progress = itemCount;
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendStringOnSecondary(String.valueOf(progress), "<|fk3fr|>");
                                    }
                                });
                            }
                            if(busy.get()){
                                busy.set(false);
                                items.clear();
                                break;
                            }
                        }
                    }
                    catch (IOException e) {
                        if (debugLogging) {
                            Crashlytics.logException(e);
                        }
                        showToast(fk33.remote.paid.R.string.error_reading_file);
                        sendIntOnSecondary(500, "<|fk3ec|>");
                        items.clear();
                    }
                    catch (IllegalArgumentException e){
                        if(debugLogging){
                            Crashlytics.logException(e);
                        }
                        showToast(fk33.remote.paid.R.string.error_reading_file);
                        sendIntOnSecondary(500, "<|fk3ec|>");
                        items.clear();
                    }
                }
                // The payload is a start marker, then for each item the artist, a separator, the
                // title and a delimiter, and finally an end marker.
                if (!items.isEmpty()) {
                    StringBuilder list = new StringBuilder("<|fk3pl|>");
                    MediaItem itemToAppend;
                    for (int i = 0; i < items.size(); i++) {
                        itemToAppend = items.get(i);
                        list.append(itemToAppend.getArtist());
                        list.append("<|fk3sd|>");
                        list.append(itemToAppend.getTitle());
                        list.append("<|fk3dl|>");
                    }
                    list.append("<|fk3mt|>");
                    try {
                        // Sent as a 4-byte length prefix followed by the UTF-8 payload
                        final byte[] data = list.toString().getBytes("UTF-8");
                        // ByteBuffer is big-endian by default. A 300-byte payload gets the prefix
                        // 00 00 01 2C. Both writes are posted to the main handler so they stay in
                        // order with other messages.
                        final ByteBuffer buffer = ByteBuffer.allocate(4);
                        buffer.putInt(data.length);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (serverLink != null) {
                                    serverLink.write(buffer.array());
                                    serverLink.write(data);
                                }
                            }
                        });
                    }
                    catch (UnsupportedEncodingException e){
                        throw new AssertionError("UTF-8 not supported.");
                    }
                }
                else {
                    // An empty result, whether from cancellation, an error or no rows, is answered
                    // with code 60.
                    sendIntOnSecondary(60, "<|fk3mc|>");
                }
            }
        }).start();
    }

    private void sendMediaKey(Context context, int keyCode) {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, down);
        // The broadcast is limited to the selected package, so only that player gets the key. Down
        // and up are sent as two separate intents.
        intent.setPackage(selectedPackage);
        context.sendBroadcast(intent, null);

        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
        intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, up);
        intent.setPackage(selectedPackage);
        context.sendBroadcast(intent, null);
    }


    private void prepareAppSwitch() {
        // The previous app's controller stops reporting before the new app's session is looked up.
        if (this.mediaController != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.mediaController.unregisterCallback(this.mediaCallback);
            this.mediaController = null;
        }
    }

    private void selectApp(byte appIndex) {
        prepareAppSwitch();
        // The index is stored after the bounds check, so an out-of-range byte leaves currentMode
        // and selectedPackage at their old values and nothing is persisted.
        // A negative byte also lands in the catch.
        try {
            this.selectedPackage = this.packageNames[appIndex];
        } catch (ArrayIndexOutOfBoundsException e) {
            return;
        }
        this.currentMode = appIndex;
        SharedPreferences.Editor editor = this.prefs.edit();
        // The saved index is persisted only after it has been shown to address a package name.
        editor.putInt("pref_key_saved_app", this.currentMode);
        editor.putInt("pref_key_last_version_run", 55);
        editor.apply();
        // Session lookup needs the media session API, which exists from API 21.
        if (this.listeningForSessions && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            attachMediaController();
        }
    }

    private void attachMediaController() {
        boolean controllerFound = false;
        try {
            // getActiveSessions throws SecurityException unless the RemoteControlService listener
            // component holds notification access; that case falls through to the detach step
            // below.
            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (mediaSessionManager != null) {
                List<MediaController> activeSessions = mediaSessionManager.getActiveSessions(new ComponentName(this, RemoteControlService.class));
                String pkgName = this.packageNames[this.currentMode];
                // Only the first active session whose package matches the selected app is used.
                for (MediaController controller : activeSessions) {
                    if (controller.getPackageName().equals(pkgName)) {
                        if (this.mediaController != null) this.mediaController.unregisterCallback(this.mediaCallback);
                        this.mediaController = controller;
                        this.mediaCallback = new PlaybackTracker(this);
                        this.mediaController.registerCallback(this.mediaCallback);
                        publishTrackMetadata();
                        controllerFound = true;
                        break;
                    }
                }
            }
        } catch (SecurityException e) {
        }
        // When no matching session is found, any earlier controller is detached so callbacks from
        // the previously selected app stop arriving.
        if (!controllerFound && this.mediaController != null) {
            this.mediaController.unregisterCallback(this.mediaCallback);
            this.mediaController = null;
        }
    }

    public void setPackageNames(String[] customPackages) {
        // Only the last five slots of packageNames are overwritten, in order, from customPackages[0..4];
        // earlier slots keep their values. customPackages must hold at least five entries, or this throws
        // before selectedPackage is refreshed.
        this.packageNames[this.packageNames.length - 5] = customPackages[0];
        this.packageNames[this.packageNames.length - 4] = customPackages[1];
        this.packageNames[this.packageNames.length - 3] = customPackages[2];
        this.packageNames[this.packageNames.length - 2] = customPackages[3];
        this.packageNames[this.packageNames.length - 1] = customPackages[4];
        // selectedPackage is re-read after the overwrite so it follows the new name if
        // currentMode points into one of the last five slots.
        this.selectedPackage = this.packageNames[this.currentMode];
    }

    public String[] getPackageNames() {
        return this.packageNames;
    }

    public boolean hasClientLink() {
        return this.clientLink != null;
    }

    boolean isRunning() {
        return this.running;
    }

    public void sendByte(byte code) {
        if (this.clientLink == null) {
            return;
        }
        // Every message is framed as a 4-byte big-endian length followed by that many payload
        // bytes; here the length is always 1.
        ByteBuffer lengthPrefix = ByteBuffer.allocate(4);
        lengthPrefix.putInt(1);
        this.clientLink.write(lengthPrefix.array());
        this.clientLink.write(new byte[]{code});
    }

    public void sendIntAndString(int value, String prefix) {
        if (this.clientLink == null) {
            return;
        }
        // Payload is prefix + number + end marker, e.g. prefix "<|fk3ps|>" with 3 gives
        // "<|fk3ps|>3<|fk3mt|>". The length prefix counts UTF-8 bytes, not chars, so multi-byte
        // text yields a larger length than message.length().
        String message = prefix + String.valueOf(value) + "<|fk3mt|>";
        try {
            byte[] bytes = message.getBytes("UTF-8");
            ByteBuffer lengthPrefix = ByteBuffer.allocate(4);
            lengthPrefix.putInt(bytes.length);
            this.clientLink.write(lengthPrefix.array());
            this.clientLink.write(bytes);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError("UTF-8 not supported.");
        }
    }

    /**
     * Runs on the shared static handler; if no handler exists yet the message is dropped silently,
     * and the connection is checked only when the delay elapses.
     */
    public void sendDelayed(final int value, final String prefix, long delayMs) {
        if (mainHandler != null) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ConnectionService.this.sendIntAndString(value, prefix);
                }
            }, delayMs);
        }
    }

    public void sendIntOnSecondary(int value, String prefix) {
        if (this.serverLink == null) {
            return;
        }
        String message = prefix + String.valueOf(value) + "<|fk3mt|>";
        try {
            byte[] bytes = message.getBytes("UTF-8");
            ByteBuffer lengthPrefix = ByteBuffer.allocate(4);
            lengthPrefix.putInt(bytes.length);
            this.serverLink.write(lengthPrefix.array());
            this.serverLink.write(bytes);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError("UTF-8 not supported.");
        }
    }

    public void sendStringArray(String[] elements, String prefix) {
        if (this.clientLink == null) {
            return;
        }
        // Each element is followed by the delimiter, including the last, then the end marker; e.g.
        // {"a","b"} with prefix P gives "Pa<|fk3dl|>b<|fk3dl|><|fk3mt|>". An empty array still
        // sends the prefix and end marker.
        StringBuilder message = new StringBuilder(prefix);
        for (String element : elements) {
            message.append(element).append("<|fk3dl|>");
        }
        message.append("<|fk3mt|>");
        try {
            byte[] bytes = message.toString().getBytes("UTF-8");
            ByteBuffer lengthPrefix = ByteBuffer.allocate(4);
            lengthPrefix.putInt(bytes.length);
            this.clientLink.write(lengthPrefix.array());
            this.clientLink.write(bytes);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError("UTF-8 not supported.");
        }
    }

    public void sendString(String body, String prefix) {
        if (this.clientLink == null) {
            return;
        }
        // The second argument is the prefix and the first is the body, the reverse of the
        // parameter order.
        String message = prefix + body + "<|fk3mt|>";
        try {
            byte[] bytes = message.getBytes("UTF-8");
            ByteBuffer lengthPrefix = ByteBuffer.allocate(4);
            lengthPrefix.putInt(bytes.length);
            this.clientLink.write(lengthPrefix.array());
            this.clientLink.write(bytes);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError("UTF-8 not supported.");
        }
    }

    void sendStringOnSecondary(String body, String prefix) {
        if (this.serverLink == null) {
            return;
        }
        String message = prefix + body + "<|fk3mt|>";
        try {
            byte[] bytes = message.getBytes("UTF-8");
            ByteBuffer lengthPrefix = ByteBuffer.allocate(4);
            lengthPrefix.putInt(bytes.length);
            this.serverLink.write(lengthPrefix.array());
            this.serverLink.write(bytes);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError("UTF-8 not supported.");
        }
    }

    /**
     * While running, messages go over the secondary thread; otherwise over the connected thread.
     * Either method returns without sending if its thread is null.
     */
    void sendFileMessage(String body, String prefix) {
        if (this.running) {
            sendStringOnSecondary(body, prefix);
        } else {
            sendString(body, prefix);
        }
    }

    void sendStringArrayOnSecondary(String[] elements, String prefix) {
        // Unlike the primary variant, an empty array sends nothing here.
        if (elements.length < 1) {
            return;
        }
        if (this.serverLink == null) {
            return;
        }
        StringBuilder message = new StringBuilder(prefix);
        for (String element : elements) {
            message.append(element).append("<|fk3dl|>");
        }
        message.append("<|fk3mt|>");
        try {
            byte[] bytes = message.toString().getBytes("UTF-8");
            ByteBuffer lengthPrefix = ByteBuffer.allocate(4);
            lengthPrefix.putInt(bytes.length);
            this.serverLink.write(lengthPrefix.array());
            this.serverLink.write(bytes);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError("UTF-8 not supported.");
        }
    }

    public void sendStringArrayAuto(String[] elements, String prefix) {
        if (this.running) {
            sendStringArrayOnSecondary(elements, prefix);
        } else {
            sendStringArray(elements, prefix);
        }
    }

    private void sendStringArrayWithBitmap(String[] fields, Bitmap bitmap) {
        if (this.serverLink == null) {
            return;
        }
        StringBuilder text = new StringBuilder("<|fk3ai|>");
        for (String field : fields) {
            text.append(field).append("<|fk3dl|>");
        }
        text.append("<|fk3mt|>");
        byte[] bytes;
        try {
            bytes = text.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError("UTF-8 not supported.");
        }
        ByteBuffer textLength = ByteBuffer.allocate(4);
        textLength.putInt(bytes.length);
        ByteArrayOutputStream pngStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, pngStream);
        byte[] pngBytes = pngStream.toByteArray();
        ByteBuffer pngLength = ByteBuffer.allocate(4);
        pngLength.putInt(pngBytes.length);
        ByteBuffer zeroField = ByteBuffer.allocate(4);
        // The zero int is written between the text and the image length, so a reader parses four
        // length-prefixed-style fields in this exact order; reordering these writes breaks the
        // receiving side's framing.
        zeroField.putInt(0);
        // Frame: text length, text, zero int, image length, PNG bytes
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            frame.write(textLength.array());
            frame.write(bytes);
            frame.write(zeroField.array());
            frame.write(pngLength.array());
            frame.write(pngBytes);
            this.serverLink.write(frame.toByteArray());
        } catch (IOException e) {
            // Writes to an in-memory stream only; this path reports through
            // sendMessageCodeOnSecondary rather than throwing.
            sendMessageCodeOnSecondary(370);
        }
    }

    public void registerPlaybackReceiver() {
        this.playbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String artist;
                String track;
                String album;
                // Sticky broadcasts replayed at registration carry stale state, so only fresh
                // broadcasts update the play state.
                if (isInitialStickyBroadcast()) {
                    return;
                }
                // Broadcasts are ignored while a session listener, usingRemoteController or active is driving
                // metadata, unless startingPlaylist is set, which forces the broadcast path to run anyway.
                if (!ConnectionService.this.startingPlaylist.get() && (ConnectionService.this.listeningForSessions || ConnectionService.this.usingRemoteController || ConnectionService.this.active)) {
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    action = "";
                }
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    return;
                }
                // Two extras layouts are handled: the generic one uses a boolean "playing" key,
                // the other uses an int play state where 1 maps to 2 (paused) and 3 maps to 3
                // (playing). Any other int leaves playState unchanged.
                if (!action.equals("com.amazon.mp3.playstatechanged")) {
                    if (extras.containsKey("playing")) {
                        if (!extras.getBoolean("playing", false)) {
                            ConnectionService.this.playState = 2;
                        } else {
                            ConnectionService.this.playState = 3;
                        }
                    }
                } else {
                    int amazonPlayState = extras.getInt("com.amazon.mp3.playstate", 0);
                    if (amazonPlayState == 1) {
                        ConnectionService.this.playState = 2;
                    }
                    if (amazonPlayState == 3) {
                        ConnectionService.this.playState = 3;
                    }
                }
                // The play state is sent even when it did not change, and even when no recognised
                // key was present, in which case the previous value is re-sent.
                ConnectionService.this.sendIntOnSecondary(ConnectionService.this.playState, "<|fk3ps|>");
                // Track metadata is only forwarded while playing (state 3).
                if (ConnectionService.this.playState != 3) {
                    return;
                }
                if (!action.contains("com.amazon.mp3")) {
                    artist = extras.getString("artist");
                    track = extras.getString("track");
                    album = extras.getString("album");
                } else {
                    artist = extras.getString("com.amazon.mp3.artist");
                    track = extras.getString("com.amazon.mp3.track");
                    album = extras.getString("com.amazon.mp3.album");
                }
                // Artist and track are both required; without them nothing is sent and lastTrackTitle
                // keeps the previous track.
                if (artist == null || artist.isEmpty() || track == null || track.isEmpty()) {
                    return;
                }
                // When the album is missing, the track title stands in for it, so the array always
                // has three non-empty entries.
                String albumOrTrack = (album == null || album.isEmpty()) ? track : album;
                String[] trackInfo = {artist, track, albumOrTrack};
                ConnectionService.this.sendStringArrayOnSecondary(trackInfo, "<|fk3ti|>");
                // Artwork is fetched only when the "artist - album" key differs from the last one,
                // so consecutive tracks from one album do not trigger a new fetch. For example "A
                // - B" followed by "A - B" fetches once.
                if (ConnectionService.this.artworkLoaded && !(trackInfo[0] + " - " + trackInfo[2]).equals(ConnectionService.this.lastTrackKey)) {
                    ConnectionService.this.fetchAlbumArt(trackInfo);
                }
                if (ConnectionService.this.mediaController != null) {
                    ConnectionService.this.publishTrackMetadata();
                }
                ConnectionService.this.lastTrackTitle.set(track);
            }
        };
        IntentFilter metadataFilter = buildMetadataFilter();
        registerReceiver(this.playbackReceiver, metadataFilter);
    }

    /**
     * Each unregister is guarded because unregistering a receiver that was never registered throws
     * IllegalArgumentException. The field is not cleared, so calling this twice is harmless.
     */
    public void unregisterReceivers() {
        if (this.playbackReceiver != null) {
            try {
                unregisterReceiver(this.playbackReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
        if (this.playerStatusReceiver != null) {
            try {
                unregisterReceiver(this.playerStatusReceiver);
                // The flag is cleared only when unregistering succeeded.
                this.receiverRegistered = false;
            } catch (IllegalArgumentException e) {
            }
        }
    }

    private void notifyClientConnected() {
        Intent intent = new Intent("fk33.remote.action_client_connected");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastClientDisconnected() {
        Intent intent = new Intent("fk33.remote.action_client_disconnected");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private NotificationChannel createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelName = getString(fk33.remote.paid.R.string.channel_name);
        String channelDescription = getString(fk33.remote.paid.R.string.channel_description);
        // IMPORTANCE_MIN is the lowest visible level, so the channel shows silently. Returns null if
        // the notification service is unavailable, though the channel object was built.
        NotificationChannel notificationChannel = new NotificationChannel("fk33_notification_channel", channelName, NotificationManager.IMPORTANCE_MIN);
        notificationChannel.setDescription(channelDescription);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
            return notificationChannel;
        }
        return null;
    }

    public void refreshNotification() {
        showNotificationWithArt(this.albumArt);
    }

    public void showNotificationWithArt(Bitmap bitmap) {
        // All notifications share id 205, so each notify replaces the previous one rather than
        // stacking.
        this.notificationBuilder.setLargeIcon(bitmap);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, this.notificationBuilder.build());
        }
    }

    public void clearAlbumArt() {
        if (this.cachedBitmap == null) {
            this.cachedBitmap = BitmapFactory.decodeResource(getResources(), fk33.remote.paid.R.drawable.transparent);
        }
        this.notificationBuilder.setLargeIcon(this.cachedBitmap);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, this.notificationBuilder.build());
        }
    }

    public void updateNotification(String primaryText, String secondaryText) {
        // Below API 24 the title and text slots are used for the two strings; from 24 on they go
        // into title and text with a "connected" sub-text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            this.notificationBuilder.setContentText(primaryText).setSubText(secondaryText);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(notificationId, this.notificationBuilder.build());
                return;
            }
            return;
        }
        this.notificationBuilder.setContentTitle(primaryText).setContentText(secondaryText).setSubText(getString(fk33.remote.paid.R.string.connected));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, this.notificationBuilder.build());
        }
    }

    private void updateNotificationActions() {
        if (!AppConfig.notificationsEnabled) {
            return;
        }
        NotificationCompat.Action action = null;
        // playState holds the play state here: 0 unknown, 2 paused, 3 playing, each mapping to a
        // toggle, play or pause action.
        if (this.playState == 0) {
            Intent playPauseIntent = new Intent("fk33.remote.action_play_pause").setClass(this, NotificationListener.class);
            action = new NotificationCompat.Action(fk33.remote.paid.R.drawable.ic_play_pause_white_48dp, getString(fk33.remote.paid.R.string.play_pause), PendingIntent.getBroadcast(this, 0, playPauseIntent, 0));
        }
        if (this.playState == 2) {
            Intent playIntent = new Intent("fk33.remote.action_play").setClass(this, NotificationListener.class);
            action = new NotificationCompat.Action(fk33.remote.paid.R.drawable.ic_play_arrow_white_48dp, getString(fk33.remote.paid.R.string.play), PendingIntent.getBroadcast(this, 0, playIntent, 0));
        }
        if (this.playState == 3) {
            Intent pauseIntent = new Intent("fk33.remote.action_pause").setClass(this, NotificationListener.class);
            action = new NotificationCompat.Action(fk33.remote.paid.R.drawable.ic_pause_white_48dp, getString(fk33.remote.paid.R.string.pause), PendingIntent.getBroadcast(this, 0, pauseIntent, 0));
        }
        if (action != null) {
            // The action list is filled by the state-2 setup on first use so index 1, the
            // play/pause slot, exists before being replaced.
            if (this.notificationBuilder.mActions.size() == 0) {
                updateNotificationForState(2);
            }
            this.notificationBuilder.mActions.set(1, action);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, this.notificationBuilder.build());
        }
    }

    private void updateNotificationForState(int stateCode) {
        if (!AppConfig.notificationsEnabled) {
            return;
        }
        // State codes: 0 builds a fresh builder, 1 not connected, 2 adds the media actions, 3
        // connected. Code 0 must run first, since the others act on the existing builder.
        if (stateCode == 3) {
            this.notificationBuilder.setContentText(getString(fk33.remote.paid.R.string.connected));
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(notificationId, this.notificationBuilder.build());
            }
        }
        if (stateCode == 1) {
            this.notificationBuilder.setContentText(getString(fk33.remote.paid.R.string.not_connected));
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(notificationId, this.notificationBuilder.build());
            }
        }
        if (stateCode == 2) {
            Intent previousIntent = new Intent("fk33.remote.action_previous").setClass(this, NotificationListener.class);
            Intent playPauseIntent = new Intent("fk33.remote.action_play_pause").setClass(this, NotificationListener.class);
            Intent nextIntent = new Intent("fk33.remote.action_next").setClass(this, NotificationListener.class);
            Intent volumeDownIntent = new Intent("fk33.remote.action_volume_down").setClass(this, NotificationListener.class);
            Intent volumeUpIntent = new Intent("fk33.remote.action_volume_up").setClass(this, NotificationListener.class);
            PendingIntent previousPendingIntent = PendingIntent.getBroadcast(this, 0, previousIntent, 0);
            PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(this, 0, playPauseIntent, 0);
            PendingIntent nextPendingIntent = PendingIntent.getBroadcast(this, 0, nextIntent, 0);
            PendingIntent volumeDownPendingIntent = PendingIntent.getBroadcast(this, 0, volumeDownIntent, 0);
            PendingIntent volumeUpPendingIntent = PendingIntent.getBroadcast(this, 0, volumeUpIntent, 0);
            android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle();
            // The compact view shows previous, play/pause and next; the volume actions appear only
            // when expanded.
            mediaStyle.setShowActionsInCompactView(0, 1, 2);
            // Actions are appended, so calling state 2 twice on the same builder duplicates them;
            // only state 0 resets the list by replacing the builder.
            this.notificationBuilder.addAction(fk33.remote.paid.R.drawable.ic_skip_previous_white_48dp, getString(fk33.remote.paid.R.string.previous), previousPendingIntent).addAction(fk33.remote.paid.R.drawable.ic_play_pause_white_48dp, getString(fk33.remote.paid.R.string.play_pause), playPausePendingIntent).addAction(fk33.remote.paid.R.drawable.ic_skip_next_white_48dp, getString(fk33.remote.paid.R.string.next), nextPendingIntent).addAction(fk33.remote.paid.R.drawable.vol_down_small, getString(fk33.remote.paid.R.string.volume_down), volumeDownPendingIntent).addAction(fk33.remote.paid.R.drawable.vol_up_small, getString(fk33.remote.paid.R.string.volume_up), volumeUpPendingIntent).setStyle(mediaStyle).setPriority(1);
            this.notificationBuilder.setContentText(getString(fk33.remote.paid.R.string.no_track_info)).setSubText("");
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(notificationId, this.notificationBuilder.build());
            }
        }
        if (stateCode == 0) {
            Intent launchIntent = new Intent(this, MainActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);
            // From API 26 a notification must name a channel; the channel id must match the one
            // created in createNotificationChannel.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                this.notificationBuilder = new NotificationCompat.Builder(this);
            } else {
                this.notificationBuilder = new NotificationCompat.Builder(this, "fk33_notification_channel");
            }
            this.notificationBuilder.setContentTitle(getString(fk33.remote.paid.R.string.app_name)).setShowWhen(false).setContentText(getString(fk33.remote.paid.R.string.not_connected)).setSmallIcon(fk33.remote.paid.R.drawable.ic_play_arrow_white_48dp).setContentIntent(contentIntent).setPriority(0);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(notificationId, this.notificationBuilder.build());
            }
        }
    }

    private void broadcastPlayState() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent("fk33.remote.action_playstate_changed");
        // Receivers read the play state from this extra; values follow the 0/2/3 scheme used for
        // playState.
        intent.putExtra("fk33.remote.playstate", this.playState);
        broadcastManager.sendBroadcast(intent);
    }

    public void onPlayerChanged() {
        this.playState = 0;
        updateNotificationActions();
    }

    public String[] getTrackList() {
        // Returns a fresh array copy, so callers cannot change playlistNames through it.
        String[] names = new String[this.playlistNames.size()];
        return this.playlistNames.toArray(names);
    }

    public List<MediaItem> getSongs() {
        return this.items;
    }

    public void playTrack(int position) {
        // Throws IndexOutOfBoundsException for an index outside items; nothing is sent in that
        // case.
        this.currentItem = this.items.get(position);
        sendIntAndString(this.currentItem.getTrackId(), "<|fk3pr|>");
    }


    private void registerStatusReceivers() {
        playerStatusReceiver = new BroadcastReceiver() {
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
                        Intent stickyIntent = registerReceiver(null, new IntentFilter("com.maxmpz.audioplayer.TRACK_CHANGED"));
                        int duration = 0;
                        String artist = "";
                        String title = "";
                        if (stickyIntent != null) {
                            Bundle bundle = stickyIntent.getBundleExtra("track");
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
                            if (autoStartPending && !playerStatusReceiver.isInitialStickyBroadcast()) {
                                Intent stickyIntent = registerReceiver(null, new IntentFilter("com.maxmpz.audioplayer.TRACK_CHANGED"));
                                String artist = "";
                                String title = "";
                                if (stickyIntent != null) {
                                    Bundle bundle = stickyIntent.getBundleExtra("track");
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
                            Intent stickyIntent = registerReceiver(null, new IntentFilter("com.maxmpz.audioplayer.TRACK_CHANGED"));
                            int duration = 0;
                            String artist = "";
                            String title = "";
                            if (stickyIntent != null) {
                                Bundle bundle = stickyIntent.getBundleExtra("track");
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
        registerReceiver(playerStatusReceiver, new IntentFilter("com.maxmpz.audioplayer.STATUS_CHANGED"));
        registerReceiver(playerStatusReceiver, new IntentFilter("com.maxmpz.audioplayer.TRACK_CHANGED"));
        registerReceiver(playerStatusReceiver, new IntentFilter("com.maxmpz.audioplayer.TPOS_SYNC"));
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
        endCheckArmed = false;
        // Clearing the index before the search launch keeps the launch from running against a
        // stale state. It is then set to 3 to mark that tracking is armed.
        trackingState = -1;
        launchSearchIntent();
        trackingState = 3;
        // The track duration is both the countdown base for the poller and the initial remaining
        // time.
        long trackDuration = remainingTime = currentItem.getDuration();
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                if (remoteControl == null)
                    return;
                long position = remoteControl.getPosition();
                // once tracking is armed, finish the track shortly before its end
                if (endCheckArmed) {
                    // The remaining time is the track duration captured at arm time minus the
                    // current position. For a 180000 ms track at position 179400, this leaves 600
                    // ms.
                    remainingTime = trackDuration - position;
                    if (remainingTime < 1_000) {
                        // Fire the end handler at most 450 ms early. With 800 ms left the delay is
                        // 800 - 450 = 350 ms; with 300 ms left the delay is 0.
                        final long remaining = remainingTime > 450 ? 450 : remainingTime;
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // If state 3 is still set, no playback state moved it, so the
                                // player is stopped explicitly. Otherwise the end is resolved
                                // against the last command time.
                                if (trackingState == 3)
                                    sendStopCommand();
                                else
                                    handlePositionEnd();
                            }
                        }, remainingTime - remaining);
                    }
                }
                // Drop any queued copy before deciding whether to reschedule, so only one polling
                // tick is ever pending.
                mainHandler.removeCallbacks(pendingRunnable);
                // Polling stops once under a second remains, or when the service is no longer
                // active or running. Otherwise it repeats every 500 ms.
                if (remainingTime < 1_000 || !active || !running)
                    return;
                mainHandler.postDelayed(pendingRunnable, 500);
            }
        };
        mainHandler.post(pendingRunnable);
    }

    private void sendStopCommand() {
        remoteControl.dispatchKey(KeyEvent.KEYCODE_MEDIA_STOP);
        trackingState = 1;
        endCheckArmed = false;
        pendingRunnable = null;
        notifyPlayer("<|fk3pf|>");
    }

    private void handlePositionEnd() {
        // A command in the last second means the end came from a user action, so the track is
        // reported as skipped, not finished, and no stop key is sent.
        if (System.currentTimeMillis() - lastCommandTime < 1_000) {
            trackingState = 1;
            endCheckArmed = false;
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
        remoteControllerState = state;
        if (metadataEditor != null) {
            // The "artist - title" key must match the display name format of the current item. A
            // mismatch while active means another track is playing, so the tracking index is
            // cleared.
            String playingTrack = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "") + " - " + metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "");
            if (active && currentItem != null && !playingTrack.equals(currentItem.getDisplayName())) {
                trackingState = -1;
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
        if (!active || !ignoreTimeout || position == lastPosition || trackingState == state)
            return;
        lastPosition = position;
        trackingState = state;
        if (trackingState == PlaybackState.STATE_PAUSED && endCheckArmed)
            maybeSendPause();
        if (trackingState == PlaybackState.STATE_PLAYING) {
            if (!endCheckArmed) {
                // When playing starts with at most one second of duration reported, the end check
                // is armed. Later PLAYING or PAUSED states then run maybeSendPause.
                if (duration <= 1_000) {
                    endCheckArmed = true;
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
        String playingTrack = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "") + " - " + metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "");
        // publish the metadata once it matches the current track
        if (currentItem != null && playingTrack.equals(currentItem.getDisplayName())) {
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
        remoteControllerState = PlaybackState.STATE_NONE;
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
            LocalBroadcastManager.getInstance(this).sendBroadcast(permissionIntent);
        }
    }

    // sends an API command to the player and keeps its service running
    private void sendApiCommand(int command) {
        Intent commandIntent = new Intent("com.maxmpz.audioplayer.API_COMMAND");
        commandIntent.putExtra("cmd", command);
        commandIntent.setComponent(AppConfig.playerComponentName);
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
        commandIntent.setComponent(AppConfig.playerComponentName);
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

    public int getRemoteApiLevel() {
        return remoteApiLevel;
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
                        Crashlytics.logException(e);
                    return;
                } catch (IllegalStateException e) {
                    sendIntOnSecondary(700, "<|fk3ec|>");
                    showToast(fk33.remote.paid.R.string.error_playing_track);
                    if (debugLogging)
                        Crashlytics.logException(e);
                    return;
                }
                mediaPlayer.start();
                // playState holds the local player's PlaybackState value and is broadcast as the
                // current state.
                playState = PlaybackState.STATE_PLAYING;
                broadcastPlayState();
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
        playState = 2;
        sendIntOnSecondary(playState, "<|fk3ps|>");
        notifyPlayer("<|fk3pf|>");
        Intent closeIntent = new Intent("fk33.remote.action_close_internal_player_dialog");
        LocalBroadcastManager.getInstance(this).sendBroadcast(closeIntent);
    }

    private void togglePlayPause() {
        try {
            // With no player, the current state is still broadcast. Illegal-state failures are
            // swallowed and change nothing.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playState = PlaybackState.STATE_PAUSED;
                } else {
                    mediaPlayer.start();
                    playState = PlaybackState.STATE_PLAYING;
                }
            }
            broadcastPlayState();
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


  public void closeInternalPlayer() {
    if (mediaPlayer != null) {
      try {
        boolean isPlaying = mediaPlayer.isPlaying();
        if (isPlaying) {
          mediaPlayer.stop();
          // Playback was stopped here, so playState is set to 2; recordCommand later maps code
          // 107 with this value to button 100.
          playState = 2;
          if (running) {
            sendIntOnSecondary(playState, "<|fk3ps|>");
          }
        }
      } catch (IllegalStateException ignored) {
      }
      // release() runs even if the state query threw, so the player is always freed and the field
      // reset to null.
      mediaPlayer.release();
      mediaPlayer = null;
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        new Intent("fk33.remote.action_close_internal_player_dialog"));
  }

  private void showInternalPlayerDialog() {
    LocalBroadcastManager.getInstance(this).sendBroadcast(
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
      LocalBroadcastManager.getInstance(this).sendBroadcast(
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

      String playerPackage = packageNames[selectedPlayer];

      for (MediaController controller : controllers) {

        String controllerPackage = controller.getPackageName();

        boolean packageMatched = controllerPackage.equals(playerPackage);

        if (packageMatched) {
          // Only the first controller whose package matches is used; later matches are ignored.
          if (mediaController != null) mediaController.unregisterCallback(mediaCallback);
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
        Crashlytics.logException(e);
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
  public void onPlaybackStateChanged(PlaybackState state) {

    publishTrackMetadata();

    Runnable metadataRefresh = new Runnable() {
      @Override
      public void run() {
        ConnectionService.this.publishTrackMetadata();
      }
    };

    // A second publish 250 ms later picks up metadata that some players update after the state
    // change.
    mainHandler.postDelayed(metadataRefresh, 250);

    if (active) {

      boolean trackMatched = false;

      if (currentItem == null) {
        return;
      }

      String requestedTrack = currentItem.getArtist() + " " + currentItem.getTitle();

      if (mediaController == null || mediaController.getMetadata() == null) {
        return;
      }

      String sessionTrack = mediaController.getMetadata().getString(MediaMetadata.METADATA_KEY_ARTIST) + " " +
          mediaController.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE);

      long currentDuration = currentItem.getDuration();

      // The finish logic runs only when no watch is active, the duration is non-negative and the
      // session shows the requested track; otherwise the method returns.
      if (!ignoreTimeout && currentDuration >= 0L && requestedTrack.equals(sessionTrack)) {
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
  public void onMetadataChanged(MediaMetadata metadata) {

    publishTrackMetadata();

    if (active) {

      boolean trackMatched = false;

      if (currentItem == null) {
        return;
      }

      String changedTrack = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST) + " " +
          metadata.getString(MediaMetadata.METADATA_KEY_TITLE);

      String requestedTrack = currentItem.getArtist() + " " + currentItem.getTitle();

      // trackMatched is true when the new metadata matches the requested track, that is, when the
      // player has switched to it.
      if (changedTrack.equals(requestedTrack)) {
        trackMatched = true;
      } else {
        trackMatched = false;
      }

      if (trackMatched) {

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
    usingRemoteController = false;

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
    // lastCommandStamp mirrors the time of the last command so other threads can read it atomically.
    lastCommandStamp.set(lastCommandTime);

    // Code 107 does not overwrite lastButton directly; it maps playState 3 to 101 and 2 to 100,
    // and other values leave it unchanged.
    if (code != 107) {
      lastButton = code;
    } else {

      if (playState == 3) {
        lastButton = 101;
      }
      if (playState == 2) {
        lastButton = 100;
      }
    }
  }

  public void setErrorReporting(boolean enabled) {

    boolean changed = (debugLogging != enabled);

    debugLogging = enabled;

    if (debugLogging) {
      Fabric.with(this, new Crashlytics());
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
      remoteControl.dispatchKey(KeyEvent.KEYCODE_MEDIA_STOP);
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
        seekIntent.setComponent(AppConfig.playerComponentName);
        seekIntent.setPackage("com.maxmpz.audioplayer");
        startService(seekIntent);
        Intent persistIntent = new Intent("com.maxmpz.audioplayer.API_COMMAND");
        persistIntent.putExtra("cmd", 16);
        persistIntent.setComponent(AppConfig.playerComponentName);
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
    if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT && remoteBound) {
      result = remoteControl.seekTo(millis);
    }

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && mediaController != null) {
      mediaController.getTransportControls().seekTo(millis);
      result = true;
    }

    if (result) {
      Runnable metadataRefresh = new Runnable() {
        @Override
        public void run() {
          ConnectionService.this.publishTrackMetadata();
        }
      };

      mainHandler.postDelayed(metadataRefresh, 1000);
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
    String albumKey;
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
              albumKey = artist + " - " + album;
              // Album art is fetched only when artist and album differ from the last fetched key,
              // which avoids repeat lookups on every state change.
              if (!albumKey.equals(lastTrackKey)) {
                fetchAlbumArt(new String[]{artist, title, album});
              }
            }
          }
        }
      }
    }

    if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT && remoteBound && metadataEditor != null) {

      if (remoteControllerState != 0) {

        artist = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "");
        title = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "");

        if (artist != null && !artist.isEmpty()) {
          if (title != null && !title.isEmpty()) {

            long durationMs = metadataEditor.getLong(MediaMetadataRetriever.METADATA_KEY_DURATION, -1);
            duration = String.valueOf(durationMs);
            position = String.valueOf(remoteControl.getPosition());
            // On API 19 only remoteControllerState 3 is treated as playing; every other nonzero type
            // reports paused.
            isPaused = String.valueOf(remoteControllerState != 3);
            String trackPlayer = getPackageName();

            // Tracks without a positive duration are not sent.
            if (durationMs > 0 && artist.length() > 0 && title.length() > 0) {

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
    bindService(intent, remoteConnection, 0);
  }

  /**
   * Intents sent before the client activity is ready are queued and delivered later, in order, by
   * flushPendingIntents.
   */
  private void dispatchIntent(Intent intent) {
    if (clientReady) {
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    } else {
      queueIntent(intent);
    }
  }

  private void queueIntent(Intent intent) {
    pendingIntents.add(intent);
  }

  private void flushPendingIntents() {
    LocalBroadcastManager manager =
        LocalBroadcastManager.getInstance(this);
    for (Intent intent : pendingIntents) {
      manager.sendBroadcast(intent);
    }
    clearPendingIntents();
  }

  private void clearPendingIntents() {
    pendingIntents.clear();
  }

  private void sendOrReplaceIntent(Intent intent) {
    // While the client is not ready, at most one queued intent per action is kept; the newest
    // replaces the first one found with the same action and moves to the end of the queue.
    if (!clientReady) {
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
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
  }

  private void publishInternalPlayerState() {

    if (mediaPlayer != null) {
      long trackDuration = mediaPlayer.getDuration();
      // getDuration reports -1 when the duration is unknown, so no state is sent until it is
      // known.
      if (trackDuration > -1L) {

        String trackLength = String.valueOf(trackDuration);
        String trackPosition = String.valueOf(mediaPlayer.getCurrentPosition());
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
    Runnable firstRefresh = new Runnable() {
      @Override
      public void run() {
        ConnectionService.this.publishTrackMetadata();
      }
    };

    mainHandler.postDelayed(firstRefresh, 300);

    Runnable secondRefresh = new Runnable() {
      @Override
      public void run() {
        ConnectionService.this.publishTrackMetadata();
      }
    };

    mainHandler.postDelayed(secondRefresh, 600);

    Runnable thirdRefresh = new Runnable() {
      @Override
      public void run() {
        ConnectionService.this.publishTrackMetadata();
      }
    };

    mainHandler.postDelayed(thirdRefresh, 1000);
  }

  public boolean isListening() {
    return listeningForClients;
  }

  public void endSession() {
    if (running) {
      stopSession();
    } else {
      broadcastClientDisconnected();
    }
  }

  public long getCacheSizeLimit() {
    return cacheSizeLimit;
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
      // The buffer is flushed before success is reported, so a failed write reports error 7.
      writer.flush();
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


    private void broadcastPlaylistWriteFailure(final int reason) {
        Intent intent = new Intent("fk33.remote.action_show_playlist_write_failed_dialog");
        intent.putExtra("key_pl_write_fail_reason", reason);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendAlbumList(final String filterArtist) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, AlbumEntry> entriesMap = new HashMap<>();
                String[] projection = new String[]{MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.NUMBER_OF_SONGS};
                Uri[] uris = new Uri[]{MediaStore.Audio.Albums.INTERNAL_CONTENT_URI, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI};
                String selection = null;
                String[] selectionArgs = null;
                if (filterArtist != null) {
                    selection = MediaStore.Audio.Albums.ARTIST + "=?";
                    selectionArgs = new String[]{filterArtist};
                }
                for (Uri uri : uris) {
                    // Source code sent to the peer: 1 for internal storage, 2 for external, 3 for
                    // the music app provider below.
                    int source = uri.toString().equals(MediaStore.Audio.Albums.INTERNAL_CONTENT_URI.toString()) ? 1 : 2;
                    Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String album = cursor.getString(0);
                            if (album == null || album.isEmpty()) continue;
                            String artist = cursor.getString(1);
                            if (artist != null) {
                                if (artist.isEmpty())
                                    artist = getString(fk33.remote.paid.R.string.unknown_artist);
                            } else
                                artist = getString(fk33.remote.paid.R.string.unknown_artist);
                            long id = cursor.getLong(2);
                            int count = cursor.getInt(3);
                            // Albums are merged case-insensitively by album plus artist; of
                            // duplicates, the entry with more songs wins, so the same album on
                            // both volumes is sent once.
                            String key = album.toLowerCase() + " - " + artist.toLowerCase();
                            if (!entriesMap.containsKey(key))
                                entriesMap.put(key, new AlbumEntry(album, artist, id, source, count));
                            else if (entriesMap.get(key).getSongCount() < count)
                                entriesMap.put(key, new AlbumEntry(album, artist, id, source, count));
                        }
                        cursor.close();
                    }
                }
                Uri uri = Uri.parse("content://com.google.android.music.MusicContent/album");
                projection = new String[]{"album_name", "album_artist", "album_id", "SongCount"};
                Cursor cursor;
                try {
                    cursor = getContentResolver().query(uri, projection, null, null, null);
                } catch (SecurityException e) {
                    // On a permission denial from the music app provider the peer gets a specific
                    // code and nothing is sent, even if MediaStore rows were already collected;
                    // any other SecurityException also ends silently.
                    if (e.getMessage().startsWith("Permission Denial: reading com.google.android.music.store.ConfigContentProvider"))
                        sendIntOnSecondary(131, "<|fk3mc|>");
                    return;
                }
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String album = cursor.getString(0);
                        if (album == null || album.isEmpty()) continue;
                        String artist = cursor.getString(1);
                        if (artist != null) {
                            if (artist.isEmpty())
                                artist = getString(fk33.remote.paid.R.string.unknown_artist);
                        } else
                            artist = getString(fk33.remote.paid.R.string.unknown_artist);
                        // The music app provider is queried without a selection, so the artist
                        // filter is applied here with an exact, case-sensitive match after the
                        // unknown-artist fallback.
                        if (filterArtist != null && !artist.equals(filterArtist)) continue;
                        long id = cursor.getLong(2);
                        int count = cursor.getInt(3);
                        String key = album.toLowerCase() + " - " + artist.toLowerCase();
                        if (!entriesMap.containsKey(key))
                            entriesMap.put(key, new AlbumEntry(album, artist, id, 3, count));
                        else if (entriesMap.get(key).getSource() == 3 && entriesMap.get(key).getSongCount() < count)
                            entriesMap.put(key, new AlbumEntry(album, artist, id, 3, count));
                    }
                    cursor.close();
                }
                if (!entriesMap.isEmpty()) {
                    List<String> dataList = new ArrayList<>();
                    for (Map.Entry<String, AlbumEntry> entry : entriesMap.entrySet()) {
                        AlbumEntry albumEntry = entry.getValue();
                        dataList.add(albumEntry.getTitle() + "<|fk3sd|>" + albumEntry.getArtist() + "<|fk3sd|>" + String.valueOf(albumEntry.getAlbumId()) + "<|fk3sd|>" + String.valueOf(albumEntry.getSource()));
                    }
                    // Records start with the album name, so sorting the joined strings orders the
                    // list by album, then artist.
                    Collections.sort(dataList, String.CASE_INSENSITIVE_ORDER);
                    StringBuilder builder = new StringBuilder("<|fk3ah|>");
                    for (String string : dataList) {
                        builder.append(string);
                        builder.append("<|fk3dl|>");
                    }
                    builder.append("<|fk3mt|>");
                    try {
                        final byte[] data = builder.toString().getBytes("UTF-8");
                        // 4-byte length prefix sent before the payload
                        final ByteBuffer byteBuffer = ByteBuffer.allocate(4);
                        byteBuffer.putInt(data.length);
                        // The length prefix and payload are written on the main thread back to
                        // back, so the two writes from one list are never split by another post;
                        // if serverLink is gone by then the message is dropped.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (serverLink != null) {
                                    serverLink.write(byteBuffer.array());
                                    serverLink.write(data);
                                }
                            }
                        });
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is a required charset on every Java platform, so this branch is
                        // not expected to run.
                        throw new java.lang.AssertionError("UTF-8 not supported.");
                    }
                } else sendIntOnSecondary(150, "<|fk3mc|>");
            }
        }).start();
    }

    private void sendSongList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, AppEntry> entriesMap = new HashMap<>();
                // Keeps only music rows and drops ringtones, alarms, notifications and the album
                // named "ui".
                String selection = "is_ringtone=? AND is_alarm=? AND is_notification=? AND is_music=? AND album !=?";
                String[] selectionArgs = new String[]{"0", "0", "0", "1", "ui"};
                String[] projection = new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST};
                Uri[] uris = new Uri[]{MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI};
                for (Uri uri : uris) {
                    int source = uri.toString().equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString()) ? 1 : 2;
                    Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String title = cursor.getString(0);
                            if (title == null || title.isEmpty()) continue;
                            String artist = cursor.getString(1);
                            if (artist != null) {
                                if (artist.isEmpty())
                                    artist = getString(fk33.remote.paid.R.string.unknown_artist);
                            } else
                                artist = getString(fk33.remote.paid.R.string.unknown_artist);
                            String key = title.toLowerCase() + " - " + artist.toLowerCase();
                            // Songs dedupe by lowercase title plus artist; the first source seen
                            // wins, so internal beats external beats the music app provider.
                            if (!entriesMap.containsKey(key))
                                entriesMap.put(key, new AppEntry(title, artist, source));
                        }
                        cursor.close();
                    }
                }
                Uri uri = Uri.parse("content://com.google.android.music.MusicContent/audio");
                projection = new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST};
                Cursor cursor;
                try {
                    cursor = getContentResolver().query(uri, projection, null, null, null);
                } catch (SecurityException e) {
                    if (e.getMessage().startsWith("Permission Denial: reading com.google.android.music.store.ConfigContentProvider"))
                        sendIntOnSecondary(133, "<|fk3mc|>");
                    return;
                }
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String title = cursor.getString(0);
                        if (title == null || title.isEmpty()) continue;
                        String artist = cursor.getString(1);
                        if (artist != null) {
                            if (artist.isEmpty())
                                artist = getString(fk33.remote.paid.R.string.unknown_artist);
                        } else
                            artist = getString(fk33.remote.paid.R.string.unknown_artist);
                        String key = title.toLowerCase() + " - " + artist.toLowerCase();
                        if (!entriesMap.containsKey(key))
                            entriesMap.put(key, new AppEntry(title, artist, 3));
                    }
                    cursor.close();
                }
                if (!entriesMap.isEmpty()) {
                    List<String> dataList = new ArrayList<>();
                    for (Map.Entry<String, AppEntry> entry : entriesMap.entrySet()) {
                        AppEntry appEntry = entry.getValue();
                        // Each record is the entry's name, artist and source joined by the field
                        // separator, in that order.
                        dataList.add(appEntry.getName() + "<|fk3sd|>" + appEntry.getArtist() + "<|fk3sd|>" + String.valueOf(appEntry.getSource()));
                    }
                    Collections.sort(dataList, String.CASE_INSENSITIVE_ORDER);
                    StringBuilder builder = new StringBuilder("<|fk3th|>");
                    for (String string : dataList) {
                        builder.append(string);
                        builder.append("<|fk3dl|>");
                    }
                    builder.append("<|fk3mt|>");
                    try {
                        final byte[] data = builder.toString().getBytes("UTF-8");
                        final ByteBuffer byteBuffer = ByteBuffer.allocate(4);
                        byteBuffer.putInt(data.length);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (serverLink != null) {
                                    serverLink.write(byteBuffer.array());
                                    serverLink.write(data);
                                }
                            }
                        });
                    } catch (UnsupportedEncodingException e) {
                        throw new java.lang.AssertionError("UTF-8 not supported.");
                    }
                } else
                    sendIntOnSecondary(150, "<|fk3mc|>");
            }
        }).start();
    }

    private void sendArtistList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> entriesMap = new HashMap<>();
                String artist = null;
                String selection = "is_ringtone=? AND is_alarm=? AND is_notification=? AND is_music=? AND album !=?";
                String[] selectionArgs = new String[]{"0", "0", "0", "1", "ui"};
                String[] projection = new String[]{MediaStore.Audio.Media.ARTIST};
                Uri uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            artist = cursor.getString(0);
                            if (artist == null || artist.isEmpty()) {
                                cursor.moveToNext();
                                continue;
                            }
                            // Artists dedupe by lowercase name but the first-seen original
                            // spelling is sent, tagged with its source number.
                            artist = artist.toLowerCase();
                            if (!entriesMap.containsKey(artist))
                                entriesMap.put(artist, cursor.getString(0) + "<|fk3sd|>1");
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            artist = cursor.getString(0);
                            if (artist == null || artist.isEmpty()) {
                                cursor.moveToNext();
                                continue;
                            }
                            artist = artist.toLowerCase();
                            if (!entriesMap.containsKey(artist))
                                entriesMap.put(artist, cursor.getString(0) + "<|fk3sd|>2");
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
                uri = Uri.parse("content://com.google.android.music.MusicContent/audio");
                projection = new String[]{MediaStore.Audio.Media.ARTIST};
                try {
                    cursor = getContentResolver().query(uri, projection, null, null, null);
                } catch (SecurityException e) {
                    if (e.getMessage().startsWith("Permission Denial: reading com.google.android.music.store.ConfigContentProvider"))
                        sendIntOnSecondary(132, "<|fk3mc|>");
                    return;
                }
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            artist = cursor.getString(0);
                            if (artist == null || artist.isEmpty()) {
                                cursor.moveToNext();
                                continue;
                            }
                            artist = artist.toLowerCase();
                            if (!entriesMap.containsKey(artist))
                                entriesMap.put(artist, cursor.getString(0) + "<|fk3sd|>3");
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
                if (!entriesMap.isEmpty()) {
                    List<String> dataList = new ArrayList<>();
                    for (Map.Entry<String, String> entry : entriesMap.entrySet()) {
                        dataList.add(entry.getValue());
                    }

                    Collections.sort(dataList, String.CASE_INSENSITIVE_ORDER);
                    StringBuilder builder = new StringBuilder("<|fk3aj|>");
                    for (int i = 0; i < dataList.size(); i++) {
                        builder.append(dataList.get(i));
                        builder.append("<|fk3dl|>");
                    }
                    builder.append("<|fk3mt|>");
                    try {
                        final byte[] data = builder.toString().getBytes("UTF-8");
                        final ByteBuffer byteBuffer = ByteBuffer.allocate(4);
                        byteBuffer.putInt(data.length);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (serverLink != null) {
                                    serverLink.write(byteBuffer.array());
                                    serverLink.write(data);
                                }
                            }
                        });
                    } catch (UnsupportedEncodingException e) {
                        throw new java.lang.AssertionError("UTF-8 not supported.");
                    }
                } else
                    sendIntOnSecondary(160, "<|fk3mc|>");
            }
        }).start();
    }

    /**
     * Removes the current temp playlist by name and resets the counter to 0 and the playlist id to
     * -1; a provider that rejects deletes is ignored so the reset still happens.
     */
    private void deleteTempPlaylist() {
        String[] plName = new String[]{tempPlaylistCounter.get() + "fk33temp"};
        try {
            getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists.NAME + "=?", plName);
        } catch (UnsupportedOperationException ignored) {
        }
        tempPlaylistId = -1L;
        tempPlaylistCounter.set(0);

    }

    private void playAlbum(String album, String artist) {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
        intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE);
        intent.putExtra(MediaStore.EXTRA_MEDIA_ALBUM, album);
        // The unknown-artist placeholder is a local display string, so it is left out of the
        // search to avoid matching nothing.
        if (!artist.equals(getString(fk33.remote.paid.R.string.unknown_artist)))
            intent.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, artist);
        intent.putExtra(android.app.SearchManager.QUERY, album);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setPackage(selectedPackage);
        // Checks for a handler first and reports code 70 if the selected package cannot take the
        // search intent.
        if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);
        else sendIntOnSecondary(70, "<|fk3mc|>");
    }

    private void addAlbumTracksToTempPlaylist(final long albumID, final int source) {
        // Stops current playback before rebuilding the playlist on a background thread.
        handleStop();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] selectionArgs;
                String[] projection;
                Cursor cursor;
                String selection = MediaStore.Audio.Playlists.NAME + "=?";
                projection = new String[]{MediaStore.Audio.Playlists._ID};
                selectionArgs = new String[]{tempPlaylistCounter.get() + "fk33temp"};
                cursor = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                if (cursor != null) {
                    // An existing playlist with the current name has its members removed first and
                    // then its row, so the new playlist never inherits old tracks.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        tempPlaylistId = cursor.getLong(0);
                        Uri plUri = MediaStore.Audio.Playlists.Members.getContentUri("external", tempPlaylistId);
                        String whereClause = MediaStore.Audio.Playlists.Members.PLAYLIST_ID + "=?";
                        selectionArgs = new String[]{String.valueOf(tempPlaylistId)};
                        getContentResolver().delete(plUri, whereClause, selectionArgs);
                        whereClause = MediaStore.Audio.Playlists.NAME + "=?";
                        selectionArgs = new String[]{tempPlaylistCounter.get() + "fk33temp"};
                        getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, whereClause, selectionArgs);
                    }
                    cursor.close();
                }
                // The counter is bumped before insert so each run uses a fresh playlist name, e.g.
                // counter 4 deletes "4fk33temp" above and creates "5fk33temp" here.
                tempPlaylistCounter.incrementAndGet();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Playlists.NAME, tempPlaylistCounter.get() + "fk33temp");
                Uri uri = getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    projection = new String[]{MediaStore.Audio.Playlists._ID};
                    cursor = getContentResolver().query(uri, projection, null, null, null);
                    if (cursor != null) {
                        // tempPlaylistId holds the temp playlist's row id; if the insert
                        // or this query fails it keeps the id of the playlist deleted above, or -1
                        // after deleteTempPlaylist.
                        if (cursor.moveToFirst()) tempPlaylistId = cursor.getLong(0);
                        cursor.close();
                    }
                }
                Uri plUri = MediaStore.Audio.Playlists.Members.getContentUri("external", tempPlaylistId);
                List<ContentValues> tracks = new ArrayList<>();
                List<String> titles = new ArrayList<>();
                String sourceUri = null;
                projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.TITLE};
                selection = MediaStore.Audio.Media.ALBUM_ID + "=?";
                selectionArgs = new String[]{String.valueOf(albumID)};
                switch (source) {
                    case 1:
                        sourceUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString();
                        break;
                    case 2:
                        sourceUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
                        break;
                }
                final String sortOrder = MediaStore.Audio.AudioColumns.TRACK + " ASC";
                Uri tracksUri;
                if (sourceUri != null) {
                    tracksUri = Uri.parse(sourceUri);
                    cursor = getContentResolver().query(tracksUri, projection, selection, selectionArgs, sortOrder);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            final long id = cursor.getLong(0);
                            final long trackNumber = cursor.getLong(1);
                            ContentValues trackValue = new ContentValues();
                            trackValue.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id);
                            // Uses the album's track number as play order; the query sorts by
                            // TRACK ascending so inserts arrive in the same order.
                            trackValue.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, trackNumber);
                            tracks.add(trackValue);
                            titles.add(cursor.getString(2));
                        }
                        cursor.close();
                    }
                }
                // An unknown source (such as 3) leaves sourceUri null, so no tracks are read and
                // the method returns here with an empty temp playlist already created.
                if (tracks.isEmpty()) return;
                getContentResolver().bulkInsert(plUri, tracks.toArray(new ContentValues[tracks.size()]));
                // Safe to index 0 because the empty case returned above; tracks and titles are
                // filled in the same loop, so they always have the same length and order.
                final String firstTitle = titles.get(0);
                // startingPlaylist is true only while this retry loop runs, from the bulk insert until the
                // loop ends; it stays unset when no tracks were found because of the early return
                // above.
                startingPlaylist.set(true);
                // Retries starting the playlist up to 10 times, 2 seconds apart
                for (int i = 0; i < 10; i++) {
                    playPlaylistSearch();
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException ignored) {
                    }
                    // A recent update stamp in lastCommandStamp (under 2 s old) is taken as proof
                    // playback started, so the retry loop stops; otherwise it stops once the
                    // reported tag matches the album's first track title, clearing the tag so a
                    // later album does not match a stale value.
                    if (System.currentTimeMillis() - lastCommandStamp.get() < 2000L) break;
                    else if (lastTrackTitle.get() != null && lastTrackTitle.get().equals(firstTitle)) {
                        lastTrackTitle.set("");
                        break;
                    }
                }
                startingPlaylist.set(false);
            }
        }).start();
    }

    private void playAlbumWithModeSwitch(String album, String artist) {
        // When not in mode 13 the peer is told and the app switch is posted to the main thread; the
        // intent below names package 13 itself, as it starts before that switch runs.
        if (currentMode != 13) {
            sendIntOnSecondary(180, "<|fk3mc|>");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    selectApp((byte) 13);
                }
            });
        }
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
        intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE);
        intent.putExtra(MediaStore.EXTRA_MEDIA_ALBUM, album);
        if (!artist.equals(getString(fk33.remote.paid.R.string.unknown_artist)))
            intent.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, artist);
        intent.putExtra(android.app.SearchManager.QUERY, album);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setPackage(packageNames[13]);
        // Here a missing handler is caught at launch rather than checked beforehand; both ways
        // report code 70.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            sendIntOnSecondary(70, "<|fk3mc|>");
        }
    }


    /** Play track or artist */
    private void playTrackSearch(String albumPlusTrack, String artist) {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
        intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/audio");
        intent.putExtra(MediaStore.EXTRA_MEDIA_TITLE, albumPlusTrack);
        // The artist extra is left out for the placeholder unknown-artist string, so the search is
        // not narrowed by a meaningless artist.
        if (!artist.equals(getString(fk33.remote.paid.R.string.unknown_artist))) {
            intent.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, artist);
        }
        intent.putExtra(SearchManager.QUERY, albumPlusTrack);
        // NEW_TASK is required to start an activity from a Service context. CLEAR_TASK launches
        // the player in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setPackage(selectedPackage);
        // If the selected package cannot handle the search, code 70 is reported to the remote
        // instead of throwing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            sendIntOnSecondary(70, "<|fk3mc|>");
        }
    }

    /** Play track or artist, with mode switch if required */
    private void playTrackSearchSafely(String albumPlusTrack, String artist) {
        // Switches to mode 13 first and reports code 180 before searching. The switch is not
        // awaited, so the intent may go out before it takes effect.
        if (currentMode != 13) {
            selectApp((byte) 13);
            sendIntOnSecondary(180, "<|fk3mc|>");
        }
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
        intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/audio");
        intent.putExtra(MediaStore.EXTRA_MEDIA_TITLE, albumPlusTrack);
        if (!artist.equals(getString(fk33.remote.paid.R.string.unknown_artist))) {
            intent.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, artist);
        }
        intent.putExtra(SearchManager.QUERY, albumPlusTrack);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setPackage(selectedPackage);
        // Unlike playTrackSearch, this skips resolveActivity and relies on catching
        // ActivityNotFoundException.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            sendIntOnSecondary(70, "<|fk3mc|>");
        }
    }

    /** Compares the number of tracks of the album on the device with the store, and issues the play command if none are missing */
    private void checkAlbumTrackCount(final String album, final String artist, final long albID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String albumArtist = artist;
                String albumName = album;
                long albumID = albID;
                String albumIDString = String.valueOf(albumID);
                Uri albumsUri = Uri.parse("content://com.google.android.music.MusicContent/album");
                String[] projection = new String[]{"StoreAlbumId", "SongCount", "album_id"};
                Cursor cursor = getContentResolver().query(albumsUri, projection, null, null, null);
                String store_album_id = null;
                int number_of_songs_on_device = -1;

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Scans every row and keeps the last match. With no matching row, the
                        // store id stays null and the device count stays -1.
                        if (cursor.getLong(2) == albumID) {
                            store_album_id = cursor.getString(0);
                            number_of_songs_on_device = cursor.getInt(1);
                        }
                    }
                    cursor.close();
                }
                boolean trackNumEqual;
                int number_of_songs_on_remote = 0;
                // An empty store id sends nothing back at all. No matching row, or a null id
                // from the cursor, reports the failure code.
                if (store_album_id != null) {
                    if (!store_album_id.isEmpty()) {
                        String url = "https://play.google.com/store/music/album?id=" + store_album_id;
                        Document doc;
                        try {
                            doc = Jsoup.connect(url).timeout(3000).get();
                        } catch (IOException e) {
                            String[] error = {albumName, albumArtist, albumIDString};
                            sendStringArrayOnSecondary(error, "<|fk3dy|>");
                            return;
                        } catch (NullPointerException e) {
                            String[] error = {albumName, albumArtist, albumIDString};
                            sendStringArrayOnSecondary(error, "<|fk3dy|>");
                            return;
                        }
                        if (doc != null) {
                            // With no track-number element, last() returns null; the empty text
                            // then fails to parse and the failure code below is sent.
                            Element numTracks = doc.select("div.track-number").last();
                            try {
                                number_of_songs_on_remote = Integer.parseInt(numTracks != null ? numTracks.text() : "");
                                // The album is playable when the device has at least as many songs
                                // as the store page lists. With a device count of -1, that is
                                // never the case.
                                if (number_of_songs_on_device < number_of_songs_on_remote) {
                                    trackNumEqual = false;
                                } else {
                                    trackNumEqual = true;
                                }

                                if (trackNumEqual == false) {
                                    String[] error = {albumName, albumArtist, albumIDString};
                                    sendStringArrayOnSecondary(error, "<|fk3pg|>");

                                } else {
                                    sendStringOnSecondary(albumIDString, "<|fk3go|>");

                                    playAlbumWithModeSwitch(albumName, albumArtist);
                                }
                            } catch (NumberFormatException e) {
                                String[] error = {albumName, albumArtist, albumIDString};
                                sendStringArrayOnSecondary(error, "<|fk3dy|>");
                            }
                        }
                    }
                } else {
                    String[] error = {albumName, albumArtist, albumIDString};
                    sendStringArrayOnSecondary(error, "<|fk3dy|>");
                }
            }
        }).start();
    }

    /** Play playlist */
    private void playPlaylistSearch() {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
        intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/playlist");
        // The playlist name is the current command counter followed by a fixed suffix, so it must
        // match the name used when the temporary playlist was created.
        intent.putExtra(MediaStore.EXTRA_MEDIA_PLAYLIST, tempPlaylistCounter.get() + "fk33temp");
        intent.putExtra(SearchManager.QUERY, tempPlaylistCounter.get() + "fk33temp");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setPackage(selectedPackage);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            sendIntOnSecondary(70, "<|fk3mc|>");
        }
    }

    /** Play artist */
    private void playArtistSearch(String artist) {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
        intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/artist");
        intent.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, artist);
        intent.putExtra(SearchManager.QUERY, artist);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setPackage(selectedPackage);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            sendIntOnSecondary(70, "<|fk3mc|>");
        }
    }

    /** Play artist, safely by switching to music mode */
    private void playArtistSearchSafely(String artist) {
        if (currentMode != 13) {
            selectApp((byte) 13);
            sendIntOnSecondary(180, "<|fk3mc|>");
        }

        playArtistSearch(artist);
    }

    /** Sends a button press directly, or broadcasts it locally while a playlist is active */
    void sendButtonPress(byte buttonByte) {
        // While a playlist is active, only bytes 100, 107, 101, 102 and 104 carry a byte extra,
        // with 107 mapped to 100. Any other byte is broadcast with no extra.
        if (playlistActive == false) {
            sendByte(buttonByte);
        } else {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            Intent intent = new Intent("fk33.remote.action_button_press");
            switch (buttonByte) {
                case 100:
                case 107:
                    intent.putExtra("key_button_byte", (byte) 100);
                    break;
                case 101:
                case 102:
                case 104:
                    intent.putExtra("key_button_byte", buttonByte);
                    break;
                default:
                    break;
            }

            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /** Looks up the album art on the device (internal, external, then Google Music) and sends the result to the remote */
    private void fetchAlbumArt(final String[] info) {
        // Expects exactly artist, track and album, all non-null. Anything else is silently ignored
        // with no reply to the remote.
        if (info.length != 3) {
            return;
        }
        if (info[0] == null || info[1] == null || info[2] == null) {
            return;
        }

        // Set before the worker starts, so lastTrackKey reflects the newest request even if older
        // lookups are still running.
        lastTrackKey = info[0] + " - " + info[2];
        new Thread(new Runnable() {
            @Override
            public void run() {
                String artist = info[0];
                String track = info[1];
                String album = info[2];
                // artLoc marks the source: 1 for internal media, 2 for external media, 3 for the
                // Google Music provider, -1 for not found. Each source is tried only if the
                // earlier ones failed.
                int artLoc = -1;
                long albumID = 0;
                Uri artUri = null;
                String googleMusicArt = "";
                String[] uriArray = new String[]{
                        MediaStore.Audio.Albums.INTERNAL_CONTENT_URI.toString(),
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.toString()
                };
                String[] albumIdProjection = new String[]{MediaStore.Audio.Albums._ID};
                String selection = "artist=? AND album=?";
                String[] selectionArgs = {artist, album};
                Cursor internalCursor = null;
                Cursor externalCursor = null;

                //Check for internal album art
                try {
                    internalCursor = getContentResolver().query(Uri.parse(uriArray[0]),
                            albumIdProjection, selection, selectionArgs, null);
                } catch (SQLiteException e) {
                }
                if (internalCursor != null) {
                    if (internalCursor.getCount() > 0) {
                        internalCursor.moveToFirst(); //Not checking all matching entries
                        artLoc = 1;
                        albumID = internalCursor.getLong(0);
                    }
                    internalCursor.close();
                }
                //If not internal album art look for external
                if (artLoc == -1) {
                    try {
                        externalCursor = getContentResolver().query(Uri.parse(uriArray[1]), albumIdProjection,
                                selection, selectionArgs, null);
                    } catch (SQLiteException e) {
                    }
                    if (externalCursor != null) {
                        if (externalCursor.getCount() > 0) {
                            externalCursor.moveToFirst();
                            artLoc = 2;
                            albumID = externalCursor.getLong(0);
                        }
                        externalCursor.close();
                    }
                }

                //If not external album art look for Google Music art
                if (artLoc == -1) {

                    Uri uri = Uri.parse("content://com.google.android.music.MusicContent/album");
                    String[] projection = new String[]{"album_artist", "album_name", "album_art"};
                    Cursor musicCursor = null;
                    try {
                        musicCursor = getContentResolver().query(uri, projection, null, null, null);
                    } catch (Exception e) {
                    }
                    if (musicCursor != null) {
                        while (musicCursor.moveToNext()) {
                            // Skip if albumArtist and album not found
                            if ((artist.equals(musicCursor.getString(0)))
                                    && (album.equals(musicCursor.getString(1)))) {
                                if (musicCursor.getString(2) != null) {
                                    googleMusicArt = musicCursor.getString(2);
                                    artLoc = 3;
                                }
                            }
                        }
                        musicCursor.close();
                    }
                }

                //Setting pass/fail response for sending to remote
                if (artLoc == -1) {
                    sendStringArrayOnSecondary(new String[]{artist, track, album}, "<|fk3na|>");
                } else {
                    switch (artLoc) {
                        case 1:
                            artUri = ContentUris.withAppendedId(
                                    Uri.parse("content://media/internal/audio/albumart"), albumID);
                            break;
                        case 2:
                            artUri = ContentUris.withAppendedId(
                                    Uri.parse("content://media/external/audio/albumart"), albumID);
                            break;
                    }

                    if (artUri == null && googleMusicArt.isEmpty()) {
                        return;
                    }
                    if (artLoc == 1 || artLoc == 2) {
                        try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), artUri);
                            // Anything larger than 350 pixels on either side is scaled to exactly
                            // 350x350, which ignores the aspect ratio.
                            if (bitmap.getHeight() > 350 || bitmap.getWidth() > 350) {
                                bitmap = Bitmap.createScaledBitmap(bitmap, 350, 350, true);
                            }
                            sendStringArrayWithBitmap(info, bitmap);

                        } catch (Exception e) {
                            sendStringArrayOnSecondary(new String[]{artist, track, album}, "<|fk3na|>");
                        }
                    }
                    if (artLoc == 3) {
                        // Sends the provider's art value to the remote instead of a bitmap.
                        sendStringArrayOnSecondary(new String[]{info[0], info[1], info[2], googleMusicArt}, "<|fk3ga|>");
                    }
                }
            }
        }).start();
    }

    /** Receives and handles queries for the album art */
    void queueAlbumLookup(final String[] info, final int source) {
        synchronized (infoLock) {
            albumInfo = Arrays.copyOf(info, info.length);
        }
        // While a delayed lookup is pending, new requests only replace albumInfo, so the delayed
        // thread picks up the latest track info.
        if (lookupDelayed.get()) {
            return;
        }
        // Requests more than 1000 ms after lastImageRequestTime start immediately. Otherwise the
        // lookup is delayed by 1000 ms and lookupDelayed stays set until something else clears it.
        if ((System.currentTimeMillis() - lastImageRequestTime.get()) > 1000) {
            new ArtDownloadThread(source).start();

        } else {
            clientHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new ArtDownloadThread(source).start();
                }
            }, 1000);
            lookupDelayed.set(true);
        }
    }

    /** Returns the current album art bitmap */
    Bitmap getAlbumArt() {
        synchronized (bitmapLock) {
            return albumArt;
        }
    }

    /** Starts lookup of album art using the Discogs API, or stores the query and broadcasts a failure while rate limited */
    private void startDiscogsQuery(final String[] info) {
        if (!rateLimited.get()) {
            // Only one Discogs search runs at a time. A running one is cancelled before the new
            // thread replaces it.
            if (discogsThread != null && discogsThread.isAlive()) {
                discogsThread.cancelSearch();
            }
            discogsThread = new DiscogsSearchThread(info);
            discogsThread.start();
        } else {
            storePendingQuery(info);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fk33.remote.action_discogs_query_failed_limit_reached"));
        }
    }

    /** Stores the information about which song to search for, for later retrieval */
    private void storePendingQuery(final String[] info) {
        final String[] infoCopy = Arrays.copyOf(info, info.length);
        clientHandler.post(new Runnable() {
            @Override
            public void run() {
                pendingQuery = infoCopy;
            }
        });
    }

    /** Starts the stored query if no Discogs query is running */
    private void resumePendingQuery() {
        clientHandler.post(new Runnable() {
            @Override
            public void run() {
                if (pendingQuery == null) {
                    return;
                }
                // Runs on the main handler, like storePendingQuery, so pendingQuery is only
                // read and written on that thread. The stored query waits if a Discogs thread is
                // still alive.
                boolean discogsRunning = discogsThread != null && discogsThread.isAlive();
                if (!discogsRunning) {
                    String[] newInfo = Arrays.copyOf((pendingQuery), (pendingQuery.length));
                    pendingQuery = null;
                    discogsThread = new DiscogsSearchThread(newInfo);
                    discogsThread.start();
                }
            }
        });
    }

    /** Creates thread to wait for the end of rate limitation by Discogs */
    private void startRateLimitWait(long waitDuration) {
        rateLimited.set(true);
        // Any earlier wait thread is interrupted and replaced, so only the newest deadline
        // applies.
        if (rateLimitThread == null) {
            rateLimitThread = new RateLimitWaitThread(waitDuration, 0);
            rateLimitThread.start();

        } else {
            if (rateLimitThread.isAlive()) {
                rateLimitThread.interrupt();
            }
            rateLimitThread = new RateLimitWaitThread(waitDuration, 0);
            rateLimitThread.start();
        }
    }

    /** Returns true if the query has to wait for the rate limit, or the rate limit headers could not be read */
    private boolean handleDiscogsResponse(Connection.Response response, boolean waitingMode) {
        // HTTP 429 always forces a 20000 ms wait and sets rateLimited, so later startDiscogsQuery
        // calls are stored instead of sent.
        if (response.statusCode() == 429) { // Too many requests
            showToast(fk33.remote.paid.R.string.waiting_too_many_requests_made);
            startRateLimitWait(20000);
            if (debugLogging) {
                Answers.getInstance().logCustom(new CustomEvent("Discogs request 429"));
            }
            return true;

        } else {
            int requestsRemaining;
            int maxRateLimitLevel;
            try {
                String remainingHeader = response.header("X-Discogs-Ratelimit-Remaining");
                String limitHeader = response.header("X-Discogs-Ratelimit");
                requestsRemaining = Integer.parseInt(remainingHeader);
                // The threshold is the server's total allowance minus requestWindowSize, which resizeRequestWindow
                // sets to three quarters of its argument. For example, a limit of 60 and requestWindowSize
                // 45 give a threshold of 15.
                maxRateLimitLevel = Integer.parseInt(limitHeader) - requestWindowSize.get();
                // At or below the threshold, a wait thread is started that holds back queries for
                // 2 more requests (3 in waiting mode), plus how far the remaining count is below
                // the threshold. For example, 12 remaining against 15 with waitingMode false gives
                // 5.
                if (requestsRemaining <= maxRateLimitLevel) {
                    int requestsUntilReset = 2;
                    if (waitingMode == true) {
                        requestsUntilReset = 3;
                    }
                    if (requestsRemaining < maxRateLimitLevel) {
                        requestsUntilReset += (maxRateLimitLevel - requestsRemaining);
                    }
                    rateLimited.set(true);
                    rateLimitThread = new RateLimitWaitThread(0, requestsUntilReset);
                    rateLimitThread.start();
                    return true;
                }
            } catch (Exception e) {
                showToast(fk33.remote.paid.R.string.error_downloading_album_art);
                return true;
            }
            return false;
        }
    }

    /** Recreates the cache with three quarters of the given capacity, keeping the newest entries */
    private void resizeRequestWindow(int newSize) {
        // Keeps three quarters of newSize, rounded in favour of the kept part. For example, 10
        // gives 10 - 2 = 8. The result also feeds the rate-limit threshold in
        // handleDiscogsResponse.
        int newCacheSize = newSize - (int) (newSize / 4f);
        requestWindowSize.set(newCacheSize);

        synchronized (requestWindowLock) {
            if (requestWindow == null) {
                requestWindow = new org.apache.commons.collections4.queue.CircularFifoQueue<>(requestWindowSize.get());
            } else {
                // When shrinking, only the last requestWindowSize entries are copied, assuming newer
                // entries sit at the end.
                if (requestWindow.size() > (requestWindowSize.get())) {
                    org.apache.commons.collections4.queue.CircularFifoQueue<Long> temp = new org.apache.commons.collections4.queue.CircularFifoQueue<>(requestWindowSize.get());
                    for (int i = (requestWindow.size() - requestWindowSize.get()); i < requestWindow.size(); i++) {
                        temp.add(requestWindow.get(i));
                    }
                    requestWindow = temp;
                }
                // This also runs right after the trim above, so the cache is always rebuilt with
                // the new capacity even when nothing had to be dropped.
                if (requestWindow.size() <= (requestWindowSize.get())) {
                    org.apache.commons.collections4.queue.CircularFifoQueue<Long> temp = new org.apache.commons.collections4.queue.CircularFifoQueue<>(requestWindowSize.get());
                    for (int i = 0; i < requestWindow.size(); i++) {
                        temp.add(requestWindow.get(i));
                    }
                    requestWindow = temp;
                }
            }
        }
    }

    /** Stores the album art as an array of bytes */
    private void setAlbumArtBytes(byte[] art) {
        albumArtBytes = art;
    }

    /** Returns the array of bytes stored as albumArtBytes */
    byte[] getAlbumArtBytes() {
        return albumArtBytes;
    }

    /** Removes the stored bitmap bytes */
    void clearAlbumArtBytes() {
        albumArtBytes = null;
    }

    /** Removes all saved preferences whose keys do not start with "pref_key_" */
    private void clearPreferences() {
        List<String> list = new ArrayList<>();
        Map<String, ?> map = prefs.getAll();
        for (Map.Entry<String, ?> entry:map.entrySet()) {
            // Only keys with the "pref_key_" prefix survive, since they hold user settings.
            if (!entry.getKey().startsWith("pref_key_")) {
                list.add(entry.getKey());
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String key:list) {
            editor.remove(key);
        }
        editor.apply();
    }

    /** Checks whether a network is connected and may be used; mobile data only if allowed */
    boolean isNetworkAvailable() {
        boolean allowMobile = prefs.getBoolean("pref_key_allow_mobile_data", false);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean allowed = false;
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                int networkType = activeNetwork.getType();
                // Type 1 is ConnectivityManager.TYPE_WIFI and 9 is TYPE_ETHERNET. Every other type
                // needs the mobile-data preference.
                if (allowMobile == true || networkType == ConnectivityManager.TYPE_WIFI || networkType == ConnectivityManager.TYPE_ETHERNET) {
                    allowed = true;
                }
            }
        }
        return allowed;
    }

    /** Returns the time until which Discogs queries are held back */
    private long getRateLimitUntil() {
        return noDiscogsImagesUntil;
    }

    /** Saves the album image bitmap to cache */
    private void saveAlbumArtToCache(Bitmap image, String[] info) {
        if (!StorageUtils.isExternalStorageWritable()) {
            return;
        }
        File cache = getExternalCacheDir();
        if (cache == null) {
            return;
        }
        long spaceAvailable = cache.getFreeSpace();
        long currCacheSize = getCacheSize();
        // When the cache is under its cap but the volume has less than 10000 bytes free, the cap
        // shrinks: to the current cache size if under 1000 bytes are free, otherwise to the
        // current size plus half the free space. For example, a 40000 byte cache with 6000 bytes
        // free gives a cap of 43000.
        if (currCacheSize < cacheSizeLimit && spaceAvailable < 10000) {
            if (spaceAvailable < 1000) {
                cacheSizeLimit = currCacheSize;
            } else {
                cacheSizeLimit = currCacheSize + spaceAvailable / 2L;
            }
        }
        // Usable space keeps a 10000 byte margin below the free space. A cap under 75000000 bytes
        // is raised to 75000000 when that much is usable, otherwise only up to the usable space,
        // so the cap never drops here.
        long usableSpace = spaceAvailable - 10000;
        if (cacheSizeLimit < 75000000) {
            if (usableSpace > 75000000) {
                cacheSizeLimit = 75000000;
            } else {
                if (usableSpace > cacheSizeLimit) {
                    cacheSizeLimit = usableSpace;
                }
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 0, bos);
        // Adds 5000 bytes of headroom to the encoded PNG size, so the eviction loop and the
        // free-space check below allow some slack beyond the image bytes.
        long size = bos.size() + 5000;
        FileOutputStream fos = null;
        long startTime = System.currentTimeMillis();
        int i = 0;
        // Evicts until the cache plus the new file fits under the cap, but gives up after three
        // rounds (up to 30 files) or once 3000 ms have passed, so the write may still go ahead
        // over the cap.
        while (getCacheSize() >= (cacheSizeLimit - size)) {
            deleteOldestCacheFiles();
            i++;
            long currTime = System.currentTimeMillis();
            if (currTime - startTime > 3000 || i > 2) {
                break;
            }
        }
        try {
            if (cache.getFreeSpace() < size) {
                boolean warnImgFailed = prefs.getBoolean("pref_key_warn_img_download_failed", true);
                if (warnImgFailed == true) {
                    showToast(fk33.remote.paid.R.string.no_space_for_downloaded_album_art);
                }
            } else {
                // The name starts with the current millis, so sorting paths by name in
                // deleteOldestCacheFiles orders files by age. This holds only while every
                // timestamp has the same number of digits.
                String fileName = TextUtils2.cleanTitle(System.currentTimeMillis() + " " + info[0] + " " + info[2], 2);
                File file = new File(getExternalCacheDir(), fileName);
                fos = new FileOutputStream(file);
                bos.writeTo(fos);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** Deletes the oldest cache files to free up space */
    private void deleteOldestCacheFiles() {
        File cacheDir = getExternalCacheDir();
        File[] files = null;
        if (cacheDir != null) {
            files = cacheDir.listFiles();
        }
        if (files != null) {
            final List<String> paths = new ArrayList<>();
            for(File file : files) {
                paths.add(file.getAbsolutePath());
            }
            // Paths are sorted as strings. Since file names begin with a timestamp, the first
            // entries are the oldest files, and up to 10 of them are deleted per call.
            Collections.sort(paths);
            int maxDeleteNum = 10;
            if (paths.size() < 10) {
                maxDeleteNum = paths.size();
            }
            for (int i = 0; i < maxDeleteNum; i++) {
                File file = new File(paths.get(i));
                file.delete();
            }
        }
    }


    /** Calculates the size of the local cache in bytes */
    private long getCacheSize() {
        long size = 0;
        File cacheDir = getExternalCacheDir();
        if (cacheDir != null) {
            // Files.walkFileTree needs API 26. Older devices count only top-level files, so
            // subdirectories are not included there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final Path directory = cacheDir.toPath();
                size = ConnectionService.computeDirectorySize(directory);
            } else {
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isFile()) {
                            size += f.length();
                        }
                    }
                }
            }
        }
        return size;
    }

    /** Sums the sizes of all files below the directory, or returns 0 if it cannot be walked */
    private static long computeDirectorySize (Path directory) {
        final AtomicLong size = new AtomicLong(0);
        try {
            Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
                @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs){
                    size.addAndGet(attrs.size());
                    return FileVisitResult.CONTINUE;
                }
                @Override public FileVisitResult visitFileFailed(Path file, IOException exc){
                    //skip file
                    return FileVisitResult.CONTINUE;
                }
                @Override public FileVisitResult postVisitDirectory (Path dir,IOException exc){
                    //skip directory
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ioe) {
            // A walk failure reports 0, which makes the cache look empty to the caller.
            return 0;
        }
        return size.get();
    }

    /** Retries a Discogs query unless the rate limit is still active */
    void retryDiscogsQuery(final String[] info, final boolean displayMessage) {
        clientHandler.post(new Runnable() {
            @Override
            public void run() {
                // The query is sent only once the stored rate-limit time is in the past. Otherwise
                // a timeout message is optionally shown.
                if (getRateLimitUntil() < System.currentTimeMillis()) {
                    startDiscogsQuery(info);
                } else if (displayMessage){
                    showToast(fk33.remote.paid.R.string.discogs_images_timeout);
                }
            }
        });
    }


    /**
     * Depth 0 means the list of storage roots under /storage; depth 1 means the external storage
     * directory used as a fallback. With notify set, the fallback path shows a toast and returns
     * false so callers know the root list was not shown.
     */
    boolean listStorageRoots(boolean notify) {
        dirDepth = 0;
        currentDir = new File("/storage");
        if (currentDir.listFiles() != null) {
            List<File> list = new ArrayList<>(Arrays.asList(currentDir.listFiles()));
            ListIterator<File> iterator = list.listIterator();
            while (iterator.hasNext()) {
                String name = iterator.next().getName();
                // Skip mount points that mirror or hide other storage
                if (name.equals("self") || name.equals("emulated") || name.equals("knox-emulated")
                        || name.equals("sdcard0") || name.equals("container")) {
                    iterator.remove();
                }
            }
            if (StorageUtils.isExternalStorageWritable()) {
                String absolutePath = StorageUtils.getExternalStorageDir().getAbsolutePath();
                boolean listed = false;
                for (File file : list) {
                    if (file.getAbsolutePath().equals(absolutePath)) {
                        listed = true;
                    }
                }
                if (!listed) {
                    list.add(0, StorageUtils.getExternalStorageDir());
                }
            }
            currentFiles = list.toArray(new File[list.size()]);
            if (notify) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fk33.remote.action_update_file_list"));
            }
            return true;
        }
        currentDir = Environment.getExternalStorageDirectory();
        currentFiles = currentDir.listFiles();
        // A null listing is reported to whichever side is driving: the remote over the secondary
        // channel, or the local user by toast.
        if (currentFiles == null) {
            if (running) {
                sendMessageCodeOnSecondary(300);
            } else {
                showToast(fk33.remote.paid.R.string.cant_access_filesystem);
            }
        }
        dirDepth = 1;
        if (notify) {
            showToast(fk33.remote.paid.R.string.cant_go_up_at_top_level);
            return false;
        }
        return true;
    }

    private void sendFreeSpace() {
        sendStringOnSecondary(String.valueOf(currentDir.getFreeSpace()), "<|fk3fu|>");
    }

    private void sendDirectoryListing() {
        if (currentFiles != null) {
            // The remote receives the depth first, then a -2 frame with the current directory,
            // then a -1 frame with its contents; each marker and length is a 4-byte big-endian int
            // (ByteBuffer's default order).
            sendIntOnSecondary(dirDepth, "<|fk3ft|>");
            ByteArrayOutputStream dirStream = new ByteArrayOutputStream();
            ByteArrayOutputStream listStream = new ByteArrayOutputStream();
            ObjectOutput output = null;
            byte[] dirBytes;
            try {
                output = new ObjectOutputStream(dirStream);
                output.writeObject(new RemoteFile(currentDir));
                output.flush();
                dirBytes = dirStream.toByteArray();
            } catch (IOException e) {
                sendMessageCodeOnSecondary(370);
                dirBytes = null;
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {}
                }
            }
            if (dirBytes != null) {
                // Frame: type marker (-2 for the current directory), payload length, payload
                ByteBuffer markerBuffer = ByteBuffer.allocate(4);
                markerBuffer.putInt(-2);
                ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
                lengthBuffer.putInt(dirBytes.length);
                if (serverLink != null) {
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    try {
                        frame.write(markerBuffer.array());
                        frame.write(lengthBuffer.array());
                        frame.write(dirBytes);
                        serverLink.write(frame.toByteArray());
                    } catch (IOException e) {
                        sendMessageCodeOnSecondary(370);
                    }
                }
            }
            // Each local File is wrapped as a RemoteFile and the whole array goes out as one
            // serialized object.
            RemoteFile[] files = new RemoteFile[currentFiles.length];
            for (int index = 0; index < files.length; index++) {
                files[index] = new RemoteFile(currentFiles[index]);
            }
            byte[] listBytes;
            try {
                output = new ObjectOutputStream(listStream);
                output.writeObject(files);
                output.flush();
                listBytes = listStream.toByteArray();
            } catch (IOException e) {
                listBytes = null;
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {}
                }
            }
            if (listBytes != null) {
                // Frame: type marker (-1 for the directory contents), payload length, payload
                ByteBuffer markerBuffer = ByteBuffer.allocate(4);
                markerBuffer.putInt(-1);
                ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
                lengthBuffer.putInt(listBytes.length);
                if (serverLink != null) {
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    try {
                        frame.write(markerBuffer.array());
                        frame.write(lengthBuffer.array());
                        frame.write(listBytes);
                        serverLink.write(frame.toByteArray());
                    } catch (IOException e) {
                        sendMessageCodeOnSecondary(370);
                    }
                }
            }
        }
    }

    /**
     * Depth 0 has nothing above it, so code 200 is sent; at depth 1 the root list is sent if it
     * could be built; deeper levels step to the parent, sending 210 when there is none.
     */
    private void goToParentDirForRemote(boolean directoriesOnly) {
        switch (dirDepth) {
            case 0:
                sendIntOnSecondary(200, "<|fk3mc|>");
                break;
            case 1:
                if (listStorageRoots(true)) {
                    sendDirectoryListing();
                    break;
                }
                sendIntOnSecondary(200, "<|fk3mc|>");
                break;
            default:
                {
                    File parentFile = currentDir.getParentFile();
                    if (parentFile != null) {
                        dirDepth--;
                        currentDir = parentFile;
                        currentFiles = currentDir.listFiles();
                        if (directoriesOnly) {
                            currentFiles = directoriesOnly(currentFiles);
                        }
                        sendDirectoryListing();
                        break;
                    }
                    sendIntOnSecondary(210, "<|fk3mc|>");
                    break;
                }
        }
    }

    public RemoteFile[] getRemoteFiles() {
        return remoteFiles;
    }

    public RemoteFile getCurrentRemoteFolder() {
        return currentRemoteFolder;
    }

    public int getRemoteDepth() {
        return remoteDepth;
    }

    /**
     * Only directory entries act; the index is sent under the "cg" marker when a folder is to be
     * chosen and under "cf" otherwise.
     */
    void setFileChecked(int index, boolean folder) {
        if (remoteFiles.length > 0 && remoteFiles[index].isDirectory()) {
            if (folder) {
                sendIntAndString(index, "<|fk3cg|>");
            } else {
                sendIntAndString(index, "<|fk3cf|>");
            }
        }
    }

    /**
     * currentDir must already point at the directory being entered; only the depth and listing are
     * updated here.
     */
    private void enterDirectoryForRemote(boolean directoriesOnly) {
        dirDepth++;
        currentFiles = currentDir.listFiles();
        if (directoriesOnly) {
            currentFiles = directoriesOnly(currentFiles);
        }
        sendDirectoryListing();
    }

    public File getCurrentDir() {
        return currentDir;
    }

    void setDestinationUri(Uri treeUri) {
        this.treeUri = treeUri;
    }

    void confirmDirectory() {
        treeUri = Uri.parse(currentDir.toURI().toString());
    }

    Uri getDestinationUri() {
        return treeUri;
    }

    /**
     * reply[0] is the destination URI and reply[1] the free space as a decimal string; a non-numeric
     * value throws NumberFormatException.
     */
    void onRemoteFreeSpace(String[] reply) {
        String uri = reply[0];
        String freeSpace = reply[1];
        destinationUri = Uri.parse(uri);
        remoteFreeSpace = Long.parseLong(freeSpace);
        pendingFileListRefresh = true;
        sendMessageCode(290);
    }

    void selectDirectory() {
        destinationUri = Uri.parse("file:" + currentRemoteFolder.getPath());
        sendMessageCode(320);
    }

    void setRemoteFreeSpace(long remoteFreeSpace) {
        this.remoteFreeSpace = remoteFreeSpace;
        pendingFileListRefresh = true;
        sendMessageCode(290);
    }

    /**
     * Only plain files on the remote side are compared by exact name; each match is marked
     * selected there. With no match copying starts at once, otherwise the UI is asked to resolve
     * the sorted list of conflicts.
     */
    private void checkNameConflicts() {
        List<RemoteFile> filesOnly = new ArrayList<>();
        for (RemoteFile remoteFile : remoteFiles) {
            if (!remoteFile.isDirectory()) {
                filesOnly.add(remoteFile);
            }
        }
        List<File> selectedFiles = new ArrayList<>();
        for (Integer index : selectedIndices) {
            selectedFiles.add(currentFiles[index.intValue()]);
        }
        List<String> conflictingNames = new ArrayList<>();
        for (File file : selectedFiles) {
            for (RemoteFile remoteFile : filesOnly) {
                if (file.getName().equals(remoteFile.getName())) {
                    remoteFile.setSelected(true);
                    conflictingNames.add(remoteFile.getName());
                }
            }
        }
        Collections.sort(conflictingNames, String.CASE_INSENSITIVE_ORDER);
        int size = conflictingNames.size();
        if (size > 0) {
            StringBuilder builder;
            if (size == 1) {
                builder = new StringBuilder(getString(fk33.remote.paid.R.string.name_conflicts_warning_single));
            } else {
                builder = new StringBuilder(getString(fk33.remote.paid.R.string.name_conflicts_warning_plural));
            }
            for (String name : conflictingNames) {
                builder.append(name);
                builder.append("\n");
            }
            Intent intent = new Intent("fk33.remote.action_warn_existing_files_on_remote_device");
            intent.putExtra("key_warning_message", builder.toString());
            intent.putExtra("key_conflicting_file_names", conflictingNames.toArray(new String[size]));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            startCopying();
        }
    }

    /**
     * Selected local files whose names appear in conflicts are dropped from the copy. If nothing remains
     * the transfer is reset with a toast instead of starting an empty copy.
     */
    void skipConflictingFiles(String[] conflicts) {
        ListIterator<Integer> iterator = selectedIndices.listIterator();
        while (iterator.hasNext()) {
            File file = currentFiles[iterator.next().intValue()];
            for (String name : conflicts) {
                if (file.getName().equals(name)) {
                    iterator.remove();
                }
            }
        }
        if (selectedIndices.isEmpty()) {
            showToast(fk33.remote.paid.R.string.no_files_copied);
            resetTransferState(true);
        } else {
            startCopying();
        }
    }

    int getDepth() {
        return dirDepth;
    }

    File[] getLocalFiles() {
        return currentFiles;
    }

    /**
     * The target is entered only when it is a readable directory, so currentFiles is never
     * replaced by a null listing here.
     */
    void openEntry(int index, boolean directoriesOnly) {
        if (currentFiles != null && currentFiles.length > 0 && currentFiles[index].isDirectory()) {
            if (currentFiles[index].listFiles() != null) {
                dirDepth++;
                currentDir = currentFiles[index];
                currentFiles = currentDir.listFiles();
                if (directoriesOnly) {
                    currentFiles = directoriesOnly(currentFiles);
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fk33.remote.action_update_file_list"));
            } else {
                showToast(fk33.remote.paid.R.string.cant_enter_this_folder);
            }
        }
    }

    /**
     * When nothing is filtered out the original array is returned unchanged rather than a copy.
     */
    private File[] directoriesOnly(File[] files) {
        List<File> list = new ArrayList<>(Arrays.asList(files));
        Iterator<File> iterator = list.iterator();
        boolean removed = false;
        while (iterator.hasNext()) {
            if (!iterator.next().isDirectory()) {
                iterator.remove();
                removed = true;
            }
        }
        if (removed) {
            return list.toArray(new File[list.size()]);
        }
        return files;
    }

    public void goToParentDir(boolean directoriesOnly) {
        switch (dirDepth) {
            case 0:
                showToast(fk33.remote.paid.R.string.cant_go_up_at_top_level);
                break;
            case 1:
                {
                    listStorageRoots(true);
                    break;
                }
            default:
                {
                    File parentFile = currentDir.getParentFile();
                    if (parentFile != null) {
                        dirDepth--;
                        currentDir = parentFile;
                        currentFiles = currentDir.listFiles();
                        if (directoriesOnly) {
                            currentFiles = directoriesOnly(currentFiles);
                        }
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fk33.remote.action_update_file_list"));
                        break;
                    }
                    showToast(fk33.remote.paid.R.string.error_parent_null);
                    break;
                }
        }
    }

    void refreshLocalFiles() {
        currentFiles = directoriesOnly(currentDir.listFiles());
    }

    void sendMessageCodeOnSecondary(int code) {
        sendIntOnSecondary(code, "<|fk3mc|>");
    }

    void sendMessageCode(int code) {
        sendIntAndString(code, "<|fk3mc|>");
    }

    void sendMessageCodeToClient(int code) {
        if (running) {
            sendIntOnSecondary(code, "<|fk3mc|>");
        } else {
            sendIntAndString(code, "<|fk3mc|>");
        }
    }

    /**
     * Only a single path component is accepted, so the new folder is always created directly
     * inside currentDir. Success code 260 is followed by a fresh directory-only listing.
     */
    void createFolder(String name) {
        if (!isSingleName(name) || !new File(currentDir, name).mkdir()) {
            sendMessageCodeOnSecondary(240);
        } else {
            sendMessageCodeOnSecondary(260);
            currentFiles = directoriesOnly(currentDir.listFiles());
            sendDirectoryListing();
        }
    }

    /**
     * Rejects empty names, "." and "..", and any separator, including '/' on platforms where it is
     * not the separator char.
     */
    private static boolean isSingleName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf(File.separatorChar) < 0 && name.indexOf('/') < 0;
    }

    void refreshDirectoriesForRemote() {
        currentFiles = directoriesOnly(currentDir.listFiles());
        sendDirectoryListing();
    }

    void setSelectedFiles(List<Integer> selectedIndices) {
        this.selectedIndices = selectedIndices;
    }

    void setDestinationDir(DocumentFile treeDocument) {
        this.treeDocument = treeDocument;
    }

    /**
     * Cursor column 0 is read as the display name and column 1 as the MIME type; only the
     * document-directory MIME type counts as a folder.
     */
    void sendDocumentListing(Cursor cursor) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        RemoteFile[] files = new RemoteFile[cursor.getCount()];
        boolean sent = false;
        int index = 0;
        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            boolean isDirectory = cursor.getString(1).equals("vnd.android.document/directory");
            files[index] = new RemoteFile(name, isDirectory);
            index++;
        }
        byte[] bytes = null;
        ObjectOutput output = null;
        try {
            output = new ObjectOutputStream(stream);
            output.writeObject(files);
            output.flush();
            bytes = stream.toByteArray();
        } catch (IOException e) {} finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {}
            }
        }
        if (bytes != null) {
            ByteBuffer markerBuffer = ByteBuffer.allocate(4);
            markerBuffer.putInt(-1);
            ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
            lengthBuffer.putInt(bytes.length);
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            try {
                frame.write(markerBuffer.array());
                frame.write(lengthBuffer.array());
                frame.write(bytes);
                if (serverLink != null) {
                    serverLink.write(frame.toByteArray());
                    sent = true;
                }
            } catch (IOException e) {}
        }
        // If the frame could not be built or there is no secondary thread, the remote is sent code
        // 440 and the connection is closed, since it would otherwise keep waiting for a listing.
        if (!sent) {
            sendMessageCodeOnSecondary(440);
            stopSession();
        }
    }

    @Override
    public DocumentFile getDocumentFile() {
        return treeDocument;
    }

    void startCopying() {
        copyQueue = new LinkedList<>();
        bytesTotal = 0.0F;
        copiedBytes = 0.0F;
        for (Integer index : selectedIndices) {
            File file = currentFiles[index.intValue()];
            bytesTotal += file.length();
            copyQueue.add(file);
        }
        // Keep a small safety margin on the remote side
        if (bytesTotal < remoteFreeSpace + 20000L) {
            copyInProgress = true;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fk33.remote.action_starting_to_copy"));
            copyNextFile();
        } else {
            Intent intent = new Intent("fk33.remote.action_not_enough_space_for_files_on_remote_device");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            resetTransferState(true);
        }
    }

    /**
     * An empty queue ends the copy: the remote-controlled side reports code 310, the local side
     * shows results for the selected files. A single FileSender is created once and reused by
     * swapping its file.
     */
    public void copyNextFile() {
        if (copyQueue != null) {
            if (copyQueue.isEmpty()) {
                if (running) {
                    sendMessageCodeOnSecondary(310);
                    resetServerCopyState();
                } else {
                    sendCopyResults(1);
                    resetTransferState(true);
                }
            } else {
                File file = copyQueue.remove();
                if (fileSender == null) {
                    if (running) {
                        fileSender = new FileSender(this, file, serverLink);
                    } else {
                        fileSender = new FileSender(this, file, clientLink);
                    }
                    // A file that cannot be prepared is handed to onFileSkipped, which in local
                    // mode records it and moves on to the next one.
                    if (fileSender.isReady()) {
                        fileSender.send();
                    } else {
                        onFileSkipped(file.getName());
                    }
                } else {
                    fileSender.reset(file);
                    if (fileSender.isReady()) {
                        fileSender.send();
                    } else {
                        onFileSkipped(file.getName());
                    }
                }
            }
        }
    }

    /**
     * The next file starts only when the acknowledgement matches the current sender's id and that
     * sender has finished.
     */
    private void onFileAcknowledged(String id) {
        if (fileSender != null && fileSender.getId().equals(id) && fileSender.isFinished()) {
            copyNextFile();
        }
    }

    /**
     * In remote mode the skipped name is reported to the remote; in local mode it is recorded for
     * the results message and the queue continues.
     */
    @Override
    public void onFileSkipped(String name) {
        if (running ? serverCopyInProgress : copyInProgress) {
            if (running) {
                if (fileSender != null) {
                    sendStringOnSecondary(name, "<|fk3cr|>");
                }
            } else {
                if (failedNames == null) {
                    failedNames = new ArrayList<>();
                }
                failedNames.add(name);
                copyNextFile();
            }
        }
    }

    private void onIncomingFileFailed(String name) {
        if (failedNames == null) {
            failedNames = new ArrayList<>();
        }
        failedNames.add(name);
        sendMessageCode(420);
    }

    /**
     * A matching id lets the copy go on with the next file; a mismatched id ends the whole
     * transfer, as the error cannot be tied to the current file.
     */
    private void handleCopyWarning(String id) {
        if (running ? serverCopyInProgress : copyInProgress) {
            if (!running && fileSender != null) {
                if (failedNames == null) {
                    failedNames = new ArrayList<>();
                }
                failedNames.add(fileSender.getFileName());
            }
            if (fileSender != null) {
                if (fileSender.getId().equals(id)) {
                    copyNextFile();
                } else if (running) {
                    sendMessageCodeOnSecondary(410);
                    resetServerCopyState();
                } else {
                    resetTransferState(true);
                }
            }
        }
    }

    /**
     * A reply for the current file lets the sender continue; any other id aborts the local
     * transfer with code 400.
     */
    private void onLocalTransferReply(String id) {
        if (copyInProgress) {
            if (fileSender != null && fileSender.getId().equals(id)) {
                fileSender.send();
            } else {
                Intent intent = new Intent("fk33.remote.action_file_transfer_aborted");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                sendMessageCode(400);
                resetTransferState(true);
            }
        }
    }

    private void onRemoteTransferReply(String id) {
        if (serverCopyInProgress) {
            if (fileSender != null && fileSender.getId().equals(id)) {
                fileSender.send();
            } else {
                sendMessageCodeOnSecondary(410);
                resetServerCopyState();
            }
        }
    }

    /**
     * Progress is a percentage of the bytes summed in startCopying, e.g. 2500 copied of 10000
     * gives 25. An update goes out only when the value changes, and is truncated to int.
     */
    @Override
    public void onProgress(int count, String name) {
        if (running) {
            if (serverCopyInProgress) {
                copiedBytes += count;
                float progress = copiedBytes / bytesTotal * 100.0F;
                if (copyProgress != progress) {
                    copyProgress = progress;
                    sendStringArrayOnSecondary(new String[]{name, String.valueOf((int) copyProgress), String.valueOf(fileList.size() > 1)}, "<|fk3pv|>");
                }
            }
        } else if (copyInProgress) {
            copiedBytes += count;
            float progress = copiedBytes / bytesTotal * 100.0F;
            if (copyProgress != progress) {
                copyProgress = progress;
                Intent intent = new Intent("fk33.remote.action_file_copy_progress");
                intent.putExtra("key_progress", (int) copyProgress);
                intent.putExtra("key_filename", name);
                intent.putExtra("key_multiple_copy_op", selectedIndices.size() > 1);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    // mode 0 counts incoming files, mode 1 the selected local files
    void sendCopyResults(int mode) {
        boolean success = true;
        boolean multiple;
        switch (mode) {
            case 0:
                if (fileList.size() > 1) {
                    multiple = true;
                    break;
                }
                multiple = false;
                break;
            case 1:
                if (selectedIndices.size() > 1) {
                    multiple = true;
                    break;
                }
                multiple = false;
                break;
            default:
                multiple = false;
                break;
        }
        String message = multiple ? getString(fk33.remote.paid.R.string.the_files_were_copied_successfully)
                : getString(fk33.remote.paid.R.string.the_file_was_copied_successfully);
        if (failedNames != null && !failedNames.isEmpty()) {
            StringBuilder builder;
            if (failedNames.size() > 1) {
                if (pieRenameGlitch) {
                    builder = new StringBuilder(getString(fk33.remote.paid.R.string.pie_rename_glitch_explanation));
                } else {
                    builder = new StringBuilder(getString(fk33.remote.paid.R.string.these_files_were_not_copied));
                }
            } else if (pieRenameGlitch) {
                builder = new StringBuilder(getString(fk33.remote.paid.R.string.pie_rename_glitch_explanation_singular));
            } else {
                builder = new StringBuilder(getString(fk33.remote.paid.R.string.this_file_was_not_copied));
            }
            for (String name : failedNames) {
                builder.append(name);
                builder.append("\n");
            }
            message = builder.toString();
            success = false;
        }
        Intent intent = new Intent("fk33.remote.action_file_copy_results_message");
        intent.putExtra("key_success", success);
        intent.putExtra("key_multiple_files_copied", multiple);
        intent.putExtra("key_file_copy_results_msg", message);
        intent.putExtra("key_pie_rename_glitch", pieRenameGlitch);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // The rename-glitch flag is reported once and then cleared so it does not colour later
        // results.
        if (pieRenameGlitch) {
            pieRenameGlitch = false;
        }
    }

    /**
     * Sets copyInProgress before replying with free space so transfer callbacks that follow are
     * accepted.
     */
    void sendFiles(List<RemoteFile> incomingFiles) {
        copyInProgress = true;
        this.fileList = incomingFiles;
        sendFreeSpaceForIncoming();
    }

    boolean isCopying() {
        return copyInProgress;
    }

    private void sendFreeSpaceForIncoming() {
        long freeSpace;
        // Up to API 18 the local directory's free space is used. On API 19 and 20 the value stays
        // -1 and the failure broadcast below is sent instead of a number.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            freeSpace = currentDir.getFreeSpace();
        } else {
            freeSpace = -1L;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later the free space comes from the tree's root document: fstatvfs
            // reports f_bsize times f_bavail, e.g. 4096-byte blocks times 1000 available blocks
            // gives 4096000 bytes. Any exception leaves the earlier value in place.
            Uri uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
            try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r")) {
                if (descriptor != null) {
                    StructStatVfs stats = Os.fstatvfs(descriptor.getFileDescriptor());
                    freeSpace = stats.f_bsize * stats.f_bavail;
                }
            } catch (Exception e) {}
        }
        // A negative value means no measurement succeeded, so the UI is told rather than the
        // remote receiving a bogus figure.
        if (freeSpace >= 0L) {
            sendString(String.valueOf(freeSpace), "<|fk3fv|>");
        } else {
            Intent intent = new Intent("fk33.remote.action_cant_get_free_space_for_incoming_files");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }


    private void sendSelectedEntries() {
        boolean messageSent = false;
        List<RemoteFile> fileList = this.fileList;
        byte[] serializedData = null;
        ObjectOutput objectOutput = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        //noinspection EmptyCatchBlock
        try {
            objectOutput = new ObjectOutputStream(byteStream);
            objectOutput.writeObject(fileList);
            objectOutput.flush();
            // This stays null if serialization throws. In that case nothing is sent and the
            // failure branch below runs.
            serializedData = byteStream.toByteArray();
        } catch(IOException serializationException) {
        } finally {
            if(objectOutput != null) {
                try {
                    objectOutput.close();
                } catch (IOException closeException) {
                }
            }
        }
        if(serializedData != null) {
            // Header: marker -1, then the length of the serialized list
            ByteBuffer messageByteBuffer = ByteBuffer.allocate(4);
            messageByteBuffer.putInt(-1);
            ByteBuffer dataLengthBuffer = ByteBuffer.allocate(4);
            dataLengthBuffer.putInt(serializedData.length);
            ByteArrayOutputStream combinedStream = new ByteArrayOutputStream();
            //noinspection EmptyCatchBlock
            try {
                combinedStream.write(messageByteBuffer.array());
                combinedStream.write(dataLengthBuffer.array());
                combinedStream.write(serializedData);
                if(clientLink != null) {
                    clientLink.write(combinedStream.toByteArray());
                    messageSent = true;
                }
            } catch (IOException writeException) {
            }
        }
        // If serialization fails, writing fails, or there is no clientLink, the UI is told
        // about the error and the copy is reset with error code 380.
        if(!messageSent) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fk33.remote.action_there_was_an_error"));
            resetCopyState(true);
        }
    }

    /**
     * Resets mode-0 copy state. With isError set, it first sends code 380. It always hides the
     * progress bar and closes any active downloader.
     */
    void resetCopyState(boolean isError) {
        copyInProgress = false;
        if(isError) sendMessageCode(380);
        Intent hideProgressIntent = new Intent("fk33.remote.action_hide_file_copy_progress_bar");
        LocalBroadcastManager.getInstance(this).sendBroadcast(hideProgressIntent);
        treeUri = null;
        failedNames = null;
        currentRemoteFolder = null;
        remoteFiles = null;
        fileList = null;
        treeDocument = null;
        currentDir = null;
        currentFiles = null;
        if(activeDownloader != null) {
            activeDownloader.close();
            activeDownloader = null;
        }
    }

    /**
     * Resets mode-1 transfer state. With isError set, it first sends code 310. It also sets
     * copyProgress back to -1 and closes any active copier.
     */
    void resetTransferState(boolean isError) {
        copyInProgress = false;
        if(isError) sendMessageCode(310);
        Intent hideProgressIntent = new Intent("fk33.remote.action_hide_file_copy_progress_bar");
        LocalBroadcastManager.getInstance(this).sendBroadcast(hideProgressIntent);
        pendingFileListRefresh = false;
        bytesTotal = 0;
        copiedBytes = 0;
        copyProgress = -1;
        treeUri = null;
        destinationUri = null;
        copyQueue = null;
        currentDir = null;
        currentFiles = null;
        currentRemoteFolder = null;
        remoteFiles = null;
        if(fileSender != null) {
            fileSender.close();
            fileSender = null;
        }
        failedNames = null;
        selectedIndices = null;
    }

    private void resetServerCopyState() {
        serverCopyInProgress = false;
        fileList = null;
        currentDir = null;
        currentFiles = null;
        copyQueue = null;
        bytesTotal = 0;
        copiedBytes = 0;
        copyProgress = -1;
        if(fileSender != null) {
            fileSender.close();
            fileSender = null;
        }
    }

    void clearDownloadState() {
        serverCopyInProgress = false;
        if(activeDownloader != null) {
            activeDownloader.close();
            activeDownloader = null;
        }
        treeDocument = null;
        currentDir = null;
        currentFiles = null;
    }

    /**
     * Modes other than 0 and 1 fall through the switch and cancel nothing.
     */
    void cancelFileTransfer() {
        switch(copyMode) {
            case 0:
                resetCopyState(true);
                break;
            case 1:
                resetTransferState(true);
                break;
        }
    }

    private void notifyMessageTooLarge() {
        Intent messageTooLargeIntent = new Intent("fk33.remote.action_message_too_large");
        messageTooLargeIntent.putExtra("key_playlist_status", playlistActive);
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageTooLargeIntent);
    }

    private void checkCopySpace() {
        copyQueue = new LinkedList<>();
        bytesTotal = 0;
        copiedBytes = 0;
        // Each remote entry is matched to a local file by comparing its path with the file's
        // absolute path. Only the first match counts. Entries with no match add no bytes and are
        // not queued.
        for(RemoteFile remoteFile : fileList) {
            for(File downloadedFile : currentFiles) {
                String remoteRelativePath = remoteFile.getPath();
                String downloadedFilePath = downloadedFile.getAbsolutePath();
                if(remoteRelativePath.equals(downloadedFilePath)) {
                    bytesTotal += downloadedFile.length();
                    copyQueue.add(downloadedFile);
                    break;
                }
            }
        }
        // The copy starts only when the total size of the matched files is below peerFreeSpace
        // plus 20,000. Otherwise 390 is reported and the copy state is cleared.
        if(bytesTotal < (peerFreeSpace + 20000L)) {
            sendMessageCodeOnSecondary(430);
            copyNextFile();
        } else {
            sendMessageCodeOnSecondary(390);
            resetServerCopyState();
        }
    }

    void setCopyMode(int mode) {
        copyMode = mode;
    }

    int getCopyMode() {
        return copyMode;
    }

    @Override
    public Context getContext() {
        return this;
    }

    // Not needed by this service
    @Override
    public void onPlaybackStateUpdate(int state) {
    }

    // Not needed by this service
    @Override
    public void onClientChange(boolean clearing) {
    }

    // Not needed by this service
    @Override
    public void onTransportControlUpdate(int transportControlFlags) {
    }

    private class ArtDownloadThread extends Thread {

        private final int source;

        ArtDownloadThread(int source) {
            this.source = source;
        }

        @Override
        public void run() {
            String[] trackInfo;
            synchronized(infoLock) {
                if(albumInfo == null) return;
                // The info array is copied and the field is cleared while infoLock is held. Each
                // set of track info is therefore downloaded by one thread at most. A second thread
                // finds null and returns.
                trackInfo = Arrays.copyOf(ConnectionService.this.albumInfo, ConnectionService.this.albumInfo.length);
                ConnectionService.this.albumInfo = null;
            }
            String artworkUrl = trackInfo[3];
            // Source 2 upgrades plain http to https. This matters because the connection is cast
            // to HttpsURLConnection, and an http URL would fail that cast and land in the catch
            // block.
            if(source == 2) artworkUrl = artworkUrl.replace("http://", "https://");
            InputStream inputStream = null;
            HttpsURLConnection urlConnection = null;
            try {
                URL imageUrl = new URL(artworkUrl);
                urlConnection = (HttpsURLConnection)imageUrl.openConnection();
                urlConnection.setDoInput(true);
                if(source == 1) urlConnection.setRequestProperty("User-Agent",
                        "Phone to Tablet Remote/5.5 +https://remote-app.example/details");
                urlConnection.connect();
                // getResponseCode is called several times. After a 429 the connection has been
                // disconnected, so the later checks may reconnect or throw, and a throw lands in
                // the generic failure handler.
                if(urlConnection.getResponseCode() == 429) {
                    urlConnection.disconnect();
                    if (source == 1) {
                        startRateLimitWait(60000);
                        // After a 429 from source 1, source 1 images are blocked for one hour
                        // (3,600,000 ms). The cutoff is stored in prefs so it lasts across
                        // restarts.
                        noDiscogsImagesUntil = System.currentTimeMillis() + 1000 * 60 * 60;
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putLong("pref_key_no_discogs_images_until", noDiscogsImagesUntil);
                        prefsEditor.apply();
                        if(debugLogging) {
                            Answers.getInstance().logCustom(new CustomEvent("Discogs image 429"));
                        }
                    }
                    showToast(R.string.discogs_download_failed_too_many_image_requests);
                }
                // A 404 from source 2 hands the same track info to the source 1 path. A 404 from
                // any other source simply reports that the download failed.
                if(urlConnection.getResponseCode() == 404) {
                    if(source == 2) {
                        Intent tryDiscogsIntent = new Intent("fk33.remote.action_google_404_try_discogs");
                        tryDiscogsIntent.putExtra("key_track_info_array", trackInfo);
                        LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(tryDiscogsIntent);
                    } else {
                        LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(new Intent("fk33.remote.action_image_download_failed"));
                    }
                }
                if(urlConnection.getResponseCode() == 200) {
                    inputStream = urlConnection.getInputStream();
                }
            } catch (Exception e) {
                LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(new Intent("fk33.remote.action_image_download_failed"));
                LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(new Intent("fk33.remote.action_clear_album_art"));
            }
            if(inputStream != null)  {
                // Decoding and caching happen under bitmapLock, so readers never see albumArt and
                // its cache entry out of step.
                synchronized(bitmapLock) {
                    albumArt = BitmapFactory.decodeStream(inputStream);
                    saveAlbumArtToCache(albumArt, trackInfo);
                }
                try {
                    inputStream.close();
                } catch (IOException closeException) {
                }
                Intent cachedArtAvailableIntent = new Intent("fk33.remote.action_cached_art_available");
                cachedArtAvailableIntent.putExtra("key_track_info_array", trackInfo);
                LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(cachedArtAvailableIntent);
                if (source == 1 && debugLogging) {
                    Answers.getInstance().logCustom(new CustomEvent("Got img from Discogs"));
                }
            }
            if(urlConnection != null) urlConnection.disconnect();
            // These always run, even after a failure, so the next image request is allowed and its
            // timing is measured from now.
            lastImageRequestTime.set(System.currentTimeMillis());
            lookupDelayed.set(false);
        }
    }

    private class DiscogsSearchThread extends Thread {

        private final String[] currentTrackInfo;

        private volatile boolean cancelled;

        private boolean repeatedQuery;

        DiscogsSearchThread(String[] trackInfo) {
            currentTrackInfo = trackInfo;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void run() {
            String cleanTitle = TextUtils2.cleanTitle(currentTrackInfo[0], 0);
            String cleanAlbum = TextUtils2.cleanTitle(currentTrackInfo[1], 1);
            String cleanArtist = TextUtils2.cleanTitle(currentTrackInfo[2], 1);
            String encodedTitleArtist;
            encodedTitleArtist = URLEncoder.encode(cleanTitle + " " + cleanArtist);
            // The same query twice in a row is marked as repeated
            if(lastDiscogsQuery.get().equals(encodedTitleArtist)) {
                repeatedQuery = true;
                lastDiscogsQuery.set("");
            } else {
                lastDiscogsQuery.set(encodedTitleArtist);
            }
            String resourceUrl;
            Connection.Response searchResponse = null;
            boolean closestMatch = false;
            try {
                resourceUrl = "https://api.discogs.com/database/search" +
                        "?type=release&q=" + encodedTitleArtist + "&key=YOUR_DISCOGS_KEY&secret=YOUR_DISCOGS_SECRET";
                searchResponse = Jsoup.connect(resourceUrl)
                        .userAgent("Phone to Tablet Remote/5.5 +https://remote-app.example/details")
                        .ignoreContentType(true)
                        .timeout(5000)
                        .execute();
                if(cancelled) return;
                int reportedRateLimit = Integer.parseInt(searchResponse.header("X-Discogs-Ratelimit"));
                // If the API reports fewer than 10 remaining requests, the search stops and a
                // toast is shown.
                if(reportedRateLimit < 10) {
                    showToast(R.string.discogs_rate_limit_too_low);
                    return;
                }
                // The cache is resized only when the reported limit changes, which keeps
                // resizeRequestWindow calls to a minimum.
                if(reportedRateLimit != lastReportedRateLimit) {
                    lastReportedRateLimit = reportedRateLimit;
                    resizeRequestWindow(reportedRateLimit);
                }
                synchronized(requestWindowLock) {
                    // Every request to the API records a timestamp. RateLimitWaitThread uses these
                    // timestamps to pace later queries.
                    requestWindow.add(System.currentTimeMillis());
                }
                if(!handleDiscogsResponse(searchResponse, repeatedQuery)) {
                    String body = searchResponse.body();
                    com.google.gson.JsonArray results = com.google.gson.JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("results");
                    //noinspection ConstantConditions
                    if(results.size() == 0) {
                        Connection.Response retryResponse;
                        resourceUrl = "https://api.discogs.com/database/search" +
                                "?type=release&q=" + URLEncoder.encode(cleanTitle + " " + cleanAlbum) + "&key=YOUR_DISCOGS_KEY&secret=YOUR_DISCOGS_SECRET";
                        retryResponse = Jsoup.connect(resourceUrl)
                                .userAgent("Phone to Tablet Remote/5.5 +https://remote-app.example/details")
                                .ignoreContentType(true)
                                .timeout(5000)
                                .execute();
                        if(cancelled) return;
                        reportedRateLimit = Integer.parseInt(retryResponse.header("X-Discogs-Ratelimit"));
                        if(reportedRateLimit < 10) {
                            showToast(R.string.discogs_rate_limit_too_low);
                            return;
                        }
                        if(reportedRateLimit != lastReportedRateLimit) {
                            lastReportedRateLimit = reportedRateLimit;
                            resizeRequestWindow(reportedRateLimit);
                        }
                        synchronized(requestWindowLock) {
                            requestWindow.add(System.currentTimeMillis());
                        }
                        String retryResponseBody = retryResponse.body();
                        results = com.google.gson.JsonParser.parseString(retryResponseBody).getAsJsonObject().getAsJsonArray("results");
                        //noinspection ConstantConditions
                        if(results.size() == 0) {
                            LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(new Intent("fk33.remote.action_no_discogs_results"));
                            return;
                        }
                    }
                    int resultsToCompare = 10;
                    String filteredTitle = TextUtils2.cleanTitle(cleanTitle, 3);
                    filteredTitle = TextUtils2.cleanTitle(filteredTitle, 6);
                    String keyForDetermination = filteredTitle + " - " + TextUtils2.cleanTitle(cleanArtist, 3);
                    keyForDetermination = TextUtils2.cleanTitle(keyForDetermination, 7);
                    keyForDetermination = keyForDetermination.toLowerCase();
                    keyForDetermination = keyForDetermination.trim();
                    List<Integer> distanceList = new ArrayList<>();
                    List<String> possibleMatches = new ArrayList<>();
                    org.apache.commons.text.similarity.LevenshteinDistance distanceAlgorithm = new org.apache.commons.text.similarity.LevenshteinDistance(8);
                    // At most the first 10 results are compared.
                    if(results.size() < resultsToCompare) {
                        resultsToCompare = results.size();
                    }
                    // Pick the search result whose "artist - title" is closest to the track
                    boolean exactMatch = false;
                    int selectedResult = 0;
                    for(int i=0; i<resultsToCompare; i++) {
                        // The result title is expected in the form "artist - title". A title
                        // without " - " throws an index exception here, which the outer catch
                        // turns into an error toast.
                        String[] delimitedTitle = results.get(i).getAsJsonObject().get("title").getAsString().split(" - ");
                        String artist = delimitedTitle[0];
                        String title = delimitedTitle[1];
                        artist = TextUtils2.cleanTitle(artist, 3);
                        artist = TextUtils2.cleanTitle(artist, 6);
                        if(filteredTitle.startsWith(artist) || artist.startsWith(filteredTitle)) artist = filteredTitle;
                        String keyForComparison = artist + " - " + TextUtils2.cleanTitle(TextUtils2.cleanTitle(title, 1), 6);
                        keyForComparison = TextUtils2.cleanTitle(keyForComparison, 4);
                        keyForComparison = TextUtils2.cleanTitle(keyForComparison, 7);
                        keyForComparison = keyForComparison.toLowerCase();
                        keyForComparison = keyForComparison.trim();
                        possibleMatches.add(keyForComparison);
                        // The distance object is built with threshold 8, and a return value of -1
                        // is taken to mean no match. A distance of 0 selects that result at once.
                        int distance = distanceAlgorithm.apply(keyForComparison, keyForDetermination);
                        if(distance == 0) {
                            exactMatch = true;
                            selectedResult = i;
                            break;
                        }
                        distanceList.add(distance);
                        if(distance > -1) {
                            closestMatch = true;
                        }
                    }
                    // The fallback order is: the closest distance, then a suffix match on the
                    // simplified keys, then a similarity test, and last a comparison of result 0
                    // against title plus album within distance 2.
                    if(!exactMatch) {
                        if(!closestMatch) {
                            keyForDetermination = TextUtils2.cleanTitle(keyForDetermination, 5);
                            keyForDetermination = keyForDetermination.toLowerCase();
                            for(int i=0; i<possibleMatches.size(); i++) {
                                String possibleMatch = possibleMatches.get(i);
                                possibleMatch = TextUtils2.cleanTitle(possibleMatch, 5);
                                possibleMatch = possibleMatch.toLowerCase();
                                if(keyForDetermination.endsWith(possibleMatch) ||
                                        possibleMatch.endsWith(keyForDetermination)) {
                                    closestMatch = true;
                                    selectedResult = i;
                                    break;
                                }
                            }
                            if(!closestMatch) {
                                for(int i=0; i<possibleMatches.size(); i++) {
                                    String possibleMatch = possibleMatches.get(i);
                                    possibleMatch = TextUtils2.cleanTitle(possibleMatch, 5);
                                    possibleMatch = possibleMatch.toLowerCase();
                                    if(TextUtils2.isSimilar(keyForDetermination, possibleMatch)) {
                                        closestMatch = true;
                                        selectedResult = i;
                                        break;
                                    }
                                }
                                if(!closestMatch) {
                                    // Last try: compare the first result with the album instead of the artist
                                    String albumKey = TextUtils2.cleanTitle(filteredTitle + " - " + TextUtils2.cleanTitle(cleanAlbum, 3), 7).toLowerCase().trim();
                                    int distance = distanceAlgorithm.apply(possibleMatches.get(0), albumKey);
                                    if(!(distance > -1 && distance < 3)) {
                                        LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(new Intent("fk33.remote.action_no_discogs_results"));
                                        return;
                                    }
                                    selectedResult = 0;
                                }
                            }
                        } else {
                            // The selected result is the smallest non-negative distance below 11.
                            // The earliest result wins ties, and result 0 is the default.
                            int closestMatchThreshold = 11;
                            selectedResult = 0;
                            for(int i=0; i<distanceList.size(); i++) {
                                int distance = distanceList.get(i);
                                if(distance > -1 && distance < closestMatchThreshold) {
                                    selectedResult = i;
                                    closestMatchThreshold = distance;
                                }
                            }
                        }
                    }
                    String releaseUrl = results.get(selectedResult).getAsJsonObject().get("resource_url").getAsString();
                    resourceUrl = releaseUrl + "?key=YOUR_DISCOGS_KEY&secret=YOUR_DISCOGS_SECRET";

                    Connection.Response releaseResponse = Jsoup.connect(resourceUrl)
                            .userAgent("Phone to Tablet Remote/5.5 +https://remote-app.example/details")
                            .ignoreContentType(true)
                            .timeout(5000)
                            .execute();

                    if(cancelled) return;
                    synchronized(requestWindowLock) {
                        requestWindow.add(System.currentTimeMillis());
                    }
                    handleDiscogsResponse(releaseResponse, repeatedQuery);
                    String releaseResponseBody = releaseResponse.body();
                    final com.google.gson.JsonArray images = com.google.gson.JsonParser.parseString(releaseResponseBody).getAsJsonObject().getAsJsonArray("images");
                    // Only the first image is used. Its URL is passed as element 3 of a copy of
                    // the track info, sent to clientHandler with message 8.
                    if(images != null) {
                        final String imageUrl = images.get(0).getAsJsonObject().get("resource_url").getAsString();
                        String[] newInfo = Arrays.copyOf(currentTrackInfo, 4);
                        newInfo[3] = imageUrl + "?key=YOUR_DISCOGS_KEY&secret=YOUR_DISCOGS_SECRET";
                        ConnectionService.clientHandler.obtainMessage(8, newInfo).sendToTarget();
                    } else {
                        showToast(R.string.no_image_available_for_track);
                    }
                } else {
                    // When handleDiscogsResponse returns true, the query is stored for later. The
                    // "limit reached" broadcast is skipped for repeated queries so it is shown
                    // only once.
                    storePendingQuery(currentTrackInfo);
                    if(!repeatedQuery) {
                        LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(new Intent("fk33.remote.action_discogs_query_failed_limit_reached"));
                    }
                }
            } catch (Exception e) {
                showToast(R.string.error_downloading_album_art);
            }
        }

        void cancelSearch() {
            cancelled = true;
        }

    }


    private class RateLimitWaitThread extends Thread {

        private final long waitDuration;

        private final int reserve;

        RateLimitWaitThread(long waitDuration, int cacheReserve) {
            this.waitDuration = waitDuration;
            reserve = cacheReserve;
        }

        @Override
        public void run() {
            try {
                // A positive waitDuration is a plain wait. Zero or a negative one drains the request
                // window instead, keeping reserve slots free.
                if(waitDuration > 0) {
                    Thread.sleep(waitDuration);
                    rateLimited.set(false);
                    resumePendingQuery();
                } else {
                    // This is how many timestamps may stay in the window. For example, a capacity
                    // of 60 with a reserve of 5 means waiting until 55 or fewer remain. A negative
                    // result is raised to 0, which means waiting until the window is empty.
                    int entriesToKeep = requestWindowSize.get() - reserve;
                    if(entriesToKeep < 0) entriesToKeep = 0;
                    // Wait until enough request timestamps are older than a minute
                    synchronized(requestWindowLock) {
                        // The requestWindowLock monitor is held through every one-second sleep here. Any
                        // other thread that tries to record a request timestamp blocks until
                        // enough entries have aged out.
                        while(requestWindow.size() > entriesToKeep) {
                            Thread.sleep(1000);
                            long oldestCacheEntryTime = requestWindow.get(0);
                            // Only the oldest timestamp is checked, once a second. An entry is
                            // dropped only after it is more than 60 seconds old, so each removal
                            // takes at least one loop pass.
                            if((System.currentTimeMillis() - oldestCacheEntryTime) > 60000) {
                                requestWindow.remove();
                            }
                        }
                    }
                    // This adds three more seconds after the window drains, before queries resume.
                    Thread.sleep(3000);
                    rateLimited.set(false);
                    resumePendingQuery();
                }
            } catch (InterruptedException sleepException) {
            }
        }
    }


	// Fills the buffer; a stream that ends first gives -1.
	private static int readFully(InputStream input, byte[] buffer) throws IOException {
		int read = 0;
		while (read != buffer.length) {
			int count = input.read(buffer, read, buffer.length - read);
			if (count < 0) return -1;
			read += count;
		}
		return read;
	}

	class ClientLinkThread extends Thread {
		private final boolean overNetwork;
		private final InputStream input;
		private final OutputStream output;
		private final Socket socket;
		private final BluetoothSocket bluetoothSocket;
		private final Handler writeHandler;
		private HandlerThread writeThread;
		private boolean connected = false;

		ClientLinkThread(BluetoothSocket socket) {
			overNetwork = false;
			this.socket = null;
			bluetoothSocket = socket;
			InputStream tempInput = null;
			OutputStream tempOutput = null;
			try {
				tempInput = socket.getInputStream();
				tempOutput = socket.getOutputStream();
				connected = true;
			} catch (IOException e) {
				if (debugLogging) Crashlytics.logException(e);
				showToast(R.string.error_reading_data);
				close();
			} catch (NullPointerException e) {
				if (debugLogging) Crashlytics.logException(e);
				showToast(R.string.connection_lost);
				close();
			}

			input = tempInput;
			output = tempOutput;
			writeThread = new HandlerThread("network_write_thread");
			writeThread.start();
			writeHandler = new Handler(writeThread.getLooper());
		}

		ClientLinkThread(Socket socket) {
			overNetwork = true;
			this.socket = socket;
			bluetoothSocket = null;
			InputStream tempInput = null;
			OutputStream tempOutput = null;
			try {
				tempInput = socket.getInputStream();
				tempOutput = socket.getOutputStream();
				connected = true;
			} catch (IOException e) {
				if (debugLogging) Crashlytics.logException(e);
				showToast(R.string.error_reading_data);
				close();
			} catch (NullPointerException e) {
				if (debugLogging) Crashlytics.logException(e);
				showToast(R.string.connection_lost);
				close();
			}

			input = tempInput;
			output = tempOutput;
			writeThread = new HandlerThread("network_write_thread");
			writeThread.start();
			writeHandler = new Handler(writeThread.getLooper());
		}

		@Override
		public void run() {
			try {
				int read;
				// Each message starts with a 4-byte length; zero or a negative value marks a typed
				// message whose own length follows in the next 4 bytes.
				do {
					byte[] intBuf = new byte[4];
					read = readFully(input, intBuf);
					if (read == 4) {
						int byteMsgLength = ByteBuffer.wrap(intBuf).getInt();
						// A length of 1 to 3,999,999 is a plain message read straight into a
						// buffer; anything else is either a typed header (0, -1, -2, -3) or
						// rejected.
						if (byteMsgLength <= 0 || byteMsgLength >= 4000000) {
							switch (byteMsgLength) {
									case -1:
										intBuf = new byte[4];
										read = readFully(input, intBuf);
										if (read == 4) {
										byteMsgLength = ByteBuffer.wrap(intBuf).getInt();
										// Each typed message has its own size cap: -1 allows under
										// 50,000,000 bytes, -2 under 1,000,000, -3 under 2,000,000
										// and 0 under 1,500,000.
										if (byteMsgLength > 0 && byteMsgLength < 50000000) {
											byte[] byteMsg = new byte[byteMsgLength];
										read = 0;
										// A single read may return fewer bytes than asked, so this
										// loops until the whole body is in; a negative count means
										// the peer closed mid-message.
										while (read != byteMsgLength) {
												int count = input.read(byteMsg, read, byteMsgLength-read);
												if (count < 0) throw new IOException(getString(R.string.remote_socket_closed));
												read += count;
										}
										// What arrives as message 9 on clientHandler depends on the
										// tag: -1 becomes 9, -2 becomes 10, -3 becomes 11, 0
										// becomes 7 and plain messages become 6.
										clientHandler.obtainMessage(9, 0, 0, byteMsg).sendToTarget();
								} else {
									Intent intent = new Intent("fk33.remote.action_message_too_large");
									intent.putExtra("key_playlist_status", playlistActive);
									LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(intent);
									// Drains whatever is already buffered so the next read starts
									// at a fresh header; the pause lets more of the oversized body
									// arrive before checking again. Bytes arriving after the loop
									// ends will still be read as a header.
									while (input.available() > 0) {
											input.skip(input.available());
											Thread.sleep(200);
									}
									if (debugLogging)
											Crashlytics.logException(new IOException("Malformatted (or very large) msg camethrough to client."));
								}
								}
								break;
							case -2:
								intBuf = new byte[4];
								read = readFully(input, intBuf);
								if (read == 4) {
									byteMsgLength = ByteBuffer.wrap(intBuf).getInt();
									if (byteMsgLength > 0 && byteMsgLength < 1000000) {
										byte[] byteMsg = new byte[byteMsgLength];
										read = 0;
										while (read != byteMsgLength) {
											int count = input.read(byteMsg, read, byteMsgLength - read);
											if (count < 0) throw new IOException(getString(R.string.remote_socket_closed));
											read += count;
										}
										clientHandler.obtainMessage(10, 0, 0, byteMsg).sendToTarget();
									} else {
										Intent intent = new Intent("fk33.remote.action_message_too_large");
										LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(intent);
										while (input.available() > 0) {
											input.skip(input.available());
											Thread.sleep(200);
										}
										if (debugLogging)
											Crashlytics.logException(new IOException("Malformatted (or very large) msg camethrough to client."));
									}
								}
								break;
							case -3:
										intBuf = new byte[4];
										read = readFully(input, intBuf);
										if (read == 4) {
											byteMsgLength = ByteBuffer.wrap(intBuf).getInt();
										if (byteMsgLength > 0 && byteMsgLength < 2000000) {
											byte[] byteMsg = new byte[byteMsgLength];
											read = 0;
											while (read != byteMsgLength) {
												int count = input.read(byteMsg, read, byteMsgLength - read);
												if (count < 0) throw new IOException(getString(R.string.remote_socket_closed));
												read += count;
											}
											clientHandler.obtainMessage(11, 0, 0, byteMsg).sendToTarget();
									} else {
										Intent intent = new Intent("fk33.remote.action_message_too_large");
										LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(intent);
										while (input.available() > 0) {
											input.skip(input.available());
											Thread.sleep(200);
										}
										if (debugLogging)
											Crashlytics.logException(new IOException("Malformatted (or very large) msg camethrough to client."));
									}
								}

										break;
							// A zero length marks an image; an oversized one gets its own
							// image-specific broadcast instead of the generic one.
							case 0:
								intBuf = new byte[4];
								read = readFully(input, intBuf);
								if (read == 4) {
												byteMsgLength = ByteBuffer.wrap(intBuf).getInt();
												if (byteMsgLength > 0 && byteMsgLength < 1500000) {
													byte[] byteMsg = new byte[byteMsgLength];
											read = 0;
											while (read != byteMsgLength) {
														int count = input.read(byteMsg, read, byteMsgLength - read);
														if (count < 0) throw new IOException(getString(R.string.remote_socket_closed));
														read += count;
											}
											clientHandler.obtainMessage(7, 0, 0, byteMsg).sendToTarget();
								} else {
									Intent intent = new Intent("fk33.remote.action_image_too_large");
									LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(intent);
									while (input.available() > 0) {
													input.skip(input.available());
										Thread.sleep(200);
									}
									if (debugLogging)
													Crashlytics.logException(new IOException("Malformatted (or very large) msg camethrough to client."));
								}
								}
								break;
							// Any other value, including negatives without a case here or lengths
							// of 4,000,000 and above, is treated as malformed and its buffered
							// bytes are discarded.
							default:
								Intent intent = new Intent("fk33.remote.action_message_too_large");
								intent.putExtra("key_playlist_status", playlistActive);
								LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(intent);
										while (input.available() > 0) {
											input.skip(input.available());
									Thread.sleep(200);
								}
								if (debugLogging)
									Crashlytics.logException(new IOException("Malformatted (or very large) msg came through to client."));
								break;
							}
						} else {
							byte[] byteMsg = new byte[byteMsgLength];
							read = 0;
							while (read != byteMsgLength) {
								int count = input.read(byteMsg, read, byteMsgLength - read);
								if (count < 0) throw new IOException(getString(R.string.remote_socket_closed));
								read += count;
							}
							clientHandler.obtainMessage(6, 0, 0, byteMsg).sendToTarget();
						}
					}
				} while (read >= 0);
				// Reaching end of stream is turned into the same exception as a mid-message close,
				// so both share the cleanup below.
				throw new IOException(getString(R.string.remote_socket_closed));
					} catch (IOException e) {
						// Expected closures are not logged; only unexpected errors reach the debug
						// log.
						if (!e.getMessage().contains("bt socket closed") && !e.getMessage().equals(getString(R.string.remote_socket_closed)) && debugLogging)
					Crashlytics.logException(e);
				close();
					// Only the Bluetooth side goes back to listening after the link drops.
					if (!overNetwork) startListening();
		} catch (InterruptedException ignored) {
		}
			// Cleanup below runs after both an I/O error and an interrupt, so the service always
			// forgets this thread and reports the disconnect.
			clientLink = null;
			showToast(R.string.connection_lost);
			updateNotificationForState(SERVER);
			broadcastClientDisconnected();
				if (copyInProgress) {
					switch (copyMode) {
						case POSITION_FILE_OPERATION_COPY_ALL:
							resetCopyState(false);
							break;
						case POSITION_FILE_OPERATION_COPY_SELECTED:
							resetTransferState(false);
							break;
					}
				}
	}

		/**
		 * Writes are queued on a dedicated thread so callers never block on the socket; buffers go
		 * out in the order they were posted.
		 */
		synchronized void write(final byte[] buffer) {
		writeHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					output.write(buffer);
				} catch (IOException e) {
						if (debugLogging) Crashlytics.logException(e);
					showToast(R.string.connection_lost);
					// Closing is posted to the main handler so it does not run on the write thread
					// that it shuts down.
					clientHandler.post(
							new Runnable() {
								@Override
								public void run() {
									close();
								}
							}
					);
				}
			}
		});
	}

		/**
		 * Each stream and socket is closed separately so one failure does not stop the others from
		 * closing. Also runs from the constructors, where streams may still be null.
		 */
		void close() {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					showError(SOCKET_DISCONNECT_ERROR);
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					showError(SOCKET_DISCONNECT_ERROR);
				}
			}

			if (overNetwork) {
				if (socket != null) {
					try {
						socket.close();
					} catch (Exception e) {
						showError(SOCKET_DISCONNECT_ERROR);
					}
				}
			} else {
				if (bluetoothSocket != null) {
					try {
						bluetoothSocket.close();
					} catch (Exception e) {
						showError(SOCKET_DISCONNECT_ERROR);
					}
				}
			}
			// Passing null removes every pending callback and message, dropping queued writes
			// before the write thread quits.
			if (writeHandler != null) writeHandler.removeCallbacks(null);
			if (writeThread != null) writeThread.quit();
		}

		boolean isConnected() {
			return connected;
		}

		private synchronized void showError(int error) {
			int resId;
			switch (error) {
				case SOCKET_DISCONNECT_ERROR:
					resId = R.string.socket_disconnection_error;
					break;
				case SOCKET_IO_ERROR:
					resId = R.string.socket_read_error;
					break;
				default:
					resId = R.string.connection_error;
					break;
			}
			showToast(resId);
		}
	}


	private class OutgoingConnectThread extends Thread {
		private final BluetoothSocket socket;
		private final BluetoothDevice device;
		private boolean connected = false;
		private boolean created = false;
		private volatile boolean cancelled = false;

		OutgoingConnectThread(BluetoothDevice device) {
			this.device = device;
			BluetoothSocket tempSocket = null;
			try {
				tempSocket = device.createRfcommSocketToServiceRecord(serviceUuid);
				created = true;
			} catch (IOException e) {
				showToast(R.string.connection_error);
			}
			socket = tempSocket;
		}

		@Override
		public void run() {
			// Discovery is stopped first because an ongoing scan slows or disrupts RFCOMM
			// connection attempts.
			bluetoothAdapter.cancelDiscovery();
			try {
				socket.connect();
				connected = true;
			} catch (IOException e) {
				showToast(R.string.connection_failed);
				try {
					socket.close();
				} catch (IOException ignored) {
				}
				// A failure caused by cancel() closing the socket does not restart listening;
				// other failures do.
				if (!cancelled) startListening();
			}
			if (connected) {
				showToast(R.string.connected);
				ConnectionHolder.setBluetoothSocket(socket);
				openClientActivity();
			}
		}

		/**
		 * Closing the socket makes a blocked connect() in run() fail, which ends the thread.
		 */
		public void cancel() {
			cancelled = true;
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		boolean isCreated() {
			return created;
		}
	}

	class ServerLinkThread extends Thread {

        private final boolean overNetwork;
        private final BluetoothSocket bluetoothSocket;
        private final Socket socket;
        private final InputStream input;
        private final OutputStream output;
        private boolean connected = false;
        private HandlerThread writeThread;
        private final Handler writeHandler;

        ServerLinkThread(BluetoothSocket socket) {
            overNetwork = false;
            bluetoothSocket = socket;
            this.socket = null;
            InputStream tempInput = null;
            OutputStream tempOutput = null;
            try {
                tempInput = socket.getInputStream();
                tempOutput = socket.getOutputStream();
                connected = true;
            } catch (IOException e) {
                showToast(R.string.error_reading_data);
            }
            input = tempInput;
            output = tempOutput;
            writeThread = new HandlerThread("network_write_thread");
            writeThread.start();
            writeHandler = new Handler(writeThread.getLooper());
        }

        ServerLinkThread(Socket socket) {
			overNetwork = true;
            this.socket = socket;
            bluetoothSocket = null;
			InputStream tempInput = null;
			OutputStream tempOutput = null;
			try {
				tempInput = socket.getInputStream();
				tempOutput = socket.getOutputStream();
                connected = true;
			} catch (IOException e) {
                showToast(R.string.error_reading_data);
			}
			input = tempInput;
			output = tempOutput;
			writeThread = new HandlerThread("network_write_thread");
			writeThread.start();
			writeHandler = new Handler(writeThread.getLooper());
		}

		@Override
		public void run() {
			try {
					int read;
					byte[] message;
					int messageLength;
					// Each message starts with a 4-byte length; a negative value marks a typed
					// message whose own length follows in the next 4 bytes.
					do {
						byte[] intBuf = new byte[4];
						read = readFully(input, intBuf);
						if (read == 4) {
							messageLength = ByteBuffer.wrap(intBuf).getInt();
							// Plain messages here must be 1 to 39,999 bytes; a message cut short
							// by the end of the stream is dropped.
							if (messageLength > 0 && messageLength < 40000) {
								message = new byte[messageLength];
								read = readFully(input, message);
								if (read == messageLength) {
									// A one-byte message is dispatched as type 0, any longer one
									// as type 6.
									int messageType = messageLength == 1 ? 0 : 6;
									mainHandler.obtainMessage(messageType, 0, 0, message).sendToTarget();
								}
							} else {
								// This side accepts only the -1 (under 50,000,000 bytes) and -3
								// (under 2,000,000 bytes) typed headers; 0, -2 and all others are
								// discarded as malformed.
								switch (messageLength) {
									case -1:
										intBuf = new byte[4];
										read = readFully(input, intBuf);
										if (read == 4) {
											messageLength = ByteBuffer.wrap(intBuf).getInt();
											if (messageLength > 0 && messageLength < 50000000) {
												message = new byte[messageLength];
												read = 0;
												while (read != messageLength) {
													int count = input.read(message, read, messageLength - read);
													if (count < 0) throw new IOException(getString(R.string.remote_socket_closed));
													read += count;
												}
												mainHandler.obtainMessage(9, 0, 0, message).sendToTarget();
											} else {
												sendMessageCodeOnSecondary(360);
												while (input.available() > 0) {
													input.skip(input.available());
													Thread.sleep(200);
												}
												if (debugLogging)
													Crashlytics.logException(new IOException("Malformatted (or very large) msg camethrough to server."));
											}
										}
										break;
									case -3:
										intBuf = new byte[4];
										read = readFully(input, intBuf);
										if (read == 4) {
											messageLength = ByteBuffer.wrap(intBuf).getInt();
											if (messageLength > 0 && messageLength < 2000000) {
												message = new byte[messageLength];
												read = 0;
												while (read != messageLength) {
													int count = input.read(message, read, messageLength - read);
													if (count < 0) throw new IOException(getString(R.string.remote_socket_closed));
													read += count;
												}
												mainHandler.obtainMessage(11, 0, 0, message).sendToTarget();
											} else {
												sendMessageCodeOnSecondary(360);
												while (input.available() > 0) {
													input.skip(input.available());
													Thread.sleep(200);
												}
												if (debugLogging)
													Crashlytics.logException(new IOException("Malformatted (or very large) msg camethrough to server."));
											}
										}
										break;
									default:
										sendMessageCodeOnSecondary(360);
										while (input.available() > 0) {
											input.skip(input.available());
											Thread.sleep(200);
										}
										if (debugLogging)
											Crashlytics.logException(new IOException("Malformatted (or very large) msg came through to server."));
										break;
								}
							}
						}
					} while (read >= 0);
					throw new IOException(getString(R.string.remote_socket_closed));
			} catch (IOException e) {
				if (!e.getMessage().contains("bt socket closed") && !e.getMessage().equals(getString(R.string.remote_socket_closed)) && debugLogging)
					Crashlytics.logException(e);
				close();
			} catch (InterruptedException ignored) {
			}
			// After any disconnect the service drops its per-session state: receivers, temporary
			// playlist and cached track key, before deciding whether to stop playback.
			serverLink = null;
			showToast(R.string.connection_lost);
			running = false;
			broadcastClientDisconnected();
			updateNotificationForState(CLIENT);
			unregisterReceivers();

			deleteTempPlaylist();
			artworkLoaded = false;
			lastTrackKey = "";
			busy.set(true);
			// Playback stops on disconnect unless the user has turned that preference off; the
			// default is on.
			if (prefs.getBoolean("pref_key_stop_on_disconnect", true)) {
				if (active)
					applyPlaybackApp();
				else
					handleStop();
			}

			// Bluetooth goes back to listening; a LAN session instead asks for a server restart
			// only when that is enabled.
			if (!overNetwork) startListening();
			else if (lanRestartServer)
				LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(new Intent("fk33.remote.action_restart_server_if_using_lan"));

			if (serverCopyInProgress) {
				switch (copyMode) {
					case POSITION_FILE_OPERATION_COPY_ALL:
						resetServerCopyState();
						break;
					case POSITION_FILE_OPERATION_COPY_SELECTED:
						clearDownloadState();
						break;
				}
			}
		}

		synchronized void write(final byte[] buffer) {
			writeHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// The streams can be null when the constructor failed to open them, so the
						// write is skipped instead of throwing.
						if (output != null) output.write(buffer);
					} catch (IOException e) {
						if (debugLogging) Crashlytics.logException(e);
						mainHandler.post(
								new Runnable() {
									@Override
									public void run() {
										close();
									}
								}
						);
					}
				}
			});
		}

        void close() {
            if (input != null) {
                try {
					input.close();
				} catch (Exception e) {
					showError(SOCKET_DISCONNECT_ERROR);
				}
			}
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
					showError(SOCKET_DISCONNECT_ERROR);
				}
			}
            if (overNetwork) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
						showError(SOCKET_DISCONNECT_ERROR);
					}
				}
			} else {
                if (bluetoothSocket != null) {
                    try {
                        bluetoothSocket.close();
                    } catch (Exception e) {
						showError(SOCKET_DISCONNECT_ERROR);
					}
				}
			}
            if (writeHandler != null) writeHandler.removeCallbacks(null);
            if (writeThread != null) writeThread.quit();
		}

        boolean isConnected() {
            return connected;
		}

        private synchronized void showError(int error) {
			int resId;
			switch (error) {
				case SOCKET_DISCONNECT_ERROR:
					resId = R.string.socket_disconnection_error;
					break;
				case SOCKET_IO_ERROR:
					resId = R.string.socket_read_error;
					break;
				default:
					resId = R.string.connection_error;
					break;
            }
			showToast(resId);
		}
	}


	/**
	 * Holds the service weakly so a pending message does not keep a destroyed service alive.
	 */
    private static class ClientHandler extends Handler {
        private final WeakReference<ConnectionService> serviceRef;

		ClientHandler(ConnectionService service) {
			serviceRef = new WeakReference<>(service);
		}

        @Override
        public void handleMessage(Message message) {
            ConnectionService service = serviceRef.get();
            if (service != null) {
                if (message.what == 6) {
                    byte[] data = (byte[]) message.obj;
                    // Each message starts with a 9-character tag, followed by its payload
                    for (String chunk : new String(data).split(Pattern.quote("<|fk3mt|>"))) {
                        String tag;
                        try {
                            tag = chunk.substring(0, 9);
                        } catch (StringIndexOutOfBoundsException e) {
                            break;
                        }
                        switch (tag) {
                            case "<|fk3ps|>": {
                                service.playState = Integer.parseInt(chunk.substring(9));
                                service.updateNotificationActions();
                                service.broadcastPlayState();
                                // playback speed is 1 while playing (state 3) and 0 while paused (state 2)
                                service.playbackStateBuilder.setState(service.playState, -1L, service.playState - 2);
                                PlaybackStateCompat state = service.playbackStateBuilder.build();
                                service.mediaSession.setPlaybackState(state);
                                break;
                            }
                            case "<|fk3vi|>": {
                                int remoteVersion = Integer.parseInt(chunk.substring(9));
                                if (55 != remoteVersion) {
                                    Intent intent = new Intent("fk33.remote.action_app_version_mismatch");
                                    intent.putExtra("fk33.remote.local_version", 55);
                                    intent.putExtra("fk33.remote.remote_version", remoteVersion);
                                    service.dispatchIntent(intent);
                                }
                                break;
                            }
                            case "<|fk3av|>": {
                                service.remoteApiLevel = Integer.parseInt(chunk.substring(9));
                                Intent intent = new Intent("fk33.remote.action_remote_api_level");
                                intent.putExtra("key_remote_api_level", service.remoteApiLevel);
                                service.dispatchIntent(intent);
                                break;
                            }
                            case "<|fk3ar|>":
                                service.deviceName = chunk.substring(9);
                                break;
                            case "<|fk3ti|>": {
                                String[] parts = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                String artist = null;
                                String title = null;
                                Intent intent = null;
                                if (parts.length == 2) {
                                    artist = parts[0];
                                    title = parts[1];
                                    intent = new Intent("fk33.remote.action_track_info");
                                    intent.putExtra("artist", artist);
                                    intent.putExtra("title", title);
                                }
                                if (parts.length == 3) {
                                    artist = parts[0];
                                    title = parts[1];
                                    String album = parts[2];
                                    intent = new Intent("fk33.remote.action_track_info");
                                    intent.putExtra("artist", artist);
                                    intent.putExtra("title", title);
                                    intent.putExtra("album", album);
                                }
                                if (intent != null) {
                                    service.dispatchIntent(intent);
                                    service.updateNotification(artist, title);
                                }
                                break;
                            }
                            case "<|fk3pn|>": {
                                String[] names = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                service.playlistNames = Collections.synchronizedList(new ArrayList<>(Arrays.asList(names)));
                                service.dispatchIntent(new Intent("fk33.remote.action_show_playlists"));
                                break;
                            }
                            case "<|fk3pu|>": {
                                String[] names = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                service.playlistNames = Collections.synchronizedList(new ArrayList<>(Arrays.asList(names)));
                                break;
                            }
                            case "<|fk3np|>":
                                service.dispatchIntent(new Intent("fk33.remote.action_no_playlists_found"));
                                break;
                            case "<|fk3pl|>": {
                                String[] entries = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                service.items = new ArrayList<>();
                                for (int index = 0; index < entries.length; index++) {
                                    String album = "";
                                    String[] fields = entries[index].split(Pattern.quote("<|fk3sd|>"));
                                    String artist = fields[0];
                                    String title = fields[1];
                                    if (fields.length > 2) {
                                        album = fields[2];
                                    }
                                    service.items.add(new MediaItem(index, artist, title, album, -1L));
                                }
                                if (service.importingPlaylist) {
                                    service.importingPlaylist = false;
                                    LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("fk33.remote_action_playlist_loaded"));
                                } else {
                                    Intent intent = new Intent(service, PlaylistActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    service.startActivity(intent);
                                }
                                break;
                            }
                            case "<|fk3fs|>":
                                LocalBroadcastManager.getInstance(service)
                                        .sendBroadcast(new Intent("fk33.remote.action_playlist_convert_dialog"));
                                service.importingPlaylist = true;
                                break;
                            case "<|fk3fr|>": {
                                String filesRead = chunk.substring(9);
                                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(service);
                                Intent intent = new Intent("fk33.remote.action_files_read_count");
                                intent.putExtra("no_of_files_read", filesRead);
                                broadcastManager.sendBroadcast(intent);
                                break;
                            }
                            case "<|fk3pf|>": {
                                int index = Integer.parseInt(chunk.substring(9));
                                if (service.currentItem != null && index == service.currentItem.getTrackId()) {
                                    LocalBroadcastManager.getInstance(service)
                                            .sendBroadcast(new Intent("fk33.remote.action_advance_playlist"));
                                    service.currentItem = new MediaItem();
                                }
                                break;
                            }
                            case "<|fk3cp|>":
                                LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("fk33.remote.action_close_playlist"));
                                service.resetTrackState();
                                break;
                            case "<|fk3sl|>": {
                                int index = Integer.parseInt(chunk.substring(9));
                                if (service.currentItem != null && index == service.currentItem.getTrackId()) {
                                    LocalBroadcastManager.getInstance(service)
                                            .sendBroadcast(new Intent("fk33.remote.action_pause_playlist"));
                                    service.currentItem = new MediaItem();
                                }
                                break;
                            }
                            case "<|fk3pd|>":
                                LocalBroadcastManager.getInstance(service)
                                        .sendBroadcast(new Intent("fk33.remote.action_pause_playlist_dont_advance"));
                                break;
                            case "<|fk3pp|>":
                                service.setPlaybackApp(Integer.parseInt(chunk.substring(9)));
                                break;
                            case "<|fk3nn|>":
                                switch (Integer.parseInt(chunk.substring(9))) {
                                    case 0:
                                        service.serverHasNotifAccess = false;
                                        if (service.usingRemoteController) {
                                            LocalBroadcastManager.getInstance(service)
                                                    .sendBroadcast(new Intent("fk33.remote.action_server_needs_notif_access"));
                                        } else if (service.prefs.getBoolean("pref_key_show_seekbar", false)
                                                || service.prefs.getBoolean("pref_key_use_controllers", false)) {
                                            service.sendIntAndString(80, "<|fk3mc|>");
                                            service.dispatchIntent(new Intent("fk33.remote.action_server_needs_notif_access"));
                                        }
                                        break;
                                    case 1:
                                        service.serverHasNotifAccess = true;
                                        service.dispatchIntent(new Intent("fk33.remote.action_server_has_notif_access"));
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case "<|fk3nf|>":
                                LocalBroadcastManager.getInstance(service)
                                        .sendBroadcast(new Intent("fk33.remote.action_playlist_track_not_found"));
                                break;
                            case "<|fk3mc|>": {
                                int code = Integer.parseInt(chunk.substring(9));
                                switch (code) {
                                    case 130: {
                                        Intent intent = new Intent("fk33.remote.action_google_security_exception");
                                        intent.putExtra("key_security_exception_type", 1);
                                        service.dispatchIntent(intent);
                                        break;
                                    }
                                    case 131: {
                                        Intent intent = new Intent("fk33.remote.action_google_security_exception");
                                        intent.putExtra("key_security_exception_type", 2);
                                        service.dispatchIntent(intent);
                                        break;
                                    }
                                    case 132: {
                                        Intent intent = new Intent("fk33.remote.action_google_security_exception");
                                        intent.putExtra("key_security_exception_type", 3);
                                        service.dispatchIntent(intent);
                                        break;
                                    }
                                    case 133: {
                                        Intent intent = new Intent("fk33.remote.action_google_security_exception");
                                        intent.putExtra("key_security_exception_type", 4);
                                        service.dispatchIntent(intent);
                                        break;
                                    }
                                    case 60:
                                        LocalBroadcastManager.getInstance(service)
                                                .sendBroadcast(new Intent("fk33.remote.action_empty_playlist"));
                                        break;
                                    case 70:
                                        LocalBroadcastManager.getInstance(service)
                                                .sendBroadcast(new Intent("fk33.remote.action_activity_not_found"));
                                        break;
                                    case 140:
                                        service.showToast(fk33.remote.paid.R.string.track_added);
                                        break;
                                    case 150:
                                        LocalBroadcastManager.getInstance(service)
                                                .sendBroadcast(new Intent("fk33.remote.action_notify_no_albums"));
                                        break;
                                    case 160:
                                        LocalBroadcastManager.getInstance(service)
                                                .sendBroadcast(new Intent("fk33.remote.action_notify_no_artists"));
                                        break;
                                    case 180:
                                        LocalBroadcastManager.getInstance(service)
                                                .sendBroadcast(new Intent("fk33.remote.action_switch_to_google_play"));
                                        break;
                                    case 200:
                                        service.showToast(fk33.remote.paid.R.string.cant_go_up_at_top_level);
                                        break;
                                    case 210:
                                        service.showToast(fk33.remote.paid.R.string.error_parent_null);
                                        break;
                                    case 240:
                                        LocalBroadcastManager.getInstance(service)
                                                .sendBroadcast(new Intent("fk33.remote.action_create_dir_failed"));
                                        break;
                                    case 260:
                                        LocalBroadcastManager.getInstance(service)
                                                .sendBroadcast(new Intent("fk33.remote.action_directory_created"));
                                        break;
                                    case 270:
                                        LocalBroadcastManager.getInstance(service)
                                                .sendBroadcast(new Intent("fk33.remote.action_cant_enter_directory"));
                                        break;
                                    case 280:
                                        if (service.pendingFileListRefresh) {
                                            service.pendingFileListRefresh = false;
                                            service.startCopying();
                                        }
                                        break;
                                    case 300:
                                        LocalBroadcastManager.getInstance(service)
                                                .sendBroadcast(new Intent("fk3.remote.action_hide_temp_dialog"));
                                        LocalBroadcastManager.getInstance(service)
                                                .sendBroadcast(new Intent("fk33.remote.action_error_filesystem_access"));
                                        break;
                                    case 310:
                                        service.sendCopyResults(0);
                                        service.resetCopyState(false);
                                        break;
                                    case 330:
                                        service.resetTransferState(false);
                                        break;
                                    case 340:
                                        service.handleCopyWarning("");
                                        break;
                                    case 350:
                                        service.sendSelectedEntries();
                                        break;
                                    case 360:
                                        service.notifyMessageTooLarge();
                                        break;
                                    case 370:
                                        service.showToast(fk33.remote.paid.R.string.there_was_an_error);
                                        break;
                                    case 390: {
                                        Intent intent = new Intent("fk33.remote.action_not_enough_space_for_files_on_this_device");
                                        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
                                        service.resetCopyState(false);
                                        break;
                                    }
                                    case 410: {
                                        Intent intent = new Intent("fk33.remote.action_file_get_op_aborted");
                                        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
                                        service.resetCopyState(false);
                                        break;
                                    }
                                    case 430:
                                        LocalBroadcastManager.getInstance(service)
                                                .sendBroadcast(new Intent("fk33.remote.action_starting_to_copy"));
                                        break;
                                    case 440: {
                                        Intent intent = new Intent("fk33.remote.action_file_transfer_aborted");
                                        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
                                        service.resetTransferState(false);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case "<|fk3ec|>": {
                                int errorCode = Integer.parseInt(chunk.substring(9));
                                Intent intent = new Intent("fk33.remote.action_show_error_dialog");
                                intent.putExtra("key_error_int", errorCode);
                                service.dispatchIntent(intent);
                                break;
                            }
                            case "<|fk3td|>": {
                                String[] parts = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                if (parts.length == 6) {
                                    String artist = parts[0];
                                    String title = parts[1];
                                    String position = parts[2];
                                    String duration = parts[3];
                                    String paused = parts[4];
                                    String packageName = parts[5];
                                    Intent intent = new Intent("fk33.remote.action_duration");
                                    intent.putExtra("key_artist", artist);
                                    intent.putExtra("key_title", title);
                                    intent.putExtra("key_position", position);
                                    intent.putExtra("key_duration", duration);
                                    intent.putExtra("key_paused", paused);
                                    intent.putExtra("key_package_name", packageName);
                                    service.sendOrReplaceIntent(intent);
                                    service.updateNotification(artist, title);
                                    if (paused.equals("true")) {
                                        service.playState = 2;
                                    } else if (paused.equals("false")) {
                                        service.playState = 3;
                                    }
                                    service.updateNotificationActions();
                                    service.broadcastPlayState();
                                }
                                break;
                            }
                            case "<|fk3ss|>": {
                                service.lastDetailsTime = System.currentTimeMillis();
                                String[] details = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(service);
                                Intent intent = new Intent("fk33.remote.action_server_details");
                                intent.putExtra("key_remote_mac_address", details[0]);
                                intent.putExtra("key_remote_ip_address", details[1]);
                                intent.putExtra("key_remote_port_number", details[2]);
                                broadcastManager.sendBroadcast(intent);
                                break;
                            }
                            case "<|fk3wf|>":
                                service.broadcastPlaylistWriteFailure(Integer.parseInt(chunk.substring(9)));
                                break;
                            case "<|fk3ah|>": {
                                String[] albums = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(service);
                                Intent intent = new Intent("fk33.remote.action_albums_broadcast");
                                intent.putExtra("key_albums_array", albums);
                                broadcastManager.sendBroadcast(intent);
                                break;
                            }
                            case "<|fk3th|>": {
                                String[] tracks = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(service);
                                Intent intent = new Intent("fk33.remote.action_tracks_broadcast");
                                intent.putExtra("key_tracks_array", tracks);
                                broadcastManager.sendBroadcast(intent);
                                break;
                            }
                            case "<|fk3aj|>": {
                                String[] artists = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(service);
                                Intent intent = new Intent("fk33.remote.action_artists_broadcast");
                                intent.putExtra("key_artists_array", artists);
                                broadcastManager.sendBroadcast(intent);
                                break;
                            }
                            case "<|fk3dy|>": {
                                String[] albumInfo = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(service);
                                Intent intent = new Intent("fk33.remote.action_do_you_own_whole_album");
                                intent.putExtra("key_album_info_array", albumInfo);
                                broadcastManager.sendBroadcast(intent);
                                break;
                            }
                            case "<|fk3pg|>": {
                                String[] albumInfo = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(service);
                                Intent intent = new Intent("fk33.remote.action_notify_partial_google_album");
                                intent.putExtra("key_album_info_array", albumInfo);
                                broadcastManager.sendBroadcast(intent);
                                break;
                            }
                            case "<|fk3na|>": {
                                String[] trackInfo = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(service);
                                Intent intent = new Intent("fk33.remote.action_no_art_found_for_track");
                                intent.putExtra("key_track_info_array", trackInfo);
                                broadcastManager.sendBroadcast(intent);
                                break;
                            }
                            case "<|fk3ai|>": {
                                String[] trackInfo = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(service);
                                Intent intent = new Intent("fk33.remote.action_art_incoming_for");
                                intent.putExtra("key_track_info_array", trackInfo);
                                broadcastManager.sendBroadcast(intent);
                                break;
                            }
                            case "<|fk3ga|>": {
                                String[] trackInfo = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(service);
                                Intent intent = new Intent("fk33.remote.action_google_art_url");
                                intent.putExtra("key_track_info_array", trackInfo);
                                broadcastManager.sendBroadcast(intent);
                                break;
                            }
                            case "<|fk3go|>": {
                                String prefKey = chunk.substring(9);
                                service.prefs.edit().putBoolean(prefKey, true).apply();
                                break;
                            }
                            case "<|fk3ft|>":
                                service.remoteDepth = Integer.parseInt(chunk.substring(9));
                                break;
                            case "<|fk3dd|>":
                                LocalBroadcastManager.getInstance(service)
                                        .sendBroadcast(new Intent("fk3.remote.action_hide_temp_dialog"));
                                service.onRemoteFreeSpace(chunk.substring(9).split(Pattern.quote("<|fk3dl|>")));
                                break;
                            case "<|fk3sc|>":
                                service.onLocalTransferReply(chunk.substring(9));
                                break;
                            case "<|fk3cw|>":
                                service.handleCopyWarning(chunk.substring(9));
                                break;
                            case "<|fk3cx|>":
                                service.pieRenameGlitch = true;
                                service.handleCopyWarning(chunk.substring(9));
                                break;
                            case "<|fk3cr|>":
                                service.onIncomingFileFailed(chunk.substring(9));
                                break;
                            case "<|fk3ct|>":
                                service.onFileAcknowledged(chunk.substring(9));
                                break;
                            case "<|fk3fu|>":
                                service.setRemoteFreeSpace(Long.parseLong(chunk.substring(9)));
                                break;
                            case "<|fk3pv|>": {
                                String[] progress = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                Intent intent = new Intent("fk33.remote.action_file_copy_progress");
                                intent.putExtra("key_filename", progress[0]);
                                intent.putExtra("key_progress", Integer.valueOf(progress[1]));
                                intent.putExtra("key_multiple_copy_op", Boolean.valueOf(progress[2]));
                                LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                if (message.what == 7) {
                    Intent intent = new Intent("fk33.remote.action_show_bitmap");
                    service.setAlbumArtBytes((byte[]) message.obj);
                    LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
                }
                if (message.what == 8) {
                    String[] trackInfo = (String[]) message.obj;
                    service.queueAlbumLookup(trackInfo, 1);
                }
                if (message.what == 10) {
                    ByteArrayInputStream stream = new ByteArrayInputStream((byte[]) message.obj);
                    ObjectInput input = null;
                    try {
                        input = new ServerHandler.FileListInputStream(stream);
                        service.currentRemoteFolder = (RemoteFile) input.readObject();
                    } catch (IOException | ClassNotFoundException e) {
                        service.showToast(fk33.remote.paid.R.string.there_was_an_error);
                    } finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                                // nothing to do
                            }
                        }
                    }
                }
                if (message.what == 9) {
                    ByteArrayInputStream stream = new ByteArrayInputStream((byte[]) message.obj);
                    ObjectInput input = null;
                    boolean read = false;
                    try {
                        input = new ServerHandler.FileListInputStream(stream);
                        service.remoteFiles = (RemoteFile[]) input.readObject();
                        if (service.pendingFileListRefresh) {
                            service.pendingFileListRefresh = false;
                            service.checkNameConflicts();
                        } else {
                            LocalBroadcastManager.getInstance(service)
                                    .sendBroadcast(new Intent("fk33.remote.action_update_file_list"));
                        }
                        read = true;
                    } catch (IOException | ClassNotFoundException e) {
                        // reported below
                    } finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                                // nothing to do
                            }
                        }
                    }
                    if (!read) {
                        service.showToast(fk33.remote.paid.R.string.there_was_an_error);
                    }
                }
                if (message.what == 11) {
                    byte[] data = (byte[]) message.obj;
                    // Layout: 16-byte id, 4-byte payload length, payload, then an optional name
                    String blockId = org.apache.commons.codec.binary.Hex.encodeHexString(Arrays.copyOfRange(data, 0, 16));
                    int payloadLength = ByteBuffer.wrap(Arrays.copyOfRange(data, 16, 20)).getInt();
                    int payloadEnd = payloadLength + 20;
                    byte[] payload = payloadLength > 0 ? Arrays.copyOfRange(data, 20, payloadEnd) : new byte[0];
                    String name = "";
                    if (data.length - payloadEnd > 0) {
                        byte[] nameBytes = Arrays.copyOfRange(data, payloadEnd, data.length);
                        name = new String(nameBytes);
                    }
                    service.writeFileChunk(blockId, name, payload);
                }
            }
        }
    }


    private class AcceptThread extends Thread {
        private final BluetoothServerSocket serverSocket;
        private boolean listening = false;
        private volatile boolean cancelled = false;

        AcceptThread() {
            BluetoothServerSocket tmpSocket = null;

            try {
                tmpSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord("Phone To Tablet Remote", serviceUuid);
                listening = true;
            } catch (IOException e) {
                if (bluetoothAdapter.isEnabled()) {
                    showToast(R.string.connection_error);
                }
            }

            serverSocket = tmpSocket;
        }

        public void run() {
            BluetoothSocket socket = null;

            while (!cancelled) {
                try {
                    socket = serverSocket.accept(5000);
                } catch (IOException e) {
                    if (!e.getMessage().equals("Try again")) {
                        break;
                    }
                } catch (NullPointerException e) {
                    LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(new Intent("fk33.remote.action_accept_thread_bailed"));
                }

                if (socket != null) {
                    showToast(R.string.connected);
                    ConnectionHolder.setBluetoothSocket(socket);
                    startSession(false);
                    break;
                }

                // Outside debug builds only a single accept attempt is made
                if (!AppConfig.debug) {
                    cancel();
                }
            }

            try {
                serverSocket.close();
            } catch (Exception ignored) {
            }
        }

        public void cancel() {
            cancelled = true;

            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
        }

        boolean isListening() {
            return listening;
        }
    }

    private static class ServerHandler extends Handler {
        private final WeakReference<ConnectionService> serviceRef;

        ServerHandler(ConnectionService service) {
            serviceRef = new WeakReference<>(service);
        }

        // Reads a peer's object only as one of the file listing's classes.
        private static class FileListInputStream extends ObjectInputStream {
            FileListInputStream(InputStream in) throws IOException {
                super(in);
            }

            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isFileListClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in file list");
                }
                return super.resolveClass(desc);
            }
        }

        private static boolean isFileListClass(String name) {
            String className = name;
            while (className.startsWith("[")) {
                className = className.substring(1);
            }
            if (className.length() == 1) {
                return "ZBCSIJFD".indexOf(className.charAt(0)) >= 0;
            }
            if (className.startsWith("L") && className.endsWith(";")) {
                className = className.substring(1, className.length() - 1);
            }
            String ownClass = RemoteFile.class.getName();
            int lastDot = ownClass.lastIndexOf('.');
            String ownPackage = lastDot >= 0 ? ownClass.substring(0, lastDot + 1) : "";
            if (!ownPackage.isEmpty() && className.startsWith(ownPackage) && className.indexOf('.', ownPackage.length()) < 0) {
                return true;
            }
            if (className.equals(ownClass) || className.startsWith(ownClass + "$")) {
                return true;
            }
            return className.equals("java.util.ArrayList")
                    || className.equals("java.util.LinkedList")
                    || className.equals("java.util.Date")
                    || className.equals("java.lang.String")
                    || className.equals("java.lang.Number")
                    || className.equals("java.lang.Boolean")
                    || className.equals("java.lang.Character")
                    || className.equals("java.lang.Byte")
                    || className.equals("java.lang.Short")
                    || className.equals("java.lang.Integer")
                    || className.equals("java.lang.Long")
                    || className.equals("java.lang.Float")
                    || className.equals("java.lang.Double")
                    || className.equals("java.lang.Enum");
        }

        // what 0: single command byte, 6: text command framed by a 9-character tag,
        // 11: binary session payload, 9: serialized file list
        public void handleMessage(Message msg) {
            ConnectionService service = serviceRef.get();

            if (service != null) {
                if (msg.what == 0) {
                    byte cmd = ((byte[])msg.obj)[0];
                    switch (cmd) {
                        case 100:
                            service.handlePlay();
                            break;
                        case 101:
                            service.handlePause();
                            break;
                        case 102:
                            service.handlePrevious();
                            break;
                        case 103:
                            service.handleStop();
                            break;
                        case 104:
                            service.handleNext();
                            break;
                        case 105:
                            service.volumeUp();
                            break;
                        case 106:
                            service.volumeDown();
                            break;
                        case 107:
                            service.handlePlayPause();
                            break;
                        case 108:
                        case 109:
                        case 110:
                        case 112:
                        case 124:
                        default:
                            // Values below 100 select a player app
                            if (cmd < 100 && service.currentMode != cmd) {
                                service.selectApp(cmd);
                            }
                            break;
                        case 111:
                            service.loadPlaylists();
                            break;
                        case 113:
                            service.busy.set(true);
                            break;
                        case 114:
                            service.active = false;
                            service.applyPlaybackApp();
                            if (service.listeningForSessions) {
                                mainHandler.post(() -> {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        service.attachMediaController();
                                    }
                                });
                            }
                            break;
                        case 115:
                            service.active = false;
                            if (service.getSharedPreferences("prefs_file", Context.MODE_PRIVATE).getBoolean("pref_key_stop_on_disconnect", true)) {
                                service.applyPlaybackApp();
                            }
                            service.stopSession();
                            break;
                        case 116:
                            if (service.active) {
                                service.publishTrackMetadata();
                            }else if (service.listeningForSessions && service.mediaController != null){
                                service.publishTrackMetadata();
                            }else if (service.usingRemoteController && service.remoteBound){
                                service.publishTrackMetadata();
                            }
                            break;
                        case 117:
                            service.resetTrackState();
                            break;
                        case 118:
                            service.sendAlbumList(null);
                            break;
                        case 119:
                            service.sendArtistList();
                            break;
                        case 120:
                            service.sendSongList();
                            break;
                        case 121:
                            service.listStorageRoots(false);
                            service.sendDirectoryListing();
                            break;
                        case 122:
                            service.goToParentDirForRemote(false);
                            break;
                        case 123:
                            service.goToParentDirForRemote(true);
                    }
                }

                if (msg.what == 6) {
                    byte[] payload = (byte[])msg.obj;
                    String text = new String(payload);
                    String prefix = text.substring(0, 9);
                    String data = text.substring(9, text.length() - 9);
                    if (prefix.equals("<|fk3pc|>")) {
                        service.active = true;
                        service.handleStop();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && service.currentPlayer != 13) {
                            service.disconnectSession();
                        }
                        service.busy.set(false);
                        service.loadPlaylist(Integer.parseInt(data));
                    }

                    if (prefix.equals("<|fk3pr|>")) {
                        service.active = true;
                        mainHandler.removeCallbacks(service.pendingRunnable);
                        service.ignoreTimeout = false;
                        if (service.currentItem != null) {
                            service.currentItem.setStarred(false);
                        }

                        int position = Integer.parseInt(data);
                        if (position < 0 || position >= service.items.size()) return;
                        service.currentItem = service.items.get(position);
                        if (service.currentPlayer == 59) {
                            service.playTrack(service.currentItem.getCoverUrl());
                            return;
                        }

                        if (service.currentPlayer == 38) {
                            service.ignoreTimeout = false;
                            service.autoStartPending = true;
                            if (!service.receiverRegistered) {
                                service.registerStatusReceivers();
                            }

                            String artist = service.currentItem.getArtist();
                            String uri = "content://com.maxmpz.audioplayer.data/files?lim=1&flt=" + URLEncoder.encode(service.currentItem.getTitle() + " " + artist);
                            Cursor cursor = service.getContentResolver().query(Uri.parse(uri), new String[] {"artist"}, null, null, null);
                            if (cursor != null && cursor.getCount() > 0) {
                                Intent intent = new Intent("com.maxmpz.audioplayer.API_COMMAND");
                                intent.putExtra("cmd", 20);
                                intent.setComponent(AppConfig.playerComponentName);
                                intent.setPackage("com.maxmpz.audioplayer");
                                intent.setData(Uri.parse(uri));
                                service.startService(intent);
                            } else {
                                service.handleNotFound();
                            }

                            if (cursor != null) {
                                cursor.close();
                            }

                            return;
                        }

                        if (service.currentItem.getDuration() < 1000L) {
                            service.notifyPlayer("<|fk3pf|>");
                            return;
                        }

                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                            if (service.currentPlayer == 13) {
                                if (service.remoteBound) {
                                    if (!service.remoteControl.isControllerRegistered()) {
                                        service.requestRemoteControl();
                                    }

                                    service.startPositionTracking();
                                } else {
                                    service.controlPending = true;
                                    service.bindRemoteService();
                                }
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (service.currentPlayer == 13 || service.currentPlayer == 41 || service.currentPlayer == 4 || service.currentPlayer == 5) {
                                service.launchAnotherPlayerSearch();
                            }
                        }
                    }

                    if (prefix.equals("<|fk3pp|>")) {
                        service.setPlaybackApp(Integer.parseInt(data));
                    }

                    if (prefix.equals("<|fk3st|>") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        service.seekToSeconds(Integer.parseInt(data));
                    }

                    if (prefix.equals("<|fk3mc|>")) {
                        switch (Integer.parseInt(data)) {
                            case 80:
                                LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("fk33.remote.action_ask_for_notif_access"));
                                break;
                            case 100:
                                if (!NotificationManagerCompat.getEnabledListenerPackages(service).contains(service.getPackageName())) {
                                    service.sendIntOnSecondary(0, "<|fk3nn|>");
                                } else {
                                    service.sendIntOnSecondary(1, "<|fk3nn|>");
                                    LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("fk33.remote.action_close_notif_req_dialog"));
                                }
                                break;
                            case 105:
                                LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("fk33.remote.action_open_notif_settings"));
                                break;
                            case 110:
                                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                                    service.usingRemoteController = true;
                                    if (!service.remoteBound) {
                                        service.bindRemoteService();
                                    } else if (!service.remoteControl.isControllerRegistered()) {
                                        service.requestRemoteControl();
                                    }
                                    service.scheduleMetadataRefresh();
                                }

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    service.listeningForSessions = true;
                                    if (service.sessionsListener == null) {
                                        service.registerSessionListener();
                                    }

                                    service.attachMediaController();
                                    if (service.mediaController != null) {
                                        service.scheduleMetadataRefresh();
                                    }
                                }
                                break;
                            case 120:
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    service.disconnectSession();
                                }
                                break;
                            case 190:
                                service.artworkLoaded = true;
                                break;
                            case 220:
                                service.showToast(R.string.select_destination);
                                LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("fk33.remote.action_open_doc_tree_choose_file_dest"));
                                break;
                            case 290:
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    service.currentFiles = service.currentDir.listFiles();
                                    if (service.currentFiles == null || service.currentFiles.length == 0) {
                                        service.sendMessageCodeOnSecondary(280);
                                    } else {
                                        service.sendDirectoryListing();
                                    }
                                }

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    Uri treeUri = service.treeDocument.getUri();
                                    Uri docUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
                                    Cursor cursor = service.getContentResolver().query(docUri, new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);
                                    if (cursor != null) {
                                        if (cursor.getCount() == 0) {
                                            service.sendMessageCodeOnSecondary(280);
                                        } else {
                                            service.sendDocumentListing(cursor);
                                        }

                                        cursor.close();
                                    }
                                }
                                break;
                            case 310:
                                service.clearDownloadState();
                                break;
                            case 320:
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    service.sendFreeSpace();
                                }
                                break;
                            case 340:
                                service.handleCopyWarning("");
                                break;
                            case 380:
                                service.resetServerCopyState();
                                break;
                            case 400:
                                service.clearDownloadState();
                                break;
                            case 420:
                                service.copyNextFile();
                                break;
                            default:
                                break;
                        }
                    }

                    if (prefix.equals("<|fk3ss|>")) {
                        service.lastDetailsTime = System.currentTimeMillis();
                        String[] parts = data.split(Pattern.quote("<|fk3dl|>"));
                        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("fk33.remote.action_server_details").putExtra("key_remote_mac_address", parts[0]).putExtra("key_remote_ip_address", parts[1]).putExtra("key_remote_port_number", parts[2]));
                    }

                    if (prefix.equals("<|fk3ap|>")) {
                        String[] parts = data.split(Pattern.quote("<|fk3dl|>"));
                        String playlistName = parts[0];
                        int itemIndex = Integer.parseInt(parts[1]);
                        MediaItem item = service.items.get(itemIndex);
                        if (item != null) {
                            String coverUrl = item.getCoverUrl();
                            if (coverUrl != null) {
                                if (service.canOpenMedia(coverUrl)) {
                                    service.addToPlaylist(playlistName, coverUrl);
                                } else {
                                    service.reportError(8);
                                }
                            } else {
                                service.reportError(5);
                            }
                        } else {
                            service.reportError(5);
                        }
                    }

                    if (prefix.equals("<|fk3pa|>")) {
                        String[] parts = data.split(Pattern.quote("<|fk3dl|>"));
                        String album = parts[0];
                        String artist = parts[1];
                        long albumId = Long.valueOf(parts[2]);
                        int source = Integer.valueOf(parts[3]);
                        switch (source) {
                            case 1:
                            case 2:
                                if (service.currentMode == 13) {
                                    service.addAlbumTracksToTempPlaylist(albumId, source);
                                } else {
                                    service.playAlbum(album, artist);
                                }
                                break;
                            case 3:
                                if (service.prefs.getBoolean("pref_key_download_metadata", false) && service.isNetworkAvailable()) {
                                    service.checkAlbumTrackCount(album, artist, albumId);
                                } else {
                                    service.sendStringArrayOnSecondary(new String[] {album, artist, String.valueOf(albumId)}, "<|fk3dy|>");
                                }
                        }
                    }

                    if (prefix.equals("<|fk3pb|>")) {
                        String[] parts = data.split(Pattern.quote("<|fk3dl|>"));
                        String album = parts[0];
                        String artist = parts[1];
                        int source = Integer.valueOf(parts[3]);
                        switch (source) {
                            case 1:
                            case 2:
                                service.playAlbum(album, artist);
                                break;
                            case 3:
                                service.playAlbumWithModeSwitch(album, artist);
                            default:
                        }
                    }

                    if (prefix.equals("<|fk3pt|>")) {
                        String[] parts = data.split(Pattern.quote("<|fk3dl|>"));
                        String title = parts[0];
                        String artist = parts[1];
                        int source = Integer.valueOf(parts[2]);
                        switch (source) {
                            case 1:
                            case 2:
                                service.playTrackSearch(title, artist);
                                break;
                            case 3:
                                service.playTrackSearchSafely(title, artist);
                            default:
                        }
                    }

                    if (prefix.equals("<|fk3pq|>")) {
                        String[] parts = data.split(Pattern.quote("<|fk3dl|>"));
                        String artist = parts[0];
                        int source = Integer.valueOf(parts[1]);
                        switch (source) {
                            case 1:
                            case 2:
                                service.playArtistSearch(artist);
                                break;
                            case 3:
                                service.playArtistSearchSafely(artist);
                            default:
                        }
                    }

                    if (prefix.equals("<|fk3aa|>")) {
                        String[] parts = data.split(Pattern.quote("<|fk3dl|>"));
                        String query = parts[0];
                        service.sendAlbumList(query);
                    }

                    if (prefix.equals("<|fk3co|>")) {
                        String[] parts = data.split(Pattern.quote("<|fk3dl|>"));
                        String album = parts[0];
                        String artist = parts[1];
                        service.playAlbumWithModeSwitch(album, artist);
                    }

                    if (prefix.equals("<|fk3cs|>")) {
                        String[] parts = data.split(Pattern.quote("<|fk3dl|>"));
                        String album = parts[0];
                        String artist = parts[1];
                        service.playAlbumWithModeSwitch(album, artist);
                    }

                    if (prefix.equals("<|fk3cf|>")) {
                        int index = Integer.parseInt(data);
                        if (service.currentFiles[index].listFiles() != null) {
                            service.currentDir = service.currentFiles[index];
                            service.enterDirectoryForRemote(false);
                        } else {
                            service.sendMessageCodeOnSecondary(270);
                        }
                    }

                    if (prefix.equals("<|fk3cg|>")) {
                        int index = Integer.parseInt(data);
                        if (service.currentFiles[index].listFiles() != null) {
                            service.currentDir = service.currentFiles[index];
                            service.enterDirectoryForRemote(true);
                        } else {
                            service.sendMessageCodeOnSecondary(270);
                        }
                    }

                    if (prefix.equals("<|fk3ng|>")) {
                        service.createFolder(data);
                    }

                    if (prefix.equals("<|fk3fv|>")) {
                        service.serverCopyInProgress = true;
                        service.setCopyMode(0);
                        service.peerFreeSpace = Long.parseLong(data);
                        service.sendMessageCodeOnSecondary(350);
                    }

                    if (prefix.equals("<|fk3sc|>")) {
                        service.onRemoteTransferReply(data);
                    }

                    if (prefix.equals("<|fk3ct|>")) {
                        service.onFileAcknowledged(data);
                    }

                    if (prefix.equals("<|fk3cw|>")) {
                        service.handleCopyWarning(data);
                    }
                }

                if (msg.what == 11) {
                    byte[] data = (byte[])msg.obj;

                    // Layout: 16-byte id, 4-byte content length, content, optional trailing text
                    byte[] sessionIdBytes = Arrays.copyOfRange(data, 0, 16);
                    String sessionId = org.apache.commons.codec.binary.Hex.encodeHexString(sessionIdBytes);

                    byte[] lengthBytes = Arrays.copyOfRange(data, 16, 20);
                    int contentLength = ByteBuffer.wrap(lengthBytes).getInt();

                    int dataOffset = 20 + contentLength;
                    byte[] contentData = contentLength > 0 ? Arrays.copyOfRange(data, 20, dataOffset) : new byte[0];

                    String filename = data.length - dataOffset > 0 ? new String(Arrays.copyOfRange(data, dataOffset, data.length)) : "";
                    service.writeFileChunk(sessionId, filename, contentData);
                }

                if (msg.what == 9) {
                    ByteArrayInputStream bais = new ByteArrayInputStream((byte[])msg.obj);
                    ObjectInput in = null;
                    boolean success = false;

                    try {
                        in = new FileListInputStream(bais);
                        service.fileList = (List<RemoteFile>)in.readObject();
                        success = true;
                    } catch (IOException | ClassNotFoundException ignored) {
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }

                    if (!success) {
                        service.sendMessageCodeOnSecondary(370);
                    } else {
                        service.checkCopySpace();
                    }
                }
            }
        }
    }

}
