package app.remote;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

import fk33.remote.paid.R;

public class ConnectionService extends Service implements
        MediaPlayer.OnCompletionListener, RemoteControlService.RemoteControlListener,
        FileSender.FileSenderCallback, FileWriter.FileWriterCallback, PlaybackTracker.MessageListener {

    private static Handler mainHandler;
    private static Handler mainHandler2;
    private SharedPreferences prefs;
    private TrackItem currentItem;
    private int currentIndex;
    private List<TrackItem> trackList;
    private volatile long lastActivityTime;
    private Bitmap albumArt;
    private String[] albumInfo;
    private org.apache.commons.b.a.a_2<Long> albumArtCache;
    private int retryCount;
    private long noDiscogsImagesUntil;
    private File cacheFile;
    private Uri artworkUri;
    private Uri destUri;
    private MediaController mediaController;
    private boolean playlistActive;
    private boolean debugLogging;
    private boolean autoStartPending;
    private long lastCacheCheck;
    private File[] cacheFiles;
    private RemoteFile cachedItem;
    private RemoteFile[] cachedItems;
    private List<Integer> pendingIndices;
    private boolean pendingFileListRefresh;
    private android.support.v4.e.a_2 imageCache;
    private Queue<File> downloadQueue;
    private List<RemoteFile> fileList;
    private FileSender activeCopier;
    private float bytesTotal;
    private float bytesCopied;
    private float copyProgress;
    private List<String> deferredNames;
    private FileWriter activeDownloader;
    private boolean clientReady;
    private boolean bluetoothOn;
    private int clientState;
    private BroadcastReceiver connectionReceiver;
    private BroadcastReceiver playbackReceiver;
    private BroadcastReceiver localReceiver;
    private android.support.v4.app.z.c notificationBuilder;
    private BluetoothAdapter bluetoothAdapter;
    private ConnectionHelper connectionHelper;
    private CommunicationThread connectThread;
    private Runnable pendingRunnable;
    private final IBinder binder = new LocalBinder();
    private final String tag;
    private volatile boolean running;
    private boolean ignoreTimeout;
    private final List<String> pendingMessages;
    private boolean initialized;
    private volatile int connectionState;
    private volatile boolean active;
    private final Object bitmapLock;
    private final Object infoLock;
    private final Object cacheLock;
    private final AtomicBoolean isNotifying;
    private final AtomicLong lastImageRequestTime;
    private final AtomicBoolean checking;
    private final AtomicInteger cacheCapacity;
    private final AtomicReference<String> currentCommand;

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
                if(connectThread != null) {
                    connectThread.write(combinedStream.toByteArray());
                    messageSent = true;
                }
            } catch (IOException writeException) {
            }
        }
        // If serialization fails, writing fails, or there is no connectThread, the UI is told
        // about the error and the copy is reset with error code 380.
        if(!messageSent) {
            android.support.v4.a.c.a(this).a(new Intent("fk33.remote.action_there_was_an_error"));
            resetCopyState(true);
        }
    }

    /**
     * Resets mode-0 copy state. With isError set, it first sends code 380. It always hides the
     * progress bar and closes any active downloader.
     */
    void resetCopyState(boolean isError) {
        clientReady = false;
        if(isError) sendErrorCode(380);
        Intent hideProgressIntent = new Intent("fk33.remote.action_hide_file_copy_progress_bar");
        android.support.v4.a.c.a(this).a(hideProgressIntent);
        artworkUri = null;
        deferredNames = null;
        cachedItem = null;
        cachedItems = null;
        fileList = null;
        imageCache = null;
        cacheFile = null;
        cacheFiles = null;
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
        clientReady = false;
        if(isError) sendErrorCode(310);
        Intent hideProgressIntent = new Intent("fk33.remote.action_hide_file_copy_progress_bar");
        android.support.v4.a.c.a(this).a(hideProgressIntent);
        pendingFileListRefresh = false;
        bytesTotal = 0;
        bytesCopied = 0;
        copyProgress = -1;
        artworkUri = null;
        destUri = null;
        downloadQueue = null;
        cacheFile = null;
        cacheFiles = null;
        cachedItem = null;
        cachedItems = null;
        if(activeCopier != null) {
            activeCopier.close();
            activeCopier = null;
        }
        deferredNames = null;
        pendingIndices = null;
    }

    private void resetCopyProgress() {
        bluetoothOn = false;
        fileList = null;
        cacheFile = null;
        cacheFiles = null;
        downloadQueue = null;
        bytesTotal = 0;
        bytesCopied = 0;
        copyProgress = -1;
        if(activeCopier != null) {
            activeCopier.close();
            activeCopier = null;
        }
    }

    void clearDownloadState() {
        bluetoothOn = false;
        if(activeDownloader != null) {
            activeDownloader.close();
            activeDownloader = null;
        }
        imageCache = null;
        cacheFile = null;
        cacheFiles = null;
    }

    /**
     * Modes other than 0 and 1 fall through the switch and cancel nothing.
     */
    void cancelCopyByMode() {
        switch(clientState) {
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
        android.support.v4.a.c.a(this).a(messageTooLargeIntent);
    }

    private void checkCopySpace() {
        downloadQueue = new LinkedList<>();
        bytesTotal = 0;
        bytesCopied = 0;
        // Each remote entry is matched to a local file by comparing its path with the file's
        // absolute path. Only the first match counts. Entries with no match add no bytes and are
        // not queued.
        for(RemoteFile remoteFile : fileList) {
            for(File downloadedFile : cacheFiles) {
                String remoteRelativePath = remoteFile.getPath();
                String downloadedFilePath = downloadedFile.getAbsolutePath();
                if(remoteRelativePath.equals(downloadedFilePath)) {
                    bytesTotal += (float)downloadedFile.length();
                    downloadQueue.add(downloadedFile);
                    break;
                }
            }
        }
        // The copy starts only when the total size of the matched files is below lastCacheCheck
        // plus 20,000. Otherwise 390 is reported and the copy state is cleared.
        if(bytesTotal < (lastCacheCheck + (long)20000)) {
            sendResponseCode(430);
            startFileCopy();
        } else {
            sendResponseCode(390);
            resetCopyProgress();
        }
    }

    void setCopyMode(int mode) {
        clientState = mode;
    }

    int getCopyMode() {
        return clientState;
    }

    @Override
    public Context getContext() {
        return this;
    }

    // Not needed by this service
    @Override
    public void onItemIdChanged(int id) {
    }

    // Not needed by this service
    @Override
    public void onSpeakerPhoneChanged(boolean speakerPhone) {
    }

    // Not needed by this service
    @Override
    public void onPlaybackOrderChanged(final int playbackOrder) {
    }

    private class ArtDownloadThread extends Thread {

        private final int str;

        ArtDownloadThread(int source) {
            str = source;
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
            if(str == 2) artworkUrl = artworkUrl.replace("http://", "https://");
            InputStream inputStream = null;
            HttpsURLConnection urlConnection = null;
            try {
                URL imageUrl = new URL(artworkUrl);
                urlConnection = (HttpsURLConnection)imageUrl.openConnection();
                urlConnection.setDoInput(true);
                if(str == 1) urlConnection.setRequestProperty("User-Agent",
                        "Phone to Tablet Remote/5.5 +https://remote-app.example/details");
                urlConnection.connect();
                // getResponseCode is called several times. After a 429 the connection has been
                // disconnected, so the later checks may reconnect or throw, and a throw lands in
                // the generic failure handler.
                if(urlConnection.getResponseCode() == 429) {
                    urlConnection.disconnect();
                    if (str == 1) {
                        startRateLimitWait(60000);
                        // After a 429 from source 1, source 1 images are blocked for one hour
                        // (3,600,000 ms). The cutoff is stored in prefs so it lasts across
                        // restarts.
                        noDiscogsImagesUntil = System.currentTimeMillis() + (long)(1000 * 60 * 60);
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putLong("pref_key_no_discogs_images_until", noDiscogsImagesUntil);
                        prefsEditor.apply();
                        if(debugLogging) {
                            com.a.a.a.k event = new com.a.a.a.k("Discogs image 429");
                            com.a.a.a.a_2.c().a(event);
                        }
                    }
                    showToast(R.string.discogs_download_failed_too_many_image_requests);
                }
                // A 404 from source 2 hands the same track info to the source 1 path. A 404 from
                // any other source simply reports that the download failed.
                if(urlConnection.getResponseCode() == 404) {
                    if(str == 2) {
                        Intent tryDiscogsIntent = new Intent("fk33.remote.action_google_404_try_discogs");
                        tryDiscogsIntent.putExtra("key_track_info_array", trackInfo);
                        android.support.v4.a.c.a(ConnectionService.this).a(tryDiscogsIntent);
                    } else {
                        android.support.v4.a.c.a(ConnectionService.this).a(new Intent("fk33.remote.action_image_download_failed"));
                    }
                }
                if(urlConnection.getResponseCode() == 200) {
                    inputStream = urlConnection.getInputStream();
                }
            } catch (Exception e) {
                android.support.v4.a.c.a(ConnectionService.this).a(new Intent("fk33.remote.action_image_download_failed"));
                android.support.v4.a.c.a(ConnectionService.this).a(new Intent("fk33.remote.action_clear_album_art"));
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
                android.support.v4.a.c.a(ConnectionService.this).a(cachedArtAvailableIntent);
                if (str == 1 && debugLogging) {
                    com.a.a.a.k event = new com.a.a.a.k("Got img from Discogs");
                    com.a.a.a.a_2.c().a(event);
                }
            }
            if(urlConnection != null) urlConnection.disconnect();
            // These always run, even after a failure, so the next image request is allowed and its
            // timing is measured from now.
            lastImageRequestTime.set(System.currentTimeMillis());
            checking.set(false);
        }
    }

    private class ConnectThread extends Thread {

        private final String[] currentTrackInfo;

        private volatile boolean cancelled;

        private boolean repeatedQuery;

        ConnectThread(String[] data) {
            currentTrackInfo = data;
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
            if(currentCommand.get().equals(encodedTitleArtist)) {
                repeatedQuery = true;
                currentCommand.set("");
            } else {
                currentCommand.set(encodedTitleArtist);
            }
            String resourceUrl;
            Connection.Response userAgentResponse = null;
            boolean closestMatch = false;
            try {
                resourceUrl = "https://api.discogs.com/database/search" +
                        "?type=release&q=" + encodedTitleArtist + "&key=YOUR_DISCOGS_KEY&secret=YOUR_DISCOGS_SECRET";
                userAgentResponse = Jsoup.a(resourceUrl)
                        .b("Phone to Tablet Remote/5.5 +https://remote-app.example/details")
                        .a(true)
                        .a(5000)
                        .b();
                if(cancelled) return;
                int currentRetryCount = Integer.parseInt(userAgentResponse.a("X-Discogs-Ratelimit"));
                // If the API reports fewer than 10 remaining requests, the search stops and a
                // toast is shown.
                if(currentRetryCount < 10) {
                    showToast(R.string.discogs_rate_limit_too_low);
                    return;
                }
                // The cache is resized only when the reported limit changes, which keeps
                // resizeCache calls to a minimum.
                if(currentRetryCount != retryCount) {
                    retryCount = currentRetryCount;
                    resizeCache(currentRetryCount);
                }
                synchronized(cacheLock) {
                    // Every request to the API records a timestamp. RateLimitWaitThread uses these
                    // timestamps to pace later queries.
                    albumArtCache.add(System.currentTimeMillis());
                }
                if(!handleDiscogsResponse(userAgentResponse, repeatedQuery)) {
                    String body = userAgentResponse.g();
                    com.google.a.g results = new com.google.a.o().a(body).l().b("results");
                    //noinspection ConstantConditions
                    if(results.a() == 0) {
                        Connection.Response retryResponse;
                        resourceUrl = "https://api.discogs.com/database/search" +
                                "?type=release&q=" + URLEncoder.encode(cleanTitle + " " + cleanAlbum) + "&key=YOUR_DISCOGS_KEY&secret=YOUR_DISCOGS_SECRET";
                        retryResponse = Jsoup.a(resourceUrl)
                                .b("Phone to Tablet Remote/5.5 +https://remote-app.example/details")
                                .a(true)
                                .a(5000)
                                .b();
                        if(cancelled) return;
                        currentRetryCount = Integer.parseInt(retryResponse.a("X-Discogs-Ratelimit"));
                        if(currentRetryCount < 10) {
                            showToast(R.string.discogs_rate_limit_too_low);
                            return;
                        }
                        if(currentRetryCount != retryCount) {
                            retryCount = currentRetryCount;
                            resizeCache(currentRetryCount);
                        }
                        synchronized(cacheLock) {
                            albumArtCache.add(System.currentTimeMillis());
                        }
                        String resubmitResponseBody = retryResponse.g();
                        results = new com.google.a.o().a(resubmitResponseBody).l().b("results");
                        //noinspection ConstantConditions
                        if(results.a() == 0) {
                            android.support.v4.a.c.a(ConnectionService.this).a(new Intent("fk33.remote.action_no_discogs_results"));
                            return;
                        }
                    }
                    int spaceCount = 10;
                    String filteredTitle = TextUtils2.cleanTitle(cleanTitle, 3);
                    filteredTitle = TextUtils2.cleanTitle(filteredTitle, 6);
                    String keyForDetermination = filteredTitle + " - " + TextUtils2.cleanTitle(cleanArtist, 3);
                    keyForDetermination = TextUtils2.cleanTitle(keyForDetermination, 7);
                    keyForDetermination = keyForDetermination.toLowerCase();
                    keyForDetermination = keyForDetermination.trim();
                    List<Integer> distanceList = new ArrayList<>();
                    List<String> possibleMatches = new ArrayList<>();
                    org.apache.commons.d.a.a_2 distanceAlgorithm = new org.apache.commons.d.a.a_2(8);
                    // At most the first 10 results are compared.
                    if(results.a() < spaceCount) {
                        spaceCount = results.a();
                    }
                    // Pick the search result whose "artist - title" is closest to the track
                    boolean exactMatch = false;
                    int selectedResult = 0;
                    for(int i=0; i<spaceCount; i++) {
                        // The result title is expected in the form "artist - title". A title
                        // without " - " throws an index exception here, which the outer catch
                        // turns into an error toast.
                        String[] delimitedTitle = results.a(i).l().a("title").c().split(" - ");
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
                        int distance = distanceAlgorithm.a(keyForComparison, keyForDetermination);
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
                                    int distance = distanceAlgorithm.a(possibleMatches.get(0), albumKey);
                                    if(!(distance > -1 && distance < 3)) {
                                        android.support.v4.a.c.a(ConnectionService.this).a(new Intent("fk33.remote.action_no_discogs_results"));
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
                    String strResourceUrl = results.a(selectedResult).l().a("resource_url").c();
                    resourceUrl = strResourceUrl + "?key=YOUR_DISCOGS_KEY&secret=YOUR_DISCOGS_SECRET";

                    Connection.Response resubmitResponse = Jsoup.a(resourceUrl)
                            .b("Phone to Tablet Remote/5.5 +https://remote-app.example/details")
                            .a(true)
                            .a(5000)
                            .b();

                    if(cancelled) return;
                    synchronized(cacheLock) {
                        albumArtCache.add(System.currentTimeMillis());
                    }
                    handleDiscogsResponse(resubmitResponse, repeatedQuery);
                    String resubmitResponseBody = resubmitResponse.g();
                    final com.google.a.g images = new com.google.a.o().a(resubmitResponseBody).l().b("images");
                    // Only the first image is used. Its URL is passed as element 3 of a copy of
                    // the track info, sent to mainHandler2 with message 8.
                    if(images != null) {
                        final String imageUrl = images.a(0).l().a("resource_url").c();
                        String[] newInfo = Arrays.copyOf(currentTrackInfo, 4);
                        newInfo[3] = imageUrl + "?key=YOUR_DISCOGS_KEY&secret=YOUR_DISCOGS_SECRET";
                        ConnectionService.mainHandler2.obtainMessage(8, newInfo).sendToTarget();
                    } else {
                        showToast(R.string.no_image_available_for_track);
                    }
                } else {
                    // When handleDiscogsResponse returns true, the query is stored for later. The
                    // "limit reached" broadcast is skipped for repeated queries so it is shown
                    // only once.
                    storePendingQuery(currentTrackInfo);
                    if(!repeatedQuery) {
                        android.support.v4.a.c.a(ConnectionService.this).a(new Intent("fk33.remote.action_discogs_query_failed_limit_reached"));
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

    private class PlaybackSyncTask implements Runnable {

        private volatile int expectedIndex = -1;
        private PlaybackSyncTask(int index) {
            expectedIndex = index;
        }

        @Override
        public void run() {
            boolean timeMismatchPresent = false;
            // This only checks the track this task was scheduled for. If a different track is
            // current, no mismatch is found and polling carries on.
            if(mediaController != null && currentItem.getTrackId() == expectedIndex) {
                if(currentItem.getPosition() > 0 && mediaController.getPlaybackState() != null) {
                    long localPosition = mediaController.getPlaybackState().getActiveQueueItemId();
                    long remotePosition = currentItem.getPosition();
                    if(remotePosition != localPosition) {
                        timeMismatchPresent = true;
                    }
                }
            }
            mainHandler.removeCallbacks(pendingRunnable);
            // The check reschedules itself every 200 ms while the service is running and active
            // and ignoreTimeout is set. On a mismatch it stops local playback, clears the flag and
            // notifies the player instead.
            if(running && active && ignoreTimeout) {
                if(!timeMismatchPresent) {
                    mainHandler.postDelayed(pendingRunnable, 200);
                } else {
                    mediaController.getTransportControls().stop();
                    ignoreTimeout = false;
                    notifyPlayer("<|fk3pf|>");
                }
            }
        }
    }

    private class RateLimitWaitThread extends Thread {

        private final long length;

        private final int reserve;

        RateLimitWaitThread(long waitDuration, int cacheReserve) {
            length = waitDuration;
            reserve = cacheReserve;
        }

        @Override
        public void run() {
            try {
                // A positive length is a plain wait. Zero or a negative length drains the request
                // window instead, keeping reserve slots free.
                if(length > 0) {
                    Thread.sleep(length);
                    isNotifying.set(false);
                    resumePendingQuery();
                } else {
                    // This is how many timestamps may stay in the window. For example, a capacity
                    // of 60 with a reserve of 5 means waiting until 55 or fewer remain. A negative
                    // result is raised to 0, which means waiting until the window is empty.
                    int cacheToClear = cacheCapacity.get() - reserve;
                    if(cacheToClear < 0) cacheToClear = 0;
                    // Wait until enough request timestamps are older than a minute
                    synchronized(cacheLock) {
                        // The cacheLock monitor is held through every one-second sleep here. Any
                        // other thread that tries to record a request timestamp blocks until
                        // enough entries have aged out.
                        while(albumArtCache.size() > cacheToClear) {
                            Thread.sleep(1000);
                            long oldestCacheEntryTime = albumArtCache.a(0);
                            // Only the oldest timestamp is checked, once a second. An entry is
                            // dropped only after it is more than 60 seconds old, so each removal
                            // takes at least one loop pass.
                            if((System.currentTimeMillis() - oldestCacheEntryTime) > 60000) {
                                albumArtCache.remove();
                            }
                        }
                    }
                    // This adds three more seconds after the window drains, before queries resume.
                    Thread.sleep(3000);
                    isNotifying.set(false);
                    resumePendingQuery();
                }
            } catch (InterruptedException sleepException) {
            }
        }
    }
}
