// Stands in for the support PopupMenu: the framework PopupMenu.
package android.support.v7.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

public class an extends PopupMenu {

    public interface b_2 {
        boolean a(MenuItem item);
    }

    public an(Context context, View anchor) {
        super(context, anchor);
    }

    public Menu a() {
        return getMenu();
    }

    public MenuInflater b() {
        return getMenuInflater();
    }

    public void a(b_2 listener) {
        setOnMenuItemClickListener(listener::a);
    }

    public void c() {
        show();
    }
}
