package app.remote;

import android.content.ComponentName;

class AppConfig {

    /**
     * volatile makes a write from one thread visible to reads on any other thread.
     */
    static volatile boolean playerConnected;

    /**
     * Component name of the external player service that the app addresses.
     */
    static final ComponentName playerComponentName = new ComponentName(
            "com.maxmpz.audioplayer", "com.maxmpz.audioplayer.player.PlayerService");

    /**
     * Set while ConnectionService is started, so its notification exists and may be updated.
     */
    static volatile boolean notificationsEnabled;

    /**
     * Debug builds keep the Bluetooth accept loop retrying; this build makes a single attempt.
     */
    static final boolean debug = false;

}
