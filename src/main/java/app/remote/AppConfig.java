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

}
