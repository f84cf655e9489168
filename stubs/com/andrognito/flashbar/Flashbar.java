// Stands in for Flashbar: a bar over the activity with a title, a message, a progress indicator and two actions.
package com.andrognito.flashbar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fk33.remote.paid.R;

public final class Flashbar {

    public enum Gravity { TOP, BOTTOM }

    public enum ProgressPosition { RIGHT }

    public interface OnActionTapListener {
        void onActionTapped(Flashbar bar);
    }

    public interface OnTapListener {
        void onTap(Flashbar bar);
    }

    private final Activity activity;
    private final LinearLayout view;
    private final int gravity;
    private final int padding;

    private Flashbar(Builder builder) {
        activity = builder.activity;
        gravity = builder.gravity == Gravity.BOTTOM ? android.view.Gravity.BOTTOM : android.view.Gravity.TOP;
        padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        view = new LinearLayout(activity);
        view.setGravity(android.view.Gravity.CENTER_VERTICAL);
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
            view.setOnClickListener(v -> builder.tapListener.onTap(this));
        }
    }

    // A text view, gone when it has no text; an action text calls its listener when tapped.
    private TextView text(int id, CharSequence text, int colorRes, final OnActionTapListener listener) {
        TextView textView = new TextView(activity);
        textView.setId(id == 0 ? View.NO_ID : id);
        textView.setText(text);
        textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        textView.setPadding(0, 0, padding, 0);
        if (colorRes != 0) {
            textView.setTextColor(activity.getColor(colorRes));
        }
        if (listener != null) {
            textView.setOnClickListener(v -> listener.onActionTapped(this));
        }
        return textView;
    }

    public void show() {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
    }

    public void dismiss() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static class Builder {

        private final Activity activity;
        private Gravity gravity = Gravity.BOTTOM;
        private String title;
        private String message;
        private ProgressPosition progress;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private OnActionTapListener positiveListener;
        private OnActionTapListener negativeListener;
        private OnTapListener tapListener;
        private int backgroundColor = android.R.color.background_dark;
        private int titleColor;
        private int messageColor;
        private int positiveColor;
        private int negativeColor;
        private boolean castShadow = true;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder gravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder showProgress(ProgressPosition progress) {
            this.progress = progress;
            return this;
        }

        public Builder positiveActionText(int textId) {
            positiveText = activity.getText(textId);
            return this;
        }

        public Builder negativeActionText(int textId) {
            negativeText = activity.getText(textId);
            return this;
        }

        public Builder positiveActionTapListener(OnActionTapListener listener) {
            positiveListener = listener;
            return this;
        }

        public Builder negativeActionTapListener(OnActionTapListener listener) {
            negativeListener = listener;
            return this;
        }

        public Builder listenBarTaps(OnTapListener listener) {
            tapListener = listener;
            return this;
        }

        public Builder backgroundColorRes(int colorRes) {
            backgroundColor = colorRes;
            return this;
        }

        public Builder titleColorRes(int colorRes) {
            titleColor = colorRes;
            return this;
        }

        public Builder messageColorRes(int colorRes) {
            messageColor = colorRes;
            return this;
        }

        public Builder positiveActionTextColorRes(int colorRes) {
            positiveColor = colorRes;
            return this;
        }

        public Builder negativeActionTextColorRes(int colorRes) {
            negativeColor = colorRes;
            return this;
        }

        public Builder castShadow(boolean castShadow) {
            this.castShadow = castShadow;
            return this;
        }

        public Flashbar build() {
            return new Flashbar(this);
        }
    }
}
