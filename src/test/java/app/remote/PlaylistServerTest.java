package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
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
    private Socket peer;
    private DataInputStream fromServer;
    private DataOutputStream toServer;

    @Before
    public void setUp() throws IOException {
        controller = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        service = ((ConnectionService.LocalBinder) controller.get().onBind(new Intent())).getService();
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket local = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            peer = listener.accept();
            peer.setSoTimeout(5000);
            ConnectionHolder.setSocket(local);
        }
        fromServer = new DataInputStream(peer.getInputStream());
        toServer = new DataOutputStream(peer.getOutputStream());
        service.startSession(true);
    }

    @After
    public void tearDown() throws IOException {
        peer.close();
        controller.destroy();
    }

    @Test
    public void internalPlayerPlaysRequestedTrackAndReportsItsEnd() throws Exception {
        loadMix();
        playInternally(1, "/music/b.mp3", 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("<|fk3ps|>2<|fk3mt|>", readTagged("<|fk3ps|>"));
        assertEquals("<|fk3pf|>1<|fk3mt|>", readTagged("<|fk3pf|>"));
    }

    @Test
    public void playlistFilesAreFoundByEndingAndLargeOnesReportProgress() throws Exception {
        writeFrame(new byte[]{111});
        assertEquals("<|fk3np|>0<|fk3mt|>", readTagged("<|fk3np|>"));

        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            big.append("/music/").append(String.join("", Collections.nCopies(400, "x"))).append(i).append(".mp3\n");
        }
        Files.write(new File(music, "big.m3u8").toPath(), big.toString().getBytes(StandardCharsets.UTF_8));
        new File(music, "empty.m3u").createNewFile();
        new File(music, "notes.txt").createNewFile();
        writeFrame(new byte[]{111});
        List<String> names = Arrays.asList(readTagged("<|fk3pn|>").replace("<|fk3mt|>", "").substring(9).split(Pattern.quote("<|fk3dl|>")));
        assertEquals(new HashSet<>(Arrays.asList("big.m3u8", "empty.m3u")), new HashSet<>(names));

        writeText("<|fk3pc|>" + names.indexOf("empty.m3u"));
        assertEquals("<|fk3mc|>60<|fk3mt|>", readTagged("<|fk3mc|>"));
        writeText("<|fk3pc|>" + names.indexOf("big.m3u8"));
        assertEquals("<|fk3fs|>" + big.length() + "<|fk3mt|>", readTagged("<|fk3fs|>"));
        assertEquals("<|fk3fr|>10<|fk3mt|>", readTagged("<|fk3fr|>"));
        String list = readTagged("<|fk3pl|>");
        assertEquals(12, list.split(Pattern.quote("Unknown artist<|fk3sd|>Unknown title<|fk3dl|>"), -1).length - 1);
    }

    @Test
    public void powerampIsAskedForTracksItHasAndOthersComeBackNotFound() throws Exception {
        loadMix();
        Robolectric.buildContentProvider(PowerampLibrary.class).create("com.maxmpz.audioplayer.data");
        writeText("<|fk3pp|>38");

        writeText("<|fk3pr|>1");
        Intent command = startedService(20);
        assertEquals("com.maxmpz.audioplayer", command.getPackage());
        assertEquals("Two Beta", command.getData().getQueryParameter("flt"));

        writeText("<|fk3pr|>0");
        assertEquals("<|fk3nf|>0<|fk3mt|>", readTagged("<|fk3nf|>"));
    }

    @Test
    public void sessionPlayerIsSearchedAndMissingSearchIsReported() throws Exception {
        loadMix();
        writeText("<|fk3pp|>41");
        writeText("<|fk3pr|>1");
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Intent search = started[0];
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, search.getAction());
        assertEquals("com.jrtstudio.AnotherMusicPlayer", search.getPackage());
        assertEquals("Beta Two", search.getStringExtra(SearchManager.QUERY));

        // No activity of that player takes the search: the client is told (70).
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        writeText("<|fk3pr|>0");
        assertEquals("<|fk3mc|>70<|fk3mt|>", readTagged("<|fk3mc|>"));
    }

    @Test
    public void closingOrLeavingTheListStopsInternalPlayer() throws Exception {
        loadMix();
        playInternally(0, "/music/a.mp3", 60000);
        writeFrame(new byte[]{114});
        assertEquals("<|fk3ps|>2<|fk3mt|>", readTagged("<|fk3ps|>"));

        playInternally(0, "/music/a.mp3", 60000);
        List<Intent> closed = record("fk33.remote.action_close_internal_player_dialog");
        writeFrame(new byte[]{115});
        // The server stops the player and ends the session.
        await(() -> !closed.isEmpty());
        while (peer.getInputStream().read() != -1) {
            // frames sent before the end
        }
    }

    @Test
    public void trackIsAppendedToChosenM3u() throws Exception {
        loadMix();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        writeText("<|fk3ap|>mix.m3u<|fk3dl|>1<|fk3dl|>");
        assertEquals("<|fk3mc|>140<|fk3mt|>", readTagged("<|fk3mc|>"));
        assertEquals(Arrays.asList("/music/a.mp3", "/music/b.mp3", "/music/b.mp3"),
                Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "Playlists/mix.m3u").toPath()));
    }

    @Test
    public void newPlaylistIsCreatedInPlaylistsOnlyInsideIt() throws Exception {
        loadMix();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        writeText("<|fk3ap|>Road<|fk3dl|>0<|fk3dl|>");
        // The new file takes .m3u8, and the client gets the names again.
        assertEquals("<|fk3pu|>mix.m3u<|fk3dl|>Road.m3u8<|fk3dl|><|fk3mt|>", readTagged("<|fk3pu|>"));
        assertEquals("<|fk3mc|>140<|fk3mt|>", readTagged("<|fk3mc|>"));
        assertEquals(Arrays.asList("/music/a.mp3"),
                Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "Playlists/Road.m3u8").toPath()));

        // A name that leads out of the folder is refused: the file cannot be created (4).
        writeText("<|fk3ap|>../Out<|fk3dl|>0<|fk3dl|>");
        assertEquals("<|fk3wf|>4<|fk3mt|>", readTagged("<|fk3wf|>"));
        assertEquals(false, new File(Environment.getExternalStorageDirectory(), "Out.m3u8").exists());

        // Without writable storage nothing is written (2).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        writeText("<|fk3ap|>mix.m3u<|fk3dl|>0<|fk3dl|>");
        assertEquals("<|fk3wf|>2<|fk3mt|>", readTagged("<|fk3wf|>"));
    }

    // The client asks for a track of the list while the internal player (59) is the playlist player.
    private void playInternally(int track, String path, int duration) throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        List<Intent> states = record("fk33.remote.action_playstate_changed");
        writeText("<|fk3pr|>" + track);
        await(() -> !states.isEmpty());
        assertEquals(3, states.get(0).getIntExtra("fk33.remote.playstate", -1));
    }

    // The client asks for the playlists (111), and for the first one (<|fk3pc|>).
    private void loadMix() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Playlists");
        dir.mkdirs();
        Files.write(new File(dir, "mix.m3u").toPath(), "/music/a.mp3\n/music/b.mp3\n".getBytes(StandardCharsets.UTF_8));
        track("/music/a.mp3", "Alpha", "One");
        track("/music/b.mp3", "Beta", "Two");

        writeFrame(new byte[]{111});
        assertEquals("<|fk3pn|>mix.m3u<|fk3dl|><|fk3mt|>", readTagged("<|fk3pn|>"));
        writeText("<|fk3pc|>0");
        assertEquals("<|fk3pl|>Alpha<|fk3sd|>One<|fk3dl|>Beta<|fk3sd|>Two<|fk3dl|><|fk3mt|>", readTagged("<|fk3pl|>"));
    }

    // The local broadcasts of this action from now on.
    private List<Intent> record(String action) {
        List<Intent> intents = new ArrayList<>();
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        return intents;
    }

    // The player's API command with this number, among the services the server started.
    private Intent startedService(int cmd) throws InterruptedException {
        Intent[] command = new Intent[1];
        await(() -> (command[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && command[0].getIntExtra("cmd", -1) == cmd);
        return command[0];
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 100 && !met; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /** Poweramp's library as its provider answers a search: it holds "Two" by Beta. */
    public static class PowerampLibrary extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            if ("Two Beta".equals(uri.getQueryParameter("flt"))) {
                cursor.addRow(new Object[]{"Beta"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void track(String path, String artist, String title) {
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");
    }

    // The first frame with this tag; the frames before it (handshake, states) are passed over.
    // The main looper runs while waiting, as the server's handler and senders post to it.
    private String readTagged(String tag) throws Exception {
        String text = "";
        for (int i = 0; i < 100 && !text.startsWith(tag); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (fromServer.available() == 0) {
                Thread.sleep(50);
                continue;
            }
            byte[] payload = new byte[fromServer.readInt()];
            fromServer.readFully(payload);
            text = new String(payload, StandardCharsets.UTF_8);
        }
        return text;
    }

    private void writeText(String message) throws IOException {
        writeFrame((message + "<|fk3mt|>").getBytes(StandardCharsets.UTF_8));
    }

    // One write per frame: the server reads a message with a single read.
    private void writeFrame(byte[] payload) throws IOException {
        toServer.write(ByteBuffer.allocate(4 + payload.length).putInt(payload.length).put(payload).array());
        toServer.flush();
    }
}
