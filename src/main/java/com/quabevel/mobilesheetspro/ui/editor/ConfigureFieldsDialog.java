/*
 * Shows a dialog of twenty checkboxes that edit the static on/off flags in EditorFields.
 * setupContent binds each box and seeds it from the current flag. onOk copies every box back into
 * its flag, persists the set through EditorFields.save, then notifies the optional listener. The
 * flags are shared static state, so code that reads them after confirmation sees the new choices.
 * Only onOk writes to them here.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;

public class ConfigureFieldsDialog extends DialogBase
{
    /**
     * May be null; onOk checks it before calling.
     */
    OnConfirmListener listener;
    CheckBox customSortCheck;
    CheckBox songIdCheck;
    CheckBox ratingCheck;
    CheckBox setlistsCheck;
    CheckBox collectionsCheck;
    CheckBox keysCheck;
    CheckBox artistsCheck;
    CheckBox composersCheck;
    CheckBox genresCheck;
    CheckBox albumsCheck;
    CheckBox yearsCheck;
    CheckBox sourcesCheck;
    CheckBox customGroupCheck;
    CheckBox signaturesCheck;
    CheckBox keywordsCheck;
    CheckBox customCheck;
    CheckBox custom2Check;
    CheckBox difficultyCheck;
    CheckBox temposCheck;
    CheckBox durationCheck;

    public ConfigureFieldsDialog(Context c, OnConfirmListener listener)
    {
        // The layout passed to DialogBase must contain every checkbox id that setupContent looks
        // up.
        super(c, LayoutIds.configure_fields_layout);
        this.listener = listener;
    }

    @Override
    protected void setupContent(View root, AlertDialog.Builder builder)
    {
        // Each lookup must find its view. A missing id would leave the field null, and the
        // setChecked calls below would throw.
        customSortCheck = root.findViewById(ViewIds.checkCustomSort);
        songIdCheck = root.findViewById(ViewIds.checkSongId);
        ratingCheck = root.findViewById(ViewIds.checkRating);
        setlistsCheck = root.findViewById(ViewIds.checkSetlists);
        collectionsCheck = root.findViewById(ViewIds.checkCollections);
        keysCheck = root.findViewById(ViewIds.checkKeys);
        artistsCheck = root.findViewById(ViewIds.checkArtists);
        composersCheck = root.findViewById(ViewIds.checkComposers);
        genresCheck = root.findViewById(ViewIds.checkGenres);
        albumsCheck = root.findViewById(ViewIds.checkAlbums);
        yearsCheck = root.findViewById(ViewIds.checkYears);
        sourcesCheck = root.findViewById(ViewIds.checkSources);
        customGroupCheck = root.findViewById(ViewIds.checkCustomGroup);
        signaturesCheck = root.findViewById(ViewIds.checkSignatures);
        keywordsCheck = root.findViewById(ViewIds.checkKeywords);
        customCheck = root.findViewById(ViewIds.checkCustom);
        custom2Check = root.findViewById(ViewIds.checkCustom2);
        difficultyCheck = root.findViewById(ViewIds.checkDifficulty);
        temposCheck = root.findViewById(ViewIds.checkTempos);
        durationCheck = root.findViewById(ViewIds.checkDuration);

        // The custom group box is labelled with the group name configured in LibrarySettings
        // rather than with fixed text.
        customGroupCheck.setText(LibrarySettings.customGroupName);

        // Seeds each box from the live static flags. If EditorFields.load has not run yet, these
        // are the class initialiser defaults.
        customSortCheck.setChecked(EditorFields.customSort);
        songIdCheck.setChecked(EditorFields.songId);
        ratingCheck.setChecked(EditorFields.rating);
        setlistsCheck.setChecked(EditorFields.setlists);
        collectionsCheck.setChecked(EditorFields.collections);
        keysCheck.setChecked(EditorFields.keys);
        artistsCheck.setChecked(EditorFields.artists);
        composersCheck.setChecked(EditorFields.composers);
        genresCheck.setChecked(EditorFields.genres);
        albumsCheck.setChecked(EditorFields.albums);
        yearsCheck.setChecked(EditorFields.years);
        sourcesCheck.setChecked(EditorFields.sources);
        customGroupCheck.setChecked(EditorFields.customGroup);
        signaturesCheck.setChecked(EditorFields.signatures);
        keywordsCheck.setChecked(EditorFields.keywords);
        customCheck.setChecked(EditorFields.custom);
        custom2Check.setChecked(EditorFields.custom2);
        difficultyCheck.setChecked(EditorFields.difficulty);
        temposCheck.setChecked(EditorFields.tempos);
        durationCheck.setChecked(EditorFields.duration);
    }

    @Override
    protected String getTitle()
    {
        // Resolves the title through the context held by DialogBase.
        return context.getString(StringResourceIds.configure_fields_title);
    }
    @Override
    protected void onOk()
    {
        // All twenty flags are written before saving, so save stores one consistent set in a
        // single editor batch.
        EditorFields.customSort = customSortCheck.isChecked();
        EditorFields.songId = songIdCheck.isChecked();
        EditorFields.rating = ratingCheck.isChecked();
        EditorFields.setlists = setlistsCheck.isChecked();
        EditorFields.collections = collectionsCheck.isChecked();
        EditorFields.keys = keysCheck.isChecked();
        EditorFields.artists = artistsCheck.isChecked();
        EditorFields.composers = composersCheck.isChecked();
        EditorFields.genres = genresCheck.isChecked();
        EditorFields.albums = albumsCheck.isChecked();
        EditorFields.years = yearsCheck.isChecked();
        EditorFields.sources = sourcesCheck.isChecked();
        EditorFields.customGroup = customGroupCheck.isChecked();
        EditorFields.signatures = signaturesCheck.isChecked();
        EditorFields.keywords = keywordsCheck.isChecked();
        EditorFields.custom = customCheck.isChecked();
        EditorFields.custom2 = custom2Check.isChecked();
        EditorFields.difficulty = difficultyCheck.isChecked();
        EditorFields.tempos = temposCheck.isChecked();
        EditorFields.duration = durationCheck.isChecked();

        // If the context is null, save returns early. The flags have then changed in memory but
        // are not stored.
        EditorFields.save(context);

        // The listener runs after the flags are updated, so it can rebuild the editor from the new
        // values.
        if(listener != null) {
            listener.onConfirm(this);
        }
    }

    /**
     * Callback that receives the dialog once the choices have been applied and saved.
     */
    public interface OnConfirmListener {
        void onConfirm(ConfigureFieldsDialog dialog);
    }
}
