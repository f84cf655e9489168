// Stands in for ViewAnimator: a translation-x property animation of the views, telling the stop listener when done.
package com.b.a.a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

public class c {

    private final View[] views;
    private final AnimatorSet set = new AnimatorSet();
    private boolean dp;
    private float[] translationX;

    private c(View[] views) {
        this.views = views;
    }

    public static c a(View... views) {
        return new c(views);
    }

    // The values that follow are in dp.
    public c a() {
        dp = true;
        return this;
    }

    public c b(float... values) {
        translationX = values.clone();
        return this;
    }

    public c d() {
        set.setInterpolator(new AccelerateInterpolator());
        return this;
    }

    public c e() {
        set.setInterpolator(new DecelerateInterpolator());
        return this;
    }

    public c a(long duration) {
        set.setDuration(duration);
        return this;
    }

    public c a(final b_2.b_3 stop) {
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                stop.a();
            }
        });
        return this;
    }

    public void b() {
        List<Animator> animators = new ArrayList<>();
        for (View view : views) {
            float[] values = translationX.clone();
            for (int k = 0; dp && k < values.length; k++) {
                values[k] *= view.getResources().getDisplayMetrics().density;
            }
            animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, values));
        }
        set.playTogether(animators);
        set.start();
    }
}
