/*
 * Takes over a Spinner's touches so that the Spinner's own drop-down never opens; lifting a finger
 * opens a MultiChoiceDialog on the SelectionList that populate set. The dialog reports the checked
 * positions back through onSelectionChanged. That method rewrites the checks, rebuilds the
 * spinner's one-row text with refresh and passes the checked values to the listener. refresh needs
 * the row layout given to populate.
 */
package com.quabevel.mobilesheetspro.ui.common;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.quabevel.mobilesheetspro.dialogs.MultiChoiceDialog;
import com.quabevel.mobilesheetspro.storage.IntList;

import java.util.ArrayList;

/**
 * A spinner that shows the checked items of a list, or a default text when none is checked.
 * Touching it opens a multi-choice dialog, whose result checks the items and goes to the listener.
 */
public class MultiChoiceSpinner<T extends Comparable<? super T>> implements MultiChoiceDialog.SelectionListener, DialogInterface.OnCancelListener, View.OnTouchListener {
    public interface SelectionListener {
        <T extends Comparable<? super T>> void onSelectionChanged(MultiChoiceSpinner<T> sender, ArrayList<T> newSelection);
    }

    public interface NewItemListener {
        void onNewItemRequested(MultiChoiceSpinner<?> sender, MultiChoiceDialog dialog);
    }

    protected final Spinner spinner;
    protected SelectionList<T> adapter;
    /** The text shown normally: the checked items, or noneText with none checked (refresh sets it). */
    protected String defaultText;
    String noneText;
    protected NewItemListener newItemListener;
    SelectionListener listener;
    int displayedItems;
    int itemLayout;

    public MultiChoiceSpinner(Spinner spinner) {
        this.spinner = spinner;
        spinner.setOnTouchListener(this);
    }

    /** Shows the items' checked labels, at most displayedItems of them, in itemLayout rows. */
    public void populate(SelectionList<T> items, SelectionListener listener, String noneText, int displayedItems, boolean refreshNow, int itemLayout) {
        this.adapter = items;
        this.listener = listener;
        this.noneText = noneText;
        this.displayedItems = displayedItems;
        this.itemLayout = itemLayout;
        if (refreshNow) {
            // With refreshNow false, the spinner keeps its old text until refresh runs.
            refresh();
        }
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setNewItemListener(NewItemListener newItemListener) {
        this.newItemListener = newItemListener;
    }

    /** The adapter makes the new groups that the choice dialog's new button asks for. */
    public void setTagAdapter(TagAdapter adapter) {
        this.newItemListener = adapter;
    }

    public SelectionList<T> getItems() {
        return adapter;
    }

    public ArrayList<T> getSelected() {
        // Without items from populate an empty list comes back, so the text falls back to
        // noneText.
        return adapter != null ? adapter.getCheckedValues() : new ArrayList<>();
    }

    public void clearSelection() {
        if (adapter != null) {
            for (SelectableItem<T> item : adapter) {
                item.setChecked(false);
            }
        }
        // The listener hears of the cleared selection even when nothing was checked.
        refresh();
        if (listener != null) {
            listener.onSelectionChanged(this, getSelected());
        }
    }

    public void setEnabled(boolean enabled) {
        spinner.setEnabled(enabled);
    }

    public void refresh() {
        defaultText = checkedText();
        ArrayAdapter<String> display = new ArrayAdapter<>(spinner.getContext(), itemLayout);
        // getDisplayText is the hook a subclass can override to show text other than defaultText.
        display.add(getDisplayText());
        spinner.setAdapter(display);
    }

    protected String getDisplayText() {
        return defaultText;
    }

    String checkedText() {
        ArrayList<T> selected = getSelected();
        if (selected.isEmpty()) {
            return noneText;
        }
        StringBuilder text = new StringBuilder();
        // Example: checked A, B, C with displayedItems 2 give "A, B, ...".
        for (int i = 0; i < selected.size() && i < displayedItems; i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(selected.get(i));
        }
        if (selected.size() > displayedItems) {
            text.append(", ...");
        }
        return text.toString();
    }

    public boolean showChoiceDialog() {
        if (adapter == null) {
            // Before populate there is nothing to choose from, so no dialog opens.
            return false;
        }
        new MultiChoiceDialog(spinner.getContext(), adapter.getItems(), adapter.getSelection(), this, this).show();
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && spinner.isEnabled()) {
            showChoiceDialog();
        }
        // Every touch is consumed, a disabled spinner's too, so the Spinner never handles one
        // itself.
        return true;
    }

    @Override
    public void onSelectionChanged(IntList selection) {
        // adapter is not null here, because showChoiceDialog opens the dialog only when it has
        // one.
        for (SelectableItem<T> item : adapter) {
            item.setChecked(false);
        }
        // The IntList holds positions in the SelectionList, with count of them valid; each one is
        // checked after all checks are cleared.
        for (int i = 0; i < selection.count; i++) {
            adapter.get(selection.get(i)).setChecked(true);
        }
        refresh();
        if (listener != null) {
            listener.onSelectionChanged(this, getSelected());
        }
    }

    /**
     * Cancelling the dialog leaves every check as it was.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
