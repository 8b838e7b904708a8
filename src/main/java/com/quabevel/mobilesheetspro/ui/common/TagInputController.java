package com.quabevel.mobilesheetspro.ui.common;

import android.widget.EditText;

import java.util.ArrayList;

/**
 * Drives an AutoCompleteMultiInputBox for one kind of tag: the known names as suggestions, the
 * chosen ones as items, and the adapter told of each change.
 */
public class TagInputController {
    final AutoCompleteMultiInputBox inputView;
    TagAdapter adapter;

    public TagInputController(AutoCompleteMultiInputBox inputView) {
        this.inputView = inputView;
    }

    public AutoCompleteMultiInputBox getInputView() {
        return inputView;
    }

    public EditText getEditText() {
        return inputView.getEditText();
    }

    public void setAdapter(TagAdapter adapter) {
        this.adapter = adapter;
        inputView.getEditText().setAdapter(adapter);
        inputView.setOnItemsChanged(adapter::notifyInputChanged);
    }

    /** With paste on, pasted text holding separators is split into several items. */
    public void setPasteEnabled(boolean enabled) {
        inputView.splitPastedText = enabled;
    }

    public void setSuggestions(ArrayList<String> suggestions) {
        adapter.clear();
        adapter.addAll(suggestions);
    }

    /** Offers all the names as suggestions and shows the chosen ones as items. */
    public void setValues(ArrayList<String> all, ArrayList<String> chosen) {
        setSuggestions(all);
        inputView.clearItems();
        for (String value : chosen) {
            inputView.addItem(value);
        }
    }

    /** The items, and the text still in the field as one more value. */
    public ArrayList<String> getValues() {
        ArrayList<String> values = inputView.getItems();
        String pending = inputView.getEditText().getText().toString().trim();
        if (!pending.isEmpty() && !values.contains(pending)) {
            values.add(pending);
        }
        return values;
    }

    public void clear() {
        inputView.clearItems();
        inputView.getEditText().setText("");
    }
}
