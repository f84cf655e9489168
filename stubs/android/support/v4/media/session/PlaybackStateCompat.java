// Stands in for the support PlaybackStateCompat: a framework PlaybackState and its Builder.
package android.support.v4.media.session;

import android.media.session.PlaybackState;

public final class PlaybackStateCompat {

    final PlaybackState state;

    private PlaybackStateCompat(PlaybackState state) {
        this.state = state;
    }

    public static class Builder {

        private final PlaybackState.Builder builder = new PlaybackState.Builder();

        public Builder setActions(long actions) {
            builder.setActions(actions);
            return this;
        }

        public Builder setState(int state, long position, float speed) {
            builder.setState(state, position, speed);
            return this;
        }

        public PlaybackStateCompat build() {
            return new PlaybackStateCompat(builder.build());
        }
    }
}
