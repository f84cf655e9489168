package app.remote;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class ConnectionService extends Service implements MediaPlayer.OnCompletionListener, RemoteControlService.RemoteControlListener, FileSender.FileSenderCallback, FileWriter.FileWriterCallback, MediaCallbackForwarder.PlaybackListener {

    private static Handler handler;
    private int savedAppIndex;
    private String[] packageNames;
    private SharedPreferences preferences;
    private String currentPackage;
    private MediaItem currentItem;
    private List<MediaItem> items;
    private boolean receiverRegistered;
    private String lastTrackKey;
    private boolean artworkLoaded;
    private Bitmap albumArt;
    private ArrayList<ListEntry> entries;
    private MediaController mediaController;
    private MediaCallbackForwarder mediaCallback;
    private boolean busy2;
    private boolean listeningForSessions;
    private boolean modeFlag;
    private boolean optionFlag;
    private boolean stateFlag;
    private boolean extraFlag;
    private boolean readyFlag;
    private boolean statusFlag;
    private Bitmap cachedBitmap;
    private BroadcastReceiver playbackReceiver;
    private BroadcastReceiver stateReceiver;
    private BroadcastReceiver optionalReceiver;
    private BroadcastReceiver actionReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private BluetoothAdapter bluetoothAdapter;
    private Worker worker;
    private BackgroundThread backgroundThread;
    private SecondaryThread secondaryThread;
    private ConnectedThread connectedThread;
    private Runnable scheduledTask;
    private final IBinder binder = new LocalBinder();
    private final String serviceName;
    private final UUID serviceUuid;
    private volatile boolean running;
    private int errorCount;
    private List<String> playlistNames;
    private volatile boolean active;
    private final AtomicReference<String> currentTag;
    private final AtomicBoolean busy1;
    private final AtomicBoolean updateFlag;

    private void selectApp(byte b2) {
        prepareAppSwitch();
        // The index is stored before the bounds check, so an out-of-range byte leaves
        // savedAppIndex invalid while currentPackage keeps its old value and nothing is persisted.
        // A negative byte also lands in the catch.
        this.savedAppIndex = b2;
        try {
            this.currentPackage = this.packageNames[this.savedAppIndex];
        } catch (ArrayIndexOutOfBoundsException e2) {
            return;
        }
        SharedPreferences.Editor editorEdit = this.preferences.edit();
        // The saved index is persisted only after it has been shown to address a package name.
        editorEdit.putInt("pref_key_saved_app", this.savedAppIndex);
        editorEdit.putInt("pref_key_last_version_run", 55);
        editorEdit.apply();
        // Session lookup needs the media session API, which exists from API 21.
        if (this.listeningForSessions && Build.VERSION.SDK_INT >= 21) {
            attachMediaController();
        }
    }

    private void attachMediaController() {
        boolean z = false;
        try {
            // getActiveSessions throws SecurityException unless the RemoteControlService listener
            // component holds notification access; that case falls through to the detach step
            // below.
            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService("media_session");
            if (mediaSessionManager != null) {
                List<MediaController> activeSessions = mediaSessionManager.getActiveSessions(new ComponentName(this, RemoteControlService.class));
                String pkgName = this.packageNames[this.savedAppIndex];
                // Only the first active session whose package matches the selected app is used.
                for (MediaController controller : activeSessions) {
                    if (controller.getPackageName().equals(pkgName)) {
                        this.mediaController = controller;
                        this.mediaCallback = new MediaCallbackForwarder(this);
                        this.mediaController.registerCallback(this.mediaCallback);
                        publishTrackMetadata();
                        z = true;
                        break;
                    }
                }
            }
        } catch (SecurityException e2) {
        }
        // When no matching session is found, any earlier controller is detached so callbacks from
        // the previously selected app stop arriving.
        if (!z && this.mediaController != null) {
            this.mediaController.unregisterCallback(this.mediaCallback);
            this.mediaController = null;
        }
    }

    public void setPackageNames(String[] strArr) {
        // Only the last five slots of packageNames are overwritten, in order, from strArr[0..4];
        // earlier slots keep their values. strArr must hold at least five entries, or this throws
        // before currentPackage is refreshed.
        this.packageNames[this.packageNames.length - 5] = strArr[0];
        this.packageNames[this.packageNames.length - 4] = strArr[1];
        this.packageNames[this.packageNames.length - 3] = strArr[2];
        this.packageNames[this.packageNames.length - 2] = strArr[3];
        this.packageNames[this.packageNames.length - 1] = strArr[4];
        // currentPackage is re-read after the overwrite so it follows the new name if
        // savedAppIndex points into one of the last five slots.
        this.currentPackage = this.packageNames[this.savedAppIndex];
    }

    public String[] getPackageNames() {
        return this.packageNames;
    }

    public boolean isConnected2() {
        return this.connectedThread != null;
    }

    boolean isRunning() {
        return this.running;
    }

    public void sendByte(byte b2) {
        if (this.connectedThread == null) {
            return;
        }
        // Every message is framed as a 4-byte big-endian length followed by that many payload
        // bytes; here the length is always 1.
        ByteBuffer byteBufferAllocate = ByteBuffer.allocate(4);
        byteBufferAllocate.putInt(1);
        this.connectedThread.write(byteBufferAllocate.array());
        this.connectedThread.write(new byte[]{b2});
    }

    public void sendIntAndString(int i, String str) {
        if (this.connectedThread == null) {
            return;
        }
        // Payload is prefix + number + end marker, e.g. prefix "<|fk3ps|>" with 3 gives
        // "<|fk3ps|>3<|fk3mt|>". The length prefix counts UTF-8 bytes, not chars, so multi-byte
        // text yields a larger length than str2.length().
        String str2 = str + String.valueOf(i) + "<|fk3mt|>";
        try {
            byte[] bytes = str2.getBytes("UTF-8");
            ByteBuffer byteBufferAllocate = ByteBuffer.allocate(4);
            byteBufferAllocate.putInt(bytes.length);
            this.connectedThread.write(byteBufferAllocate.array());
            this.connectedThread.write(bytes);
        } catch (UnsupportedEncodingException e2) {
            throw new AssertionError("UTF-8 not supported.");
        }
    }

    /**
     * Runs on the shared static handler; if no handler exists yet the message is dropped silently,
     * and the connection is checked only when the delay elapses.
     */
    public void sendDelayed(final int i, final String str, long j2) {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ConnectionService.this.sendIntAndString(i, str);
                }
            }, j2);
        }
    }

    public void sendIntOnSecondary(int i, String str) {
        if (this.secondaryThread == null) {
            return;
        }
        String str2 = str + String.valueOf(i) + "<|fk3mt|>";
        try {
            byte[] bytes = str2.getBytes("UTF-8");
            ByteBuffer byteBufferAllocate = ByteBuffer.allocate(4);
            byteBufferAllocate.putInt(bytes.length);
            this.secondaryThread.write(byteBufferAllocate.array());
            this.secondaryThread.write(bytes);
        } catch (UnsupportedEncodingException e2) {
            throw new AssertionError("UTF-8 not supported.");
        }
    }

    public void sendStringArray(String[] strArr, String str) {
        if (this.connectedThread == null) {
            return;
        }
        // Each element is followed by the delimiter, including the last, then the end marker; e.g.
        // {"a","b"} with prefix P gives "Pa<|fk3dl|>b<|fk3dl|><|fk3mt|>". An empty array still
        // sends the prefix and end marker.
        StringBuilder sbAppend = new StringBuilder(str);
        for (String str2 : strArr) {
            sbAppend.append(str2).append("<|fk3dl|>");
        }
        sbAppend.append("<|fk3mt|>");
        try {
            byte[] bytes = sbAppend.toString().getBytes("UTF-8");
            ByteBuffer byteBufferAllocate = ByteBuffer.allocate(4);
            byteBufferAllocate.putInt(bytes.length);
            this.connectedThread.write(byteBufferAllocate.array());
            this.connectedThread.write(bytes);
        } catch (UnsupportedEncodingException e2) {
            throw new AssertionError("UTF-8 not supported.");
        }
    }

    public void sendString(String str, String str2) {
        if (this.connectedThread == null) {
            return;
        }
        // The second argument is the prefix and the first is the body, the reverse of the
        // parameter order.
        String str3 = str2 + str + "<|fk3mt|>";
        try {
            byte[] bytes = str3.getBytes("UTF-8");
            ByteBuffer byteBufferAllocate = ByteBuffer.allocate(4);
            byteBufferAllocate.putInt(bytes.length);
            this.connectedThread.write(byteBufferAllocate.array());
            this.connectedThread.write(bytes);
        } catch (UnsupportedEncodingException e2) {
            throw new AssertionError("UTF-8 not supported.");
        }
    }

    void sendStringOnSecondary(String str, String str2) {
        if (this.secondaryThread == null) {
            return;
        }
        String str3 = str2 + str + "<|fk3mt|>";
        try {
            byte[] bytes = str3.getBytes("UTF-8");
            ByteBuffer byteBufferAllocate = ByteBuffer.allocate(4);
            byteBufferAllocate.putInt(bytes.length);
            this.secondaryThread.write(byteBufferAllocate.array());
            this.secondaryThread.write(bytes);
        } catch (UnsupportedEncodingException e2) {
            throw new AssertionError("UTF-8 not supported.");
        }
    }

    /**
     * While running, messages go over the secondary thread; otherwise over the connected thread.
     * Either method returns without sending if its thread is null.
     */
    void sendStringAuto(String str, String str2) {
        if (this.running) {
            sendStringOnSecondary(str, str2);
        } else {
            sendString(str, str2);
        }
    }

    void sendStringArrayOnSecondary(String[] strArr, String str) {
        // Unlike the primary variant, an empty array sends nothing here.
        if (strArr.length < 1) {
            return;
        }
        if (this.secondaryThread == null) {
            return;
        }
        StringBuilder sbAppend = new StringBuilder(str);
        for (String str2 : strArr) {
            sbAppend.append(str2).append("<|fk3dl|>");
        }
        sbAppend.append("<|fk3mt|>");
        try {
            byte[] bytes = sbAppend.toString().getBytes("UTF-8");
            ByteBuffer byteBufferAllocate = ByteBuffer.allocate(4);
            byteBufferAllocate.putInt(bytes.length);
            this.secondaryThread.write(byteBufferAllocate.array());
            this.secondaryThread.write(bytes);
        } catch (UnsupportedEncodingException e2) {
            throw new AssertionError("UTF-8 not supported.");
        }
    }

    public void sendStringArrayAuto(String[] strArr, String str) {
        if (this.running) {
            sendStringArrayOnSecondary(strArr, str);
        } else {
            sendStringArray(strArr, str);
        }
    }

    private void sendStringArrayWithBitmap(String[] strArr, Bitmap bitmap) {
        if (this.secondaryThread == null) {
            return;
        }
        StringBuilder sbAppend = new StringBuilder("<|fk3ai|>");
        for (String str : strArr) {
            sbAppend.append(str).append("<|fk3dl|>");
        }
        sbAppend.append("<|fk3mt|>");
        byte[] bytes;
        try {
            bytes = sbAppend.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e2) {
            throw new AssertionError("UTF-8 not supported.");
        }
        ByteBuffer byteBufferAllocate = ByteBuffer.allocate(4);
        byteBufferAllocate.putInt(bytes.length);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        ByteBuffer byteBufferAllocate2 = ByteBuffer.allocate(4);
        byteBufferAllocate2.putInt(byteArray.length);
        ByteBuffer byteBufferAllocate3 = ByteBuffer.allocate(4);
        // The zero int is written between the text and the image length, so a reader parses four
        // length-prefixed-style fields in this exact order; reordering these writes breaks the
        // receiving side's framing.
        byteBufferAllocate3.putInt(0);
        // Frame: text length, text, zero int, image length, PNG bytes
        ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream2.write(byteBufferAllocate.array());
            byteArrayOutputStream2.write(bytes);
            byteArrayOutputStream2.write(byteBufferAllocate3.array());
            byteArrayOutputStream2.write(byteBufferAllocate2.array());
            byteArrayOutputStream2.write(byteArray);
            this.secondaryThread.write(byteArrayOutputStream2.toByteArray());
        } catch (IOException e3) {
            // Writes to an in-memory stream only; this path reports through handleError rather
            // than throwing.
            handleError(370);
        }
    }

    public void registerPlaybackReceiver() {
        this.playbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String string;
                String string2;
                String string3;
                // Sticky broadcasts replayed at registration carry stale state, so only fresh
                // broadcasts update the play state.
                if (isInitialStickyBroadcast()) {
                    return;
                }
                // Broadcasts are ignored while a session listener, busy2 or active is driving
                // metadata, unless busy1 is set, which forces the broadcast path to run anyway.
                if (!ConnectionService.this.busy1.get() && (ConnectionService.this.listeningForSessions || ConnectionService.this.busy2 || ConnectionService.this.active)) {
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
                // (playing). Any other int leaves errorCount unchanged.
                if (!action.equals("com.amazon.mp3.playstatechanged")) {
                    if (extras.containsKey("playing")) {
                        if (!extras.getBoolean("playing", false)) {
                            ConnectionService.this.errorCount = 2;
                        } else {
                            ConnectionService.this.errorCount = 3;
                        }
                    }
                } else {
                    int i = extras.getInt("com.amazon.mp3.playstate", 0);
                    if (i == 1) {
                        ConnectionService.this.errorCount = 2;
                    }
                    if (i == 3) {
                        ConnectionService.this.errorCount = 3;
                    }
                }
                // The play state is sent even when it did not change, and even when no recognised
                // key was present, in which case the previous value is re-sent.
                ConnectionService.this.sendIntOnSecondary(ConnectionService.this.errorCount, "<|fk3ps|>");
                // Track metadata is only forwarded while playing (state 3).
                if (ConnectionService.this.errorCount != 3) {
                    return;
                }
                if (!action.contains("com.amazon.mp3")) {
                    string = extras.getString("artist");
                    string2 = extras.getString("track");
                    string3 = extras.getString("album");
                } else {
                    string = extras.getString("com.amazon.mp3.artist");
                    string2 = extras.getString("com.amazon.mp3.track");
                    string3 = extras.getString("com.amazon.mp3.album");
                }
                // Artist and track are both required; without them nothing is sent and currentTag
                // keeps the previous track.
                if (string == null || string.isEmpty() || string2 == null || string2.isEmpty()) {
                    return;
                }
                // When the album is missing, the track title stands in for it, so the array always
                // has three non-empty entries.
                String str = (string3 == null || string3.isEmpty()) ? string2 : string3;
                String[] strArr = {string, string2, str};
                ConnectionService.this.sendStringArrayOnSecondary(strArr, "<|fk3ti|>");
                // Artwork is fetched only when the "artist - album" key differs from the last one,
                // so consecutive tracks from one album do not trigger a new fetch. For example "A
                // - B" followed by "A - B" fetches once.
                if (ConnectionService.this.artworkLoaded && !(strArr[0] + " - " + strArr[2]).equals(ConnectionService.this.lastTrackKey)) {
                    ConnectionService.this.fetchAlbumArt(strArr);
                }
                if (ConnectionService.this.mediaController != null) {
                    ConnectionService.this.publishTrackMetadata();
                }
                ConnectionService.this.currentTag.set(string2);
            }
        };
        IntentFilter intentFilterBuildMetadataFilter = buildMetadataFilter();
        registerReceiver(this.playbackReceiver, intentFilterBuildMetadataFilter);
    }

    /**
     * Each unregister is guarded because unregistering a receiver that was never registered throws
     * IllegalArgumentException. The field is not cleared, so calling this twice is harmless.
     */
    public void unregisterReceivers() {
        if (this.playbackReceiver != null) {
            try {
                unregisterReceiver(this.playbackReceiver);
            } catch (IllegalArgumentException e2) {
            }
        }
        if (this.optionalReceiver != null) {
            try {
                unregisterReceiver(this.optionalReceiver);
                // The flag is cleared only when unregistering succeeded.
                this.receiverRegistered = false;
            } catch (IllegalArgumentException e3) {
            }
        }
    }

    private void notifyClientConnected() {
        Intent intent = new Intent("fk33.remote.action_client_connected");
        LocalBroadcastManager.getInstance(this).a(intent);
    }

    private void notifyClientDisconnected() {
        Intent intent = new Intent("fk33.remote.action_client_disconnected");
        LocalBroadcastManager.getInstance(this).a(intent);
    }

    private NotificationChannel createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
        String string = getString(fk33.remote.paid.R.string.channel_name);
        String string2 = getString(fk33.remote.paid.R.string.channel_description);
        // Importance 1 is the lowest visible level, so the channel shows silently. Returns null if
        // the notification service is unavailable, though the channel object was built.
        NotificationChannel notificationChannel = new NotificationChannel("fk33_notification_channel", string, 1);
        notificationChannel.setDescription(string2);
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
        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
        if (notificationManager != null) {
            notificationManager.notify(205, this.notificationBuilder.a());
        }
    }

    public void showDefaultNotification() {
        if (this.cachedBitmap == null) {
            this.cachedBitmap = BitmapFactory.decodeResource(getResources(), fk33.remote.paid.R.drawable.transparent);
        }
        this.notificationBuilder.setLargeIcon(this.cachedBitmap);
        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
        if (notificationManager != null) {
            notificationManager.notify(205, this.notificationBuilder.a());
        }
    }

    public void updateNotification(String str, String str2) {
        // Below API 24 the title and text slots are used for the two strings; from 24 on they go
        // into title and text with a "connected" sub-text.
        if (Build.VERSION.SDK_INT < 24) {
            this.notificationBuilder.b(str).c(str2);
            NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
            if (notificationManager != null) {
                notificationManager.notify(205, this.notificationBuilder.a());
                return;
            }
            return;
        }
        this.notificationBuilder.a((CharSequence) str).b(str2).c(getString(fk33.remote.paid.R.string.connected));
        NotificationManager notificationManager2 = (NotificationManager) getSystemService("notification");
        if (notificationManager2 != null) {
            notificationManager2.notify(205, this.notificationBuilder.a());
        }
    }

    private void updateNotificationActions() {
        NotificationCompat.Action action = null;
        // errorCount holds the play state here: 0 unknown, 2 paused, 3 playing, each mapping to a
        // toggle, play or pause action.
        if (this.errorCount == 0) {
            Intent intent = new Intent("fk33.remote.action_play_pause").setClass(this, NotificationListener.class);
            action = new NotificationCompat.Action(fk33.remote.paid.R.drawable.ic_play_pause_white_48dp, getString(fk33.remote.paid.R.string.play_pause), PendingIntent.getBroadcast(this, 0, intent, 0));
        }
        if (this.errorCount == 2) {
            Intent intent2 = new Intent("fk33.remote.action_play").setClass(this, NotificationListener.class);
            action = new NotificationCompat.Action(fk33.remote.paid.R.drawable.ic_play_arrow_white_48dp, getString(fk33.remote.paid.R.string.play), PendingIntent.getBroadcast(this, 0, intent2, 0));
        }
        if (this.errorCount == 3) {
            Intent intent3 = new Intent("fk33.remote.action_pause").setClass(this, NotificationListener.class);
            action = new NotificationCompat.Action(fk33.remote.paid.R.drawable.ic_pause_white_48dp, getString(fk33.remote.paid.R.string.pause), PendingIntent.getBroadcast(this, 0, intent3, 0));
        }
        if (action != null) {
            // The action list is filled by the state-2 setup on first use so index 1, the
            // play/pause slot, exists before being replaced.
            if (this.notificationBuilder.b.size() == 0) {
                updateNotificationForState(2);
            }
            this.notificationBuilder.b.set(1, action);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
        if (notificationManager != null) {
            notificationManager.notify(205, this.notificationBuilder.a());
        }
    }

    private void updateNotificationForState(int stateCode) {
        if (!AppConfig.notificationsEnabled) {
            return;
        }
        // State codes: 0 builds a fresh builder, 1 not connected, 2 adds the media actions, 3
        // connected. Code 0 must run first, since the others act on the existing builder.
        if (stateCode == 3) {
            this.notificationBuilder.b(getString(fk33.remote.paid.R.string.connected));
            NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
            if (notificationManager != null) {
                notificationManager.notify(205, this.notificationBuilder.a());
            }
        }
        if (stateCode == 1) {
            this.notificationBuilder.b(getString(fk33.remote.paid.R.string.not_connected));
            NotificationManager notificationManager2 = (NotificationManager) getSystemService("notification");
            if (notificationManager2 != null) {
                notificationManager2.notify(205, this.notificationBuilder.a());
            }
        }
        if (stateCode == 2) {
            Intent intent = new Intent("fk33.remote.action_previous").setClass(this, NotificationListener.class);
            Intent intent2 = new Intent("fk33.remote.action_play_pause").setClass(this, NotificationListener.class);
            Intent intent3 = new Intent("fk33.remote.action_next").setClass(this, NotificationListener.class);
            Intent intent4 = new Intent("fk33.remote.action_volume_down").setClass(this, NotificationListener.class);
            Intent intent5 = new Intent("fk33.remote.action_volume_up").setClass(this, NotificationListener.class);
            PendingIntent broadcast = PendingIntent.getBroadcast(this, 0, intent, 0);
            PendingIntent broadcast2 = PendingIntent.getBroadcast(this, 0, intent2, 0);
            PendingIntent broadcast3 = PendingIntent.getBroadcast(this, 0, intent3, 0);
            PendingIntent broadcast4 = PendingIntent.getBroadcast(this, 0, intent4, 0);
            PendingIntent broadcast5 = PendingIntent.getBroadcast(this, 0, intent5, 0);
            android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle();
            // The compact view shows previous, play/pause and next; the volume actions appear only
            // when expanded.
            mediaStyle.setShowActionsInCompactView(0, 1, 2);
            // Actions are appended, so calling state 2 twice on the same builder duplicates them;
            // only state 0 resets the list by replacing the builder.
            this.notificationBuilder.addAction(fk33.remote.paid.R.drawable.ic_skip_previous_white_48dp, getString(fk33.remote.paid.R.string.previous), broadcast).addAction(fk33.remote.paid.R.drawable.ic_play_pause_white_48dp, getString(fk33.remote.paid.R.string.play_pause), broadcast2).addAction(fk33.remote.paid.R.drawable.ic_skip_next_white_48dp, getString(fk33.remote.paid.R.string.next), broadcast3).addAction(fk33.remote.paid.R.drawable.vol_down_small, getString(fk33.remote.paid.R.string.volume_up), broadcast4).addAction(fk33.remote.paid.R.drawable.vol_up_small, getString(fk33.remote.paid.R.string.volume_down), broadcast5).setStyle(mediaStyle).b(1);
            this.notificationBuilder.b(getString(fk33.remote.paid.R.string.no_track_info)).c("");
            NotificationManager notificationManager3 = (NotificationManager) getSystemService("notification");
            if (notificationManager3 != null) {
                notificationManager3.notify(205, this.notificationBuilder.a());
            }
        }
        if (stateCode == 0) {
            Intent intent6 = new Intent(this, MainActivity.class);
            intent6.setFlags(268435456);
            intent6.setAction("android.intent.action.MAIN");
            intent6.addCategory("android.intent.category.LAUNCHER");
            PendingIntent activity = PendingIntent.getActivity(this, 0, intent6, 0);
            // From API 26 a notification must name a channel; the channel id must match the one
            // created in createNotificationChannel.
            if (Build.VERSION.SDK_INT < 26) {
                this.notificationBuilder = new NotificationCompat.Builder(this);
            } else {
                this.notificationBuilder = new NotificationCompat.Builder(this, "fk33_notification_channel");
            }
            this.notificationBuilder.a((CharSequence) getString(fk33.remote.paid.R.string.app_name)).a(false).b(getString(fk33.remote.paid.R.string.not_connected)).a(fk33.remote.paid.R.drawable.ic_play_arrow_white_48dp).a(activity).b(0);
            NotificationManager notificationManager4 = (NotificationManager) getSystemService("notification");
            if (notificationManager4 != null) {
                notificationManager4.notify(205, this.notificationBuilder.a());
            }
        }
    }

    private void broadcastPlayState() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent("fk33.remote.action_playstate_changed");
        // Receivers read the play state from this extra; values follow the 0/2/3 scheme used for
        // errorCount.
        intent.putExtra("fk33.remote.playstate", this.errorCount);
        broadcastManager.a(intent);
    }

    public void resetPlayState() {
        this.errorCount = 0;
        updateNotificationActions();
    }

    public String[] getTrackList() {
        // Returns a fresh array copy, so callers cannot change playlistNames through it.
        String[] strArr = new String[this.playlistNames.size()];
        return this.playlistNames.toArray(strArr);
    }

    public List<MediaItem> getSongs() {
        return this.items;
    }

    public void selectSong(int i) {
        // Throws IndexOutOfBoundsException for an index outside items; nothing is sent in that
        // case.
        this.currentItem = this.items.get(i);
        sendString(this.currentItem.getTrackId(), "<|fk3pr|>");
    }
}
