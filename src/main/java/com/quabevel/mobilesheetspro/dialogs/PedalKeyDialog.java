/*
 * Records which key codes act as pedal keys by capturing key presses instead of typed text, and
 * returns the list to a PedalKeyListener on OK. Key events arrive through three routes: the
 * dialog, the read-only text field and the clear button. All three go to handleKeyEvent, which
 * adds each new code to pedalKeys and appends its name to the field. The field's text and the list
 * are kept in step: clear empties both, and each added code adds one comma-separated name. The
 * back key is added only after the user confirms a warning.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.IntList;

/**
 * Allows the user to choose pedal key mappings.
 */
public class PedalKeyDialog extends DialogBase implements View.OnKeyListener, DialogInterface.OnKeyListener {
    public interface PedalKeyListener {
        void onPedalKeys(IntList keys);
    }

    EditText keysText;
    Button clearButton;
    IntList pedalKeys;
    PedalKeyListener listener;
    /**
     * True while the back-key warning is open, so repeated back presses open no second warning;
     * reset when that warning is dismissed.
     */
    boolean backWarningShown;

    public PedalKeyDialog(Context context, IntList pedalKeys, PedalKeyListener listener) {
        super(context, LayoutIds.pedal_key_dialog);
        // Edits go to this new IntList, and onOk passes it on.
        this.pedalKeys = new IntList(pedalKeys);
        this.listener = listener;
    }

    @Override
    protected void setupContent(View layout, AlertDialog.Builder builder) {
        this.keysText = layout.findViewById(ViewIds.edit_pedal_keys);
        this.clearButton = layout.findViewById(ViewIds.btnClear);
        // The field takes no typing: the message says to press the pedal or key.
        builder.setMessage(StringResourceIds.pedal_key_msg);

        // With no key listener the field takes no typing; keys reach it only through onKey.
        this.keysText.setKeyListener(null);
        this.clearButton.setOnClickListener(v -> {
            this.pedalKeys.clear();
            this.keysText.setText("");
        });

        StringBuilder keysString = new StringBuilder();
        boolean first = true;
        for (int i = 0; i < this.pedalKeys.size; i++) {
            int key = this.pedalKeys.get(i);

            // Shows codes without their prefix, so KEYCODE_PAGE_DOWN appears as PAGE_DOWN, joined
            // by ", ".
            final String keyString = KeyEvent.keyCodeToString(key).replace("KEYCODE_", "");
            if (!first) {
                keysString.append(", ");
            }
            keysString.append(keyString);
            first = false;
        }
        this.keysText.setText(keysString.toString());

        this.keysText.setOnKeyListener(this);
        this.clearButton.setOnKeyListener(this);
    }

    /**
     * Handles one captured key. Both down and up events arrive, but a normal key is added on the
     * first event and the up event then finds it already in the list, so each key is added once. A
     * key that is already mapped does nothing. Back is acted on only at key-down.
     */
    protected void handleKeyEvent(int keyCode, int action) {
        final String keyString = KeyEvent.keyCodeToString(keyCode);
        if (!this.pedalKeys.contains(keyCode)) {
            if (keyString.equals("KEYCODE_BACK")) {
                if ((action == KeyEvent.ACTION_UP) || this.backWarningShown) {
                    return;
                }

                AlertDialog.Builder callbackBuilder = AppUtils.createAlertDialogBuilder(this.context);

                callbackBuilder.setTitle(StringResourceIds.back_button_detected);

                callbackBuilder.setMessage(StringResourceIds.back_button_warn);

                // Adds back only on confirmation, using the same append-to-text rule as other
                // keys.
                callbackBuilder.setPositiveButton(this.context.getString(StringResourceIds.okText), (dialogInterface, id) -> {
                    String keysStr = PedalKeyDialog.this.keysText.getText().toString();
                    String keyStr = KeyEvent.keyCodeToString(keyCode);

                    PedalKeyDialog.this.pedalKeys.add(keyCode);
                    String adjustedKeyStr = keyStr.replace("KEYCODE_", "");

                    String combinationStr;
                    if (keysStr.length() > 0) {
                        combinationStr = keysStr + ", " + adjustedKeyStr;
                    } else {
                        combinationStr = adjustedKeyStr;
                    }

                    PedalKeyDialog.this.keysText.setText(combinationStr);
                });

                callbackBuilder.setNegativeButton(this.context.getString(StringResourceIds.cancelText), null);

                // Clears the flag however the warning closes, so a later back press can ask again.
                callbackBuilder.setOnDismissListener((DialogInterface.OnDismissListener) dialogInterface -> PedalKeyDialog.this.backWarningShown = false);

                this.backWarningShown = true;

                callbackBuilder.show();
            } else {
                String keysStr = this.keysText.getText().toString();
                this.pedalKeys.add(keyCode);
                String adjustedKeyStr = keyString.replace("KEYCODE_", "");
                String combinationStr;
                if (keysStr.length() > 0) {
                    combinationStr = keysStr + ", " + adjustedKeyStr;
                } else {
                    combinationStr = adjustedKeyStr;
                }

                this.keysText.setText(combinationStr);
            }
        }
    }

    @Override
    protected void onDialogCreated(AlertDialog dialog) {
        dialog.setOnKeyListener(this);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        int action = event.getAction();
        if ((action == KeyEvent.ACTION_DOWN) || (action == KeyEvent.ACTION_UP)) {
            this.handleKeyEvent(keyCode, action);
        }

        // Always reports the event as consumed, so no key, back included, reaches the dialog's
        // default handling while it is open.
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        int action = event.getAction();
        if ((action == KeyEvent.ACTION_DOWN) || (action == KeyEvent.ACTION_UP)) {
            this.handleKeyEvent(keyCode, action);
        }

        return true;
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.pedal_key_title);
    }

    @Override
    protected void onOk() {
        // Passes on the edited list, including any clear.
        if (this.listener != null) {
            this.listener.onPedalKeys(this.pedalKeys);
        }
    }

}
