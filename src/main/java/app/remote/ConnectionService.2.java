package app.remote;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.ac;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectionService extends Service implements MediaPlayer.OnCompletionListener, RemoteControlService.RemoteControlListener, FileSender.FileSenderCallback, FileWriter.FileWriterCallback, PlaybackTracker.MessageListener{

    private static Handler mainHandler;
    private static Handler mainHandler2;
    private int currentMode;
    private String selectedPackage;
    private AudioManager audioManager;
    private int pendingCount;
    private List<MediaItem> items;
    private boolean artworkLoaded;
    private String[] fallbackPackages;
    private int currentPlayer;
    private String deviceName;
    private ArrayList<QueueEntry> entries;
    private MediaPlayer mediaPlayer;
    private MediaSessionManager.OnActiveSessionsChangedListener sessionsListener;
    private MediaController mediaController;
    private PlaybackTracker mediaCallback;
    private MediaSessionCompat mediaSession;
    private MediaSessionCompat.a_2 sessionCallback;
    private PlaybackStateCompat.a_2 playbackStateBuilder;
    private boolean busy2;
    private boolean listeningForSessions;
    private boolean debugLogging;
    private boolean autoStartPending;
    private NotificationListener notificationListener;
    private BroadcastReceiver stateReceiver;
    private BroadcastReceiver bluetoothReceiver;
    private BroadcastReceiver actionReceiver;
    private BroadcastReceiver commandReceiver;
    private android.support.v4.app.z.c notificationBuilder;
    private BluetoothAdapter bluetoothAdapter;
    private OutgoingConnectThread clientThread;
    private AcceptThread acceptThread;
    private CommunicationThread streamThread;
    private DataSenderThread connectThread;
    private boolean connected2;
    private volatile RemoteControlService remoteControl;
    private volatile boolean remoteBound;
    private Runnable pendingRunnable;
    private final IBinder binder = new LocalBinder();
    private final String serviceName;
    private final UUID serviceUuid;
    private volatile boolean running;
    private final List<BluetoothDevice> bondedDevices;
    private int errorCount;
    private List<String> playlistNames;
    private final List<String> playlistPaths;
    private final List<Long> playlistIds;
    private final AtomicBoolean busy;
    private volatile boolean active;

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
        connected2 = true;
    }

    public void stopListening(){
        if(acceptThread != null) acceptThread.cancel();
        connected2 = false;
    }

    public void connectDevice(int position){
        createServiceHandler();
        // Any earlier outgoing attempt is cancelled before it is replaced, so only one client
        // thread runs at a time.
        if(clientThread != null) clientThread.cancel();
        try{
            clientThread = new OutgoingConnectThread(bondedDevices.get(position));
            if(clientThread.isCreated()){
                clientThread.start();
            }
            else{
                clientThread = null;
            }
        }
        catch(IndexOutOfBoundsException e){
            android.support.v4.a.c.a(this).a(new Intent("fk33.remote.action_device_position_out_of_bounds").putExtra("key_device_position", position));
        }
    }

    public void createServiceHandler(){
        mainHandler2 = new IncomingHandler(this);
    }

    public void connectToPeer(boolean autoConnect, boolean androidDevice){
        // Only one sender thread may be alive. If one already runs, no new socket is opened and a
        // single byte 116 is sent on the existing link instead.
        if(!(connectThread != null && connectThread.isAlive())){
            Socket socket = null;
            BluetoothSocket bluetoothSocket = null;
            boolean connectionAvailable;
            if(autoConnect){
                socket = SocketSetup.getSocket();
                connectionAvailable = socket != null;
            }
            else {
                bluetoothSocket = SocketSetup.getBluetoothSocket();
                connectionAvailable = bluetoothSocket != null;
            }
            if(connectionAvailable){
                if(autoConnect) {
                    connectThread = new DataSenderThread(socket);
                }
                else{
                    connectThread = new DataSenderThread(bluetoothSocket);
                }
                if(connectThread.isConnected()){
                    connectThread.start();
                    // The mode byte is the first thing written once the sender thread starts.
                    sendByte((byte) currentMode);
                    if(autoConnect){
                        android.support.v4.a.c.a(this).a(new Intent("fk33.remote.action_send_server_details"));
                    }
                    if(androidDevice){
                        sendIntAndString(190, "<|fk3mc|>");
                    }
                }
                else{
                    // A sender that failed to connect is discarded, so the isAlive check above
                    // lets a later call retry.
                    connectThread = null;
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
        mediaSession.a(true);
    }

    void startSession(boolean androidDevice){
        running = true;
        // The session listener is released before the stream thread takes over playback reporting.
        releaseSessionListener();
        updateNotificationForState(3);
        if(androidDevice) {
            streamThread = new CommunicationThread(SocketSetup.getSocket());
        }
        else {
            streamThread = new CommunicationThread(SocketSetup.getBluetoothSocket());
        }
        // The receiver registration and the version and state messages below are sent only when
        // the stream socket connected. Otherwise the thread is dropped.
        if(streamThread.isConnected()){
            streamThread.start();
            registerPlaybackReceiver();
            sendIntOnSecondary(55, "<|fk3vi|>");
            sendIntOnSecondary(Build.VERSION.SDK_INT, "<|fk3av|>");
            sendStringOnSecondary(Build.VERSION.RELEASE, "<|fk3ar|>");
            if(androidDevice){
                android.support.v4.a.c.a(this).a(new Intent("fk33.remote.action_send_server_details"));
            }
            mediaSession.a(false);
            // If the chosen player needs a newer SDK than this device has, playback falls back to
            // player 59 and the peer is told. This needs entries to be loaded and currentPlayer to
            // be a valid index.
            if(entries != null && currentPlayer > -1 && Build.VERSION.SDK_INT < entries.get(currentPlayer).getMinSdkVersion()){
                setPlaybackApp(59);
                sendIntOnSecondary(59, "<|fk3pp|>");
            }
            if (Build.VERSION.SDK_INT >= 19) {
                // Whether this package has notification-listener access is reported as 1 or 0. The
                // check only runs on SDK 19 and above.
                if (!ac.a(this).contains(getPackageName())) {
                    sendIntOnSecondary(0, "<|fk3nn|>");
                } else {
                    sendIntOnSecondary(1, "<|fk3nn|>");
                }
            }
        } else {
            streamThread = null;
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
        if(streamThread != null){
            streamThread.close();
        }
    }

    private void showToast(int id){
        android.support.v4.a.c.a(this).a(new Intent("fk33.remote.action_show_toast").putExtra("key_string_id", id));
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        android.support.v4.a.c broadcastManager = android.support.v4.a.c.a(this);
        if (notificationListener != null) {
            // Unregistering a receiver that was never registered throws IllegalArgumentException.
            // It is ignored so the rest of the teardown still runs.
            try {
                broadcastManager.a(notificationListener);
            } catch (IllegalArgumentException ignored) {}
        }
        if(stateReceiver != null){
            try{
                broadcastManager.a(stateReceiver);
            } catch (IllegalArgumentException ignored) {}
        }
        if(actionReceiver != null){
            try{
                broadcastManager.a(actionReceiver);
            } catch (IllegalArgumentException ignored) {}
        }
        if(commandReceiver != null){
            try{
                broadcastManager.a(commandReceiver);
            } catch (IllegalArgumentException ignored) {}
        }
        if(clientThread != null) clientThread.cancel();
        if(acceptThread != null) acceptThread.cancel();
        if(streamThread != null) streamThread.close();
        if(connectThread != null) connectThread.close();
        // Pending callbacks are removed, including the delayed 100 ms stop posted by handleStop,
        // so nothing fires after destroy.
        if(mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
        if(mainHandler2 != null) mainHandler2.removeCallbacksAndMessages(null);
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
            mediaSession.a(false);
            mediaSession.a();
        }
        if(Build.VERSION.SDK_INT >= 19) disconnectSession();
    }

    private void handlePlay(){
        recordCommand((byte) 100);
        // Dispatch priority is: active session controller, then the bound remote-control service,
        // then the in-app or API player, then a broadcast media key.
        if (listeningForSessions) {
            if (mediaController != null) {
                if(Build.VERSION.SDK_INT >= 21) {
                    mediaController.getTransportControls().play();
                }
            }
        }
         else if (busy2) {
            if (remoteBound) {
                if(Build.VERSION.SDK_INT >= 19) {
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
        // In mode 37 without a session or remote route, a pause key is sent instead of stop. Mode
        // 0 also gets an extra pause after the stop.
        if(currentMode != 37) {
            sendMediaKey(this, KeyEvent.KEYCODE_MEDIA_STOP);
        }
        else{
            if(!listeningForSessions && !busy2) {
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
                        if(Build.VERSION.SDK_INT >= 21) {
                            mediaController.getTransportControls().pause();
                        }
                        // Mode 37 pauses first, then stops 100 ms later. The controller is checked
                        // again because it may be cleared before the runnable runs.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(mediaController != null) {
                                    if(Build.VERSION.SDK_INT >= 21) {
                                        mediaController.getTransportControls().stop();
                                    }
                                }
                            }
                        }, 100);
                        break;
                    case 39:
                        if(Build.VERSION.SDK_INT >= 21) {
                            mediaController.getTransportControls().pause();
                        }
                        break;
                    default:
                        if(Build.VERSION.SDK_INT >= 21) {
                            mediaController.getTransportControls().stop();
                        }
                        break;
                }
            }
        }
         else if (busy2 && remoteBound) {
            switch(currentMode){
                case 37:
                    if(Build.VERSION.SDK_INT >= 19) {
                        remoteControl.dispatchKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
                    }
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The remote binding is checked again when the delayed stop runs,
                            // since it may have been unbound during the 100 ms wait.
                            if(remoteBound) {
                                if(Build.VERSION.SDK_INT >= 19) {
                                    remoteControl.dispatchKey(KeyEvent.KEYCODE_MEDIA_STOP);
                                }
                            }
                        }
                    }, 100);
                    break;
                case 39:
                    if(Build.VERSION.SDK_INT >= 19) {
                        remoteControl.dispatchKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
                    }
                    break;
                default:
                    if(Build.VERSION.SDK_INT >= 19) {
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
                if(Build.VERSION.SDK_INT >= 21) {
                    mediaController.getTransportControls().pause();
                }
            }
            // Each route returns once handled, so only one target receives the pause.
            return;
        }
        if (busy2) {
            if (remoteBound) {
                if(Build.VERSION.SDK_INT >= 19) {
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
            if(Build.VERSION.SDK_INT >= 21) {
                mediaController.getTransportControls().skipToNext();
            }
            return;
        }
        if (busy2 && remoteBound) {
            if(Build.VERSION.SDK_INT >= 19) {
                remoteControl.dispatchKey(KeyEvent.KEYCODE_MEDIA_NEXT);
            }
            return;
        }
        sendMediaKey(this, KeyEvent.KEYCODE_MEDIA_NEXT);
    }
    private void handlePrevious(){
        if (listeningForSessions && mediaController != null) {
            if(Build.VERSION.SDK_INT >= 21) {
                mediaController.getTransportControls().skipToPrevious();
            }
            return;
        }
        if (busy2 && remoteBound) {
            if(Build.VERSION.SDK_INT >= 19) {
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
        if(listeningForSessions && mediaController !=null && Build.VERSION.SDK_INT >= 21) {
            // The controller receives a full down and up pair, as a hardware button would send.
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            mediaController.dispatchMediaButtonEvent(down);
            KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            mediaController.dispatchMediaButtonEvent(up);
            return;
        }
        if(busy2 && remoteBound){
            if(Build.VERSION.SDK_INT >= 19) {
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
            // In mode 30 the key depends on errorCount: 2 sends play, 3 sends pause, and any other
            // value sends nothing.
            if(errorCount == 2){
                sendMediaKey(this, KeyEvent.KEYCODE_MEDIA_PLAY);
            }
            else if(errorCount == 3){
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
                Uri uri2 = Uri.parse("content://com.google.android.music.MusicContent/playlists");
                String[] columns2 = {"_id", "playlist_name"};
                // A provider that is not installed makes query throw IllegalArgumentException.
                // That source is skipped.
                try {
                    c = getContentResolver().query(uri2, columns2, null, null, null);
                } catch(IllegalArgumentException ignored){}
                if (c != null) {
                    if(c.getCount() > 0) {
                        addPlaylistRows(c, uri2.toString());
                    }

                    c.close();

                }
                Uri uri3 = Uri.parse("content://com.maxmpz.audioplayer.data/playlists");
                String[] playlistColumns = {"_id", "name"};
                c = null;
                try {
                    c = getContentResolver().query(uri3, playlistColumns, null, null, null);
                } catch(IllegalArgumentException ignored){}
                if (c != null) {
                    if(c.getCount() > 0) {
                        addPlaylistRows(c, uri3.toString());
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
                    sendStringsOnSecondary(getTrackList(), "<|fk3pn|>");
                    
                }

            }
        }).start();
    }

    /**
     * Column 0 is the id and column 1 is the name. String.valueOf turns a null name into the text
     * "null".
     */
    private void addPlaylistRows(Cursor c2, String uri){
        if (c2.moveToFirst()) {
            while (!c2.isAfterLast()) {
                String playlistName = String.valueOf(c2.getString(1));
                playlistNames.add(playlistName);
                playlistPaths.add(uri);
                playlistIds.add(c2.getLong(0));
                c2.moveToNext();
            }
        }
    }

    private void loadPlaylist(int playlistNumber){

        // The selected index is remembered. It must be within the lists filled by loadPlaylists,
        // or get throws.
        pendingCount = playlistNumber;
        final String source = playlistPaths.get(pendingCount);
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
                                String artist = c.getString(0);
                                String title = c.getString(1);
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
                                item.setPath(path);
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
                    try {
                        BufferedReader playlistReader = new BufferedReader(new FileReader(playlistFile));
                        String line;
                        MediaMetadataRetriever mmdr = new MediaMetadataRetriever();
                        int itemCount = 0;
                        while ((line = playlistReader.readLine()) != null) {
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
                        playlistReader.close();
                    }
                    catch (IOException e) {
                        if (debugLogging) {
                            com.a.a.a_2.a(e);
                        }
                        showToast(fk33.remote.paid.R.string.error_reading_file);
                        sendIntOnSecondary(500, "<|fk3ec|>");
                        items.clear();
                    }
                    catch (IllegalArgumentException e){
                        if(debugLogging){
                            com.a.a.a_2.a(e);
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
                                if (streamThread != null) {
                                    streamThread.write(buffer.array());
                                    streamThread.write(data);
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

    /**
     * Returns this instance directly, so binding only works within the same process.
     */
    class LocalBinder extends Binder {
        ConnectionService getService() {
            return ConnectionService.this;
        }
    }
}
