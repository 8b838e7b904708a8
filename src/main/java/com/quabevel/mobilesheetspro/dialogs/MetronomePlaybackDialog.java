/*
 * Edits a song's metronome playback settings together with the beats-per-page value of the page at
 * index. setupContent fills the fields from song.metronome and that page. OK writes them back
 * through saveSettings and reports to the listener, including whether the apply-to-all-pages
 * button was used. Plus and minus buttons step the count and beats fields. The apply-to-songs
 * button saves first, then copies this song's metronome settings into every other song in the
 * list.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SongState;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.common.RepeatTouchListener;

import java.util.ArrayList;

import org.jraf.android.backport.switchwidget.Switch;

public class MetronomePlaybackDialog extends DialogBase implements RepeatTouchListener.RepeatListener {

    /**
     * onApplied follows OK with the edited page and the all-pages flag; onApplyAll follows copying
     * metronome settings across the songs list.
     */
    public interface MetronomeDialogListener{
        void onApplied(Song song, PageSettings settings, boolean applyAll);
        void onApplyAll(final ArrayList<Song> songs);
    }

    EditText countField, beatsField;
    ImageButton minusCountButton, plusCountButton;
    ImageButton minusBeatsButton, plusBeatsButton;
    Switch autoTurnSwitch;
    Switch autoStartSwitch, countInSwitch;
    Button applyAllSongsButton, applyAllButton;
    /**
     * Set when the apply-to-all-pages button is pressed and passed on in onApplied; nothing resets
     * it while the dialog exists.
     */
    boolean applied = false;
    final ArrayList<Song> songs;
    final Song song;
    /**
     * Same object as song.metronome, so saveSettings writes straight into the song's settings.
     */
    final SongState settings;
    final MetronomeDialogListener listener;
    final int index;
    SongDatabase playback;

    public MetronomePlaybackDialog(Context context, final ArrayList<Song> songs, Song song, int index, MetronomeDialogListener listener, SongDatabase playback) {
        super(context, LayoutIds.metronome_playback_dialog);
        
        this.songs = songs;
        this.song = song;
        this.settings = song.metronome;
        this.listener = listener;
        this.index = index;
        this.playback = playback;
    }

    @Override
    protected void setupContent(View view, AlertDialog.Builder builder) {
        builder.setCancelable(true);

        autoStartSwitch = view.findViewById(ViewIds.switchAutoStart);
        countInSwitch = view.findViewById(ViewIds.switchCountIn);
        countField = view.findViewById(ViewIds.editNumCount);
        minusCountButton = view.findViewById(ViewIds.btnMinusCount);
        plusCountButton = view.findViewById(ViewIds.btnPlusCount);
        beatsField = view.findViewById(ViewIds.beatsPerPageEdit);
        minusBeatsButton = view.findViewById(ViewIds.btnMinusBeats);
        plusBeatsButton = view.findViewById(ViewIds.btnPlusBeats);
        autoTurnSwitch = view.findViewById(ViewIds.switchAutoTurn);

        applyAllSongsButton = view.findViewById(ViewIds.btnApplyToAllSongs);
        applyAllButton = view.findViewById(ViewIds.btnApplyToAll);

        applyAllSongsButton.setOnClickListener(v -> {
            if(songs != null) {
                // Saving first makes the copy source hold what is on screen, not the values from
                // when the dialog opened.
                saveSettings(song.getPage(index));

                for(Song s : songs){
                    if(!s.locked){
                        // Only unlocked songs are loaded from the database, but the copy below
                        // runs for every song other than this one, locked or not.
                        playback.loadSongData(s);
                    }

                    if(s != song) {
                        s.metronome.copyFrom(settings);
                    }
                }

                if(listener != null) {
                    listener.onApplyAll(songs);
                }

                AppUtils.showLongToast(context, context.getString(StringResourceIds.settings_applied_to_songs));
            }
        });

        applyAllButton.setOnClickListener(v -> {
            // A blank or non-numeric field applies 0 to every page.
            int beatsPerPage = 0;
            try{
                beatsPerPage = Integer.parseInt(beatsField.getText().toString());
            }catch (NumberFormatException ignored){

            }

            applied = true;
            // apply to all pages in this song
            int songPageCount = song.pages.size();
            for(int i = 0; i < songPageCount; i++){
                PageSettings page = song.pages.get(i);
                page.pageOffset = beatsPerPage;
            }

            AppUtils.showToast(context, context.getString(StringResourceIds.bpp_applied_to_all, beatsPerPage), Toast.LENGTH_SHORT);
        });

        autoStartSwitch.setChecked(settings.autoStart);
        countInSwitch.setChecked(settings.countIn);
        // The count field and its buttons are usable only while count-in is on; the switch
        // listener below keeps them in step.
        countField.setEnabled(settings.countIn);
        minusCountButton.setEnabled(settings.countIn);
        plusCountButton.setEnabled(settings.countIn);
        countField.setText(String.valueOf(settings.numberCount));

        PageSettings page = song.getPage(index);
        beatsField.setText(String.valueOf(page.pageOffset));
        autoTurnSwitch.setChecked(settings.autoTurn);

        countInSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            countField.setEnabled(b);
            minusCountButton.setEnabled(b);
            plusCountButton.setEnabled(b);
        });

        // The dialog itself is the repeat listener for all four step buttons, which dispatch to
        // onPress and onRepeat.
        new RepeatTouchListener(this, minusCountButton, 100);
        new RepeatTouchListener(this, plusCountButton, 100);
        new RepeatTouchListener(this, minusBeatsButton, 100);
        new RepeatTouchListener(this, plusBeatsButton, 100);
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.metronomePlaybackTitle);
    }

    @Override
    protected void onShown() {
        InputMethodManager imm = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            // Hides any soft keyboard for the dialog's window as it appears.
            imm.hideSoftInputFromWindow(countField.getWindowToken(), 0);
        }
    }

    @Override
    protected void onOk() {
        if(listener != null){
            // This local is the page at index, not the settings field; saveSettings writes to
            // both.
            PageSettings settings = song.getPage(index);
            saveSettings(settings);

            listener.onApplied(song, settings, applied);
        }
    }

    @Override
    public void onPress(ImageButton image) {
        // A single press steps once, exactly like one repeat; onRepeat ignores repeatCount.
        onRepeat(image, 100);
    }

    @Override
    public void onRelease(ImageButton image) {

    }

    @Override
    public void onRepeat(ImageButton image, int repeatCount) {
        if(image == minusCountButton){
            int count = AppUtils.parseIntOrDefault(countField.getText().toString(), 0);
            --count;
            // Decrements stop at zero: from 3 the field shows 2, and from 0 it stays 0. Blank or
            // invalid text counts as 0, so plus from blank gives 1.
            if(count >= 0) {
                countField.setText(String.valueOf(count));
            }
        }
        else if(image == plusCountButton){
            int count = AppUtils.parseIntOrDefault(countField.getText().toString(), 0);
            ++count;
            countField.setText(String.valueOf(count));
        }
        else if(image == minusBeatsButton){
            int beats = AppUtils.parseIntOrDefault(beatsField.getText().toString(), 0);
            --beats;
            if(beats >= 0) {
                beatsField.setText(String.valueOf(beats));
            }
        }
        else if(image == plusBeatsButton){
            int beats = AppUtils.parseIntOrDefault(beatsField.getText().toString(), 0);
            ++beats;
            beatsField.setText(String.valueOf(beats));
        }
    }


    @Override
    protected void onCancel() {

    }

    /**
     * The parameter is the page that receives the beats value, and the other fields go to the
     * shared metronome settings. Invalid numbers are saved as 0.
     */
    protected void saveSettings(PageSettings song){
        settings.autoStart = autoStartSwitch.isChecked();
        settings.countIn = countInSwitch.isChecked();

        try{
            settings.numberCount = Integer.parseInt(countField.getText().toString());
        }catch (NumberFormatException e){
            settings.numberCount = 0;
        }

        try{
            song.pageOffset = Integer.parseInt(beatsField.getText().toString());
        }catch (NumberFormatException e){
            song.pageOffset = 0;
        }

        settings.autoTurn = autoTurnSwitch.isChecked();
    }
}
