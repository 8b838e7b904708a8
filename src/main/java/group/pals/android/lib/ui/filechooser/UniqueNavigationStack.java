/*
 * History stack of locations that holds each location at most once, passing maxHistorySize on to
 * HistoryStack.
 */
package group.pals.android.lib.ui.filechooser;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.util.history.HistoryStack;

class UniqueNavigationStack extends HistoryStack<ChooserFile> {
    final FileChooserActivity activity;

    UniqueNavigationStack(FileChooserActivity activity, int maxHistorySize) {
        super(maxHistorySize);
        this.activity = activity;
    }

    /**
     * Pushing the entry already on top does nothing; pushing one found lower removes it first so
     * it moves to the top. Example: [A, B, C] push A gives [B, C, A].
     */
    @Override
    public void push(ChooserFile item) {
        int i = indexOf(item);
        if (i >= 0)
            if (i == size() - 1) // already top
                return;
            else
                remove(item);
        super.push(item);
    }
}
