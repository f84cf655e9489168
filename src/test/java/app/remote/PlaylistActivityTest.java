package app.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import de.codecrafters.tableview.SortableTableView;

import fk33.remote.paid.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The playlist screen on the client device; the test holds the server's end of a loopback socket
 * and speaks the wire format (4-byte big-endian length, then the payload).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ConnectionService> controller;
    private ConnectionService service;
    private Socket peer;
    private DataInputStream fromClient;
    private DataOutputStream toClient;
    private ActivityController<PlaylistActivity> screen;

    @Before
    public void setUp() throws IOException {
        controller = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        ConnectionService.LocalBinder binder = (ConnectionService.LocalBinder) controller.get().onBind(new Intent());
        service = binder.getService();
        // Activities bind without creating the service; this is the running service they reach.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectionService.class), binder);
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket local = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            peer = listener.accept();
            peer.setSoTimeout(5000);
            ConnectionHolder.setSocket(local);
        }
        fromClient = new DataInputStream(peer.getInputStream());
        toClient = new DataOutputStream(peer.getOutputStream());
        service.connectToPeer(true, false);
        readFrame(); // the player index, sent first on every connect
    }

    @After
    public void tearDown() throws IOException {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        peer.close();
        controller.destroy();
    }

    @Test
    public void playlistFrameOpensScreenWithRowsAndTappedRowIsRequested() throws Exception {
        PlaylistActivity activity = openPlaylist("Alpha<|fk3sd|>One<|fk3dl|>Beta<|fk3sd|>Two<|fk3dl|>");

        SortableTableView<MediaItem> table = activity.findViewById(R.id.table_view);
        ListView rows = table.getListView();
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Beta - Two", ((MediaItem) rows.getAdapter().getItem(1)).getDisplayName());
        // On binding the screen settles the playlist player (59, the internal one, as nothing
        // else is usable here) and asks for the track metadata.
        assertEquals("<|fk3pp|>59<|fk3mt|>", readText());
        assertEquals(116, readFrame()[0]);

        shadowOf(rows).performItemClick(1);
        idle();
        assertEquals("<|fk3pr|>1<|fk3mt|>", readText());
    }

    private PlaylistActivity openPlaylist(String rows) throws Exception {
        writeText("<|fk3pl|>" + rows);
        Intent started = null;
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(100);
            idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(PlaylistActivity.class.getName(), started.getComponent().getClassName());
        screen = Robolectric.buildActivity(PlaylistActivity.class, started).setup();
        idle();
        return screen.get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] readFrame() throws IOException {
        byte[] payload = new byte[fromClient.readInt()];
        fromClient.readFully(payload);
        return payload;
    }

    private String readText() throws IOException {
        return new String(readFrame(), StandardCharsets.UTF_8);
    }

    private void writeText(String message) throws IOException {
        byte[] payload = (message + "<|fk3mt|>").getBytes(StandardCharsets.UTF_8);
        toClient.write(ByteBuffer.allocate(4 + payload.length).putInt(payload.length).put(payload).array());
        toClient.flush();
    }
}
