package group.pals.android.lib.ui.filechooser.utils.ui;

import android.app.AlertDialog;
import android.content.Context;

import java.util.function.IntConsumer;

/** A list of commands, given by their string ids; the chosen id goes to the listener. */
public class ChoiceDialog {

    public static void show(Context context, int titleId, Integer[] itemIds, IntConsumer listener) {
        CharSequence[] labels = new CharSequence[itemIds.length];
        for (int i = 0; i < itemIds.length; i++)
            labels[i] = context.getString(itemIds[i]);
        new AlertDialog.Builder(context).setTitle(titleId)
                .setItems(labels, (dialog, which) -> listener.accept(itemIds[which])).show();
    }
}
