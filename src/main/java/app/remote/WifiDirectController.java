/*
 * Sets up a Wi-Fi Direct (P2P) link and then a TCP socket between two devices, and reports each
 * stage to a host listener. The server side binds one of three fixed ports and discovers peers.
 * The client side binds an ephemeral port, publishes it in a DNS-SD TXT record and keeps
 * discovering services until it has read the peer's port and the peer's confirmation record.
 * Framework broadcasts drive progress: two enable or this-device events start setup, and a
 * connection change requests connection info, which either starts the accept thread (group owner)
 * or connects to the group owner. Sockets that connect or are accepted go to ConnectionHolder, and
 * stop() tears everything down and detaches the listener.
 */
package app.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import fk33.remote.paid.R;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class WifiDirectController {
    /**
     * Set by the constructor and set to null by stop(); most callbacks check it for null, so they
     * do nothing after stop().
     */
    private WifiDirectListener listener;
    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel channel;
    private BroadcastReceiver p2pStateReceiver;
    private BroadcastReceiver clientReceiver;
    /**
     * Last peer list reported by the framework; connectToPeer() indexes it in the same order
     * getPeerNames() returns names.
     */
    private List<WifiP2pDevice> peers = new ArrayList<>();
    /**
     * Bound to the main looper, so posted UI callbacks, connect timeouts and service rediscovery
     * all run on the main thread.
     */
    private Handler handler;
    private ServerAcceptThread serverThread;
    /**
     * Shared by bindServer(), the accept thread and every close path; each bind replaces it, and
     * closing it ends a blocked accept.
     */
    private ServerSocket serverSocket;
    private WifiP2pManager.PeerListListener peerListListener;
    private WifiP2pManager.ConnectionInfoListener connectionInfoListener;
    /**
     * Set after a successful bind; startServer() checks it together with isClosed() to decide
     * whether to bind again.
     */
    private boolean serverBound;
    /**
     * True while an accept thread is started and has not yet accepted; the disconnect handler and
     * onConnectionInfoAvailable() check it so they don't start a second accept loop.
     */
    private boolean serverActive;
    /**
     * Last P2P connectivity seen in a connection-changed broadcast; in mode 2, startServerAccept()
     * refuses to start while it is false.
     */
    private boolean connected;
    /**
     * True from p2pManager.connect() until the group forms or stop() runs; WaitTimeoutTask keeps
     * reporting only while it stays true.
     */
    private volatile boolean connecting;
    private String remoteIp = "";
    private String localDeviceAddress = "";
    private String localAddress = "";
    /**
     * Ports use -1 for unknown; connectAsClient() and hasRemotePort() accept only values above
     * zero.
     */
    private int localPort = -1;
    private int remotePort = -1;
    /**
     * Becomes true once both the peer's port and its confirmation record have been seen; this ends
     * the discoverServices() loop.
     */
    private boolean serviceFound;
    /**
     * Keeps beginServiceSetup() from running twice; cleared by onSetupError() and stop().
     */
    private boolean busy;
    private boolean isServer;
    /**
     * When set, the accept thread's failure path clears it instead of calling
     * onServerState(false).
     */
    private volatile boolean pendingHide;
    /**
     * Mode 2 is Wi-Fi Direct; in mode 1 the server accepts a single client, and the client
     * connects without fallback ports.
     */
    private int mode;
    private boolean portFound;
    /**
     * Counts P2P-enabled and this-device broadcasts; setup begins at the second. onSetupError()
     * resets it, so two new events are needed before setup retries.
     */
    private int stateChangeCount = 0;
    private boolean recordFound;
    private WaitTimeoutTask waitTask;
    /**
     * Set when the user picks a peer and passed on to onClientConnected(); cleared on connect
     * failure and on disconnect.
     */
    private boolean connectRequested;
    private boolean wasConnectRequested;

    /**
     * Peer device address taken from the server-details broadcast; connectToPeer() skips a new P2P
     * connect when the chosen peer matches it.
     */
    private String remoteMacAddress = "";
    // connection states: 0 = none; 1 = connecting; 2 = connected
    private AtomicInteger connectionState = new AtomicInteger(0);

    /**
     * Callbacks to the host. onStatus and onFailure can arrive on worker threads
     * (detectLocalAddress(), ClientConnectThread), while the connect callbacks are posted to the
     * main thread.
     */
    interface WifiDirectListener{
        /**
         * Status 1 carries the detected site-local InetAddress as the payload.
         */
        void onStatus(int status, Object payload);

        void onServerDetails(String deviceAddress, String localAddress, int localPort);

        void onServerState(boolean serverRequired);

        void onClientConnected(boolean requested);

        void showMessage(int resourceId);

        void setListening(boolean listening);

        void onStage(int stageCode);

        void onProgress(int code);

        /**
         * Codes 1, 5 and 6 come from detectLocalAddress(); codes 0 to 3 come from
         * ClientConnectThread.
         */
        void onFailure(int code);

        Context getContext();

        void onWifiStateChanged();

        void onDisconnected();

        void onReconnectNeeded();

        /**
         * Compared with the group-formation time to decide whether onReconnectNeeded() should be
         * called.
         */
        long getConnectStartTime();

        void onConnectTimedOut();

        void onGroupFormed();
    }

    /**
     * P2P is set up only for mode 2 on Jelly Bean or later; otherwise p2pManager and channel stay
     * null and only the socket methods do anything. A server starts with the first fixed port as
     * its remote port, so hasRemotePort() is true and connectAsClient() needs only the IP.
     */
    WifiDirectController(WifiDirectListener hostActivity, boolean isThisServer, int selectedMode){
        listener = hostActivity;
        isServer = isThisServer;
        mode = selectedMode;
        handler = new Handler(Looper.getMainLooper());
        listener.setListening(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mode == 2){ // WiFi Direct
            if(isThisServer){ // the server uses the first fixed port
                remotePort = 52823;
            }
            initWifi();
        }
    }

    private void initWifi()
    {
        Context context = listener.getContext();
        p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel uses the main looper, so WifiP2pManager callbacks arrive on the main thread,
        // the same thread as the handler.
        channel = p2pManager.initialize(context, context.getMainLooper(), null);
        // Must run before registerReceivers(), because the receiver passes peerListListener and
        // connectionInfoListener to the framework as soon as broadcasts arrive.
        initListeners();
        registerReceivers(context);
    }

    /**
     * Sets the stop flag before closing the socket, so a blocked accept throws and the thread
     * exits instead of waiting again. It drops every pending handler task (connect timeout,
     * rediscovery, reconnect check) and removes the P2P group and service registrations. A second
     * call skips unregistering because the listener is already null.
     */
    void stop(){
        if(serverThread != null){
            serverThread.requestStop();
        }
        if(serverSocket != null){
            try{
                serverSocket.close();
            } catch(Exception e){
                // may be already closed
            }
        }
        handler.removeCallbacksAndMessages(null);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            if(p2pManager != null && channel != null){
                p2pManager.removeGroup(channel, null);
                p2pManager.clearLocalServices(channel, null);
                p2pManager.clearServiceRequests(channel, null);
            }
        }
        busy = false;
        connecting = false;
        if(listener == null){
            return;
        }
        listener.setListening(false);
        Context context = listener.getContext();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // Unregisters the system receiver first; if that throws, the local receiver is left
        // registered as well.
        try{
            context.unregisterReceiver(p2pStateReceiver);
            localBroadcastManager.unregisterReceiver(clientReceiver);
        } catch(IllegalArgumentException e){
            // receiver not registered
        }
        listener = null;
    }

    /**
     * Copies the framework collection and compares it with the stored list by list equality, so a
     * broadcast goes out only when the contents or order change; receivers of that broadcast call
     * getPeerNames(). An empty result restarts peer discovery with no callback.
     */
    private void updatePeers(Collection<WifiP2pDevice> peers) {
        if(listener == null){
            return;
        }
        List<WifiP2pDevice> newPeers = new ArrayList<>(peers);
        if(!newPeers.equals(this.peers)) {
            // New devices discovered. Update list and populate the UI.
            this.peers.clear();
            this.peers.addAll(newPeers);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(listener.getContext());
            Intent intent = new Intent("fk33.remote.action_new_wifi_peers_list");
            localBroadcastManager.sendBroadcast(intent);
        }
        if(this.peers.size() == 0){
            p2pManager.discoverPeers(channel, null);
        }
    }

    /**
     * Names are in the same order as peers, so a picked position can be passed straight to
     * connectToPeer().
     */
    String[] getPeerNames(){
        String[] names = new String[peers.size()];
        for(int i=0; i < peers.size(); i++){
            names[i] = peers.get(i).deviceName;
        }
        return names;
    }

    /**
     * An index that is out of range reports setup error 3, whose reason -1 is not BUSY, so the
     * host gets onServerState(false). The minimum group-owner intent asks the framework to make
     * the peer the group owner.
     */
    void connectToPeer(int index){
        connectRequested = true;
        WifiP2pDevice device = (peers != null && peers.size() > index)? peers.get(index) : null;
        if(device != null && p2pManager != null && channel != null){
            // A peer already matching remoteMacAddress has an existing group, so only the TCP
            // connect is needed.
            if(!device.deviceAddress.equals(remoteMacAddress)){
                // Not already connected to this peer
                final WifiP2pConfig config = new WifiP2pConfig();
                config.deviceAddress = device.deviceAddress;
                config.wps.setup = WpsInfo.PBC;
                config.groupOwnerIntent = WifiP2pConfig.GROUP_OWNER_INTENT_MIN;
                p2pManager.connect(channel, config, new WifiP2pManager.ActionListener(){
                    @Override
                    public void onSuccess(){
                        // The connection change arrives later as a broadcast.
                    }

                    @Override
                    public void onFailure(int reason){
                        // Runs later on the main thread, after connecting and the timeout have
                        // already been set below.
                        onSetupError(new int[]{4, reason});
                    }
                });
                connecting = true;
                startConnectTimeout();
            } else{
                // Already connected to the same peer
                connectAsClient();
            }
        } else{
            onSetupError(new int[]{3,  -1});
        }
    }

    /**
     * Replaces any pending task, so only one timeout chain runs and its attempt count starts at 0.
     * Traced: ticks at 7, 14 and 21 s show the waiting message, and the tick at 28 s calls
     * onConnectTimedOut().
     */
    void startConnectTimeout(){
        if(waitTask != null){
            handler.removeCallbacks(waitTask);
        }
        waitTask = new WaitTimeoutTask();
        handler.postDelayed(waitTask, 7000L);
    }

    private boolean startServer(InetAddress localInetAddress){
        // Once bound, later calls reuse the socket while it is open. A socket closed by stop(),
        // closeServer(), a mode-1 accept or a disconnect is bound again.
        if(serverBound && !serverSocket.isClosed()){
            // Already bound to a port.
            return true;
        }

        // The old thread stops at its next 5 s accept timeout, or sooner, because bindServer()
        // closes the socket it is blocked on.
        if(serverThread != null){
            serverThread.requestStop();
            // The server thread will stop waiting for client connection, instead.
        }
        // The new thread is created but not started; binding runs on the caller's thread and
        // startServerAccept() starts it.
        serverThread = new ServerAcceptThread();

        return serverThread.bindServer(localInetAddress);
    }

    /**
     * Needs a bound socket and an existing thread object. Because a Thread can be started only
     * once, a used thread is replaced by a new one on the same socket. Callers read false as "no
     * server running".
     */
    private boolean startServerAccept(){
        if(mode != 2 || connected){
            if(serverThread != null && serverSocket != null){
                // A thread may only be started once (if thread.getState() == State.NEW).
                if(serverThread.getState() == Thread.State.NEW){
                    serverThread.start();
                } else{
                    if(serverThread.isAlive()){
                        serverThread.requestStop();
                    }
                    // Waiting thread will time out and exit.
                    serverThread = new ServerAcceptThread();
                    serverThread.start();
                }
                serverActive = true;
                return true;
            }
        }
        return false;
    }

    void detectLocalAddress(){
        if(listener == null){
            return; // listener must not be null
        }
        Thread checkConnection = new Thread(new Runnable() {
            @Override
            public void run() {
                // if a wireless or wired network is connected, get the ipAddress.
                try {
                    ConnectivityManager connectivityManager = (ConnectivityManager) listener.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetInfo = connectivityManager == null? null : connectivityManager.getActiveNetworkInfo();
                    boolean wifiConnected = activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
                    boolean ethConnected = activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
                    if(!wifiConnected && !ethConnected){
                        listener.onFailure(6);
                        return;
                    }
                    boolean hasLocalAddress = false;
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                        NetworkInterface intf = en.nextElement();
                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                            InetAddress ipAddress = enumIpAddr.nextElement();
                            if (ipAddress instanceof Inet4Address && !ipAddress.isLoopbackAddress()) {
                                if(ipAddress.isSiteLocalAddress()) {
                                    listener.onStatus(1, ipAddress);
                                    hasLocalAddress = true;
                                    // Leaves the address loop; the check below then leaves the
                                    // interface loop, so only one address is reported.
                                    break;
                                }
                            }
                        }
                        if(hasLocalAddress){
                            break;
                        }
                    }
                    if(!hasLocalAddress){
                        listener.onFailure(5);
                    }
                } catch (SocketException e) {
                    listener.onFailure(1);
                }
            }
        });
        checkConnection.start();
    }

    /**
     * Returns true whenever binding succeeded, even if startServerAccept() declined to start (mode
     * 2 without a P2P connection).
     */
    boolean startServerOn(InetAddress ipAddress){
        if(startServer(ipAddress)){
            startServerAccept();
            return true;
        }
        return false;
    }

    /**
     * Sets state 1 before starting the thread, so p2pStateReceiver stops handling setup broadcasts
     * while the connect runs. Outside mode 2, missing details are ignored without reporting
     * anything.
     */
    private void connectAsClient(){
        if(remotePort > 0 && !remoteIp.isEmpty()){
            connectionState.set(1);
            new ClientConnectThread().start();
        } else if(mode == 2){
            onSetupError(new int[]{5,  -1});
        }
    }

    /**
     * Connects immediately; a non-positive port or an empty IP goes to the same checks as
     * connectAsClient().
     */
    void setServerDetails(String serverIp, int serverPort){
        remoteIp = serverIp;
        remotePort = serverPort;
        connectAsClient();
    }

    /**
     * Stops the accept loop and closes the socket only when a server thread exists; a later
     * startServer() call binds a new socket.
     */
    void closeServer(){
        // Relies on the stop flag and the close together: the flag alone would leave accept
        // blocked for up to 5 s.
        if(serverThread != null){
            serverThread.requestStop();
            try{
                if(serverSocket != null){
                    serverSocket.close();
                }
            } catch(IOException e){
                // may already be closed
            }
        }
    }

    /**
     * Takes effect at the next bind (fixed port versus ephemeral port) and at the next client
     * connect (fallback ports or none).
     */
    void setServerMode(boolean isServer){
        this.isServer = isServer;
    }

    /**
     * Tries the fixed ports in order and returns the first that binds, closing each socket that
     * fails. For example, if 52823 is taken, it binds 49726. A null address binds the wildcard
     * address, and the 1 MiB receive buffer is set before binding so accepted sockets can use a
     * large window.
     */
    private ServerSocket openPortServerSocket(InetAddress localInetAddress) throws IOException{
        int[] portFallBackList = new int[]{52823, 49726, 61273};
        for(int requiredPort: portFallBackList){
            ServerSocket serverSocket = new ServerSocket();
            try{
                serverSocket.setReceiveBufferSize(1048576);
                if(localInetAddress == null){
                    serverSocket.bind(new InetSocketAddress(requiredPort));
                } else{
                    serverSocket.bind(new InetSocketAddress(localInetAddress, requiredPort));
                }
                return serverSocket;
            } catch(IOException e){
                serverSocket.close();
                // try the next port
            }
        }
        throw new IOException("no free port found");
    }

    /**
     * Port 0 lets the OS choose a free port; bindServer() reads the chosen number back with
     * getLocalPort().
     */
    private ServerSocket openEphemeralServerSocket(InetAddress localInetAddress) throws IOException{
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReceiveBufferSize(1048576);
        if(localInetAddress == null){
            serverSocket.bind(new InetSocketAddress(0));
        } else{
            serverSocket.bind(new InetSocketAddress(localInetAddress, 0));
        }
        return serverSocket;
    }

    /**
     * Binding happens on the caller's thread in bindServer(); run() then accepts at most one
     * client and exits, so each further accept needs a new thread on the same socket.
     */
    private class ServerAcceptThread extends Thread{
        private volatile boolean stopRequested;

        /**
         * Closing the previous shared socket also ends any accept loop still using it. Server
         * details are broadcast only when a concrete address was given, so the null-address setup
         * paths broadcast nothing. On failure it returns false without touching serverBound.
         */
        boolean bindServer(InetAddress localInetAddress){
            if(localInetAddress != null){
                localAddress = localInetAddress.getHostAddress();
            }
            try{
                if(serverSocket != null){
                    serverSocket.close();
                }
                if(isServer){
                    serverSocket = openPortServerSocket(localInetAddress);
                } else{
                    serverSocket = openEphemeralServerSocket(localInetAddress);
                }
                // The 5 s accept timeout lets run() wake up and check stopRequested.
                serverSocket.setSoTimeout(5000);
                localPort = serverSocket.getLocalPort();
                if(localInetAddress != null){
                    broadcastServerDetails();
                }
            } catch(IOException e){
                try{
                    if(serverSocket != null){
                        serverSocket.close();
                    }
                } catch(IOException e1){
                    // ignored; the socket may already be closed.
                }
                return false;
            }
            serverBound = true;
            return true;
        }

        @Override
        public void run(){
            // A SocketTimeoutException loops back here; a close from stop(), closeServer() or a
            // disconnect ends the loop with break.
            while(!stopRequested){
                Socket clientSocket;
                try{
                    clientSocket = serverSocket.accept();
                } catch(SocketTimeoutException e){
                    // check if stopped; if not, wait again for client
                    continue;
                } catch(IOException e){
                    break;
                }

                if(clientSocket != null){
                    // Client connected. Start socket for this connection.
                    try{
                        clientSocket.setKeepAlive(true);
                    } catch(SocketException e){
                        // keep-alive is optional
                    }
                    // State 2 ends a ClientConnectThread loop if one is running, and limits
                    // p2pStateReceiver to disconnect handling.
                    connectionState.set(2);
                    ConnectionHolder.setSocket(clientSocket);
                    // Trigger onClientConnected() on UI thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(listener != null){
                                listener.onClientConnected(connectRequested);
                            }
                        }
                    });
                    // Cleared so a later disconnect or connection-info callback can start a fresh
                    // accept loop.
                    serverActive = false;
                    if(mode == 1){
                        // accept only a single client connection in this mode
                        try{
                            serverSocket.close();
                        } catch(IOException e){
                            // ignored
                        }
                    }
                    if(listener != null){
                        // Casts the listener itself to Context, unlike the other call sites, which
                        // use getContext().
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance((Context) listener);
                        Intent hideServerDetailsIntent = new Intent("fk33.remote.action_hide_server_info_dialog");
                        localBroadcastManager.sendBroadcast(hideServerDetailsIntent);
                    }
                } else {
                    // Accepting failed
                    // Trigger onServerState() on UI thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (pendingHide) {
                                pendingHide = false;
                            } else if (listener != null) {
                                listener.onServerState(false);
                            }
                        }
                    });
                }
                // Every path that gets past accept ends the thread, so one accepted client
                // finishes this run.
                break;
            }
        }

        void requestStop(){
            stopRequested = true;
        }
    }

    /**
     * Asks the host for the port stage only for a client that has no remote port yet.
     */
    void requestPortsForClient(){
        if(listener != null){
            // client mode requires the ports now.
            if(!isServer && remotePort < 0){
                listener.onStage(2);
            }
        }
    }

    /**
     * Starts setup for either role. busy stays true until onSetupError() or stop(), so repeated
     * enable or device broadcasts don't restart it.
     */
    private void beginServiceSetup(){
        if(!busy){
            // Server: bind the fixed port and discover peers.
            // Client: advertise the local port via DNS-SD and discover services.
            busy = true;
            if(isServer){
                if(startServer(null)){
                    discoverPeers(); // remote client can connect now.
                } else{
                    onSetupError(new int[]{7,  -1});
                }
            } else {
                clearLocalServices(); // then registers the DNS-SD service
            }
        }
    }

    /**
     * Client chain, each step started from the previous step's success on the main thread: clear
     * local services, register the port record, clear service requests, add a request, discover
     * peers, then discover services. Each failure reports its own step code.
     */
    private void clearLocalServices(){
        p2pManager.clearLocalServices(channel, new WifiP2pManager.ActionListener(){
            @Override
            public void onSuccess(){
                registerService();
            }

            @Override
            public void onFailure(int reason){
                onSetupError(new int[]{6,  reason});
            }
        });
    }

    /**
     * Binds the ephemeral port first so the record can carry its number as a decimal string, for
     * example "40123".
     */
    private void registerService(){
        if(startServer(null)){
            Map<String, String> record = new HashMap<>();
            record.put("key_port_number", String.valueOf(localPort));
            WifiP2pDnsSdServiceInfo info = WifiP2pDnsSdServiceInfo.newInstance("fk33.remote.wifi_service", "_fk33remote._tcp", record);
            p2pManager.addLocalService(channel, info, new WifiP2pManager.ActionListener(){
                @Override
                public void onSuccess(){
                    clearServiceRequests();
                }

                @Override
                public void onFailure(int reason){
                    onSetupError(new int[]{2,  reason});
                }
            });
        } else {
            onSetupError(new int[]{7,  -1});
        }
    }

    /**
     * Also runs after registerPortRecord(), so the request and discovery are issued again once the
     * confirmation record is published.
     */
    private void clearServiceRequests(){
        p2pManager.clearServiceRequests(channel, new WifiP2pManager.ActionListener(){
            @Override
            public void onSuccess(){
                addServiceRequest();
            }

            @Override
            public void onFailure(int reason){
                onSetupError(new int[]{8,  reason});
            }
        });
    }

    private void addServiceRequest(){
        // The request has no type filter; records are filtered by domain in the TXT listener.
        WifiP2pDnsSdServiceRequest serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
        p2pManager.addServiceRequest(channel, serviceRequest, new WifiP2pManager.ActionListener(){
            @Override
            public void onSuccess(){
                discoverPeers();
            }

            @Override
            public void onFailure(int reason){
                onSetupError(new int[]{9,  reason});
            }
        });
    }

    /**
     * The server starts here right after binding. Only the client goes on to service discovery
     * after stage 1.
     */
    private void discoverPeers(){
        p2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener(){
            @Override
            public void onSuccess(){
                if(listener != null){
                    listener.onStage(1);
                    if(!isServer){
                        discoverServices();
                    }
                }
            }

            @Override
            public void onFailure(int reason){
                onSetupError(new int[]{10,  reason});
            }
        });
    }

    /**
     * Discovery is reissued 5 s after each successful start; stop() cancels any pending repeat.
     */
    private void discoverServices(){
        // Repeats until the service has been found.
        p2pManager.discoverServices(channel, new WifiP2pManager.ActionListener(){
            @Override
            public void onSuccess(){
                handler.postDelayed(new Runnable(){
                    @Override
                    public void run(){
                        if(!serviceFound){
                            discoverServices();
                        }
                    }
                }, 5000L);
            }

            @Override
            public void onFailure(int reason){
                onSetupError(new int[]{1,  reason});
            }
        });
    }

    /**
     * Reads only the reason, not the step code. The host gets onServerState(true) only for
     * WifiP2pManager.BUSY: for example {4, BUSY} gives true, and {3, -1} gives false. It resets
     * busy and stateChangeCount, so setup restarts after two more enable or device broadcasts.
     */
    private void onSetupError(int[] errors){
        boolean needsServer = errors[1] == WifiP2pManager.BUSY;
        busy = false;
        stateChangeCount = 0;
        if(listener != null){
            listener.onServerState(needsServer);
        }
    }

    int getPort(){
        // Gets remote port number
        return remotePort;
    }

    /**
     * Publishes a second record under the same instance name with the confirmation flag; the
     * peer's TXT listener sets its recordFound from it. The port record added earlier is not
     * removed.
     */
    private void registerPortRecord(){
        Map<String, String> record = new HashMap<>();
        record.put("key_port_rec_bool", String.valueOf(true));
        WifiP2pDnsSdServiceInfo info = WifiP2pDnsSdServiceInfo.newInstance("fk33.remote.wifi_service", "_fk33remote._tcp", record);
        p2pManager.addLocalService(channel, info, new WifiP2pManager.ActionListener(){
            @Override
            public void onSuccess(){
                clearServiceRequests();
            }

            @Override
            public void onFailure(int reason){
                onSetupError(new int[]{2,  reason});
            }
        });
    }

    boolean isConnectRequested(){
        return connectRequested;
    }

    boolean wasConnectRequested(){
        return wasConnectRequested;
    }

    /**
     * A positive value means a port is known, either the server's preset or one read from the TXT
     * record or the server-details broadcast.
     */
    boolean hasRemotePort(){
        return remotePort > 0;
    }

    void setConnectRequested(boolean connectRequested){
        this.connectRequested = connectRequested;
    }

    /**
     * Loops until state 2; each attempt makes a new socket with a 5 s connect timeout. Successes
     * are posted to the main thread, while failures are reported directly on this thread.
     */
    private class ClientConnectThread extends Thread{
        @Override
        public void run(){
            if(listener == null){
                return;
            }
            // Index 0 means remotePort currently holds the first fixed port, so the next refusal
            // moves to fallbackPorts[1].
            int portIndex = 0;
            int[] fallbackPorts = null;
            if(isServer){
                fallbackPorts = new int[]{52823, 49726, 61273};
            }
            if(!isServer || mode == 1){
                // 10 marks that no fallback ports are tried
                portIndex = 10;
            }
            Socket clientSocket = null;
            while(connectionState.get() != 2) {
                try {
                    clientSocket = new Socket();
                    clientSocket.setReceiveBufferSize(1048576);
                    // Binding to null takes an ephemeral local port on any address before the
                    // connect.
                    clientSocket.bind(null);
                    clientSocket.connect(new InetSocketAddress(remoteIp, remotePort), 5000);
                    try{
                        clientSocket.setKeepAlive(true);
                    } catch(SocketException e){
                        // keep-alive is optional
                    }
                    connectionState.set(2);
                    ConnectionHolder.setSocket(clientSocket);
                    localAddress = clientSocket.getLocalAddress().getHostAddress();
                    // Trigger onClientConnected() on UI thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(listener != null){
                                listener.onClientConnected(connectRequested);
                            }
                        }
                    });
                    // Goes back to the loop condition, which is now false because the state is 2,
                    // so the thread ends.
                    continue;
                } catch(SocketTimeoutException e){
                    // connecting timed out
                } catch(IOException e){
                    // A refusal is recognised by the text of the exception message.
                    if(e.getMessage().toLowerCase().contains("refused")){
                        portIndex++;
                        // For a server not in mode 1, the index goes 0 to 1 to 2, trying 49726 and
                        // then 61273 after the initial port. A third refusal makes it 3 and ends
                        // in onFailure(2).
                        if(portIndex < 3){
                            // try the next fallback port
                            remotePort = fallbackPorts[portIndex];
                            continue;
                        }
                    }
                    // The socket is not reused; the next attempt, if any, makes a new one.
                    try {
                        clientSocket.close();
                    } catch (IOException e1) {
                        // ignore
                    }
                    connectRequested = false;
                    // stop() may have dropped the listener while this thread was connecting.
                    if(listener == null){
                        return;
                    }
                    // The failure code tells the cases apart. Index 3 or more with exactly 10
                    // never happens, because a refusal has already raised it to 11, so the
                    // no-fallback case ends in onFailure(2) as well. Errors other than a refusal
                    // keep the index as it was, so code 3 is reported when no fallback was in use
                    // and code 1 otherwise.
                    if(portIndex >= 3) {
                        if (portIndex == 10) {
                            listener.onFailure(3);
                        } else {
                            listener.onFailure(2);
                        }
                    } else {
                        listener.onFailure(1);
                    }
                    return;
                }
                // Only a connect timeout reaches here. It is reported as onFailure(0) without
                // trying the next fallback port.
                try {
                    clientSocket.close();
                } catch (IOException e) {
                    // ignore
                }
                // The connection state is left at 1 here, unlike the disconnect handler, which
                // sets it to 0.
                connectRequested = false;
                if(listener != null){
                    listener.onFailure(0);
                }
                break;
            }
        }
    }

    /**
     * Holds its attempt count in the task instance, so the count restarts only when
     * startConnectTimeout() makes a new task.
     */
    private class WaitTimeoutTask implements Runnable{
        private int attempts;

        @Override
        public void run(){
            // Once connecting turns false (group formed or stop()), the chain ends without another
            // report.
            if(listener != null && connecting){
                attempts++;
                if(attempts < 4){
                    listener.showMessage(R.string.still_waiting_for_wifi_direct);
                    handler.postDelayed(waitTask, 7000L); // check again later
                } else{
                    listener.onConnectTimedOut();
                }
            }
        }
    };

    /**
     * Registers the local app broadcasts (disconnect, server details, detail request) and the
     * system P2P broadcasts; stop() unregisters both.
     */
    private void registerReceivers(Context context){
        clientReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                String action = intent.getAction();
                action = action == null? "" : action;
                switch(action){
                    case "fk33.remote.action_client_disconnected":
                        // Keeps the request flag of the connection that just ended before clearing
                        // it for the next one.
                        wasConnectRequested = connectRequested;
                        connectRequested = false;
                        connectionState.set(0);
                        // Accepting restarts only while the P2P link is up and no accept loop
                        // runs; if the accept can't start, the host learns there is no server.
                        if(connected && !serverActive){
                            if(!startServerAccept() && listener != null){
                                listener.onServerState(false);
                            }
                        }
                        break;
                    case "fk33.remote.action_server_details":
                        remoteMacAddress = intent.getStringExtra("key_remote_mac_address");
                        remoteIp = intent.getStringExtra("key_remote_ip_address");
                        String remotePortString = intent.getStringExtra("key_remote_port_number");
                        // The port extra must be a decimal string; parseInt throws for null or
                        // non-numeric text.
                        remotePort = Integer.parseInt(remotePortString);
                        break;
                    case "fk33.remote.action_send_server_details":
                        notifyServerDetails();
                        break;
                }
            }
        };

        p2pStateReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                String action = intent.getAction();
                action = action == null? "" : action;
                // While no socket is connecting or connected, all four system actions are handled.
                // After that, only a P2P disconnect is acted on.
                if(connectionState.get() == 0){
                    switch(action){
                        case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
                            int wifiP2pState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                            if(wifiP2pState == WifiP2pManager.WIFI_P2P_STATE_ENABLED){
                                // Either event can come first. For example, enabled then
                                // this-device makes the count 2 and setup begins; later events are
                                // ignored while busy.
                                stateChangeCount++;
                                if(stateChangeCount >= 2){
                                    beginServiceSetup();
                                }
                            } else{
                                // Wi-Fi P2P is not enabled.
                                if(listener != null){
                                    listener.onWifiStateChanged();
                                }
                            }
                            break;
                        case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                            if(p2pManager != null){
                                // Asynchronous; the result arrives in PeerListListener.onPeersAvailable()
                                p2pManager.requestPeers(channel, peerListListener);
                            }
                            break;
                        case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                            if(p2pManager == null) {
                                return;
                            }
                            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                            // A connected result is followed by the connection-info callback,
                            // which decides between accepting and connecting.
                            connected = networkInfo.isConnected();
                            if(connected) {
                                p2pManager.requestConnectionInfo(channel, connectionInfoListener); // Invokes its callback method onConnectionInfoAvailable()
                            }
                            break;
                        case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
                            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                            localDeviceAddress = device.deviceAddress;
                            // Counts toward the same two-event threshold as the enabled broadcast.
                            stateChangeCount++;
                            if(stateChangeCount >= 2){
                                beginServiceSetup();
                            }
                            break;
                    }
                } else if(action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                    // Losing P2P while a socket exists notifies the host and forgets the peer
                    // address, so connectToPeer() will make a new P2P connect. It also stops the
                    // accept loop and closes the socket, so the next startServer() binds again.
                    if(!networkInfo.isConnected()){
                        connected = false;
                        if(listener != null){
                            listener.onDisconnected();
                        }
                        remoteMacAddress = "";
                        if(serverThread != null && serverThread.isAlive()){
                            serverThread.requestStop();
                        }
                        if(serverSocket != null){
                            try{
                                serverSocket.close();
                            } catch(IOException e){
                                // ignore
                            }
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        // System P2P broadcasts go through the Context; the app's own actions use
        // LocalBroadcastManager below.
        context.registerReceiver(p2pStateReceiver, filter);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.registerReceiver(clientReceiver, new IntentFilter("fk33.remote.action_client_disconnected"));
        localBroadcastManager.registerReceiver(clientReceiver, new IntentFilter("fk33.remote.action_server_details"));
        localBroadcastManager.registerReceiver(clientReceiver, new IntentFilter("fk33.remote.action_send_server_details"));
    }

    private void broadcastServerDetails(){
        if(listener != null){
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(listener.getContext());
            Intent serverDetailsIntent = new Intent("fk33.remote.action_server_details_network_mode");
            String[] serverDetails = new String[]{localAddress, String.valueOf(localPort)};
            serverDetailsIntent.putExtra("key_server_details_array", serverDetails);
            localBroadcastManager.sendBroadcast(serverDetailsIntent);
        }
    }

    /**
     * Silent until both this device's P2P address and a bound local port are known.
     */
    private void notifyServerDetails() {
        if(listener != null){
            if(!localDeviceAddress.isEmpty() && localPort > 0) {
                listener.onServerDetails(localDeviceAddress, localAddress, localPort);
            }
        }
    }

    private void initListeners()
    {
        // Results from requestPeers() arrive here on the main thread and go through the change
        // check in updatePeers().
        peerListListener = new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList peers) {
                updatePeers(peers.getDeviceList());
            }
        };

        connectionInfoListener = new WifiP2pManager.ConnectionInfoListener(){
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo info){
                // Group formation is reported on every connection-info callback; progress 10 and
                // the reconnect check happen only for the first one after connectToPeer().
                if(info.groupFormed && listener != null){
                    listener.onGroupFormed();
                    if(connecting){
                        connecting = false;
                        listener.onProgress(10);
                        if(!isServer){
                            // After the group forms, a client without a connection attempt newer
                            // than groupFormedTime within 5 s is asked to reconnect.
                            final long groupFormedTime = System.currentTimeMillis();
                            handler.postDelayed(new Runnable(){
                                @Override
                                public void run(){
                                    if(listener != null && listener.getConnectStartTime() < groupFormedTime){
                                        listener.onReconnectNeeded();
                                    }
                                }
                            }, 5000);
                        }
                    }
                }
                // The group owner accepts on the socket it already bound. The other device
                // connects to the owner's address with the remote port it already knows.
                if(info.groupOwnerAddress != null){
                    if(info.groupFormed && info.isGroupOwner){
                        localAddress = info.groupOwnerAddress.getHostAddress();
                        if(!serverActive){
                            startServerAccept(); // accept a client connection
                        }
                    }else if(info.groupFormed){
                        remoteIp = info.groupOwnerAddress.getHostAddress();
                        connectAsClient();
                    }
                }
            }
        };

        // Processes only records whose domain contains this app's service name; port and
        // confirmation may arrive in separate callbacks, in either order.
        WifiP2pManager.DnsSdTxtRecordListener txtListener = new WifiP2pManager.DnsSdTxtRecordListener() {
            /** Called by the framework when new DNS-SD TXT records are discovered. */
            @Override
            public void onDnsSdTxtRecordAvailable(String fullDomain, Map<String,String> record, WifiP2pDevice device){
                // only records of this app's service are evaluated
                if(listener != null && fullDomain.contains("fk33.remote.wifi_service")){
                    if(!serviceFound){ // if service was already found; stop here!
                        if(!portFound){
                            // The first port record sets remotePort and publishes the
                            // confirmation; later port records are ignored.
                            String servicePort = record.get("key_port_number"); // Possible value: a concrete port number
                            if(servicePort != null){
                                portFound = true;
                                remotePort = Integer.parseInt(servicePort);
                                // confirm the reception of the port to the peer
                                registerPortRecord();
                            }
                        }
                        if(!recordFound){
                            // the peer confirms that it received our port
                            String domainRecordResponse = record.get("key_port_rec_bool");
                            // Set when the peer's confirmation record arrives, meaning the peer
                            // has read this device's port.
                            if(domainRecordResponse != null && Boolean.valueOf(domainRecordResponse)){
                                recordFound = true;
                            }
                        }
                        // Progress 2 fires once, and the discovery loop stops at its next check.
                        if(portFound && recordFound){
                            // Both sides know each other's port.
                            serviceFound = true;
                            listener.onProgress(2);
                        }
                    }
                }
            }
        };
        // Only TXT records are needed, so no service-response listener is passed.
        p2pManager.setDnsSdResponseListeners(channel, null, txtListener);
    }
}
