// Stands in for the support NotificationCompat under its obfuscated name; z.c hands on to NotificationCompat.Builder.
package android.support.v4.app;

import android.content.Context;

public class z {

    public static class c extends NotificationCompat.Builder {

        public c(Context context) {
            super(context);
        }

        public c(Context context, String channelId) {
            super(context, channelId);
        }
    }
}
