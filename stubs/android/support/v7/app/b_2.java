// Stands in for the support AlertDialog under its obfuscated name: a framework AlertDialog, set up by its builder a_2.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.ListAdapter;
import android.widget.ListView;

public class b_2 extends android.app.AlertDialog {

    b_2(Context context) {
        super(context);
    }

    public static class a_2 {

        private final b_2 dialog;

        public a_2(Context context) {
            dialog = new b_2(context);
        }

        public a_2 a(int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        public a_2 a(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        public a_2 b(int messageId) {
            return b(dialog.getContext().getText(messageId));
        }

        public a_2 b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        public a_2 c(int iconId) {
            dialog.setIcon(iconId);
            return this;
        }

        public a_2 d(int layoutId) {
            dialog.setView(LayoutInflater.from(dialog.getContext()).inflate(layoutId, null));
            return this;
        }

        public a_2 a(int textId, DialogInterface.OnClickListener listener) {
            return a(dialog.getContext().getText(textId), listener);
        }

        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        public a_2 b(int textId, DialogInterface.OnClickListener listener) {
            return b(dialog.getContext().getText(textId), listener);
        }

        public a_2 b(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        public a_2 c(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEUTRAL, dialog.getContext().getText(textId), listener);
            return this;
        }

        // A list of items; a tap tells the listener its position and closes the dialog.
        public a_2 a(ListAdapter adapter, final DialogInterface.OnClickListener listener) {
            ListView list = new ListView(dialog.getContext());
            list.setAdapter(adapter);
            list.setOnItemClickListener((parent, view, position, id) -> {
                if (listener != null) {
                    listener.onClick(dialog, position);
                }
                dialog.dismiss();
            });
            dialog.setView(list);
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public b_2 b() {
            return dialog;
        }

        public b_2 c() {
            dialog.show();
            return dialog;
        }
    }
}
