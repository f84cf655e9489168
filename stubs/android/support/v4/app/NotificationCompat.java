// Stands in for the support NotificationCompat: Builder and Action on the framework Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class NotificationCompat {

    public static class Builder {

        private final Notification.Builder builder;
        // The actions, in order; each build shows the list as it stands.
        public ArrayList<Action> mActions = new ArrayList<>();

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setSubText(CharSequence subText) {
            builder.setSubText(subText);
            return this;
        }

        public Builder setShowWhen(boolean showWhen) {
            builder.setShowWhen(showWhen);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            mActions.add(new Action(icon, title, intent));
            return this;
        }

        public Builder setStyle(Notification.Style style) {
            builder.setStyle(style);
            return this;
        }

        public Notification build() {
            return builder.setActions(mActions.toArray(new Notification.Action[0])).build();
        }
    }

    /**
     * This is a framework Notification.Action, unlike the support Action, so it goes straight into
     * setActions.
     */
    public static class Action extends Notification.Action {

        public Action(int icon, CharSequence title, PendingIntent intent) {
            super(icon, title, intent);
        }
    }
}
