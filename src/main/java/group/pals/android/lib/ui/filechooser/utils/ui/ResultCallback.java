package group.pals.android.lib.ui.filechooser.utils.ui;

/** Told when a step ends: whether it went well, and what it produced. */
public interface ResultCallback {
    void onFinish(boolean ok, Object data);
}
