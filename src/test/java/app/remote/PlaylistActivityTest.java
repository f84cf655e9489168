package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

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
    private ActivityController<ClientActivity> client;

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
        if (client != null) {
            client.pause().stop().destroy();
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

    @Test
    public void playlistChosenOnClientScreenShowsReadingProgressThenOpens() throws Exception {
        ClientActivity activity = startClientScreen();
        shadowOf(activity).clickMenuItem(R.id.action_find_playlists);
        assertEquals(111, readFrame()[0]);

        writeText("<|fk3pn|>Rock<|fk3dl|>mix.m3u<|fk3dl|>");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Found 2 playlists", shadowOf(found).getTitle().toString());
        ListView names = (ListView) shadowOf(found).getView();
        assertEquals("mix (m3u)", names.getAdapter().getItem(1));
        shadowOf(names).performItemClick(1);
        assertEquals("<|fk3pc|>1<|fk3mt|>", readText());

        // A large file is read with progress shown, then the loaded list opens the screen.
        writeText("<|fk3fs|>8000");
        await(() -> activity.getFragmentManager().findFragmentByTag("progress_fragment") != null);
        DialogFragment progress = (DialogFragment) activity.getFragmentManager().findFragmentByTag("progress_fragment");
        writeText("<|fk3fr|>10");
        TextView filesRead = progress.getDialog().findViewById(R.id.files_read_view);
        await(() -> filesRead.getText().toString().equals("10 files read"));
        openPlaylist("Alpha<|fk3sd|>One<|fk3dl|>");
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("progress_fragment"));
    }

    @Test
    public void emptyPlaylistIsReportedAndOpensNoScreen() throws Exception {
        startClientScreen();
        writeText("<|fk3mc|>60");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.empty_playlist), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    private PlaylistActivity openPlaylist(String rows) throws Exception {
        writeText("<|fk3pl|>" + rows);
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(PlaylistActivity.class.getName(), started[0].getComponent().getClassName());
        screen = Robolectric.buildActivity(PlaylistActivity.class, started[0]).setup();
        idle();
        return screen.get();
    }

    // The client screen bound to the service, as the user has it when choosing a playlist.
    private ClientActivity startClientScreen() throws IOException {
        client = Robolectric.buildActivity(ClientActivity.class).setup();
        idle();
        assertEquals(116, readFrame()[0]); // binding connects again: the link is up already
        return client.get();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 100 && !met; i++) {
            Thread.sleep(50);
            idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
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
