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

public class ConnectionService extends Service implements MediaPlayer.OnCompletionListener,
            RemoteControlService.RemoteControlListener, FileSender.FileSenderCallback,
            FileWriter.FileWriterCallback, PlaybackTracker.MessageListener {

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

    class LocalBinder extends Binder {

        ConnectionService getService() {
            return ConnectionService.this;
        }
    }

    /**
     * Static, so the handler outlives a single service instance. onStartCommand replaces it on
     * every start command.
     */
    private static Handler mainHandler;
    private static Handler mainHandler2;
    private int savedApp;
    private String[] packages;
    private SharedPreferences prefs;
    private String selectedPackage;
    private AudioManager audioManager;
    private boolean lanRestartServer;
    private MediaItem currentItem;
    private int currentTrack;
    private List<MediaItem> mediaItems;
    private volatile long lastUpdateTime;
    private boolean waiting;
    private String lastTrackKey;
    private boolean showAlbumArtHighRes;
    private Bitmap cachedBitmap;
    private byte[] artData;
    private String[] albumInfo;
    private org.apache.commons.b.a.a_2<Long> imageCache;
    private TransferThread transferThread;
    private String[] pendingAlbum;
    private int cacheIndex;
    private DiscogsThread discogsThread;
    private long noDiscogsImagesUntil;
    private File albumArtFile;
    private Uri albumArtUri;
    private Uri playlistUri;
    private long lastSyncedTimestamp;
    private int playlistPlaybackApp;
    private int playlistIndex;
    private String selectedAppName;
    private ArrayList<QueueEntry> imageQueue;
    private MediaPlayer mediaPlayer;
    private MediaSessionManager.OnActiveSessionsChangedListener sessionsListener;
    private MediaController mediaController;
    private PlaybackTracker mediaCallback;
    private MediaSessionCompat mediaSession;
    private MediaSessionCompat.a_2 sessionCallback;
    private PlaybackStateCompat.a_2 playbackStateBuilder;
    private boolean sessionActive;
    private boolean listeningForSessions;
    private boolean playlistOpen;
    private boolean debugLogging;
    private boolean resumePending;
    private boolean clientReady;
    private long lastPosition;
    private RemoteController.MetadataEditor metadataEditor;
    private long currentMetaHash;
    private boolean reconnectPending;
    private long lastSeekTime;
    private File[] artFiles;
    private RemoteFile cachedItem;
    private RemoteFile[] cachedItems;
    private int fileIndex;
    private int fileCount;
    private List<Integer> pendingIds;
    private boolean autoStartPending;
    private android.support.v4.e.a_2 lookupMap;
    private Queue<File> downloadQueue;
    private List<RemoteFile> fileList;
    private FileSender activeCopier;
    private float bytesTotal;
    private float bytesCopied;
    private float progress;
    private List<String> writtenFiles;
    private FileWriter activeDownloader;
    private boolean offlineWrite;
    private boolean writerStarted;
    private int transferMode;
    private boolean rescanPending;
    private Bitmap defaultArt;
    private NotificationListener notificationListener;
    private BroadcastReceiver bluetoothReceiver;
    private BroadcastReceiver exitReceiver;
    private BroadcastReceiver stateReceiver;
    private BroadcastReceiver importReceiver;
    private BroadcastReceiver actionReceiver;
    private android.support.v4.app.z.c notificationBuilder;
    private BluetoothAdapter bluetoothAdapter;
    private Connector connector;
    private ServerThread serverThread;
    private ConnectThread connectThread;
    private ClientThread clientThread;
    private boolean registered;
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
    private volatile boolean stopping;
    private boolean ignoreTimeout;
    private volatile long lastMessageTime;
    private final AtomicLong messageCounter;
    private long lastCommandTime;
    private byte lastButton;
    private final int notificationId;
    private int retryCount;
    private List<String> pendingNames;
    private final List<String> trackNames;
    private final List<Long> trackIds;
    private boolean importingPlaylist;
    private final AtomicBoolean sending;
    private volatile int selectedIndex;
    private volatile boolean active;
    private boolean controlPending;
    private final List<Intent> pendingIntents;
    private int errorCount;
    private long lastErrorTime;
    private final AtomicInteger requestId;
    private final AtomicReference<String> lastMessage;
    private final AtomicBoolean busy;
    private final Object writeLock;
    private final Object queueLock;
    private final Object artLock;
    private final AtomicBoolean isNotifying;
    private final AtomicLong lastArtRequest;
    private final AtomicBoolean artPending;
    private final AtomicInteger artRequestId;
    private final AtomicReference<String> lastArtKey;
    private final long defaultInterval;
    private long interval;

    public ConnectionService() {
        serviceName = "Phone To Tablet Remote";
        serviceUuid = UUID.fromString("039a6959-6437-4089-9523-fd3dccc75474");
        running = false;
        pairedDevices = new ArrayList<>();
        stopping = false;
        ignoreTimeout = false;
        lastMessageTime = 0L;
        messageCounter = new AtomicLong();
        lastCommandTime = 0L;
        lastButton = 0;
        // Must match the id passed to startForeground, which is the literal 205.
        notificationId = 205;
        retryCount = 0;
        // These lists are synchronized wrappers because other threads reach them. Iterating over
        // them still needs a lock on the list.
        pendingNames = Collections.synchronizedList(new ArrayList<>());
        trackNames = Collections.synchronizedList(new ArrayList<>());
        trackIds = Collections.synchronizedList(new ArrayList<>());
        importingPlaylist = false;
        sending = new AtomicBoolean(false);
        selectedIndex = -1;
        active = false;
        controlPending = false;
        pendingIntents = new ArrayList<>();
        errorCount = 0;
        lastErrorTime = -1L;
        requestId = new AtomicInteger();
        lastMessage = new AtomicReference<>();
        busy = new AtomicBoolean();
        writeLock = new Object();
        queueLock = new Object();
        artLock = new Object();
        isNotifying = new AtomicBoolean();
        lastArtRequest = new AtomicLong();
        artPending = new AtomicBoolean();
        // -1 means that no art request has been issued yet.
        artRequestId = new AtomicInteger(-1);
        // Starts as an empty string instead of null, so comparisons against it need no null check.
        lastArtKey = new AtomicReference<>("");
        // The default interval is 75,000,000. The code gives no unit. interval starts equal to it.
        defaultInterval = 75000000L;
        interval = 75000000L;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("prefs_file", 0);
        debugLogging = prefs.getBoolean("pref_key_errstat_reporting", false);
        if (debugLogging) {
            a.a.a.a.c.a(this, new com.a.a.a_2());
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
            PendingIntent service = PendingIntent.getService(this, 1, new Intent(this, ConnectionService.class),
                    134217728);
            mediaSession = new MediaSessionCompat(this, "fk33.remote.media_session_tag", name, service);
        }
        mediaSession.a(1);
        // Media button presses are forwarded to the playlist screen while it is open
        sessionCallback = new MediaSessionCompat.a_2() {
            @Override
            public void b() {
                super.b();
                if (!playlistOpen) {
                    sendButton((byte) 100);
                } else {
                    Intent intent = new Intent("fk33.remote.action_button_press");
                    intent.putExtra("key_button_byte", (byte) 100);
                    android.support.v4.a.c.a(ConnectionService.this).a(intent);
                }
            }

            @Override
            public void c() {
                super.c();
                if (!playlistOpen) {
                    sendButton((byte) 101);
                } else {
                    Intent intent = new Intent("fk33.remote.action_button_press");
                    intent.putExtra("key_button_byte", (byte) 101);
                    android.support.v4.a.c.a(ConnectionService.this).a(intent);
                }
            }

            @Override
            public void d() {
                super.d();
                if (!playlistOpen) {
                    sendButton((byte) 104);
                } else {
                    Intent intent = new Intent("fk33.remote.action_button_press");
                    intent.putExtra("key_button_byte", (byte) 104);
                    android.support.v4.a.c.a(ConnectionService.this).a(intent);
                }
            }

            @Override
            public void e() {
                super.e();
                if (!playlistOpen) {
                    sendButton((byte) 102);
                } else {
                    Intent intent = new Intent("fk33.remote.action_button_press");
                    intent.putExtra("key_button_byte", (byte) 102);
                    android.support.v4.a.c.a(ConnectionService.this).a(intent);
                }
            }

            @Override
            public void h() {
                super.h();
                if (!playlistOpen) {
                    sendButton((byte) 103);
                } else {
                    Intent intent = new Intent("fk33.remote.action_button_press");
                    intent.putExtra("key_button_byte", (byte) 103);
                    android.support.v4.a.c.a(ConnectionService.this).a(intent);
                }
            }
        };
        // The callback must be attached before the session is activated on the next line.
        // Otherwise early button events would have no handler.
        mediaSession.a(sessionCallback);
        mediaSession.a(true);
        playbackStateBuilder = new PlaybackStateCompat.a_2();
        // Sets the initial playback state before the first update, so the session is never left
        // without a state.
        playbackStateBuilder.a(566L);
        playbackStateBuilder.a(1, -1L, 0.0F);
        PlaybackStateCompat compat = playbackStateBuilder.a();
        mediaSession.a(compat);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceState.running = true;
        // Routes a media button intent that started the service to the session callback above.
        android.support.v4.media.session.c.a(mediaSession, intent);
        notificationListener = new NotificationListener();
        audioManager = (AudioManager) getSystemService("audio");
        // A new handler is created on each start command, so messages posted to an earlier handler
        // stay bound to it.
        mainHandler = new ServiceHandler(this);
        android.support.v4.a.c broadcastManager = android.support.v4.a.c.a(this);
        broadcastManager.a(notificationListener, new IntentFilter("fk33.remote.action_previous"));
        broadcastManager.a(notificationListener, new IntentFilter("fk33.remote.action_play_pause"));
        broadcastManager.a(notificationListener, new IntentFilter("fk33.remote.action_next"));
        broadcastManager.a(notificationListener, new IntentFilter("fk33.remote.action_volume_down"));
        broadcastManager.a(notificationListener, new IntentFilter("fk33.remote.action_volume_up"));
        PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, NotificationActivity.class), 0);
        // The builder is built once and reused on later start commands, so the title, text and
        // icon set here persist until changed elsewhere.
        if (notificationBuilder == null) {
            // Notification channels exist only above API 25. A failed channel creation falls back
            // to a channel-less builder and shows a message.
            if (Build.VERSION.SDK_INT > 25) {
                if (createNotificationChannel() == null) {
                    notificationBuilder = new android.support.v4.app.z.c(this);
                    showMessage(fk33.remote.paid.R.string.notif_fail);
                } else {
                    notificationBuilder = new android.support.v4.app.z.c(this, "fk33_notification_channel");
                }
            } else {
                notificationBuilder = new android.support.v4.app.z.c(this);
            }
            notificationBuilder.a((CharSequence) getString(fk33.remote.paid.R.string.app_name)).a(false)
                    .b(getString(fk33.remote.paid.R.string.not_connected))
                    .a(fk33.remote.paid.R.drawable.ic_play_arrow_white_48dp).a(activity).b(0);
        }
        // The service must enter the foreground with this id soon after being started, or the
        // system may stop it.
        startForeground(205, notificationBuilder.a());
        savedApp = prefs.getInt("pref_key_saved_app", 0);
        debugLogging = prefs.getBoolean("pref_key_errstat_reporting", false);
        packages = getResources().getStringArray(fk33.remote.paid.R.array.packages);
        // The last five entries are user-defined packages
        int length = packages.length;
        // This assumes the packages array has at least five entries, or the index goes negative.
        // Empty strings here mark unset custom slots.
        packages[length - 5] = prefs.getString("pref_key_custom_package_1", "");
        packages[length - 4] = prefs.getString("pref_key_custom_package_2", "");
        packages[length - 3] = prefs.getString("pref_key_custom_package_3", "");
        packages[length - 2] = prefs.getString("pref_key_custom_package_4", "");
        packages[length - 1] = prefs.getString("pref_key_custom_package_5", "");
        // savedApp must be a valid index into packages. The code does not range-check it.
        selectedPackage = packages[savedApp];
        playlistPlaybackApp = prefs.getInt("pref_key_playlist_playback_app", 59);
        noDiscogsImagesUntil = prefs.getLong("pref_key_no_discogs_images_until", -1L);
        exitReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("fk33.remote.action_mainactivity_exiting")) {
                        // On main activity exit, the connect thread is only told to stop while
                        // connected. The service then leaves the foreground and stops itself.
                        if (running && connectThread != null) {
                            connectThread.a();
                        }
                        ServiceState.running = false;
                        stopForeground(true);
                        stopSelf();
                    }
                    if (action.equals("fk33.remote.action_clientactivity_exiting")) {
                        // Client exit resets client state and cancels any in-progress import. It
                        // also interrupts a running discogs lookup and clears the notify flag, so
                        // a later lookup is not blocked.
                        clearClientState();
                        clientReady = false;
                        if (clientThread != null) {
                            if (importingPlaylist) {
                                importingPlaylist = false;
                            }
                            clientThread.a();
                        }
                        pendingAlbum = null;
                        if (discogsThread != null && discogsThread.isAlive()) {
                            discogsThread.interrupt();
                            isNotifying.set(false);
                        }
                    }
                }
            }
        };
        broadcastManager.a(exitReceiver, new IntentFilter("fk33.remote.action_mainactivity_exiting"));
        broadcastManager.a(exitReceiver, new IntentFilter("fk33.remote.action_clientactivity_exiting"));
        importReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals("fk33.remote.action_import_playlist_cancelled")) {
                    importingPlaylist = false;
                }
            }
        };
        broadcastManager.a(importReceiver, new IntentFilter("fk33.remote.action_import_playlist_cancelled"));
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
                            playlistOpen = intent.getBooleanExtra("key_playlist_status", false);
                            break;
                        }
                    case "fk33.remote.action_broadcast_exception":
                        // Only type 1 is forwarded, because the extra is cast to
                        // NullPointerException. Any other serializable type would fail the cast.
                        if (debugLogging && intent.getIntExtra("key_exception_type", -1) == 1) {
                            com.a.a.a_2.a((NullPointerException) intent.getSerializableExtra("key_exception"));
                        }
                        break;
                    case "fk33.remote.action_clientactivity_receiver_registered":
                        {
                            clientReady = true;
                            sendClientState();
                            break;
                        }
                    case "fk33.remote.action_lan_restart_server_changed":
                        {
                            lanRestartServer = intent.getBooleanExtra("pref_key_lan_restart_server", false);
                            break;
                        }
                    case "fk33.remote.action_album_selected":
                        {
                            String stringExtra = intent.getStringExtra("key_selected_album");
                            if (stringExtra != null) {
                                String[] albumFields = stringExtra.split(Pattern.quote("<|fk3sd|>"));
                                // albumFields needs at least four fields, and field 3 must parse
                                // as an integer. A shorter or non-numeric string throws here.
                                if (Integer.valueOf(albumFields[3]).intValue() != 3) {
                                    sendAlbumCommand(albumFields, "<|fk3pa|>");
                                    break;
                                }
                                // Albums of this type need a one-time confirmation, remembered per album
                                if (prefs.getBoolean(albumFields[2], false)) {
                                    sendAlbumCommand(albumFields, "<|fk3co|>");
                                    break;
                                }
                                sendAlbumCommand(albumFields, "<|fk3pa|>");
                            }
                            break;
                        }
                    case "fk33.remote.action_album_selected_play_sub":
                        {
                            String stringExtra = intent.getStringExtra("key_selected_album");
                            if (stringExtra != null) {
                                String[] albumFields = stringExtra.split(Pattern.quote("<|fk3sd|>"));
                                sendAlbumCommand(albumFields, "<|fk3pb|>");
                            }
                            break;
                        }
                    case "fk33.remote.action_track_selected":
                        {
                            String stringExtra = intent.getStringExtra("key_selected_track");
                            if (stringExtra != null) {
                                String[] trackFields = stringExtra.split(Pattern.quote("<|fk3sd|>"));
                                sendAlbumCommand(trackFields, "<|fk3pt|>");
                            }
                            break;
                        }
                    case "fk33.remote.action_play_google_album_confirmed":
                        {
                            String[] stringArrayExtra = intent.getStringArrayExtra("key_album_info_array");
                            if (stringArrayExtra != null) {
                                sendAlbumCommand(stringArrayExtra, "<|fk3co|>");
                                // The confirmation is stored under the album's field 2 so the
                                // check above finds it on the next selection of this album.
                                prefs.edit().putBoolean(stringArrayExtra[2], true).apply();
                            }
                            break;
                        }
                    case "fk33.remote.action_confirm_play_google_album_sub":
                        {
                            String[] stringArrayExtra = intent.getStringArrayExtra("key_album_info_array");
                            if (stringArrayExtra != null) {
                                sendAlbumCommand(stringArrayExtra, "<|fk3cs|>");
                            }
                            break;
                        }
                    case "fk33.remote.action_clean_shared_preferences":
                        cleanSharedPreferences();
                        break;
                    default:
                        break;
                }
            }
        };
        broadcastManager.a(actionReceiver, new IntentFilter("fk33.remote.action_playlist_open"));
        broadcastManager.a(actionReceiver, new IntentFilter("fk33.remote.action_broadcast_exception"));
        broadcastManager.a(actionReceiver, new IntentFilter("fk33.remote.action_album_selected"));
        broadcastManager.a(actionReceiver, new IntentFilter("fk33.remote.action_album_selected_play_sub"));
        broadcastManager.a(actionReceiver, new IntentFilter("fk33.remote.action_track_selected"));
        broadcastManager.a(actionReceiver, new IntentFilter("fk33.remote.action_clean_shared_preferences"));
        broadcastManager.a(actionReceiver, new IntentFilter("fk33.remote.action_play_google_album_confirmed"));
        broadcastManager.a(actionReceiver, new IntentFilter("fk33.remote.action_confirm_play_google_album_sub"));
        broadcastManager.a(actionReceiver, new IntentFilter("fk33.remote.action_clientactivity_receiver_registered"));
        broadcastManager.a(actionReceiver, new IntentFilter("fk33.remote.action_turn_on_error_reporting"));
        broadcastManager.a(actionReceiver, new IntentFilter("fk33.remote.action_turn_off_error_reporting"));
        broadcastManager.a(actionReceiver, new IntentFilter("fk33.remote.action_lan_restart_server_changed"));
        // On API 19 media control goes through the bound RemoteControlService
        if (Build.VERSION.SDK_INT == 19) {
            remoteConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    if (Build.VERSION.SDK_INT == 19) {
                        RemoteControlService.ControlBinder controlBinder = (RemoteControlService.ControlBinder) binder;
                        remoteControl = controlBinder.getService();
                        remoteBound = true;
                        // If control could not be obtained, error 600 is reported. A playback
                        // start deferred through controlPending runs only after success.
                        if (requestRemoteControl()) {
                            if (controlPending) {
                                controlPending = false;
                                startPlayback();
                            }
                        } else {
                            sendError(600, "<|fk3ec|>");
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    remoteBound = false;
                }
            };
        }
        initialize();
        // 2 is START_NOT_STICKY, so the system does not recreate the service after killing it
        // unless a new start arrives.
        return 2;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void writeFileChunk(String fileName, String filePath, byte[] data) {
        // With no active writer, one is created only while connected or when offline writing is
        // allowed. Otherwise the chunk is dropped.
        if (activeDownloader == null) {
            // A writer started while connected also sets writerStarted and switches transferMode
            // to 1.
            if (this.running) {
                this.writerStarted = true;
                transferMode = 1;
                activeDownloader = new FileWriter(this, fileName, filePath);
                activeDownloader.write(data);
            } else if (offlineWrite) {
                activeDownloader = new FileWriter(this, fileName, filePath);
                activeDownloader.write(data);
            }
        } else if (activeDownloader.getFileName().equals(fileName)) {
            if (activeDownloader.isOpen()) {
                activeDownloader.write(data);
            }
        } else {
            // A different file arrived: reopen the writer for it
            activeDownloader.reset(fileName, filePath);
            // Chunks are skipped while the writer is closed, for example after cancel or after a
            // failed reopen.
            if (activeDownloader.isOpen()) {
                activeDownloader.write(data);
            }
        }
    }

    @Override
    public void onFileWritten() {
        if (activeDownloader != null) {
            // The rescan flag is read from the writer only on API 28. On other levels it keeps its
            // earlier value.
            if (Build.VERSION.SDK_INT == 28) {
                rescanPending = activeDownloader.needsRescan();
            }
            // Connected clients get the rescan variant of the message once. When not connected,
            // the path is saved in writtenFiles, which is created on first use.
            if (running) {
                if (rescanPending) {
                    sendFileMessage(activeDownloader.getFileName(), "<|fk3cx|>");
                    rescanPending = false;
                } else {
                    sendFileMessage(activeDownloader.getFileName(), "<|fk3cw|>");
                }
            } else {
                sendFileMessage(activeDownloader.getFileName(), "<|fk3cw|>");
                if (writtenFiles == null) {
                    writtenFiles = new ArrayList<>();
                }
                writtenFiles.add(activeDownloader.getFilePath());
            }
        } else {
            // Error code 340 means a completion arrived with no active writer.
            showErrorCode(340);
        }
    }

    @Override
    public void onFileWriteStopped() {
        if (activeDownloader != null) {
            // A cancelled write and a stopped write send different messages. Nothing is sent
            // without an active writer.
            if (activeDownloader.isCancelled()) {
                sendFileMessage(activeDownloader.getFileName(), "<|fk3ct|>");
            } else {
                sendFileMessage(activeDownloader.getFileName(), "<|fk3sc|>");
            }
        }
    }

    public void startBluetooth() {
        // Devices are loaded only once. Later calls resend the cached names even if pairings
        // changed, until the list is cleared.
        if (pairedDevices.size() == 0) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                android.support.v4.a.c.a(this).a(new Intent("fk33.remote.action_bluetooth_not_supported"));
            } else if (!bluetoothAdapter.isEnabled()) {
                android.support.v4.a.c.a(this).a(new Intent("fk33.remote.action_bluetooth_not_enabled"));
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
                    onDeviceListSent();
                }
            } else {
                android.support.v4.a.c.a(this).a(new Intent("fk33.remote.action_not_paired"));
            }
        } else {
            showMessage(fk33.remote.paid.R.string.bluetooth_adapter_error);
        }
    }

    /** Sends the names of the paired devices; returns false if none of them has a usable name. */
    private boolean broadcastDeviceNames() {
        android.support.v4.a.c broadcastManager = android.support.v4.a.c.a(this);
        List list = new ArrayList<>();
        int unnamedCount = 0;
        for (BluetoothDevice device : pairedDevices) {
            try {
                // getName() can return null, which throws here. The catch counts such devices.
                // Names of length zero are skipped without counting.
                if (device.getName().length() > 0) {
                    list.add(device.getName());
                }
            } catch (NullPointerException e) {
                unnamedCount++;
            }
        }
        int size = list.size();
        if (size > 0) {
            String[] names = (String[]) list.toArray(new String[size]);
            Intent intent = new Intent("fk33.remote.action_device_list");
            intent.putExtra("devices", names);
            broadcastManager.a(intent);
            return true;
        }
        // Null names are reported only when error reporting is on. Either way, the no-names
        // broadcast follows.
        if (unnamedCount > 0 && debugLogging) {
            com.a.a.a_2.a(new NullPointerException("getName() returned null for " + unnamedCount + " bluetooth device(s)"));
        }
        broadcastManager.a(new Intent("fk33.remote.action_no_bluetooth_names"));
        return false;
    }
}
