// Stands in for the support AlertDialog under its real name; its Builder hands on to b_2.a_2.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    public static class Builder extends b_2.a_2 {

        public Builder(Context context) {
            super(context);
        }

        public Builder b(View view) {
            b().setView(view);
            return this;
        }

        public Builder setTitle(int titleId) {
            a(titleId);
            return this;
        }

        public Builder setIcon(int iconId) {
            c(iconId);
            return this;
        }

        public Builder setMessage(int messageId) {
            b(messageId);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            a(textId, listener);
            return this;
        }

        public b_2 show() {
            return c();
        }
    }
}
