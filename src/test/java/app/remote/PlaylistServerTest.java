package app.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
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
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
    public void m3uFileIsListedAndLoaded() throws Exception {
        loadMix();
    }

    @Test
    public void internalPlayerPlaysRequestedTrackAndReportsItsEnd() throws Exception {
        loadMix();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/b.mp3"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<String> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getAction() + " " + intent.getIntExtra("fk33.remote.playstate", -1));
            }
        }, new IntentFilter("fk33.remote.action_playstate_changed"));

        writeFrame("<|fk3pr|>1<|fk3mt|>".getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 50 && states.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[fk33.remote.action_playstate_changed 3]", states.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("<|fk3ps|>2<|fk3mt|>", readTagged("<|fk3ps|>"));
        assertEquals("<|fk3pf|>1<|fk3mt|>", readTagged("<|fk3pf|>"));
    }

    @Test
    public void trackIsAppendedToChosenM3u() throws Exception {
        loadMix();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        writeFrame("<|fk3ap|>mix.m3u<|fk3dl|>1<|fk3dl|><|fk3mt|>".getBytes(StandardCharsets.UTF_8));
        assertEquals("<|fk3mc|>140<|fk3mt|>", readTagged("<|fk3mc|>"));
        assertEquals(Arrays.asList("/music/a.mp3", "/music/b.mp3", "/music/b.mp3"),
                Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "Playlists/mix.m3u").toPath()));
    }

    @Test
    public void newPlaylistIsCreatedInPlaylistsOnlyInsideIt() throws Exception {
        loadMix();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        writeFrame("<|fk3ap|>Road<|fk3dl|>0<|fk3dl|><|fk3mt|>".getBytes(StandardCharsets.UTF_8));
        // The new file takes .m3u8, and the client gets the names again.
        assertEquals("<|fk3pu|>mix.m3u<|fk3dl|>Road.m3u8<|fk3dl|><|fk3mt|>", readTagged("<|fk3pu|>"));
        assertEquals("<|fk3mc|>140<|fk3mt|>", readTagged("<|fk3mc|>"));
        assertEquals(Arrays.asList("/music/a.mp3"),
                Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "Playlists/Road.m3u8").toPath()));

        // A name that leads out of the folder is refused: the file cannot be created (4).
        writeFrame("<|fk3ap|>../Out<|fk3dl|>0<|fk3dl|><|fk3mt|>".getBytes(StandardCharsets.UTF_8));
        assertEquals("<|fk3wf|>4<|fk3mt|>", readTagged("<|fk3wf|>"));
        assertEquals(false, new File(Environment.getExternalStorageDirectory(), "Out.m3u8").exists());

        // Without writable storage nothing is written (2).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        writeFrame("<|fk3ap|>mix.m3u<|fk3dl|>0<|fk3dl|><|fk3mt|>".getBytes(StandardCharsets.UTF_8));
        assertEquals("<|fk3wf|>2<|fk3mt|>", readTagged("<|fk3wf|>"));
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
        writeFrame("<|fk3pc|>0<|fk3mt|>".getBytes(StandardCharsets.UTF_8));
        assertEquals("<|fk3pl|>Alpha<|fk3sd|>One<|fk3dl|>Beta<|fk3sd|>Two<|fk3dl|><|fk3mt|>", readTagged("<|fk3pl|>"));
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

    // One write per frame: the server reads a message with a single read.
    private void writeFrame(byte[] payload) throws IOException {
        toServer.write(ByteBuffer.allocate(4 + payload.length).putInt(payload.length).put(payload).array());
        toServer.flush();
    }
}
