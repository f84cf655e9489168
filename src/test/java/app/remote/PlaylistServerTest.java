package app.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The playlist jobs on the server device; the test holds the client's end of a loopback socket
 * and speaks the wire format (4-byte big-endian length, then the payload).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistServerTest {

    private ServiceController<ConnectionService> controller;
    private ConnectionService service;
    private Peer client;

    @Before
    public void setUp() throws IOException {
        // The service is created and started first, and the binder is taken from that same
        // instance, so the session started below and the test talk to one service.
        controller = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        service = ((ConnectionService.LocalBinder) controller.get().onBind(new Intent())).getService();
        client = new Peer();
        service.startSession(true);
        // ROWS is static and outlives a test, so rows put by an earlier test would otherwise
        // answer this test's queries.
        Rows.ROWS.clear();
    }

    @After
    public void tearDown() throws IOException {
        client.socket.close();
        controller.destroy();
    }

    @Test
    public void internalPlayerPlaysRequestedTrackAndReportsItsEnd() throws Exception {
        loadMix();
        playInternally(1, "/music/b.mp3", 2000);
        // The main looper is run for the 2000 ms duration given to the shadow player, so the track
        // reaches its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("<|fk3ps|>2<|fk3mt|>", client.readTagged("<|fk3ps|>"));
        // The <|fk3ps|> frame with 2 comes first, then <|fk3pf|> with the index of the finished
        // track.
        assertEquals("<|fk3pf|>1<|fk3mt|>", client.readTagged("<|fk3pf|>"));
    }

    @Test
    public void trackThePlayerCannotTakeIsReportedAndTheNextOnePlays() throws Exception {
        loadMix();
        // An error no one catches on the player's thread would end the app on a device.
        List<Throwable> playerCrashes = new ArrayList<>();
        // The previous handler is kept and restored in finally, so later tests do not run with
        // this one.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // Only errors whose stack passes through MediaPlayer are collected.
            if (Arrays.stream(e.getStackTrace()).anyMatch(f -> f.getClassName().equals(MediaPlayer.class.getName()))) {
                playerCrashes.add(e);
            }
        });
        try {
            // Setting this source as the player's data source throws, so track 1 never starts.
            ShadowMediaPlayer.addException(DataSource.toDataSource("/music/b.mp3"), new IllegalStateException());
            client.writeFrame("<|fk3pr|>1<|fk3mt|>");
            assertEquals("<|fk3ec|>700<|fk3mt|>", client.readTagged("<|fk3ec|>"));
            // With two tracks, the track after the failed last one (1) is the first one (0).
            playInternally(0, "/music/a.mp3", 60000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Checked after the handler is restored, against everything caught while it was set.
        assertEquals(Collections.emptyList(), playerCrashes);
    }

    @Test
    public void mediaStorePlaylistIsListedAndLoaded() throws Exception {
        // Keys are the full URI strings the server queries. The members URI takes the id 7 from
        // the playlist row.
        Rows.ROWS.put("content://media/external/audio/playlists", new Object[][]{{7L, "Favourites"}});
        // Columns are artist, title, duration in ms and path. "Four" lasts 999 ms, under a second.
        Rows.ROWS.put("content://media/external/audio/playlists/7/members", new Object[][]{
                {"Gamma", "Three", 200000L, "/music/c.mp3"}, {"", "Four", 999L, "/music/d.mp3"},
                {null, "Five", 999L, "/music/e.mp3"}});
        // Registered under the authority "media", so the MediaStore URIs above reach Rows.
        Robolectric.buildContentProvider(Rows.class).create("media");

        client.writeCommand(111);
        assertEquals("<|fk3pn|>Favourites<|fk3dl|><|fk3mt|>", client.readTagged("<|fk3pn|>"));
        client.writeFrame("<|fk3pc|>0<|fk3mt|>");
        // A row without an artist (null) counts as an unknown artist, like an empty one.
        assertEquals("<|fk3pl|>Gamma<|fk3sd|>Three<|fk3dl|>Unknown artist<|fk3sd|>Four<|fk3dl|>Unknown artist<|fk3sd|>Five<|fk3dl|><|fk3mt|>",
                client.readTagged("<|fk3pl|>"));

        // For a player found by search, a track shorter than a second counts as played at once.
        client.writeFrame("<|fk3pp|>41<|fk3mt|>");
        // Track 1 is "Four" (999 ms), so its <|fk3pf|> arrives without running the looper.
        client.writeFrame("<|fk3pr|>1<|fk3mt|>");
        assertEquals("<|fk3pf|>1<|fk3mt|>", client.readTagged("<|fk3pf|>"));
    }

    @Test
    public void playlistFilesAreFoundByEndingAndLargeOnesReportProgress() throws Exception {
        client.writeCommand(111);
        // With no playlist at all, the reply is <|fk3np|> with 0.
        assertEquals("<|fk3np|>0<|fk3mt|>", client.readTagged("<|fk3np|>"));

        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            big.append("/music/").append(String.join("", Collections.nCopies(400, "x"))).append(i).append(".mp3\n");
        }
        Files.write(new File(music, "big.m3u8").toPath(), big.toString().getBytes(StandardCharsets.UTF_8));
        new File(music, "empty.m3u").createNewFile();
        // Only .m3u and .m3u8 files are listed, so notes.txt must not show up.
        new File(music, "notes.txt").createNewFile();
        client.writeCommand(111);
        // substring(9) drops the 9-character "<|fk3pn|>" tag. The order of the names is not fixed,
        // so they are compared as a set and indices are taken from the reply.
        List<String> names = Arrays.asList(client.readTagged("<|fk3pn|>").replace("<|fk3mt|>", "").substring(9).split(Pattern.quote("<|fk3dl|>")));
        assertEquals(new HashSet<>(Arrays.asList("big.m3u8", "empty.m3u")), new HashSet<>(names));

        client.writeFrame("<|fk3pc|>" + names.indexOf("empty.m3u") + "<|fk3mt|>");
        // An empty playlist file gets <|fk3mc|> with 60 instead of a list.
        assertEquals("<|fk3mc|>60<|fk3mt|>", client.readTagged("<|fk3mc|>"));
        client.writeFrame("<|fk3pc|>" + names.indexOf("big.m3u8") + "<|fk3mt|>");
        // The text is ASCII, so its length in characters equals the file size in bytes (4958).
        assertEquals("<|fk3fs|>" + big.length() + "<|fk3mt|>", client.readTagged("<|fk3fs|>"));
        assertEquals("<|fk3fr|>10<|fk3mt|>", client.readTagged("<|fk3fr|>"));
        String list = client.readTagged("<|fk3pl|>");
        // No metadata is registered for these paths. Splitting with limit -1 gives one piece more
        // than the number of matches.
        assertEquals(12, list.split(Pattern.quote("Unknown artist<|fk3sd|>Unknown title<|fk3dl|>"), -1).length - 1);
    }

    @Test
    public void extendedM3uLoadsItsTracksOnly() throws Exception {
        // The loaded list must hold the two tracks alone, without the header, info or blank lines.
        loadMix("#EXTM3U\n#EXTINF:180,Alpha - One\n/music/a.mp3\n\n#EXTINF:180,Beta - Two\n/music/b.mp3\n");
    }

    @Test
    public void powerampIsAskedForTracksItHasAndOthersComeBackNotFound() throws Exception {
        loadMix();
        // Poweramp's library holds "Two" by Beta.
        Rows.ROWS.put("content://com.maxmpz.audioplayer.data/files?lim=1&flt=Two+Beta", new Object[][]{{"Beta"}});
        Robolectric.buildContentProvider(Rows.class).create("com.maxmpz.audioplayer.data");
        // After 38, requests go to the player whose provider was just registered.
        client.writeFrame("<|fk3pp|>38<|fk3mt|>");

        client.writeFrame("<|fk3pr|>1<|fk3mt|>");
        Intent command = startedService(20);
        assertEquals("com.maxmpz.audioplayer", command.getPackage());
        assertEquals("Two Beta", command.getData().getQueryParameter("flt"));

        // No row exists for track 0's query, so the empty cursor makes the server answer <|fk3nf|>
        // with that index.
        client.writeFrame("<|fk3pr|>0<|fk3mt|>");
        assertEquals("<|fk3nf|>0<|fk3mt|>", client.readTagged("<|fk3nf|>"));
    }

    @Test
    public void powerampSearchKeepsAmpersandAndHashOfTheTrack() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Playlists");
        dir.mkdirs();
        Files.write(new File(dir, "soul.m3u").toPath(), "/music/s.mp3\n".getBytes(StandardCharsets.UTF_8));
        // '&' and '#' are both reserved in a URI query.
        track("/music/s.mp3", "Sam & Dave", "Hold On #1");
        client.writeCommand(111);
        assertEquals("<|fk3pn|>soul.m3u<|fk3dl|><|fk3mt|>", client.readTagged("<|fk3pn|>"));
        client.writeFrame("<|fk3pc|>0<|fk3mt|>");
        client.readTagged("<|fk3pl|>");
        // '#' must arrive as %23 and '&' as %26. Unencoded, '&' would start another parameter and
        // '#' a fragment, and this key would not match.
        Rows.ROWS.put("content://com.maxmpz.audioplayer.data/files?lim=1&flt=Hold+On+%231+Sam+%26+Dave", new Object[][]{{"Sam & Dave"}});
        Robolectric.buildContentProvider(Rows.class).create("com.maxmpz.audioplayer.data");
        client.writeFrame("<|fk3pp|>38<|fk3mt|>");

        client.writeFrame("<|fk3pr|>0<|fk3mt|>");
        assertEquals("Hold On #1 Sam & Dave", startedService(20).getData().getQueryParameter("flt"));
    }

    @Test
    public void sessionPlayerIsSearchedAndMissingSearchIsReported() throws Exception {
        loadMix();
        client.writeFrame("<|fk3pp|>41<|fk3mt|>");
        client.writeFrame("<|fk3pr|>1<|fk3mt|>");
        // The search starts after the frame is handled, so it is polled for instead of read at
        // once.
        Peer.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, search.getAction());
        assertEquals("com.jrtstudio.AnotherMusicPlayer", search.getPackage());
        // Here the query is artist then title, the reverse of the flt order.
        assertEquals("Beta Two", search.getStringExtra(SearchManager.QUERY));

        // No activity of that player takes the search: the client is told (70).
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.writeFrame("<|fk3pr|>0<|fk3mt|>");
        assertEquals("<|fk3mc|>70<|fk3mt|>", client.readTagged("<|fk3mc|>"));
    }

    @Test
    public void closingOrLeavingTheListStopsInternalPlayer() throws Exception {
        loadMix();
        playInternally(0, "/music/a.mp3", 60000);
        client.writeCommand(114);
        assertEquals("<|fk3ps|>2<|fk3mt|>", client.readTagged("<|fk3ps|>"));

        playInternally(0, "/music/a.mp3", 60000);
        // The receiver is registered before 115 is sent, so the broadcast cannot be missed.
        List<Intent> closed = Peer.record("fk33.remote.action_close_internal_player_dialog");
        client.writeCommand(115);
        // The server stops the player and ends the session.
        Peer.waitFor(() -> !closed.isEmpty());
        // read() returns -1 only once the server closes its end, so this loop ends only if the
        // session ends.
        while (client.socket.getInputStream().read() != -1) {
            // frames sent before the end
        }
    }

    @Test
    public void stopStopsInternalPlayerAndTheListWaitsOnItsRow() throws Exception {
        loadMix();
        playInternally(1, "/music/b.mp3", 60000);
        // The broadcast count before the stop, to compare with the count after it.
        int broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        client.writeCommand(103);
        assertEquals("<|fk3ps|>2<|fk3mt|>", client.readTagged("<|fk3ps|>"));
        assertEquals("<|fk3pd|>1<|fk3mt|>", client.readTagged("<|fk3pd|>"));
        // No media key goes to another player, and play starts the row again.
        assertEquals(broadcasts, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        playInternally(1, "/music/b.mp3", 60000);
    }

    @Test
    public void trackIsAppendedToChosenM3uOrNewOneInsidePlaylists() throws Exception {
        loadMix();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The frame carries the file name, then the track index. Index 1 adds b.mp3 as a third
        // line.
        client.writeFrame("<|fk3ap|>mix.m3u<|fk3dl|>1<|fk3dl|><|fk3mt|>");
        assertEquals("<|fk3mc|>140<|fk3mt|>", client.readTagged("<|fk3mc|>"));
        assertEquals(Arrays.asList("/music/a.mp3", "/music/b.mp3", "/music/b.mp3"),
                Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "Playlists/mix.m3u").toPath()));

        // A name with no ending gets .m3u8. Track 0 is a.mp3.
        client.writeFrame("<|fk3ap|>Road<|fk3dl|>0<|fk3dl|><|fk3mt|>");
        // The new file takes .m3u8, and the client gets the names again.
        assertEquals("<|fk3pu|>mix.m3u<|fk3dl|>Road.m3u8<|fk3dl|><|fk3mt|>", client.readTagged("<|fk3pu|>"));
        assertEquals("<|fk3mc|>140<|fk3mt|>", client.readTagged("<|fk3mc|>"));
        assertEquals(Arrays.asList("/music/a.mp3"),
                Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "Playlists/Road.m3u8").toPath()));

        // A name that leads out of the folder is refused: the file cannot be created (4).
        client.writeFrame("<|fk3ap|>../Out<|fk3dl|>0<|fk3dl|><|fk3mt|>");
        assertEquals("<|fk3wf|>4<|fk3mt|>", client.readTagged("<|fk3wf|>"));
        // Nothing may be created one level above Playlists either.
        assertEquals(false, new File(Environment.getExternalStorageDirectory(), "Out.m3u8").exists());

        // Without writable storage nothing is written (2).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        client.writeFrame("<|fk3ap|>mix.m3u<|fk3dl|>0<|fk3dl|><|fk3mt|>");
        assertEquals("<|fk3wf|>2<|fk3mt|>", client.readTagged("<|fk3wf|>"));
    }

    // The client asks for a track of the list while the internal player (59) is the playlist player.
    private void playInternally(int track, String path, int duration) throws Exception {
        // Duration in ms and no preparation delay, so the track is ready at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        // Recording starts before the frame is written, so the first state broadcast is caught.
        List<Intent> states = Peer.record("fk33.remote.action_playstate_changed");
        client.writeFrame("<|fk3pr|>" + track + "<|fk3mt|>");
        Peer.waitFor(() -> !states.isEmpty());
        assertEquals(3, states.get(0).getIntExtra("fk33.remote.playstate", -1));
    }

    private void loadMix() throws Exception {
        loadMix("/music/a.mp3\n/music/b.mp3\n");
    }

    // The client asks for the playlists (111), and for the first one (<|fk3pc|>): mix.m3u, with
    // the given lines, which name the tracks Alpha - One and Beta - Two.
    private void loadMix(String lines) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Playlists");
        dir.mkdirs();
        Files.write(new File(dir, "mix.m3u").toPath(), lines.getBytes(StandardCharsets.UTF_8));
        track("/music/a.mp3", "Alpha", "One");
        track("/music/b.mp3", "Beta", "Two");

        client.writeCommand(111);
        assertEquals("<|fk3pn|>mix.m3u<|fk3dl|><|fk3mt|>", client.readTagged("<|fk3pn|>"));
        client.writeFrame("<|fk3pc|>0<|fk3mt|>");
        assertEquals("<|fk3pl|>Alpha<|fk3sd|>One<|fk3dl|>Beta<|fk3sd|>Two<|fk3dl|><|fk3mt|>", client.readTagged("<|fk3pl|>"));
    }

    // The player's API command with this number, among the services the server started.
    private Intent startedService(int cmd) throws InterruptedException {
        // Exactly one command is required, so a repeated one keeps the wait from succeeding.
        Peer.waitFor(() -> startedServices(cmd).size() == 1);
        return startedServices(cmd).get(0);
    }

    private static List<Intent> startedServices(int cmd) {
        List<Intent> commands = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            // The default -1 keeps intents without a "cmd" extra from matching.
            if (intent.getIntExtra("cmd", -1) == cmd) {
                commands.add(intent);
            }
        }
        return commands;
    }

    /** A provider of another app (or MediaStore): each query gets the rows the test put for its URI. */
    public static class Rows extends ReadProvider {
        static final Map<String, Object[][]> ROWS = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Each row must have as many values as the columns the server asks for.
            MatrixCursor cursor = new MatrixCursor(columns);
            // An unknown URI yields an empty cursor, not null.
            for (Object[] row : ROWS.getOrDefault(uri.toString(), new Object[0][])) {
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    private static void track(String path, String artist, String title) {
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        // Every registered track lasts 180000 ms, that is three minutes.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");
    }
}
