package app.remote;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.regex.Pattern;

/*
    Background service for maintaining connection to server
 */
public class ConnectionService extends Service implements MediaPlayer.OnCompletionListener,
        RemoteControlService.RemoteControlListener, FileSender.FileSenderCallback, FileWriter.FileWriterCallback,
        PlaybackTracker.MessageListener {

    private SharedPreferences prefs;
    private MediaItem currentItem;
    private int playerIndex;
    private List<MediaItem> items;
    private ServiceHelper serviceHelper;
    private int remoteApiLevel;
    private String deviceName;
    private MediaSessionCompat mediaSession;
    private PlaybackStateCompat.Builder playbackStateBuilder;
    private boolean activityBound;
    private boolean serverHasNotifAccess;
    private boolean playlistActive;
    private long lastDetailsTime;
    private boolean connected;
    private RemoteFile cachedItem;
    private RemoteFile[] cachedItems;
    private int fileOpCount;
    private boolean pendingFileListRefresh;
    private Queue<File> downloadQueue;
    private FileSender activeCopier;
    private boolean bluetoothOn;
    private boolean replaceExisting;
    private BroadcastReceiver actionReceiver;
    private BroadcastReceiver commandReceiver;
    private android.support.v4.app.z.c notificationBuilder;
    private BluetoothAdapter bluetoothAdapter;
    private ConnectThread connectThread;
    private Runnable pendingRunnable;
    private final IBinder binder = new LocalBinder();
    private final String clientId;
    private volatile boolean running;
    private int playState;
    private List<String> playlistNames;
    private final List<String> pendingFileNames;
    private boolean awaitingPlaylistLoad;

    class LocalBinder extends Binder {
        // Gives bound clients direct access to the service
        ConnectionService getService() {
            return ConnectionService.this;
        }
    }

    private static class IncomingHandler extends Handler {
        private final WeakReference<ConnectionService> serviceRef;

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
                                    service.updateTrackInfo(artist, title);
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
                                    String third = "";
                                    String[] fields = entries[index].split(Pattern.quote("<|fk3sd|>"));
                                    String first = fields[0];
                                    String second = fields[1];
                                    if (fields.length > 2) {
                                        third = fields[2];
                                    }
                                    service.items.add(new MediaItem(index, first, second, third, -1L));
                                }
                                if (service.awaitingPlaylistLoad) {
                                    service.awaitingPlaylistLoad = false;
                                    android.support.v4.a.c.a(service).a(new Intent("fk33.remote_action_playlist_loaded"));
                                } else {
                                    Intent intent = new Intent(service, PlaylistActivity.class);
                                    intent.addFlags(268435456);
                                    service.startActivity(intent);
                                }
                                break;
                            }
                            case "<|fk3fs|>":
                                android.support.v4.a.c.a(service)
                                        .a(new Intent("fk33.remote.action_playlist_convert_dialog"));
                                service.awaitingPlaylistLoad = true;
                                break;
                            case "<|fk3fr|>": {
                                String filesRead = chunk.substring(9);
                                android.support.v4.a.c broadcastManager = android.support.v4.a.c.a(service);
                                Intent intent = new Intent("fk33.remote.action_files_read_count");
                                intent.putExtra("no_of_files_read", filesRead);
                                broadcastManager.a(intent);
                                break;
                            }
                            case "<|fk3pf|>": {
                                int index = Integer.parseInt(chunk.substring(9));
                                if (service.currentItem != null && index == service.currentItem.getIndex()) {
                                    android.support.v4.a.c.a(service)
                                            .a(new Intent("fk33.remote.action_advance_playlist"));
                                    service.currentItem = new MediaItem();
                                }
                                break;
                            }
                            case "<|fk3cp|>":
                                android.support.v4.a.c.a(service).a(new Intent("fk33.remote.action_close_playlist"));
                                service.closePlaylist();
                                break;
                            case "<|fk3sl|>": {
                                int index = Integer.parseInt(chunk.substring(9));
                                if (service.currentItem != null && index == service.currentItem.getIndex()) {
                                    android.support.v4.a.c.a(service)
                                            .a(new Intent("fk33.remote.action_pause_playlist"));
                                    service.currentItem = new MediaItem();
                                }
                                break;
                            }
                            case "<|fk3pd|>":
                                android.support.v4.a.c.a(service)
                                        .a(new Intent("fk33.remote.action_pause_playlist_dont_advance"));
                                break;
                            case "<|fk3pp|>":
                                service.handlePlaylistPosition(Integer.parseInt(chunk.substring(9)));
                                break;
                            case "<|fk3nn|>":
                                switch (Integer.parseInt(chunk.substring(9))) {
                                    case 0:
                                        service.serverHasNotifAccess = false;
                                        if (service.activityBound) {
                                            android.support.v4.a.c.a(service)
                                                    .a(new Intent("fk33.remote.action_server_needs_notif_access"));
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
                                android.support.v4.a.c.a(service)
                                        .a(new Intent("fk33.remote.action_playlist_track_not_found"));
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
                                        android.support.v4.a.c.a(service)
                                                .a(new Intent("fk33.remote.action_empty_playlist"));
                                        break;
                                    case 70:
                                        android.support.v4.a.c.a(service)
                                                .a(new Intent("fk33.remote.action_activity_not_found"));
                                        break;
                                    case 140:
                                        service.showToast(fk33.remote.paid.R.string.track_added);
                                        break;
                                    case 150:
                                        android.support.v4.a.c.a(service)
                                                .a(new Intent("fk33.remote.action_notify_no_albums"));
                                        break;
                                    case 160:
                                        android.support.v4.a.c.a(service)
                                                .a(new Intent("fk33.remote.action_notify_no_artists"));
                                        break;
                                    case 180:
                                        android.support.v4.a.c.a(service)
                                                .a(new Intent("fk33.remote.action_switch_to_google_play"));
                                        break;
                                    case 200:
                                        service.showToast(fk33.remote.paid.R.string.cant_go_up_at_top_level);
                                        break;
                                    case 210:
                                        service.showToast(fk33.remote.paid.R.string.error_parent_null);
                                        break;
                                    case 240:
                                        android.support.v4.a.c.a(service)
                                                .a(new Intent("fk33.remote.action_create_dir_failed"));
                                        break;
                                    case 260:
                                        android.support.v4.a.c.a(service)
                                                .a(new Intent("fk33.remote.action_directory_created"));
                                        break;
                                    case 270:
                                        android.support.v4.a.c.a(service)
                                                .a(new Intent("fk33.remote.action_cant_enter_directory"));
                                        break;
                                    case 280:
                                        if (service.pendingFileListRefresh) {
                                            service.pendingFileListRefresh = false;
                                            service.refreshFileList();
                                        }
                                        break;
                                    case 300:
                                        android.support.v4.a.c.a(service)
                                                .a(new Intent("fk3.remote.action_hide_temp_dialog"));
                                        android.support.v4.a.c.a(service)
                                                .a(new Intent("fk33.remote.action_error_filesystem_access"));
                                        break;
                                    case 310:
                                        service.setCopyState(0);
                                        service.resetCopyState(false);
                                        break;
                                    case 330:
                                        service.resetTransferState(false);
                                        break;
                                    case 340:
                                        service.handleCopyWarning("");
                                        break;
                                    case 350:
                                        service.finishCopy();
                                        break;
                                    case 360:
                                        service.cancelTransfer();
                                        break;
                                    case 370:
                                        service.showToast(fk33.remote.paid.R.string.there_was_an_error);
                                        break;
                                    case 390: {
                                        Intent intent = new Intent("fk33.remote.action_not_enough_space_for_files_on_this_device");
                                        android.support.v4.a.c.a(service).a(intent);
                                        service.resetCopyState(false);
                                        break;
                                    }
                                    case 410: {
                                        Intent intent = new Intent("fk33.remote.action_file_get_op_aborted");
                                        android.support.v4.a.c.a(service).a(intent);
                                        service.resetCopyState(false);
                                        break;
                                    }
                                    case 430:
                                        android.support.v4.a.c.a(service)
                                                .a(new Intent("fk33.remote.action_starting_to_copy"));
                                        break;
                                    case 440: {
                                        Intent intent = new Intent("fk33.remote.action_file_transfer_aborted");
                                        android.support.v4.a.c.a(service).a(intent);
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
                                    service.dispatchDuration(intent);
                                    service.updateTrackInfo(artist, title);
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
                                android.support.v4.a.c broadcastManager = android.support.v4.a.c.a(service);
                                Intent intent = new Intent("fk33.remote.action_server_details");
                                intent.putExtra("key_remote_mac_address", details[0]);
                                intent.putExtra("key_remote_ip_address", details[1]);
                                intent.putExtra("key_remote_port_number", details[2]);
                                broadcastManager.a(intent);
                                break;
                            }
                            case "<|fk3wf|>":
                                service.handleRemoteStatus(Integer.parseInt(chunk.substring(9)));
                                break;
                            case "<|fk3ah|>": {
                                String[] albums = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                android.support.v4.a.c broadcastManager = android.support.v4.a.c.a(service);
                                Intent intent = new Intent("fk33.remote.action_albums_broadcast");
                                intent.putExtra("key_albums_array", albums);
                                broadcastManager.a(intent);
                                break;
                            }
                            case "<|fk3th|>": {
                                String[] tracks = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                android.support.v4.a.c broadcastManager = android.support.v4.a.c.a(service);
                                Intent intent = new Intent("fk33.remote.action_tracks_broadcast");
                                intent.putExtra("key_tracks_array", tracks);
                                broadcastManager.a(intent);
                                break;
                            }
                            case "<|fk3aj|>": {
                                String[] artists = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                android.support.v4.a.c broadcastManager = android.support.v4.a.c.a(service);
                                Intent intent = new Intent("fk33.remote.action_artists_broadcast");
                                intent.putExtra("key_artists_array", artists);
                                broadcastManager.a(intent);
                                break;
                            }
                            case "<|fk3dy|>": {
                                String[] albumInfo = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                android.support.v4.a.c broadcastManager = android.support.v4.a.c.a(service);
                                Intent intent = new Intent("fk33.remote.action_do_you_own_whole_album");
                                intent.putExtra("key_album_info_array", albumInfo);
                                broadcastManager.a(intent);
                                break;
                            }
                            case "<|fk3pg|>": {
                                String[] albumInfo = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                android.support.v4.a.c broadcastManager = android.support.v4.a.c.a(service);
                                Intent intent = new Intent("fk33.remote.action_notify_partial_google_album");
                                intent.putExtra("key_album_info_array", albumInfo);
                                broadcastManager.a(intent);
                                break;
                            }
                            case "<|fk3na|>": {
                                String[] trackInfo = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                android.support.v4.a.c broadcastManager = android.support.v4.a.c.a(service);
                                Intent intent = new Intent("fk33.remote.action_no_art_found_for_track");
                                intent.putExtra("key_track_info_array", trackInfo);
                                broadcastManager.a(intent);
                                break;
                            }
                            case "<|fk3ai|>": {
                                String[] trackInfo = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                android.support.v4.a.c broadcastManager = android.support.v4.a.c.a(service);
                                Intent intent = new Intent("fk33.remote.action_art_incoming_for");
                                intent.putExtra("key_track_info_array", trackInfo);
                                broadcastManager.a(intent);
                                break;
                            }
                            case "<|fk3ga|>": {
                                String[] trackInfo = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                android.support.v4.a.c broadcastManager = android.support.v4.a.c.a(service);
                                Intent intent = new Intent("fk33.remote.action_google_art_url");
                                intent.putExtra("key_track_info_array", trackInfo);
                                broadcastManager.a(intent);
                                break;
                            }
                            case "<|fk3go|>": {
                                String prefKey = chunk.substring(9);
                                service.prefs.edit().putBoolean(prefKey, true).apply();
                                break;
                            }
                            case "<|fk3ft|>":
                                service.fileOpCount = Integer.parseInt(chunk.substring(9));
                                break;
                            case "<|fk3dd|>":
                                android.support.v4.a.c.a(service)
                                        .a(new Intent("fk3.remote.action_hide_temp_dialog"));
                                service.showDirectoryListing(chunk.substring(9).split(Pattern.quote("<|fk3dl|>")));
                                break;
                            case "<|fk3sc|>":
                                service.handleServerMessage(chunk.substring(9));
                                break;
                            case "<|fk3cw|>":
                                service.handleCopyWarning(chunk.substring(9));
                                break;
                            case "<|fk3cx|>":
                                service.replaceExisting = true;
                                service.handleCopyWarning(chunk.substring(9));
                                break;
                            case "<|fk3cr|>":
                                service.handleCopyReply(chunk.substring(9));
                                break;
                            case "<|fk3ct|>":
                                service.handleCopyTarget(chunk.substring(9));
                                break;
                            case "<|fk3fu|>":
                                service.setIncomingFileSize(Long.parseLong(chunk.substring(9)));
                                break;
                            case "<|fk3pv|>": {
                                String[] progress = chunk.substring(9).split(Pattern.quote("<|fk3dl|>"));
                                Intent intent = new Intent("fk33.remote.action_file_copy_progress");
                                intent.putExtra("key_filename", progress[0]);
                                intent.putExtra("key_progress", Integer.valueOf(progress[1]));
                                intent.putExtra("key_multiple_copy_op", Boolean.valueOf(progress[2]));
                                android.support.v4.a.c.a(service).a(intent);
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
                    android.support.v4.a.c.a(service).a(intent);
                }
                if (message.what == 8) {
                    String[] trackInfo = (String[]) message.obj;
                    service.queueAlbumLookup(trackInfo, 1);
                }
                if (message.what == 10) {
                    ByteArrayInputStream stream = new ByteArrayInputStream((byte[]) message.obj);
                    ObjectInput input = null;
                    try {
                        input = new ObjectInputStream(stream);
                        service.cachedItem = (RemoteFile) input.readObject();
                    } catch (IOException | ClassNotFoundException e) {
                        // an unreadable object is ignored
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
                        input = new ObjectInputStream(stream);
                        service.cachedItems = (RemoteFile[]) input.readObject();
                        if (service.pendingFileListRefresh) {
                            service.pendingFileListRefresh = false;
                            service.showFileBrowser();
                        } else {
                            android.support.v4.a.c.a(service)
                                    .a(new Intent("fk33.remote.action_update_file_list"));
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
                    String blockId = org.apache.commons.a.a.a_2.b(Arrays.copyOfRange(data, 0, 16));
                    int payloadLength = ByteBuffer.wrap(Arrays.copyOfRange(data, 16, 20)).getInt();
                    int payloadEnd = payloadLength + 20;
                    byte[] payload = payloadLength > 0 ? Arrays.copyOfRange(data, 20, payloadEnd) : new byte[0];
                    String name = "";
                    if (data.length - payloadEnd > 0) {
                        byte[] nameBytes = Arrays.copyOfRange(data, payloadEnd, data.length);
                        name = new String(nameBytes);
                    }
                    service.handleFileBlock(blockId, name, payload);
                }
            }
        }
    }
}
