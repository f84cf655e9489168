// Stands in for the support MediaSessionCompat: a framework MediaSession; its Callback is the framework one.
package android.support.v4.media.session;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.media.session.MediaSession;

public class MediaSessionCompat {

    final MediaSession session;
    Callback callback;

    public MediaSessionCompat(Context context, String tag) {
        session = new MediaSession(context, tag);
    }

    /**
     * Receiver ignored; the support class uses it when the intent is null.
     */
    public MediaSessionCompat(Context context, String tag, ComponentName receiver, PendingIntent mediaButtonIntent) {
        this(context, tag);
        session.setMediaButtonReceiver(mediaButtonIntent);
    }

    public void setFlags(int flags) {
        session.setFlags(flags);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
        session.setCallback(callback);
    }

    public void setActive(boolean active) {
        session.setActive(active);
    }

    public void setPlaybackState(PlaybackStateCompat state) {
        session.setPlaybackState(state.state);
    }

    public void release() {
        session.release();
    }

    public abstract static class Callback extends MediaSession.Callback {
    }
}
