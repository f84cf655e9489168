package app.remote;
import android.app.SearchManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ConnectionService extends Service implements MediaPlayer.OnCompletionListener, RemoteControlService.RemoteControlListener,
        FileSender.FileSenderCallback, FileWriter.FileWriterCallback, PlaybackTracker.MessageListener {
    private static Handler mainHandler2;
    private int currentMode;
    private String[] storedValues;
    private SharedPreferences prefs;
    private String selectedPackage;
    private String lastTrackKey;
    private Bitmap albumArt;
    private byte[] albumArtBytes;
    private String[] albumInfo;
    private org.apache.commons.b.a.a_2<Long> albumArtCache;
    private ConnectThread discogsThread;
    private String[] fallbackPackages;
    private RateLimitWaitThread connectionThread;
    private long cacheTime;
    private long lastEventTime;
    private boolean playlistActive;
    private boolean reportingEnabled;
    private boolean enabled;
    private long lastCheckTime;
    private File[] cachedFiles;
    private RemoteFile cachedFile;
    private RemoteFile[] cachedFileArray;
    private int count;
    private BroadcastReceiver stateReceiver;
    private BroadcastReceiver bluetoothReceiver;
    private BroadcastReceiver commandReceiver;
    private android.support.v4.app.z.c builder;
    private BluetoothAdapter bluetoothAdapter;
    private DataSenderThread connectThread;
    private final IBinder binder = new LocalBinder();
    private final String tag;
    private volatile boolean running;
    private long timestamp;
    private byte currentByte;
    private final List<String> list;
    private final AtomicInteger commandCounter;
    private final Object bitmapLock;
    private final Object infoLock;
    private final Object cacheLock;
    private final AtomicBoolean isNotifying;
    private final AtomicLong lastTime;
    private final AtomicBoolean checking;
    private final AtomicInteger cacheInt;
    private long writeTime;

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
    private void checkAlbumTrackCount(final String artist, final String album, final long albID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String albumName = album;
                String albumArtist = artist;
                long albumID = albID;
                String albumIDString = String.valueOf(albumID);
                Uri uri_1 = Uri.parse("content://com.google.android.music.MusicContent/album");
                String[] projection_1 = new String[]{"StoreAlbumId", "SongCount", "album_id"};
                Cursor cursor = getContentResolver().query(uri_1, projection_1, null, null, null);
                String store_album_id = "";
                int number_of_songs_on_device = -1;

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Scans every row and keeps the last match. With no matching row, the
                        // store id stays empty and the device count stays -1.
                        if (cursor.getLong(2) == albumID) {
                            store_album_id = cursor.getString(0);
                            number_of_songs_on_device = cursor.getInt(1);
                        }
                    }
                    cursor.close();
                }
                boolean trackNumEqual;
                int number_of_songs_on_remote = 0;
                // An empty store id sends nothing back at all. Only a null id from the cursor
                // reports the failure code.
                if (store_album_id != null) {
                    if (!store_album_id.isEmpty()) {
                        String url = "https://play.google.com/store/music/album?id=" + store_album_id;
                        Document doc;
                        try {
                            doc = Jsoup.connect(url).timeout(3000).get();
                        } catch (IOException e) {
                            String[] error = {albumArtist, albumName, albumIDString};
                            sendStringArrayOnSecondary(error, "<|fk3dy|>");
                            return;
                        } catch (NullPointerException e) {
                            String[] error = {albumArtist, albumName, albumIDString};
                            sendStringArrayOnSecondary(error, "<|fk3dy|>");
                            return;
                        }
                        if (doc != null) {
                            // With no track-number element, last() returns null and
                            // numTracks.text() would throw NullPointerException, which the
                            // NumberFormatException catch below does not handle.
                            Element numTracks = doc.select("div.track-number").last();
                            try {
                                number_of_songs_on_remote = Integer.parseInt(numTracks.text());
                                // The album is playable when the device has at least as many songs
                                // as the store page lists. With a device count of -1, that is
                                // never the case.
                                if (number_of_songs_on_device < number_of_songs_on_remote) {
                                    trackNumEqual = false;
                                } else {
                                    trackNumEqual = true;
                                }

                                if (trackNumEqual == false) {
                                    String[] error = {albumArtist, albumName, albumIDString};
                                    sendStringArrayOnSecondary(error, "<|fk3pg|>");

                                } else {
                                    sendStringOnSecondary(albumIDString, "<|fk3go|>");

                                    playAlbumWithModeSwitch(albumArtist, albumName);
                                }
                            } catch (NumberFormatException e) {
                                String[] error = {albumArtist, albumName, albumIDString};
                                sendStringArrayOnSecondary(error, "<|fk3dy|>");
                            }
                        }
                    }
                } else {
                    String[] error = {albumArtist, albumName, albumIDString};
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
        intent.putExtra(MediaStore.EXTRA_MEDIA_PLAYLIST, commandCounter.get() + "fk33temp");
        intent.putExtra(SearchManager.QUERY, commandCounter.get() + "fk33temp");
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
            android.support.v4.a.c localBroadcastManager = android.support.v4.a.c.a(this);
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

            localBroadcastManager.a(intent);
        }
    }

    /** Looks up the album art on the device (internal, external, then Google Music) and sends the result to the remote */
    private void lookupLocalAlbumArt(final String[] info) {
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
                Uri uri_1 = null;
                String gmVar = "";
                String[] uriArray = new String[]{
                        MediaStore.Audio.Albums.INTERNAL_CONTENT_URI.toString(),
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.toString()
                };
                String[] projection_1 = new String[]{MediaStore.Audio.Albums._ID};
                String selectionPlaceholder = "artist=? AND album=?";
                String[] selectionArgs = {artist, album};
                Cursor cursor_0 = null;
                Cursor cursor_1 = null;

                //Check for internal album art
                try {
                    cursor_0 = getContentResolver().query(Uri.parse(uriArray[0]),
                            projection_1, selectionPlaceholder, selectionArgs, null);
                } catch (SQLiteException e) {
                }
                if (cursor_0 != null) {
                    if (cursor_0.getCount() > 0) {
                        cursor_0.moveToFirst(); //Not checking all matching entries
                        artLoc = 1;
                        albumID = cursor_0.getLong(0);
                    }
                    cursor_0.close();
                }
                //If not internal album art look for external
                if (artLoc == -1) {
                    try {
                        cursor_1 = getContentResolver().query(Uri.parse(uriArray[1]), projection_1,
                                selectionPlaceholder, selectionArgs, null);
                    } catch (SQLiteException e) {
                    }
                    if (cursor_1 != null) {
                        if (cursor_1.getCount() > 0) {
                            cursor_1.moveToFirst();
                            artLoc = 2;
                            albumID = cursor_1.getLong(0);
                        }
                        cursor_1.close();
                    }
                }

                //If not external album art look for Google Music art
                if (artLoc == -1) {

                    Uri uri = Uri.parse("content://com.google.android.music.MusicContent/album");
                    String[] projection = new String[]{"album_artist", "album_name", "album_art"};
                    Cursor cursor2 = null;
                    try {
                        cursor2 = getContentResolver().query(uri, projection, null, null, null);
                    } catch (Exception e) {
                    }
                    if (cursor2 != null) {
                        while (cursor2.moveToNext()) {
                            // Skip if albumArtist and album not found
                            if ((cursor2.getString(0).equals(artist))
                                    && (cursor2.getString(1).equals(album))) {
                                if (cursor2.getString(2) != null) {
                                    gmVar = cursor2.getString(2);
                                    artLoc = 3;
                                }
                            }
                        }
                        cursor2.close();
                    }
                }

                //Setting pass/fail response for sending to remote
                if (artLoc == -1) {
                    sendStringArrayOnSecondary(new String[]{artist, track, album}, "<|fk3na|>");
                } else {
                    switch (artLoc) {
                        case 1:
                            uri_1 = ContentUris.withAppendedId(
                                    Uri.parse("content://media/internal/audio/albumart"), albumID);
                            break;
                        case 2:
                            uri_1 = ContentUris.withAppendedId(
                                    Uri.parse("content://media/external/audio/albumart"), albumID);
                            break;
                    }

                    if (uri_1 == null && gmVar.isEmpty()) {
                        return;
                    }
                    if (artLoc == 1 || artLoc == 2) {
                        try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri_1);
                            // Anything larger than 350 pixels on either side is scaled to exactly
                            // 350x350, which ignores the aspect ratio.
                            if (bitmap.getHeight() > 350 || bitmap.getWidth() > 350) {
                                bitmap = Bitmap.createScaledBitmap(bitmap, 350, 350, true);
                            }
                            sendArtwork(info, bitmap);

                        } catch (Exception e) {
                            sendStringArrayOnSecondary(new String[]{artist, track, album}, "<|fk3na|>");
                        }
                    }
                    if (artLoc == 3) {
                        // Sends the provider's art value to the remote instead of a bitmap.
                        sendStringArrayOnSecondary(new String[]{info[0], info[1], info[2], gmVar}, "<|fk3ga|>");
                    }
                }
            }
        }).start();
    }

    /** Receives and handles queries for the album art */
    void queueAlbumLookup(final String[] info, final int connectType) {
        synchronized (infoLock) {
            albumInfo = Arrays.copyOf(info, info.length);
        }
        // While a delayed lookup is pending, new requests only replace albumInfo, so the delayed
        // thread picks up the latest track info.
        if (checking.get()) {
            return;
        }
        // Requests more than 1000 ms after lastTime start immediately. Otherwise the lookup is
        // delayed by 1000 ms and checking stays set until something else clears it.
        if ((System.currentTimeMillis() - lastTime.get()) > 1000) {
            new ArtDownloadThread(connectType).start();

        } else {
            mainHandler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new ArtDownloadThread(connectType).start();
                }
            }, 1000);
            checking.set(true);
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
        if (!isNotifying.get()) {
            // Only one Discogs search runs at a time. A running one is cancelled before the new
            // thread replaces it.
            if (discogsThread != null && discogsThread.isAlive()) {
                discogsThread.cancelSearch();
            }
            discogsThread = new ConnectThread(info);
            discogsThread.start();
        } else {
            storePendingQuery(info);
            android.support.v4.a.c.a(this).a(new Intent("fk33.remote.action_discogs_query_failed_limit_reached"));
        }
    }

    /** Stores the information about which song to search for, for later retrieval */
    private void storePendingQuery(final String[] info) {
        final String[] nPackages = Arrays.copyOf(info, info.length);
        mainHandler2.post(new Runnable() {
            @Override
            public void run() {
                fallbackPackages = nPackages;
            }
        });
    }

    /** Starts the stored query if no Discogs query is running */
    private void resumePendingQuery() {
        mainHandler2.post(new Runnable() {
            @Override
            public void run() {
                if (fallbackPackages == null) {
                    return;
                }
                // Runs on the main handler, like storePendingQuery, so fallbackPackages is only
                // read and written on that thread. The stored query waits if a Discogs thread is
                // still alive.
                boolean integrity = discogsThread != null && discogsThread.isAlive();
                if (!integrity) {
                    String[] newInfo = Arrays.copyOf((fallbackPackages), (fallbackPackages.length));
                    fallbackPackages = null;
                    discogsThread = new ConnectThread(newInfo);
                    discogsThread.start();
                }
            }
        });
    }

    /** Creates thread to wait for the end of rate limitation by Discogs */
    private void startRateLimitWait(long timeUntil) {
        isNotifying.set(true);
        // Any earlier wait thread is interrupted and replaced, so only the newest deadline
        // applies.
        if (connectionThread == null) {
            connectionThread = new RateLimitWaitThread(timeUntil, 0);
            connectionThread.start();

        } else {
            if (connectionThread.isAlive()) {
                connectionThread.interrupt();
            }
            connectionThread = new RateLimitWaitThread(timeUntil, 0);
            connectionThread.start();
        }
    }

    /** Returns true if the query has to wait for the rate limit, or the rate limit headers could not be read */
    private boolean handleDiscogsResponse(Connection.Response response, boolean waitingMode) {
        // HTTP 429 always forces a 20000 ms wait and sets isNotifying, so later startDiscogsQuery
        // calls are stored instead of sent.
        if (response.statusCode() == 429) { // Too many requests
            showToast(fk33.remote.paid.R.string.waiting_too_many_requests_made);
            startRateLimitWait(20000);
            if (reportingEnabled) {
                com.a.a.a.k exception = new com.a.a.a.k("Discogs request 429");
                com.a.a.a.a_2.c().a(exception);
            }
            return true;

        } else {
            int requestsRemaining;
            int maxRateLimitLevel;
            try {
                String reqRemain = response.header("X-Discogs-Ratelimit-Remaining");
                String reqLevel = response.header("X-Discogs-Ratelimit");
                requestsRemaining = Integer.parseInt(reqRemain);
                // The threshold is the server's total allowance minus cacheInt, which resizeCache
                // sets to three quarters of its argument. For example, a limit of 60 and cacheInt
                // 45 give a threshold of 15.
                maxRateLimitLevel = Integer.parseInt(reqLevel) - cacheInt.get();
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
                    isNotifying.set(true);
                    connectionThread = new RateLimitWaitThread(0, requestsUntilReset);
                    connectionThread.start();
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
    private void resizeCache(int newSize) {
        // Keeps three quarters of newSize, rounded in favour of the kept part. For example, 10
        // gives 10 - 2 = 8. The result also feeds the rate-limit threshold in
        // handleDiscogsResponse.
        int newCacheSize = newSize - (int) ((float) newSize / 4f);
        cacheInt.set(newCacheSize);

        synchronized (cacheLock) {
            if (albumArtCache == null) {
                albumArtCache = new org.apache.commons.b.a.a_2<>(cacheInt.get());
            } else {
                // When shrinking, only the last cacheInt entries are copied, assuming newer
                // entries sit at the end.
                if (albumArtCache.size() > (cacheInt.get())) {
                    org.apache.commons.b.a.a_2<Long> temp = new org.apache.commons.b.a.a_2<>(cacheInt.get());
                    for (int i = (albumArtCache.size() - cacheInt.get()); i < albumArtCache.size(); i++) {
                        temp.add(albumArtCache.a(i));
                    }
                    albumArtCache = temp;
                }
                // This also runs right after the trim above, so the cache is always rebuilt with
                // the new capacity even when nothing had to be dropped.
                if (albumArtCache.size() <= (cacheInt.get())) {
                    org.apache.commons.b.a.a_2<Long> temp = new org.apache.commons.b.a.a_2<>(cacheInt.get());
                    for (int i = 0; i < albumArtCache.size(); i++) {
                        temp.add(albumArtCache.a(i));
                    }
                    albumArtCache = temp;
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
                int i = activeNetwork.getType();
                // Type 1 is ConnectivityManager.TYPE_WIFI and 9 is TYPE_ETHERNET. Every other type
                // needs the mobile-data preference.
                if (allowMobile == true || i == 1 || i == 9) {
                    allowed = true;
                }
            }
        }
        return allowed;
    }

    /** Returns the time until which Discogs queries are held back */
    private long getRateLimitUntil() {
        return cacheTime;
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
        if (currCacheSize < writeTime && spaceAvailable < 10000) {
            if (spaceAvailable < 1000) {
                writeTime = currCacheSize;
            } else {
                writeTime = currCacheSize + (long) (float) (spaceAvailable / 2L);
            }
        }
        // Usable space keeps a 10000 byte margin below the free space. A cap under 75000000 bytes
        // is raised to 75000000 when that much is usable, otherwise only up to the usable space,
        // so the cap never drops here.
        long availableSpace = spaceAvailable - 10000;
        if (writeTime < 75000000) {
            if (availableSpace > 75000000) {
                writeTime = 75000000;
            } else {
                if (availableSpace > writeTime) {
                    writeTime = availableSpace;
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
        while (getCacheSize() >= (writeTime - size)) {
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
                String cleanAlbum = TextUtils2.cleanTitle(System.currentTimeMillis() + " " + info[0] + " " + info[2], 2);
                File file = new File(getExternalCacheDir(), cleanAlbum);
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
            final List<String> nNames = new ArrayList<>();
            for(File file : files) {
                nNames.add(file.getAbsolutePath());
            }
            // Paths are sorted as strings. Since file names begin with a timestamp, the first
            // entries are the oldest files, and up to 10 of them are deleted per call.
            Collections.sort(nNames);
            int maxDeleteNum = 10;
            if (nNames.size() < 10) {
                maxDeleteNum = nNames.size();
            }
            for (int i = 0; i < maxDeleteNum; i++) {
                File file = new File(nNames.get(i));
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
            if (Build.VERSION.SDK_INT >= 26) {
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
        mainHandler2.post(new Runnable() {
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
}
