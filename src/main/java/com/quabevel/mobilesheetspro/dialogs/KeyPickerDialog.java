/*
 * Dialog that lets the user step through keys and choose a sharp or flat spelling, reporting to a
 * KeySelectionListener. The constructor turns a minor key into its relative major and records the
 * result as originalKey. setupContent reuses the transpose layout with the original-key and reset
 * buttons hidden, then wires the arrows and toggles. Each arrow step refreshes the labels and
 * calls onKeySelected at once, while OK and cancel finish with onKeySelectedWithFlat. The key
 * field is the shared state that every handler reads and writes.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.chordpro.Chord;
import com.quabevel.mobilesheetspro.chordpro.ChordKey;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.settings.ChordSettings;

public class KeyPickerDialog extends DialogBase {
    ImageButton backButton, forwardButton;
    TextView keyText, minorKeyText;
    ToggleButton sharpToggle, flatToggle;

    /**
     * True while the sharp toggle is checked. Chord.previousNote and nextNote receive it when
     * stepping.
     */
    boolean useFlat = false;
    /**
     * Set only when the constructor converted a minor key; cancel passes it as the boolean
     * argument.
     */
    boolean keyChanged = false;
    int originalKey = 0;

    /**
     * Key index being edited. It may be negative, and an index above 16 is replaced in the
     * constructor.
     */
    int key = -1;
    KeySelectionListener listener;

    public interface KeySelectionListener {
        public void onKeySelected(int key);
        public void onKeySelectedWithFlat(int key, boolean isFlat);
    }

    public KeyPickerDialog(Context context, int key, KeySelectionListener listener)
    {
        super(context, LayoutIds.transpose_dialog);
        this.key = key;
        this.listener = listener;
        // For an index above 16, a ChordKey supplies the semitone and a chord is built on it. The
        // root of its relativeMajor becomes the key, so both originalKey and the display start
        // from that root.
        if(this.key>16)
        {
            ChordKey chordKey = new ChordKey(this.key);

            Chord originalChord = new Chord((byte) chordKey.semitone, 3, "", "",false,
                    ChordSettings.sourceChordLocale, ChordSettings.displayChordLocale);
            Chord majorChord = originalChord.relativeMajor();
            this.key = majorChord.getRoot();
            keyChanged = true;
        }

        originalKey = this.key;
    }

    @Override
    protected void onShown() {

    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.keyPrompt).replace(":","");
    }

    @Override
    protected void setupContent(View v, AlertDialog.Builder builder) {
        backButton = v.findViewById(ViewIds.btnTransposeBack);
        forwardButton = v.findViewById(ViewIds.btnTransposeForward);
        keyText = v.findViewById(ViewIds.tvKey);
        minorKeyText = v.findViewById(ViewIds.tvMinorKey);
        flatToggle = v.findViewById(ViewIds.btnUseFlat);
        sharpToggle = v.findViewById(ViewIds.btnUseSharp);

        View hiddenButton = v.findViewById(ViewIds.btnOriginalKey);
        hiddenButton.setVisibility(View.GONE);
        hiddenButton = v.findViewById(ViewIds.btnReset);
        hiddenButton.setVisibility(View.GONE);

        // A negative key, or one whose Chord.keyFlags entry is false, starts with the flat toggle
        // checked and useFlat false; otherwise the sharp toggle is checked and useFlat is true.
        // The negative test comes first, so keyFlags is never indexed with a negative value.
        if(key<0 || !Chord.keyFlags[key])
        {
            flatToggle.setChecked(true);
            sharpToggle.setChecked(false);
            useFlat = false;
        }
        else
        {
            sharpToggle.setChecked(true);
            flatToggle.setChecked(false);
            useFlat = true;
        }


        keyText.setText(ChordKey.chordName(key, false));
        Chord minorChord = Chord.minorChord(key, ChordSettings.sourceChordLocale, ChordSettings.displayChordLocale);
        if(minorChord!=null) {
            minorKeyText.setText(minorChord.toString());
        }
        else {
            minorKeyText.setText("");
        }


        // Each arrow moves one note, spelled according to useFlat, and updateKeyDisplay notifies
        // the listener straight away.
        backButton.setOnClickListener(view -> {
            key = Chord.previousNote(key, useFlat);
            updateKeyDisplay();
        });

        forwardButton.setOnClickListener(view -> {
            key = Chord.nextNote(key, useFlat);
            updateKeyDisplay();
        });

        // Checking one toggle unchecks the other, whose listener then sees false and does nothing.
        // setUseFlat runs only when the mode actually changes. Unchecking a toggle directly leaves
        // both off without changing useFlat.
        sharpToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked)
            {
                flatToggle.setChecked(false);
                if(!useFlat) {
                    setUseFlat(true);
                }
            }
        });

        flatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked)
            {
                sharpToggle.setChecked(false);
                if(useFlat) {
                    setUseFlat(false);
                }
            }
        });
    }

    /**
     * Cancel reports originalKey, which is the converted major key when the constructor converted
     * it, with keyChanged as the boolean.
     */
    @Override
    protected void onCancel() {
        if(listener!=null)
        {
            this.listener.onKeySelectedWithFlat(originalKey, keyChanged);
        }
    }

    /**
     * OK reports the current key with the boolean argument always true.
     */
    @Override
    protected void onOk() {
        if(listener!=null)
        {
            this.listener.onKeySelectedWithFlat(key, true);
        }
    }

    /**
     * Refreshes the key label and the relative-minor label, clearing the minor label when
     * Chord.minorChord gives null. It then calls onKeySelected so the caller can follow each step
     * live.
     */
    protected void updateKeyDisplay()
    {
        keyText.setText(ChordKey.chordName(key, false));

        Chord minorChord = Chord.minorChord(key, ChordSettings.sourceChordLocale, ChordSettings.displayChordLocale);
        if(minorChord!=null) {
            minorKeyText.setText(minorChord.toString());
        }
        else {
            minorKeyText.setText("");
        }

        if(listener!=null) {
            listener.onKeySelected(key);
        }

    }

    /**
     * The enharmonic swap is computed from the key whatever val is. The display and listener are
     * updated only when the swap yields a different note, so a key with no alternate spelling
     * changes only useFlat.
     */
    protected void setUseFlat(boolean val)
    {
        int note = key;
        int fixedNote = Chord.enharmonicSwap(note);

        useFlat = val;

        if(note!=fixedNote)
        {
            key = fixedNote;
            updateKeyDisplay();
        }

    }
}
