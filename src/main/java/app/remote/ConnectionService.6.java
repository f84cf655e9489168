package app.remote;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class ConnectionService extends Service implements MediaPlayer.OnCompletionListener, RemoteControlService.RemoteControlListener, FileSender.FileSenderCallback,
        FileWriter.FileWriterCallback, PlaybackTracker.MessageListener {

    private static Handler mainHandler;

    private int currentMode;

    private String selectedPackage;

    private File cacheFile;

    private Uri artworkUri, destUri;

    private long lastUpdateTime;

    private ArrayList<QueueEntry> entries;

    private long lastSeekTime;

    private boolean sentFromMainActivity;

    private BroadcastReceiver commandReceiver;

    private BroadcastReceiver actionReceiver;

    private android.support.v4.app.z.c notificationBuilder;

    private BluetoothAdapter bluetoothAdapter;

    private SecondaryWriter streamThread;

    private DataSenderThread connectThread;

    private boolean autoStartPending;

    private final IBinder binder = new LocalBinder();

    private final String deviceName;

    private volatile boolean running;

    private final AtomicLong byteCounter;

    private final List<String> names;

    private final AtomicInteger commandCounter;

    private final AtomicReference<String> currentTag;

    private final AtomicBoolean active2;

    private class PlaybackSyncTask implements Runnable {

        private volatile int expectedIndex = -1;

        private PlaybackSyncTask(int index) {
            expectedIndex = index;
        }

        @Override
        public void run() {
            // True once the player has moved away from the expected queue item
            boolean skip1 = mediaController != null && currentItem.getTrackId() == expectedIndex && currentItem.getPosition() > 0 && mediaController.getPlaybackState() != null && currentItem
                    .getPosition() != mediaController.getPlaybackState().getActiveQueueItemId();
            // Any pending check is cancelled first so at most one copy of this task stays queued.
            mainHandler.removeCallbacks(pendingRunnable);
            if (running && active && ignoreTimeout) {
                // Keeps polling every 200 ms while running, active and ignoreTimeout all hold;
                // once the player moves off the expected item, playback is stopped, polling ends
                // and the peer is notified.
                if (!skip1) mainHandler.postDelayed(pendingRunnable, 200L);
                else {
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

    private void broadcastPlaylistWriteFailure(final int result) {
        Intent intent = new Intent("fk33.remote.action_show_playlist_write_failed_dialog");
        intent.putExtra("key_pl_write_fail_reason", result);
        android.support.v4.a.c.a(this).a(intent);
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
                        dataList.add(albumEntry.getAlbum() + "<|fk3sd|>" + albumEntry.getArtist() + "<|fk3sd|>" + String.valueOf(albumEntry.getAlbumId()) + "<|fk3sd|>" + String.valueOf(albumEntry.getSource()));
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
                        // if streamThread is gone by then the message is dropped.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (streamThread != null) {
                                    streamThread.write(byteBuffer.array());
                                    streamThread.write(data);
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
                        // Each record is the entry's name, title and priority joined by the field
                        // separator, in that order.
                        dataList.add(appEntry.getName() + "<|fk3sd|>" + appEntry.getTitle() + "<|fk3sd|>" + String.valueOf(appEntry.getPriority()));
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
                                if (streamThread != null) {
                                    streamThread.write(byteBuffer.array());
                                    streamThread.write(data);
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
                String title = null;
                String selection = "is_ringtone=? AND is_alarm=? AND is_notification=? AND is_music=? AND album !=?";
                String[] selectionArgs = new String[]{"0", "0", "0", "1", "ui"};
                String[] projection = new String[]{MediaStore.Audio.Media.ARTIST};
                Uri uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            title = cursor.getString(0);
                            if (title == null || title.isEmpty()) {
                                cursor.moveToNext();
                                continue;
                            }
                            // Artists dedupe by lowercase name but the first-seen original
                            // spelling is sent, tagged with its source number.
                            title = title.toLowerCase();
                            if (!entriesMap.containsKey(title))
                                entriesMap.put(title, cursor.getString(0) + "<|fk3sd|>1");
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
                            title = cursor.getString(0);
                            if (title == null || title.isEmpty()) {
                                cursor.moveToNext();
                                continue;
                            }
                            title = title.toLowerCase();
                            if (!entriesMap.containsKey(title))
                                entriesMap.put(title, cursor.getString(0) + "<|fk3sd|>2");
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
                            title = cursor.getString(0);
                            if (title == null || title.isEmpty()) {
                                cursor.moveToNext();
                                continue;
                            }
                            title = title.toLowerCase();
                            if (!entriesMap.containsKey(title))
                                entriesMap.put(title, cursor.getString(0) + "<|fk3sd|>3");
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
                                if (streamThread != null) {
                                    streamThread.write(byteBuffer.array());
                                    streamThread.write(data);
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
        String[] plName = new String[]{commandCounter.get() + "fk33temp"};
        try {
            getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists.NAME + "=?", plName);
        } catch (UnsupportedOperationException ignored) {
        }
        lastSeekTime = -1L;
        commandCounter.set(0);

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
                selectionArgs = new String[]{commandCounter.get() + "fk33temp"};
                cursor = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                if (cursor != null) {
                    // An existing playlist with the current name has its members removed first and
                    // then its row, so the new playlist never inherits old tracks.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        lastSeekTime = cursor.getLong(0);
                        Uri plUri = MediaStore.Audio.Playlists.Members.getContentUri("external", lastSeekTime);
                        String whereClause = MediaStore.Audio.Playlists.Members.PLAYLIST_ID + "=?";
                        selectionArgs = new String[]{String.valueOf(lastSeekTime)};
                        getContentResolver().delete(plUri, whereClause, selectionArgs);
                        whereClause = MediaStore.Audio.Playlists.NAME + "=?";
                        selectionArgs = new String[]{commandCounter.get() + "fk33temp"};
                        getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, whereClause, selectionArgs);
                    }
                    cursor.close();
                }
                // The counter is bumped before insert so each run uses a fresh playlist name, e.g.
                // counter 4 deletes "4fk33temp" above and creates "5fk33temp" here.
                commandCounter.incrementAndGet();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Playlists.NAME, commandCounter.get() + "fk33temp");
                Uri uri = getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    projection = new String[]{MediaStore.Audio.Playlists._ID};
                    cursor = getContentResolver().query(uri, projection, null, null, null);
                    if (cursor != null) {
                        // lastSeekTime holds the temp playlist's row id, not a time; if the insert
                        // or this query fails it keeps the id of the playlist deleted above, or -1
                        // after deleteTempPlaylist.
                        if (cursor.moveToFirst()) lastSeekTime = cursor.getLong(0);
                        cursor.close();
                    }
                }
                Uri plUri = MediaStore.Audio.Playlists.Members.getContentUri("external", lastSeekTime);
                List<ContentValues> tracks = new ArrayList<>();
                List<String> appTags = new ArrayList<>();
                String tableName = null;
                projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.TITLE};
                selection = MediaStore.Audio.Media.ALBUM_ID + "=?";
                selectionArgs = new String[]{String.valueOf(albumID)};
                switch (source) {
                    case 1:
                        tableName = MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString();
                        break;
                    case 2:
                        tableName = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
                        break;
                }
                final String sortOrder = MediaStore.Audio.AudioColumns.TRACK + " ASC";
                Uri tracksUri;
                if (tableName != null) {
                    tracksUri = Uri.parse(tableName);
                    cursor = getContentResolver().query(tracksUri, projection, selection, selectionArgs, sortOrder);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            final long id = cursor.getLong(0);
                            final long position = cursor.getLong(1);
                            ContentValues trackValue = new ContentValues();
                            trackValue.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id);
                            // Uses the album's track number as play order; the query sorts by
                            // TRACK ascending so inserts arrive in the same order.
                            trackValue.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, position);
                            tracks.add(trackValue);
                            appTags.add(cursor.getString(2));
                        }
                        cursor.close();
                    }
                }
                // An unknown source (such as 3) leaves tableName null, so no tracks are read and
                // the method returns here with an empty temp playlist already created.
                if (tracks.isEmpty()) return;
                getContentResolver().bulkInsert(plUri, tracks.toArray(new ContentValues[tracks.size()]));
                // Safe to index 0 because the empty case returned above; tracks and appTags are
                // filled in the same loop, so they always have the same length and order.
                final String firstName = appTags.get(0);
                // active2 is true only while this retry loop runs, from the bulk insert until the
                // loop ends; it stays unset when no tracks were found because of the early return
                // above.
                active2.set(true);
                // Retries starting the playlist up to 10 times, 2 seconds apart
                for (int i = 0; i < 10; i++) {
                    playPlaylistSearch();
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException ignored) {
                    }
                    // A recent update stamp in byteCounter (under 2 s old) is taken as proof
                    // playback started, so the retry loop stops; otherwise it stops once the
                    // reported tag matches the album's first track title, clearing the tag so a
                    // later album does not match a stale value.
                    if (System.currentTimeMillis() - byteCounter.get() < 2000L) break;
                    else if (currentTag.get() != null && currentTag.get().equals(firstName)) {
                        currentTag.set("");
                        break;
                    }
                }
                active2.set(false);
            }
        }).start();
    }

    private void playAlbumWithModeSwitch(String album, String artist) {
        // When not in mode 13 the peer is told and the app switch is posted to the main thread, so
        // the intent below is started before that switch runs.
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
        intent.setPackage(selectedPackage);
        // Here a missing handler is caught at launch rather than checked beforehand; both ways
        // report code 70.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            sendIntOnSecondary(70, "<|fk3mc|>");
        }
    }
}
