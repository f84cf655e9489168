package app.remote;

import static app.remote.Peer.dialogOf;
import static app.remote.Peer.readFrame;
import static app.remote.Peer.tap;
import static app.remote.Peer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fk33.remote.paid.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * The start screen with the real service behind it. The test plays the other device: a shadow
 * Bluetooth peer, or the other end of a loopback socket.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("prefs_file", Context.MODE_PRIVATE);
    private ServiceController<ConnectionService> serviceController;
    private ConnectionService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BluetoothDevice peer;

    // As the system would, the service that the screen starts runs and answers its binding. The
    // links that earlier test classes left in ConnectionHolder are dropped.
    @Before
    public void setUp() {
        ConnectionHolder.clearConnections();
        serviceController = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectionService.class),
                service.onBind(null));
        peer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(peer).setName("Other device");
    }

    @After
    public void tearDown() {
        // themeMode is static and outlives the activity, so without this reset a theme choice
        // would carry into later tests.
        MainActivity.themeMode = 0;
        serviceController.destroy();
    }

    private void start(String mode) {
        // commit rather than apply, so the mode is written before the screen reads it in setup.
        prefs.edit().putString("pref_key_connect_mode", mode).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The Bluetooth client lists paired devices, so one bonded peer gives one row.
        shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void bluetoothClientTapsPairedDeviceAndClientScreenOpensOverTheLink() throws Exception {
        start("bluetooth");
        ListView list = activity.findViewById(R.id.device_list);
        assertEquals("Other device", list.getAdapter().getItem(0));

        // The client screen is started off the main thread's call, hence the wait below.
        list.performItemClick(null, 0, 0);
        Intent client = waitForStartedActivity(ClientActivity.class);
        // Robolectric only records a started activity, so the client screen is built here from
        // that intent. Its setup is what sends the first frame.
        Robolectric.buildActivity(ClientActivity.class, client).setup();

        // The client's first frame on the link selects the player.
        InputStream link = shadowOf(ConnectionHolder.getBluetoothSocket()).getOutputStreamSink();
        assertArrayEquals(new byte[]{0}, readFrame(link));
    }

    @Test
    public void bluetoothServerAcceptsIncomingConnectionAndSendsHandshake() throws Exception {
        start("bluetooth");
        // The accept thread and its server socket are private. Reflection reaches the shadow
        // socket so a peer can be made to connect to it.
        Field acceptField = ConnectionService.class.getDeclaredField("acceptThread");
        acceptField.setAccessible(true);
        Object acceptThread = acceptField.get(service);
        Field socketField = acceptThread.getClass().getDeclaredField("serverSocket");
        socketField.setAccessible(true);
        BluetoothSocket socket = shadowOf((BluetoothServerSocket) socketField.get(acceptThread)).deviceConnected(peer);

        assertEquals("<|fk3vi|>55<|fk3mt|>", new String(readFrame(shadowOf(socket).getOutputStreamSink()), StandardCharsets.UTF_8));

        // The screen started the service, and leaving it stops the service.
        assertEquals(ConnectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The screen is finished before its lifecycle runs down, as on a real exit. The idle then
        // runs whatever the destroy posted.
        activity.finish();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void localNetworkClientConnectsToEnteredServerAndClientScreenSendsFirstByte() throws Exception {
        // Port 0 lets the system pick a free port. The 5 s timeout fails the test instead of
        // hanging on accept.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            start("local_network");
            AlertDialog dialog = openServerDetails("127.0.0.1", String.valueOf(server.getLocalPort()));
            tap(dialog, AlertDialog.BUTTON_POSITIVE);
            try (Socket link = server.accept()) {
                Robolectric.buildActivity(ClientActivity.class, waitForStartedActivity(ClientActivity.class)).setup();
                link.setSoTimeout(5000);
                assertArrayEquals(new byte[]{0}, readFrame(link.getInputStream()));
            }
            // Saving is ticked by default, so the next dialog is filled in.
            assertEquals(String.valueOf(server.getLocalPort()), prefs.getString("pref_key_server_port", ""));
        }
    }

    @Test
    @Config(shadows = PeerShadow.class)
    public void wifiDirectClientTapsPeerAndClientScreenOpensOverTheGroup() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            // These are static because Robolectric creates the shadow itself. The test can only
            // reach it through statics, which must be set before start.
            PeerShadow.peer = new WifiP2pDevice();
            PeerShadow.peer.deviceName = "Other device";
            PeerShadow.peerPort = server.getLocalPort();
            start("wifi_direct");
            WifiP2pDevice self = new WifiP2pDevice();
            // This address must match the one asserted at the start of the details frame sent to
            // the peer.
            self.deviceAddress = "02:00:00:00:00:01";
            // Wi-Fi Direct is reported on and this device's details are given before the peers
            // change. After that the list shows the shadow's one peer.
            app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                    .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
            app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                    .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, self));
            app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = activity.findViewById(R.id.device_list);
            assertEquals("Other device", list.getAdapter().getItem(0));

            // The peer becomes group owner, so this device dials it.
            list.performItemClick(null, 0, 0);
            // The connected broadcast stands for the group forming. The shadow's connection info
            // then names loopback as owner.
            app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED)));
            shadowOf(Looper.getMainLooper()).idle();
            try (Socket link = server.accept()) {
                Robolectric.buildActivity(ClientActivity.class, waitForStartedActivity(ClientActivity.class)).setup();
                link.setSoTimeout(5000);
                assertArrayEquals(new byte[]{0}, readFrame(link.getInputStream()));
                // This device's address and port go to the peer, so a later connect skips pairing.
                String details = new String(readFrame(link.getInputStream()), StandardCharsets.UTF_8);
                assertTrue(details, details.startsWith("<|fk3ss|>02:00:00:00:00:01<|fk3dl|>"));
            }
        }
    }

    @Test
    public void localNetworkClientWithAutoConnectDialsSavedServerOnStart() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            prefs.edit().putBoolean("pref_key_client_auto_connect", true).putString("pref_key_server_ip_addr", "127.0.0.1")
                    .putString("pref_key_server_port", String.valueOf(server.getLocalPort())).commit();
            start("local_network");
            // accept returns only once the saved address was dialled. The link itself is not used.
            server.accept().close();
            waitForStartedActivity(ClientActivity.class);
        }
    }

    @Test
    public void serverDetailsWithEmptyAddressConnectNowhere() {
        start("local_network");
        // This is an empty address with a valid port. The dialog closes, no port is saved and no
        // socket is made.
        AlertDialog dialog = openServerDetails("", "52823");
        tap(dialog, AlertDialog.BUTTON_POSITIVE);

        assertFalse(dialog.isShowing());
        assertFalse(prefs.contains("pref_key_server_port"));
        assertNull(ConnectionHolder.getSocket());
    }

    @Test
    public void localNetworkServerShowsAddressAndStartsSessionWhenClientConnects() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network info, the screen finds no address itself, so only the onStatus call
        // below sets one.
        shadowOf(cm).setActiveNetworkInfo(null);
        start("local_network");
        activity.findViewById(R.id.server_button).performClick();
        // The controller finds no Wi-Fi here; the loopback address stands in for the one it finds.
        activity.onStatus(1, InetAddress.getLoopbackAddress());
        shadowOf(Looper.getMainLooper()).idle();

        String shown = ((TextView) activity.findViewById(R.id.server_address)).getText().toString();
        // The shown text holds the port picked at run time. It is parsed out here so the test can
        // dial it.
        Matcher port = Pattern.compile("127\\.0\\.0\\.1, port (\\d+)").matcher(shown);
        assertTrue(shown, port.find());
        try (Socket link = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port.group(1)))) {
            link.setSoTimeout(5000);
            // Waiting for isRunning keeps the read from starting before the session is up.
            waitFor(service::isRunning);
            assertEquals("<|fk3vi|>55<|fk3mt|>", new String(readFrame(link.getInputStream()), StandardCharsets.UTF_8));
        }

        // The server takes one client; started again, it listens for the next one.
        activity.onStatus(1, InetAddress.getLoopbackAddress());
        shadowOf(Looper.getMainLooper()).idle();
        port = Pattern.compile("127\\.0\\.0\\.1, port (\\d+)").matcher(
                ((TextView) activity.findViewById(R.id.server_address)).getText().toString());
        assertTrue(port.find());
        try (Socket link = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port.group(1)))) {
            link.setSoTimeout(5000);
            InputStream in = link.getInputStream();
            // This polls available instead of blocking in read, and an IOException counts as not
            // yet.
            waitFor(() -> {
                try {
                    return in.available() > 0;
                } catch (IOException e) {
                    return false;
                }
            });
            assertEquals("<|fk3vi|>55<|fk3mt|>", new String(readFrame(in), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void localNetworkClientLeftWhileConnectingEndsQuietly() throws Exception {
        // A listener whose queue is full lets a connect wait until it times out.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Every socket is kept, including the one that timed out, so the finally block closes
            // them all.
            List<Socket> queued = new ArrayList<>();
            try {
                while (true) {
                    Socket waiting = new Socket();
                    queued.add(waiting);
                    // Each connect that completes takes a backlog slot. The first to time out
                    // after 500 ms shows the queue is full, so the app's own connect will wait
                    // too.
                    waiting.connect(server.getLocalSocketAddress(), 500);
                }
            } catch (SocketTimeoutException e) {
                // the queue is full
            }
            List<Throwable> crashes = new ArrayList<>();
            Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
            // Only exceptions from the client connect thread are kept. The handler is global, so
            // the finally block puts the old one back.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                if (thread.getClass().getName().endsWith("ClientConnectThread")) {
                    crashes.add(e);
                }
            });
            try {
                start("local_network");
                tap(openServerDetails("127.0.0.1", String.valueOf(server.getLocalPort())), AlertDialog.BUTTON_POSITIVE);
                // The user leaves the screen while the connect is still waiting.
                controller.pause().stop().destroy();
                // This waits up to 10 s for each such thread to end, so an exception it throws
                // after the screen is gone is recorded before the check.
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getClass().getName().endsWith("ClientConnectThread")) {
                        thread.join(10000);
                    }
                }
            } finally {
                Thread.setDefaultUncaughtExceptionHandler(before);
                for (Socket waiting : queued) {
                    waiting.close();
                }
            }
            // The test compares against an empty list rather than using isEmpty, so a failure
            // prints the exceptions.
            assertEquals(new ArrayList<Throwable>(), crashes);
        }
    }

    @Test
    public void themeChoiceIsStoredAsIntAndTheScreenTakesIt() {
        start("bluetooth");
        shadowOf(activity).clickMenuItem(R.id.action_theme);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, MainActivity.themeMode);
        assertEquals(1, prefs.getInt("pref_key_theme", 0));
        // The screen is recreated to take the theme, so the controller now holds a new activity.
        assertNotSame(activity, controller.get());
        TypedValue accent = new TypedValue();
        controller.get().getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        assertEquals(0xFFFFCC80, accent.data);
    }

    @Test
    public void screenFollowsModeChangeFromSettingsAndServerPrompts() {
        start("bluetooth");
        assertEquals(View.GONE, activity.findViewById(R.id.server_button).getVisibility());
        // The pref is changed first so the screen finds the new mode when the broadcast arrives.
        prefs.edit().putString("pref_key_connect_mode", "local_network").commit();
        send("enable_wifi_mode");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.server_button).getVisibility());

        send("ask_for_notif_access");
        AlertDialog request = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(request.isShowing());
        send("close_notif_req_dialog");
        assertFalse(request.isShowing());
        send("open_notif_settings");
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        send("open_settings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        send("show_internal_player_dialog");
        AlertDialog player = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.internal_player), shadowOf(player).getTitle());
        send("close_internal_player_dialog");
        assertFalse(player.isShowing());
    }

    @Test
    public void customPackagesSavedReachTheService() {
        start("bluetooth");
        shadowOf(activity).clickMenuItem(R.id.action_set_custom_packages);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) dialogOf(activity, "custom_packages");
        ((EditText) dialog.findViewById(R.id.custom_package_1)).setText("org.example.player");
        tap(dialog, AlertDialog.BUTTON_POSITIVE);

        String[] packages = service.getPackageNames();
        // The custom package sits fifth from the end of the service's package list.
        assertEquals("org.example.player", packages[packages.length - 5]);
        assertEquals("org.example.player", prefs.getString("pref_key_custom_package_1", ""));
    }

    @Test
    public void privacyAnswersAreWrittenToTheirPrefs() {
        start("bluetooth");
        shadowOf(activity).clickMenuItem(R.id.action_privacy_settings);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) dialogOf(activity, "privacy_settings");
        tap(dialog, AlertDialog.BUTTON_POSITIVE);

        // The paid build asks about usage reporting only, which is ticked by default.
        assertTrue(prefs.getBoolean("pref_key_errstat_reporting", false));
        // Defaults are the opposite of the expected values, so each assertion passes only if the
        // key was actually written.
        assertFalse(prefs.getBoolean("pref_key_ad_profiling", true));
        assertTrue(service.isLoggingEnabled());
    }

    /** Wi-Fi Direct calls that Robolectric leaves out: each succeeds, and the peer answers as set. */
    @Implements(WifiP2pManager.class)
    public static class PeerShadow extends ShadowWifiP2pManager {
        static WifiP2pDevice peer;
        static int peerPort;
        private WifiP2pManager.DnsSdTxtRecordListener txtListener;

        @Implementation
        protected void setDnsSdResponseListeners(WifiP2pManager.Channel channel,
                WifiP2pManager.DnsSdServiceResponseListener serviceListener, WifiP2pManager.DnsSdTxtRecordListener txtListener) {
            // This is kept for discoverServices, which hands the peer's record to it. It must be
            // set before discovery runs.
            this.txtListener = txtListener;
        }

        @Implementation
        protected void clearLocalServices(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            succeed(listener);
        }

        @Implementation
        protected void addLocalService(WifiP2pManager.Channel channel, WifiP2pServiceInfo info, WifiP2pManager.ActionListener listener) {
            succeed(listener);
        }

        @Implementation
        protected void clearServiceRequests(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            succeed(listener);
        }

        @Implementation
        protected void addServiceRequest(WifiP2pManager.Channel channel, WifiP2pServiceRequest request, WifiP2pManager.ActionListener listener) {
            succeed(listener);
        }

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            succeed(listener);
        }

        // The peer's record gives its port and confirms that it has this device's.
        @Implementation
        protected void discoverServices(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            Map<String, String> record = new HashMap<>();
            record.put("key_port_number", String.valueOf(peerPort));
            record.put("key_port_rec_bool", "true");
            txtListener.onDnsSdTxtRecordAvailable("fk33.remote.wifi_service._fk33remote._tcp.local.", record, peer);
            succeed(listener);
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
            listener.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<>(Collections.singletonList(peer))));
        }

        @Implementation
        protected void requestConnectionInfo(WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
            WifiP2pInfo info = new WifiP2pInfo();
            info.groupFormed = true;
            // Loopback as group owner address makes this device dial the test's server socket.
            info.groupOwnerAddress = InetAddress.getLoopbackAddress();
            listener.onConnectionInfoAvailable(info);
        }

        private static void succeed(WifiP2pManager.ActionListener listener) {
            // The listener may be null, and then there is nothing to tell.
            if (listener != null) {
                listener.onSuccess();
            }
        }
    }

    private AlertDialog openServerDetails(String ip, String port) {
        activity.findViewById(R.id.client_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) dialogOf(activity, "server_details");
        ((EditText) dialog.findViewById(R.id.edittext_ip_addr)).setText(ip);
        ((EditText) dialog.findViewById(R.id.edittext_port_no)).setText(port);
        return dialog;
    }

    private void send(String action) {
        // Every action shares the prefix, so send("open_settings") sends
        // fk33.remote.action_open_settings. The idle delivers it before returning.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("fk33.remote.action_" + action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent waitForStartedActivity(Class<?> screen) throws Exception {
        Intent[] started = new Intent[1];
        // Started activities are taken one at a time until the wanted screen turns up. Any started
        // before it are dropped.
        waitFor(() -> {
            started[0] = shadowOf(app).getNextStartedActivity();
            return started[0] != null && started[0].getComponent().getClassName().equals(screen.getName());
        });
        return started[0];
    }
}
