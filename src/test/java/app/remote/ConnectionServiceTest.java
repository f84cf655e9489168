package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The service on one device; the test holds the other device's end of a loopback socket and speaks
 * the wire format (4-byte big-endian length, then the payload).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {

    private ServiceController<ConnectionService> controller;
    private ConnectionService service;
    private Peer peer;

    @Before
    public void setUp() throws IOException {
        // The service is started as well as created, as it would be before a screen binds to it.
        controller = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        // The binder hands back the live service, so the tests call its methods directly.
        service = ((ConnectionService.LocalBinder) controller.get().onBind(new Intent())).getService();
        peer = new Peer();
    }

    @After
    public void tearDown() throws IOException {
        peer.socket.close();
        controller.destroy();
    }

    @Test
    public void handshakeReachesClientScreenOnceItIsReady() throws Exception {
        // Recording starts before the link, so no broadcast from the handshake can be missed.
        List<Intent> received = Peer.record("fk33.remote.action_app_version_mismatch", "fk33.remote.action_remote_api_level",
                "fk33.remote.action_server_has_notif_access", "fk33.remote.action_files_read_count");
        linkAsClient();
        peer.writeFrame("<|fk3vi|>54<|fk3mt|>");
        peer.writeFrame("<|fk3av|>30<|fk3mt|>");
        peer.writeFrame("<|fk3nn|>1<|fk3mt|>");
        // A progress frame is broadcast at once; once it is out, the frames before it were handled.
        peer.writeFrame("<|fk3fr|>10<|fk3mt|>");
        Peer.waitFor(() -> !received.isEmpty());
        // The handshake is held back until ClientActivity says its receivers are registered.
        assertEquals("fk33.remote.action_files_read_count", received.remove(0).getAction());
        assertTrue(received.isEmpty());

        // This stands in for ClientActivity. Only after it are the three held-back broadcasts
        // released, in the order their frames came.
        LocalBroadcastManager.getInstance(service)
                .sendBroadcast(new Intent("fk33.remote.action_clientactivity_receiver_registered"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, received.size());
        assertEquals("fk33.remote.action_app_version_mismatch", received.get(0).getAction());
        assertEquals(54, received.get(0).getIntExtra("fk33.remote.remote_version", 0));
        assertEquals("fk33.remote.action_remote_api_level", received.get(1).getAction());
        assertEquals(30, received.get(1).getIntExtra("key_remote_api_level", 0));
        assertEquals("fk33.remote.action_server_has_notif_access", received.get(2).getAction());
    }

    // The host makes the client's handler and links to the test's server; the first frame it
    // sends is read.
    private void linkAsClient() throws IOException {
        service.createClientHandler();
        service.connectToPeer(true, false);
        peer.readFrame();
    }

    @Test
    public void secondStartLeavesOneReceiverPerAction() throws Exception {
        // A second start with id 2. If each start registered the receivers again, every track
        // broadcast below would reach the peer twice, and the second readTagged would return A
        // instead of B.
        controller.startCommand(0, 2);
        linkAsClient();
        for (String track : new String[]{"A", "B"}) {
            LocalBroadcastManager.getInstance(service)
                    .sendBroadcast(new Intent("fk33.remote.action_track_selected").putExtra("key_selected_track", track));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("<|fk3pt|>A<|fk3dl|><|fk3mt|>", peer.readTagged("<|fk3pt|>"));
        assertEquals("<|fk3pt|>B<|fk3dl|><|fk3mt|>", peer.readTagged("<|fk3pt|>"));
    }

    @Test
    public void playStateStillArrivesAfterMainScreenExits() throws Exception {
        List<Intent> states = Peer.record("fk33.remote.action_playstate_changed");
        linkAsClient();
        // The main screen's exit turns the notification off; the link to the server stays.
        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("fk33.remote.action_mainactivity_exiting"));
        // The exit broadcast is delivered before the play-state frame is written, so the frame is
        // read with the notification already off.
        shadowOf(Looper.getMainLooper()).idle();
        peer.writeFrame("<|fk3ps|>3<|fk3mt|>");
        Peer.waitFor(() -> !states.isEmpty());
        assertEquals(3, states.get(0).getIntExtra("fk33.remote.playstate", -1));
    }

    @Test
    public void serverAnswersMalformedFrameWithCode360() throws IOException {
        service.startSession(true);
        // A negative length with no typed meaning on the server side.
        peer.out.write(ByteBuffer.allocate(4).putInt(-7).array());

        assertEquals("<|fk3mc|>360<|fk3mt|>", peer.readTagged("<|fk3mc|>"));
    }

    // A text frame written in three pieces, each flushed and then left to be read alone: half
    // the length, the rest of the length with the first byte of the body, the rest of the body.
    private void writeInPieces(String text) throws Exception {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        byte[] frame = ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array();
        // A 20-byte body gives a 24-byte frame, cut at 0-2, 2-5 and 5-24. The first cut splits the
        // length prefix, and the second splits the prefix from the body.
        int[] ends = {2, 5, frame.length};
        int start = 0;
        for (int end : ends) {
            peer.out.write(frame, start, end - start);
            peer.out.flush();
            // The pause lets the reader take each piece alone, so both a short read of the length
            // and a short read of the body are exercised.
            Thread.sleep(300);
            start = end;
        }
    }

    @Test
    public void clientReadsAFrameThatComesInPieces() throws Exception {
        List<Intent> received = Peer.record("fk33.remote.action_files_read_count");
        linkAsClient();
        writeInPieces("<|fk3fr|>10<|fk3mt|>");
        Peer.waitFor(() -> !received.isEmpty());
        assertEquals("10", received.get(0).getStringExtra("no_of_files_read"));
    }

    @Test
    public void serverReadsAFrameThatComesInPieces() throws Exception {
        service.startSession(true);
        // The first <|fk3nn|> frame is taken off here, so the frame read at the end is a later
        // one.
        peer.readTagged("<|fk3nn|>");
        writeInPieces("<|fk3mc|>100<|fk3mt|>");
        assertEquals("<|fk3nn|>0<|fk3mt|>", peer.readText());
    }

    @Test
    public void clientTakesOnlyRemoteFilesFromTheServer() throws Exception {
        linkAsClient();
        HashMap<String, String> other = new HashMap<>();
        other.put("Music", "song.mp3");
        // A -2 frame carries the folder and a -1 frame the list. Here both first arrive holding a
        // HashMap, which must not be taken as either.
        peer.writeTyped(-2, Peer.serialize(other));
        peer.writeTyped(-1, Peer.serialize(other));
        peer.writeTyped(-2, Peer.serialize(new RemoteFile("Music", true)));
        // Frames are handled in order, so once the folder is set, the two HashMap frames before it
        // have been handled and left no file list.
        Peer.waitFor(() -> service.getCurrentRemoteFolder() != null);
        assertNull(service.getRemoteFiles());
        peer.writeTyped(-1, Peer.serialize(new RemoteFile[]{new RemoteFile("song.mp3", false)}));
        Peer.waitFor(() -> service.getRemoteFiles() != null);
        assertEquals("Music", service.getCurrentRemoteFolder().getName());
        assertEquals("song.mp3", service.getRemoteFiles()[0].getName());
    }
}
