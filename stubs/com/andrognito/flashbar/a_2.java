// Stands in for Flashbar: a bar over the activity with a title, a message, a progress indicator and two actions.
package com.andrognito.flashbar;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fk33.remote.paid.R;

public final class a_2 {

    public enum d { TOP, BOTTOM }

    public enum i { RIGHT }

    public interface e {
        void a(a_2 bar);
    }

    public interface h {
        void a(a_2 bar);
    }

    private final Activity activity;
    private final LinearLayout view;
    private final int gravity;
    private final int padding;

    private a_2(a_3 builder) {
        activity = builder.activity;
        gravity = builder.gravity == d.BOTTOM ? Gravity.BOTTOM : Gravity.TOP;
        padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        view = new LinearLayout(activity);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(padding, padding, padding, padding);
        view.setBackgroundColor(activity.getColor(builder.backgroundColor));
        view.setElevation(builder.castShadow ? padding / 2f : 0f);
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        view.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        texts.addView(text(R.id.fbTitle, builder.title, builder.titleColor, null));
        texts.addView(text(R.id.fbMessage, builder.message, builder.messageColor, null));
        if (builder.progress != null) {
            view.addView(new ProgressBar(activity), new LinearLayout.LayoutParams(padding * 3, padding * 3));
        }
        view.addView(text(0, builder.positiveText, builder.positiveColor, builder.positiveListener));
        view.addView(text(0, builder.negativeText, builder.negativeColor, builder.negativeListener));
        if (builder.tapListener != null) {
            view.setOnClickListener(v -> builder.tapListener.a(this));
        }
    }

    // A text view, gone when it has no text; an action text calls its listener when tapped.
    private TextView text(int id, CharSequence text, int colorRes, final e listener) {
        TextView textView = new TextView(activity);
        textView.setId(id == 0 ? View.NO_ID : id);
        textView.setText(text);
        textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        textView.setPadding(0, 0, padding, 0);
        if (colorRes != 0) {
            textView.setTextColor(activity.getColor(colorRes));
        }
        if (listener != null) {
            textView.setOnClickListener(v -> listener.a(this));
        }
        return textView;
    }

    public void a() {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
    }

    public void b() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static class a_3 {

        private final Activity activity;
        private d gravity = d.BOTTOM;
        private String title;
        private String message;
        private i progress;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private e positiveListener;
        private e negativeListener;
        private h tapListener;
        private int backgroundColor = android.R.color.background_dark;
        private int titleColor;
        private int messageColor;
        private int positiveColor;
        private int negativeColor;
        private boolean castShadow = true;

        public a_3(Activity activity) {
            this.activity = activity;
        }

        public a_3 a(d gravity) {
            this.gravity = gravity;
            return this;
        }

        public a_3 a(String title) {
            this.title = title;
            return this;
        }

        public a_3 b(String message) {
            this.message = message;
            return this;
        }

        public a_3 a(i progress) {
            this.progress = progress;
            return this;
        }

        public a_3 d(int textId) {
            positiveText = activity.getText(textId);
            return this;
        }

        public a_3 e(int textId) {
            negativeText = activity.getText(textId);
            return this;
        }

        public a_3 a(e listener) {
            positiveListener = listener;
            return this;
        }

        public a_3 b(e listener) {
            negativeListener = listener;
            return this;
        }

        public a_3 a(h listener) {
            tapListener = listener;
            return this;
        }

        public a_3 a(int colorRes) {
            backgroundColor = colorRes;
            return this;
        }

        public a_3 b(int colorRes) {
            titleColor = colorRes;
            return this;
        }

        public a_3 c(int colorRes) {
            messageColor = colorRes;
            return this;
        }

        public a_3 f(int colorRes) {
            positiveColor = colorRes;
            return this;
        }

        public a_3 g(int colorRes) {
            negativeColor = colorRes;
            return this;
        }

        public a_3 a(boolean castShadow) {
            this.castShadow = castShadow;
            return this;
        }

        public a_2 ao() {
            return new a_2(this);
        }
    }
}
