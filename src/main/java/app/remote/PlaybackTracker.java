/*
 * Relays the playback-state and metadata callbacks of a MediaController unchanged to the
 * PlaybackListener passed in at construction.
 */
package app.remote;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

class PlaybackTracker extends MediaController.Callback {

    private final PlaybackListener listener;

    PlaybackTracker(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPlaybackStateChanged(final PlaybackState state) {
        listener.onPlaybackStateChanged(state);
    }

    @Override
    public void onMetadataChanged(final MediaMetadata metadata) {
        listener.onMetadataChanged(metadata);
    }

    /**
     * Lets a class receive both callbacks by implementing this interface.
     */
    interface PlaybackListener {
        void onPlaybackStateChanged(PlaybackState state);

        void onMetadataChanged(MediaMetadata metadata);
    }

}
