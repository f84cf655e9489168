package app.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.TextView;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * ClientActivity bound to the running service on the client device; the test holds the server's
 * end of a loopback socket and speaks the wire format.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ConnectionService> serviceController;
    private ActivityController<ClientActivity> activityController;
    private ClientActivity activity;
    private Socket peer;
    private DataInputStream fromClient;
    private DataOutputStream toClient;
    private boolean destroyed;

    @Before
    public void setUp() throws IOException {
        app.getSharedPreferences("prefs_file", Context.MODE_PRIVATE).edit()
                .putString("pref_key_connect_mode", "local_network")
                .putBoolean("pref_key_vol_keys_control_player", true).commit();
        serviceController = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket local = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            peer = listener.accept();
            peer.setSoTimeout(5000);
            ConnectionHolder.setSocket(local);
        }
        fromClient = new DataInputStream(peer.getInputStream());
        toClient = new DataOutputStream(peer.getOutputStream());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConnectionService.class), serviceController.get().onBind(new Intent()));
        activityController = Robolectric.buildActivity(ClientActivity.class).setup();
        activity = activityController.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The saved player index goes out first on connecting.
        assertArrayEquals(new byte[]{0}, readFrame());
    }

    @After
    public void tearDown() throws IOException {
        peer.close();
        if (!destroyed) activityController.pause().stop().destroy();
        serviceController.destroy();
    }

    @Test
    public void buttonsSendPlayNextAndVolumeUp() throws IOException {
        activity.findViewById(R.id.play_button).performClick();
        activity.findViewById(R.id.next_button).performClick();
        activity.findViewById(R.id.volume_up_button).performClick();

        assertArrayEquals(new byte[]{100}, readFrame());
        assertArrayEquals(new byte[]{104}, readFrame());
        assertArrayEquals(new byte[]{105}, readFrame());
    }

    @Test
    public void trackInfoFromServerShows() throws Exception {
        writeFrame("<|fk3ti|>Artist<|fk3dl|>Title<|fk3mt|>");
        TextView trackInfo = activity.findViewById(R.id.track_info);
        for (int i = 0; i < 50 && !"Artist - Title".contentEquals(trackInfo.getText()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Artist - Title", trackInfo.getText().toString());
    }

    @Test
    public void choosingAnotherPlayerSendsItsIndex() throws IOException {
        Spinner spinner = activity.findViewById(R.id.app_selector);
        spinner.setSelection(7);
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new byte[]{7}, readFrame());
    }

    /** The system's part: peekService hands a receiver the binder of the bound service. */
    @Implements(BroadcastReceiver.class)
    public static class ShadowPeekingReceiver extends ShadowBroadcastReceiver {
        static IBinder bound;

        @Implementation
        public IBinder peekService(Context context, Intent service) {
            return bound;
        }
    }

    @Test
    @Config(shadows = ShadowPeekingReceiver.class)
    public void notificationControlsSendThroughTheService() throws Exception {
        ShadowPeekingReceiver.bound = serviceController.get().onBind(new Intent());
        // A connect opens the client screen this way, which adds the media actions.
        serviceController.get().openClientActivity();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(205);
        notification.actions[0].actionIntent.send();
        notification.actions[4].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new byte[]{102}, readFrame());
        assertArrayEquals(new byte[]{105}, readFrame());
        assertEquals(app.getString(R.string.volume_up), notification.actions[4].title.toString());
    }

    @Test
    public void volumeKeysControlThePlayer() throws IOException {
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertArrayEquals(new byte[]{106}, readFrame());
    }

    @Test
    public void disconnectMenuClosesTheLink() throws IOException {
        shadowOf(activity).clickMenuItem(R.id.action_disconnect);
        assertTrue(activity.isFinishing());
        activityController.pause().stop().destroy();
        destroyed = true;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, fromClient.read());
    }

    @Test
    public void linkLossClosesTheScreen() throws Exception {
        peer.close();
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherVersionOnServerWarnsAndOkCloses() throws Exception {
        writeFrame("<|fk3vi|>54<|fk3mt|>");
        AlertDialog dialog = null;
        for (int i = 0; i < 50 && dialog == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals(app.getString(R.string.remote_version_older), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private byte[] readFrame() throws IOException {
        byte[] payload = new byte[fromClient.readInt()];
        fromClient.readFully(payload);
        return payload;
    }

    private void writeFrame(String text) throws IOException {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        toClient.write(ByteBuffer.allocate(4 + payload.length).putInt(payload.length).put(payload).array());
        toClient.flush();
    }
}
