// Stands in for the support MediaSessionCompat: a framework MediaSession, its callback bridged to a_2.
package android.support.v4.media.session;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.media.session.MediaSession;

public class MediaSessionCompat {

    final MediaSession session;
    a_2 callback;

    public MediaSessionCompat(Context context, String tag) {
        session = new MediaSession(context, tag);
    }

    public MediaSessionCompat(Context context, String tag, ComponentName receiver, PendingIntent mediaButtonIntent) {
        this(context, tag);
        session.setMediaButtonReceiver(mediaButtonIntent);
    }

    public void a(int flags) {
        session.setFlags(flags);
    }

    public void a(a_2 callback) {
        this.callback = callback;
        session.setCallback(callback.callback);
    }

    public void a(boolean active) {
        session.setActive(active);
    }

    public void a(PlaybackStateCompat state) {
        setPlaybackState(state);
    }

    public void setPlaybackState(PlaybackStateCompat state) {
        session.setPlaybackState(state.state);
    }

    public void a() {
        session.release();
    }

    // The session callback: b play, c pause, d next, e previous, h stop.
    public abstract static class a_2 {

        final MediaSession.Callback callback = new MediaSession.Callback() {
            @Override
            public void onPlay() {
                b();
            }

            @Override
            public void onPause() {
                c();
            }

            @Override
            public void onSkipToNext() {
                d();
            }

            @Override
            public void onSkipToPrevious() {
                e();
            }

            @Override
            public void onStop() {
                h();
            }
        };

        public void b() {
        }

        public void c() {
        }

        public void d() {
        }

        public void e() {
        }

        public void h() {
        }
    }
}
