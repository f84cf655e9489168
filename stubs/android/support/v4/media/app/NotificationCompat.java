// Stands in for the support media NotificationCompat: MediaStyle is the framework Notification.MediaStyle.
package android.support.v4.media.app;

import android.app.Notification;

public class NotificationCompat {

    public static class MediaStyle extends Notification.MediaStyle {
    }
}
