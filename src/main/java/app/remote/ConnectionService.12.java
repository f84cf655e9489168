package app.remote;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.RemoteController;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.DocumentsContract;
import android.support.v4.app.ac;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import fk33.remote.paid.R;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public class ConnectionService extends Service implements MediaPlayer.OnCompletionListener, RemoteControlService.RemoteControlListener, FileSender.Callback, FileWriter.Callback, PlaybackTracker.MessageListener {
    private static Handler mainHandler;
    private int currentMode;
    private String[] packageNames;
    private SharedPreferences prefs;
    private MediaItem currentItem;
    private List<MediaItem> items;
    private boolean receiverRegistered;
    private boolean artworkLoaded;
    private Bitmap albumArt;
    private byte[] albumArtBytes;
    private String[] albumInfo;
    private TransferThread transferThread;
    private String[] fallbackPackages;
    private int retryCount;
    private File cacheFile;
    private Uri artworkUri;
    private int playbackApp;
    private String albumDetails;
    private ArrayList<ListEntry> listEntries;
    private MediaPlayer mediaPlayer;
    private MediaSessionManager.OnActiveSessionsChangedListener sessionsListener;
    private MediaController mediaController;
    private PlaybackTracker mediaCallback;
    private MediaSessionCompat mediaSession;
    private MediaSessionCompat.a_2 sessionCallback;
    private PlaybackStateCompat.a_2 playbackStateBuilder;
    private boolean busy2;
    private boolean listeningForSessions;
    private long lastDetailsTime;
    private RemoteController.MetadataEditor metadataEditor;
    private boolean autoStartPending;
    private long lastCacheCheck;
    private File[] cacheFiles;
    private int fileOpCount;
    private List<Integer> pendingIndices;
    private android.support.v4.e.a_2 imageCache;
    private List<RemoteFile> fileList;
    private float bytesTotal;
    private boolean bluetoothOn;
    private BroadcastReceiver bluetoothReceiver;
    private BroadcastReceiver actionReceiver;
    private BroadcastReceiver commandReceiver;
    private BroadcastReceiver stateReceiver;
    private android.support.v4.app.z.c notificationBuilder;
    private BluetoothAdapter bluetoothAdapter;
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private volatile RemoteControlService remoteControl;
    private volatile boolean remoteBound;
    private Runnable pendingRunnable;
    private final IBinder binder = new LocalBinder();
    private final String deviceName;
    private final UUID serviceUuid;
    private volatile boolean running;
    private boolean ignoreTimeout;
    private final List<String> pendingPackages;
    private final AtomicBoolean busy;
    private volatile int currentIndex;
    private volatile boolean active;
    private boolean resumePending;
    private final List<Intent> pendingIntents;
    private final Object infoLock;
    private final AtomicBoolean checking;
    private final long maxIdleMs;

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
                    android.support.v4.a.c.a(ConnectionService.this).a(new Intent("fk33.remote.action_accept_thread_bailed"));
                }

                if (socket != null) {
                    showToast(R.string.connected);
                    SocketSetup.setup(socket);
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

    private static class NotificationHandler extends Handler {
        private final WeakReference<ConnectionService> serviceRef;

        NotificationHandler(ConnectionService service) {
            serviceRef = new WeakReference<>(service);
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
                                    if (Build.VERSION.SDK_INT >= 21) {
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
                            }else if (service.busy2 && service.remoteBound){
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
                            service.setPlaybackMode(false);
                            service.sendFileList();
                            break;
                        case 122:
                            service.setBrowseMode(false);
                            break;
                        case 123:
                            service.setBrowseMode(true);
                    }
                }

                if (msg.what == 6) {
                    byte[] payload = (byte[])msg.obj;
                    String str = new String(payload);
                    String prefix = str.substring(0, 9);
                    String data = str.substring(9, str.length() - 9);
                    if (prefix.equals("<|fk3pc|>")) {
                        service.active = true;
                        service.handleStop();
                        if (Build.VERSION.SDK_INT >= 19 && service.playbackApp != 13) {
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
                        service.currentItem = service.items.get(position);
                        if (service.playbackApp == 59) {
                            service.playTrack(service.currentItem.getCoverUrl());
                            return;
                        }

                        if (service.playbackApp == 38) {
                            service.ignoreTimeout = false;
                            service.autoStartPending = true;
                            if (!service.receiverRegistered) {
                                service.registerStatusReceivers();
                            }

                            String artist = service.currentItem.getArtist();
                            String uri = "content://com.maxmpz.audioplayer.data/files?lim=1&flt=" + service.currentItem.getTitle() + " " + artist;
                            Cursor cursor = service.getContentResolver().query(Uri.parse(uri), new String[] {"artist"}, null, null, null);
                            if (cursor != null && cursor.getCount() > 0) {
                                Intent intent = new Intent("com.maxmpz.audioplayer.API_COMMAND");
                                intent.putExtra("cmd", 20);
                                intent.setComponent(AppConfig.apiComponent);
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

                        if (Build.VERSION.SDK_INT == 19) {
                            if (service.playbackApp == 13) {
                                if (service.remoteBound) {
                                    if (!service.remoteControl.isControllerRegistered()) {
                                        service.requestRemoteControl();
                                    }

                                    service.startPositionTracking();
                                } else {
                                    service.resumePending = true;
                                    service.bindRemoteService();
                                }
                            }
                        } else if (Build.VERSION.SDK_INT >= 21) {
                            if (service.playbackApp == 13 || service.playbackApp == 41 || service.playbackApp == 4 || service.playbackApp == 5) {
                                service.launchAnotherPlayerSearch();
                            }
                        }
                    }

                    if (prefix.equals("<|fk3pp|>")) {
                        service.setPlaybackApp(Integer.parseInt(data));
                    }

                    if (prefix.equals("<|fk3st|>") && Build.VERSION.SDK_INT >= 19) {
                        service.seekToSeconds(Integer.parseInt(data));
                    }

                    if (prefix.equals("<|fk3mc|>")) {
                        switch (Integer.parseInt(data)) {
                            case 80:
                                android.support.v4.a.c.a(service).a(new Intent("fk33.remote.action_ask_for_notif_access"));
                                break;
                            case 100:
                                if (!ac.a(service).contains(service.getPackageName())) {
                                    service.sendIntOnSecondary(0, "<|fk3nn|>");
                                } else {
                                    service.sendIntOnSecondary(1, "<|fk3nn|>");
                                    android.support.v4.a.c.a(service).a(new Intent("fk33.remote.action_close_notif_req_dialog"));
                                }
                                break;
                            case 105:
                                android.support.v4.a.c.a(service).a(new Intent("fk33.remote.action_open_notif_settings"));
                                break;
                            case 110:
                                if (Build.VERSION.SDK_INT == 19) {
                                    service.busy2 = true;
                                    if (!service.remoteBound) {
                                        service.bindRemoteService();
                                    } else if (!service.remoteControl.isControllerRegistered()) {
                                        service.requestRemoteControl();
                                    }
                                    service.scheduleMetadataRefresh();
                                }

                                if (Build.VERSION.SDK_INT >= 21) {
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
                                if (Build.VERSION.SDK_INT >= 19) {
                                    service.disconnectSession();
                                }
                                break;
                            case 190:
                                service.artworkLoaded = true;
                                break;
                            case 220:
                                service.showToast(R.string.select_destination);
                                android.support.v4.a.c.a(service).a(new Intent("fk33.remote.action_open_doc_tree_choose_file_dest"));
                                break;
                            case 290:
                                if (Build.VERSION.SDK_INT <= 18) {
                                    service.cacheFiles = service.cacheFile.listFiles();
                                    if (service.cacheFiles.length == 0) {
                                        service.showStatus(280);
                                    } else {
                                        service.sendFileList();
                                    }
                                }

                                if (Build.VERSION.SDK_INT >= 21) {
                                    Uri treeUri = service.imageCache.a();
                                    Uri docUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
                                    Cursor c = service.getContentResolver().query(docUri, new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);
                                    if (c != null) {
                                        if (c.getCount() == 0) {
                                            service.showStatus(280);
                                        } else {
                                            service.addPlaylistRows(c);
                                        }

                                        c.close();
                                    }
                                }
                                break;
                            case 310:
                                service.clearDownloadState();
                                break;
                            case 320:
                                if (Build.VERSION.SDK_INT <= 18) {
                                    service.resetFileCounter();
                                }
                                break;
                            case 340:
                                service.showSearchResults("");
                                break;
                            case 380:
                                service.resetCopyProgress();
                                break;
                            case 400:
                                service.clearDownloadState();
                                break;
                            case 420:
                                service.refreshStatus();
                                break;
                            default:
                                break;
                        }
                    }

                    if (prefix.equals("<|fk3ss|>")) {
                        service.lastDetailsTime = System.currentTimeMillis();
                        String[] parts = data.split(Pattern.quote("<|fk3dl|>"));
                        android.support.v4.a.c.a(service).a(new Intent("fk33.remote.action_server_details").putExtra("key_remote_mac_address", parts[0]).putExtra("key_remote_ip_address", parts[1]).putExtra("key_remote_port_number", parts[2]));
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
                        String title = parts[0];
                        String uri = parts[1];
                        long genreId = Long.valueOf(parts[2]);
                        int mediaType = Integer.valueOf(parts[3]);
                        switch (mediaType) {
                            case 1:
                            case 2:
                                if (service.currentMode == 13) {
                                    service.addAlbumTracksToTempPlaylist(genreId, mediaType);
                                } else {
                                    service.playAlbum(title, uri);
                                }
                                break;
                            case 3:
                                if (service.prefs.getBoolean("pref_key_download_metadata", false) && service.hasDownloadPermission()) {
                                    service.checkAlbumTrackCount(title, uri, genreId);
                                } else {
                                    service.sendStringArrayOnSecondary(new String[] {title, uri, String.valueOf(genreId)}, "<|fk3dy|>");
                                }
                        }
                    }

                    if (prefix.equals("<|fk3pb|>")) {
                        String[] parts = data.split(Pattern.quote("<|fk3dl|>"));
                        String title = parts[0];
                        String uri = parts[1];
                        int mediaType = Integer.valueOf(parts[3]);
                        switch (mediaType) {
                            case 1:
                            case 2:
                                service.playAlbum(title, uri);
                                break;
                            case 3:
                                service.playAlbumWithModeSwitch(title, uri);
                            default:
                        }
                    }

                    if (prefix.equals("<|fk3pt|>")) {
                        String[] parts = data.split(Pattern.quote("<|fk3dl|>"));
                        String title = parts[0];
                        String uri = parts[1];
                        int mediaType = Integer.valueOf(parts[2]);
                        switch (mediaType) {
                            case 1:
                            case 2:
                                service.playTrackSearch(title, uri);
                                break;
                            case 3:
                                service.playTrackSearchSafely(title, uri);
                            default:
                        }
                    }

                    if (prefix.equals("<|fk3pq|>")) {
                        String[] parts = data.split(Pattern.quote("<|fk3dl|>"));
                        String title = parts[0];
                        int mediaType = Integer.valueOf(parts[1]);
                        switch (mediaType) {
                            case 1:
                            case 2:
                                service.playArtistSearch(title);
                                break;
                            case 3:
                                service.playArtistSearchSafely(title);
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
                        String title = parts[0];
                        String uri = parts[1];
                        service.playAlbumWithModeSwitch(title, uri);
                    }

                    if (prefix.equals("<|fk3cs|>")) {
                        String[] parts = data.split(Pattern.quote("<|fk3dl|>"));
                        String title = parts[0];
                        String uri = parts[1];
                        service.playAlbumWithModeSwitch(title, uri);
                    }

                    if (prefix.equals("<|fk3cf|>")) {
                        int index = Integer.parseInt(data);
                        if (service.cacheFiles[index].listFiles() != null) {
                            service.cacheFile = service.cacheFiles[index];
                            service.setDirectoryMode(false);
                        } else {
                            service.showStatus(270);
                        }
                    }

                    if (prefix.equals("<|fk3cg|>")) {
                        int index = Integer.parseInt(data);
                        if (service.cacheFiles[index].listFiles() != null) {
                            service.cacheFile = service.cacheFiles[index];
                            service.setDirectoryMode(true);
                        } else {
                            service.showStatus(270);
                        }
                    }

                    if (prefix.equals("<|fk3ng|>")) {
                        service.handleNotification(data);
                    }

                    if (prefix.equals("<|fk3fv|>")) {
                        service.bluetoothOn = true;
                        service.setCopyMode(0);
                        service.lastCacheCheck = Long.parseLong(data);
                        service.showStatus(350);
                    }

                    if (prefix.equals("<|fk3sc|>")) {
                        service.startScan(data);
                    }

                    if (prefix.equals("<|fk3ct|>")) {
                        service.changeTrack(data);
                    }

                    if (prefix.equals("<|fk3cw|>")) {
                        service.showSearchResults(data);
                    }
                }

                if (msg.what == 11) {
                    byte[] data = (byte[])msg.obj;

                    // Layout: 16-byte id, 4-byte content length, content, optional trailing text
                    byte[] sessionIdBytes = Arrays.copyOfRange(data, 0, 16);
                    String sessionId = org.apache.commons.a.a.a_2.b(sessionIdBytes);

                    byte[] lengthBytes = Arrays.copyOfRange(data, 16, 20);
                    int contentLength = ByteBuffer.wrap(lengthBytes).getInt();

                    int dataOffset = 20 + contentLength;
                    byte[] contentData = contentLength > 0 ? Arrays.copyOfRange(data, 20, dataOffset) : new byte[0];

                    String filename = data.length - dataOffset > 0 ? new String(Arrays.copyOfRange(data, dataOffset, data.length)) : "";
                    service.startClientSession(sessionId, filename, contentData);
                }

                if (msg.what == 9) {
                    ByteArrayInputStream bais = new ByteArrayInputStream((byte[])msg.obj);
                    ObjectInput in = null;
                    boolean success = false;

                    try {
                        in = new ObjectInputStream(bais) {
                            @Override
                            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                if (!isFileListClass(desc.getName())) {
                                    throw new InvalidClassException(desc.getName(), "Unexpected class in file list");
                                }
                                return super.resolveClass(desc);
                            }
                        };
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
                        service.showStatus(370);
                    } else {
                        service.checkCopySpace();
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
}
