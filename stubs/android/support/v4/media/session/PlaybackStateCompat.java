// Stands in for the support PlaybackStateCompat: a framework PlaybackState; a_2 is its Builder under the obfuscated name.
package android.support.v4.media.session;

import android.media.session.PlaybackState;

public final class PlaybackStateCompat {

    final PlaybackState state;

    private PlaybackStateCompat(PlaybackState state) {
        this.state = state;
    }

    public static class Builder {

        final PlaybackState.Builder builder = new PlaybackState.Builder();

        public Builder setState(int state, long position, float speed) {
            builder.setState(state, position, speed);
            return this;
        }

        public PlaybackStateCompat build() {
            return new PlaybackStateCompat(builder.build());
        }
    }

    public static class a_2 extends Builder {

        public a_2 a(long actions) {
            builder.setActions(actions);
            return this;
        }

        public a_2 a(int state, long position, float speed) {
            setState(state, position, speed);
            return this;
        }

        public PlaybackStateCompat a() {
            return build();
        }
    }
}
