// Stands in for the support MediaButtonReceiver: hands a media-button intent's key to the session's callback.
package android.support.v4.media.session;

import android.content.Intent;
import android.view.KeyEvent;

public class MediaButtonReceiver {

    public static KeyEvent handleIntent(MediaSessionCompat session, Intent intent) {
        if (session == null || intent == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())
                || !intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
            return null;
        }
        if (session.callback != null) {
            // Calls the callback directly; the support class dispatches through the session's
            // controller.
            session.callback.onMediaButtonEvent(intent);
        }
        return intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    }
}
