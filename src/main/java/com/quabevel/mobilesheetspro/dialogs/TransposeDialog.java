/*
 * Dialog for transposing a song. It edits the song's DisplaySettings in place through offset,
 * selectedPage and bounds, and reports every change to a TransposeListener. The constructor keeps
 * a snapshot of the starting settings. setupContent reads the current key and wires the arrows,
 * reset, the sharp/flat toggles, and an original-key button that opens a KeyPickerDialog. Cancel
 * copies the snapshot back into the edited object, while OK stores a clone on the PdfHandle and
 * saves it through SongDatabase. songSettings must not be null, because the constructor calls
 * getBookmarks on it.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.chordpro.Chord;
import com.quabevel.mobilesheetspro.chordpro.ChordKey;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.DisplaySettings;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.ChordSettings;

public class TransposeDialog extends DialogBase {
    TransposeListener listener = null;
    SongDatabase songStore = null;
    Song songData = null;
    PdfHandle songSettings = null;

    ImageButton transposeBackButton, transposeForwardButton;
    TextView keyText, minorKeyText;
    ToggleButton sharpToggle, flatToggle;
    Button originalKeyButton, resetButton;

    /**
     * True while the sharp toggle is checked; bounds.getOffset receives it whenever the offset
     * changes.
     */
    boolean useSharp = false;

    /**
     * transpose is the object held by songSettings and edited by every control. originalTranspose
     * is a separate clone that only the label and cancel read.
     */
    DisplaySettings originalTranspose, transpose;
    String originalKeyLabel;

    public interface TransposeListener {
        void onTransposeChanged(Song song, PdfHandle songSettings);
    }

    public TransposeDialog(Context context, Song songData, PdfHandle songSettings, SongDatabase songStore, TransposeListener listener)
    {
        super(context, LayoutIds.transpose_dialog);
        this.songStore = songStore;
        this.songData = songData;
        this.songSettings = songSettings;
        this.listener = listener;
        originalKeyLabel = context.getString(StringResourceIds.original_key);

        // When settings already exist, the object from getBookmarks is edited directly, so changes
        // show through songSettings before OK.
        DisplaySettings settings = songSettings.getBookmarks();
        if(settings!=null)
        {
            originalTranspose = settings.clone();
            transpose = settings;
        }
        else
        {
            // With no stored settings, a fresh DisplaySettings(-1) is edited instead. It is set on
            // songSettings at once, so the listener sees each change.
            transpose = new DisplaySettings(-1);
            originalTranspose = transpose.clone();
            songSettings.setBookmarks(transpose);
        }
    }

    @Override
    protected void onShown() {

    }

    @Override
    protected void setupContent(View v, AlertDialog.Builder builder) {
        transposeBackButton = v.findViewById(ViewIds.btnTransposeBack);
        transposeForwardButton = v.findViewById(ViewIds.btnTransposeForward);
        keyText = v.findViewById(ViewIds.tvKey);
        minorKeyText = v.findViewById(ViewIds.tvMinorKey);
        flatToggle = v.findViewById(ViewIds.btnUseFlat);
        sharpToggle = v.findViewById(ViewIds.btnUseSharp);

        originalKeyButton = v.findViewById(ViewIds.btnOriginalKey);
        resetButton = v.findViewById(ViewIds.btnReset);

        // Key index for the current offset and selectedPage. Its keyFlags entry picks the starting
        // toggle, and a negative index means flat.
        int keyInd = transpose.bounds.getScaleNote(transpose.offset, transpose.selectedPage);

        if(keyInd<0 || !Chord.keyFlags[keyInd])
        {
            flatToggle.setChecked(true);
            sharpToggle.setChecked(false);
            useSharp = false;
        }
        else
        {
            sharpToggle.setChecked(true);
            flatToggle.setChecked(false);
            useSharp = true;
        }


        keyText.setText(ChordKey.chordName(keyInd, false));
        Chord minorChord = Chord.minorChord(keyInd, ChordSettings.sourceChordLocale, ChordSettings.displayChordLocale);

        if(minorChord!=null) {
            minorKeyText.setText(minorChord.toString());
        }
        else {
            minorKeyText.setText("");
        }

        // Check if original transpose was minor, and make it major
        if(originalTranspose.bounds.getIndex()>16)
        {
            // Only the snapshot changes: its semitone becomes the relative major root and altSet
            // is cleared, so the label and any later cancel use the major key. When relativeMajor
            // gives null, the snapshot is left as it was.
            ChordKey key = new ChordKey(originalTranspose.bounds.semitone);

            Chord originalChord = new Chord((byte) key.semitone, 3, "", "",false,
                    ChordSettings.sourceChordLocale, ChordSettings.displayChordLocale);
            Chord majorChord = originalChord.relativeMajor();
            if(majorChord!=null)
            {
                originalTranspose.bounds.semitone = majorChord.getRoot();
                originalTranspose.bounds.altSet = false;
            }
        }

        originalKeyButton.setText(String.format(originalKeyLabel, originalTranspose.bounds.toString()));
        // The key picker starts at the live bounds index and reports through an
        // OriginalKeyListener bound to this dialog.
        originalKeyButton.setOnClickListener(view ->
                new KeyPickerDialog(context, transpose.bounds.getIndex(), new OriginalKeyListener(this)).show());

        // Reset returns the offset to 0 and recomputes selectedPage, but unlike the arrows it does
        // not set dirty.
        resetButton.setOnClickListener(view -> {
            transpose.offset = 0;
            transpose.selectedPage = transpose.bounds.getOffset(transpose.offset, useSharp);
            updateKeyDisplay();
        });

        transposeBackButton.setOnClickListener(view -> {
            transpose.dirty = true;
            transpose.offset--;
            // Java's % keeps the sign, so offset stays within -11..11 and wraps to 0 after twelve
            // steps in one direction. Stepping back from -11 gives -12 % 12 = 0, and stepping
            // forward from 11 gives 12 % 12 = 0.
            transpose.offset%=12;
            // selectedPage is recomputed from the new offset and spelling before updateKeyDisplay
            // reads it.
            transpose.selectedPage = transpose.bounds.getOffset(transpose.offset, useSharp);
            updateKeyDisplay();
        });

        transposeForwardButton.setOnClickListener(view -> {
            transpose.dirty = true;
            transpose.offset++;
            transpose.offset%=12;
            transpose.selectedPage = transpose.bounds.getOffset(transpose.offset, useSharp);
            updateKeyDisplay();
        });

        // Checking one toggle unchecks the other. If the user unchecks the only checked toggle, it
        // is checked again, so one spelling is always selected. setUseSharp runs only on a real
        // change of mode.
        sharpToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked)
            {
                flatToggle.setChecked(false);
                if(!useSharp) {
                    setUseSharp(true);
                }
            }
            else if(!flatToggle.isChecked()) {
                sharpToggle.setChecked(true);
            }
        });

        flatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked)
            {
                sharpToggle.setChecked(false);
                if(useSharp) {
                    setUseSharp(false);
                }
            }
            else if(!sharpToggle.isChecked()){
                flatToggle.setChecked(true);
            }
        });
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.labelTranspose).replace(":","");
    }

    @Override
    protected void onCancel() {
        // Restores the snapshot into the same object that songSettings holds, then notifies the
        // listener with the restored values.
        transpose.copyFrom(originalTranspose);
        if(listener!=null) {
            listener.onTransposeChanged(this.songData, this.songSettings);
        }
    }

    @Override
    protected void onOk() {
        if(this.songSettings!=null) {
            // A clone is stored so that later edits to transpose do not alter the saved settings.
            // The save uses the song's index with true, and touchSong is then called for the song.
            songSettings.setBookmarks(transpose.clone());
            songStore.saveFileDisplaySettings(songData.index, songSettings,true);
            songStore.touchSong(songData);
        }
        if(listener!=null) {
            listener.onTransposeChanged(this.songData, this.songSettings);
        }
    }

    protected void updateKeyDisplay()
    {
        // Recomputes the key from bounds, offset and selectedPage and refreshes both labels,
        // clearing the minor label when minorChord is null. It then notifies the listener.
        int key = transpose.bounds.getScaleNote(transpose.offset, transpose.selectedPage);
        keyText.setText(ChordKey.chordName(key, false));

        Chord minorChord = Chord.minorChord(key, ChordSettings.sourceChordLocale, ChordSettings.displayChordLocale);
        if(minorChord!=null) {
            minorKeyText.setText(minorChord.toString());
        }
        else {
            minorKeyText.setText("");
        }

        if(listener!=null) {
            listener.onTransposeChanged(this.songData, this.songSettings);
        }
    }

    protected void setUseSharp(boolean val)
    {
        // Swaps selectedPage to its enharmonic counterpart whatever val is; the display refreshes
        // only when that changes the value.
        int note = transpose.selectedPage;
        int fixedNote = Chord.enharmonicSwap(note);

        useSharp = val;

        if(note!=fixedNote)
        {
            transpose.selectedPage = fixedNote;
            updateKeyDisplay();
        }
    }
}
