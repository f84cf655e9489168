// Stands in for the support ActionBar under its obfuscated name; hands on to ActionBar.
package android.support.v7.app;

public class a_2 extends ActionBar {

    a_2(android.app.ActionBar bar) {
        super(bar);
    }

    public void a(boolean showHomeAsUp) {
        setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void b() {
        bar.hide();
    }
}
