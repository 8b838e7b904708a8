// Stand-in for androidx.appcompat.app.ActionBar (appcompat is not served): hands on to the activity's android.app.ActionBar.
package androidx.appcompat.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void hide() {
        bar.hide();
    }

    public void show() {
        bar.show();
    }
}
