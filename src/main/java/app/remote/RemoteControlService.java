/*
 * Wraps a RemoteController that reads playback state from the active media session and sends
 * commands to it. Bound clients get the service through LocalBinder, call registerRemoteController
 * and set one PlaybackListener. Every RemoteController callback is forwarded to that listener if
 * one is set. Registration needs notification-listener access, which is why the service extends
 * NotificationListenerService. A permission failure is announced by a local broadcast.
 */
package app.remote;

import android.content.Intent;
import android.media.AudioManager;
import android.media.RemoteController;
import android.os.Binder;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

public class RemoteControlService extends NotificationListenerService implements RemoteController.OnClientUpdateListener {

    /**
     * Returned from every bind, so all clients share this single instance.
     */
    private final IBinder binder = new LocalBinder();

    private RemoteController remoteController;
    private boolean registered;
    private PlaybackListener clientListener;

    class LocalBinder extends Binder {
        RemoteControlService getService() {
            return RemoteControlService.this;
        }
    }

    interface PlaybackListener {
        void onClientChange(boolean clearing);
        void onPlaybackStateUpdate(int state);
        void onMetadataUpdate(RemoteController.MetadataEditor metadataEditor);
        void onTransportControlUpdate(int transportControlFlags);
        void onPlaybackState(int state, long eventTime, long currentPosMs, float speed);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // Created in onCreate, so registerRemoteController, getPosition, seekTo and dispatchKey
        // assume the service has been created.
        remoteController = new RemoteController(this, this);
    }

    @Override
    public void onDestroy() {
        unregisterRemoteController();
    }

    public boolean registerRemoteController() {
        if (remoteController == null) return false;

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager == null) return false;

        try {
            // A false result leaves registered unchanged and skips the synchronization setup.
            boolean success = audioManager.registerRemoteController(remoteController);
            if (!success) return false;

            // Enables position-sync checks, so the player reports the position changes that arrive
            // through the four-argument playback callback.
            remoteController.setSynchronizationMode(RemoteController.POSITION_SYNCHRONIZATION_CHECK);
            registered = true;

            return true;
        } catch (SecurityException e) {
            // Thrown when notification-listener access is not granted. The local broadcast lets a
            // listening screen ask the user to grant it.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fk33.remote.action_check_notification_permission"));
            return false;
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException is reported as success while registered is left
            // unchanged.
            return true;
        }
    }

    public void unregisterRemoteController() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager == null || remoteController == null) return;

        // Runs again from onDestroy even if registration never succeeded; only the flag tracks the
        // state.
        audioManager.unregisterRemoteController(remoteController);
        registered = false;
    }

    public boolean isControllerRegistered() {
        return registered;
    }

    public long getPosition() {
        return remoteController.getEstimatedMediaPosition();
    }

    public boolean seekTo(long position) {
        return remoteController.seekTo(position);
    }

    /**
     * Sends a press and a release of the same key code, one full key stroke.
     */
    public void dispatchKey(int mediaKey) {
        KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN, mediaKey);
        remoteController.sendMediaKeyEvent(eventDown);
        KeyEvent eventUp = new KeyEvent(KeyEvent.ACTION_UP, mediaKey);
        remoteController.sendMediaKeyEvent(eventUp);
    }

    /**
     * Holds only one listener; a new call replaces the previous one, and null stops all
     * forwarding.
     */
    public void setListener(PlaybackListener clientListener) {
        this.clientListener = clientListener;
    }

    @Override
    public void onClientChange(boolean clearing) {
        if (clientListener != null) clientListener.onClientChange(clearing);
    }

    @Override
    public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
        if (clientListener != null) clientListener.onMetadataUpdate(metadataEditor);
    }

    @Override
    public void onClientPlaybackStateUpdate(int state) {
        if (clientListener != null) clientListener.onPlaybackStateUpdate(state);
    }

    @Override
    public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
        if (clientListener != null) clientListener.onPlaybackState(state, stateChangeTimeMs, currentPosMs, speed);
    }

    @Override
    public void onClientTransportControlUpdate(int transportControlFlags) {
        if (clientListener != null) clientListener.onTransportControlUpdate(transportControlFlags);
    }

    /**
     * Posted and removed notifications are ignored.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
    }
}
