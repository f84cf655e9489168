// Stands in for ViewAnimator's AnimationListener and its Stop listener.
package com.github.florent37.viewanimator;

public class AnimationListener {

    public interface Stop {
        void onStop();
    }
}
