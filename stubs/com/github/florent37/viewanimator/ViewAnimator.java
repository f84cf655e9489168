// Stands in for ViewAnimator and its AnimationBuilder: a translation-x property animation of the views, telling the
// stop listener when done.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

public class ViewAnimator {

    private final View[] views;
    private final AnimatorSet set = new AnimatorSet();
    private boolean dp;
    private float[] translationX;

    private ViewAnimator(View[] views) {
        this.views = views;
    }

    public static ViewAnimator animate(View... views) {
        return new ViewAnimator(views);
    }

    // The values that follow are in dp.
    public ViewAnimator dp() {
        dp = true;
        return this;
    }

    public ViewAnimator translationX(float... values) {
        translationX = values.clone();
        return this;
    }

    public ViewAnimator accelerate() {
        set.setInterpolator(new AccelerateInterpolator());
        return this;
    }

    public ViewAnimator decelerate() {
        set.setInterpolator(new DecelerateInterpolator());
        return this;
    }

    public ViewAnimator duration(long duration) {
        set.setDuration(duration);
        return this;
    }

    public ViewAnimator onStop(final AnimationListener.Stop stop) {
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                stop.onStop();
            }
        });
        return this;
    }

    public void start() {
        List<Animator> animators = new ArrayList<>();
        for (View view : views) {
            float[] values = translationX.clone();
            // dp converts every value, whatever the call order; in ViewAnimator it converts only
            // values given after it.
            for (int k = 0; dp && k < values.length; k++) {
                values[k] *= view.getResources().getDisplayMetrics().density;
            }
            animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, values));
        }
        set.playTogether(animators);
        set.start();
    }
}
