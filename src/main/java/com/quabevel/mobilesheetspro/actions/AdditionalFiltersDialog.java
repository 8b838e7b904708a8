/*
 * Shows a dialog of extra library filters whose state lives in the shared SearchFilterPanel rather
 * than in the dialog. setupContent binds six tag spinners to database lists with the panel's
 * current picks, restores the metronome, audio and text filters, then attaches listeners. Later
 * changes arrive through onSelectionChanged, the two spinner lambdas, and three delayed text
 * watchers that reach back into this dialog. Each path writes the value into the panel, calls the
 * panel's listener if one is set, then updates the more-filters button color through
 * markFiltersActive or clearColorIfEmpty. There is no OK or Cancel step that commits anything.
 */
package com.quabevel.mobilesheetspro.actions;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.ColorResources;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.Artist;
import com.quabevel.mobilesheetspro.database.Book;
import com.quabevel.mobilesheetspro.database.Composer;
import com.quabevel.mobilesheetspro.database.CustomGroup;
import com.quabevel.mobilesheetspro.database.Signature;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.database.Year;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.common.AssignableSpinner;
import com.quabevel.mobilesheetspro.ui.common.ClearableEditText;
import com.quabevel.mobilesheetspro.ui.common.MultiChoiceSpinner;
import com.quabevel.mobilesheetspro.ui.common.SelectableItem;
import com.quabevel.mobilesheetspro.ui.common.SelectionList;
import com.quabevel.mobilesheetspro.ui.common.SpinnerWrapper;
import com.quabevel.mobilesheetspro.ui.common.TagAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the selection listener for the six tag spinners and as their status provider, passing
 * status reads and changes on to the panel.
 */
public class AdditionalFiltersDialog extends DialogBase implements MultiChoiceSpinner.SelectionListener, AssignableSpinner.StatusProvider {

    ClearableEditText keywordsInput;
    ClearableEditText customInput;
    ClearableEditText custom2Input;

    AssignableSpinner<Composer> composersSpinner;
    AssignableSpinner<Book> albumsSpinner;
    AssignableSpinner<Artist> artistsSpinner;
    AssignableSpinner<Year> yearsSpinner;
    AssignableSpinner<Signature> signaturesSpinner;
    AssignableSpinner<CustomGroup> customGroupsSpinner;
    SpinnerWrapper metronomeSpinner;
    SpinnerWrapper audioFilesSpinner;
    Button clearButton;

    /**
     * Panel whose fields hold the live filter state; setupContent reads its starting values from
     * here and every change is written back, so the values set here are there again the next time
     * the dialog is built.
     */
    final SearchFilterPanel filters;

    /**
     * Set while the clear button blanks the text fields, so the delayed text watchers ignore the
     * callbacks that blanking causes; it is reset 350 ms later.
     */
    boolean suppressListeners = false;

    public AdditionalFiltersDialog(Context context, SearchFilterPanel filters) {
        super(context, LayoutIds.additional_filters_layout);
        this.filters = filters;
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.additionalFiltersTitle);
    }

    /**
     * Treats the filters as empty only when all three text patterns are null, all six tag lists
     * are empty and both spinner filters are 0. In that case the button returns to its normal
     * color, but only if it was marked active, so repeated calls do not recolor it. Any remaining
     * filter goes to markFiltersActive instead. Text filters are judged by their patterns, which
     * the watchers leave null for empty text.
     */
    void clearColorIfEmpty() {
        if(filters.keywordPattern == null && filters.customPattern == null && filters.custom2Pattern == null
                && filters.composers.size() <= 0 && filters.albums.size() <= 0 && filters.artists.size() <= 0
                && filters.years.size() <= 0 && filters.signatures.size() <= 0 && filters.customGroups.size() <= 0
                && filters.metronomeFilter == 0 && filters.audioFilter == 0) {
            if(filters.filtersActive) {
                filters.filtersActive = false;
                filters.moreFiltersButton.setColorFilterById(ColorResources.button_color);
            }
        } else {
            markFiltersActive();
        }
    }

    /**
     * Switches the button to green only on the change from inactive to active; the flag is set
     * either way.
     */
    void markFiltersActive() {
        if (!filters.filtersActive) {
            filters.moreFiltersButton.setColorFilterById(ColorResources.button_color_green);
        }

        filters.filtersActive = true;
    }

    /**
     * Empty because every change is applied as it is made, not on confirmation.
     */
    @Override
    protected void onOk() {}

    @Override
    protected void setupContent(View mainLayout, AlertDialog.Builder btnPanel) {
        keywordsInput = mainLayout.findViewById(ViewIds.keywordsEdit);
        customInput = mainLayout.findViewById(ViewIds.customEdit);
        custom2Input = mainLayout.findViewById(ViewIds.custom2Edit);

        // Each spinner's number is passed again, unchanged, to its TagAdapter below, and the pairs
        // must stay in step: composers 8, albums 3, artists 2, years 10, signatures 9, custom
        // groups 7.
        composersSpinner = new AssignableSpinner<>((Spinner)mainLayout.findViewById(ViewIds.composersSpinner), 8);
        albumsSpinner = new AssignableSpinner<>((Spinner)mainLayout.findViewById(ViewIds.albumsSpinner), 3);
        artistsSpinner = new AssignableSpinner<>((Spinner)mainLayout.findViewById(ViewIds.artistsSpinner), 2);
        yearsSpinner = new AssignableSpinner<>((Spinner)mainLayout.findViewById(ViewIds.yearsSpinner), 10);
        signaturesSpinner = new AssignableSpinner<>((Spinner)mainLayout.findViewById(ViewIds.signaturesSpinner), 9);
        customGroupsSpinner = new AssignableSpinner<>((Spinner)mainLayout.findViewById(ViewIds.customGroupsSpinner), 7);

        // Routes the spinners' status queries and changes through this dialog to the panel; see
        // getStatus and onStatusChanged.
        composersSpinner.setStatusProvider(this);
        albumsSpinner.setStatusProvider(this);
        artistsSpinner.setStatusProvider(this);
        yearsSpinner.setStatusProvider(this);
        signaturesSpinner.setStatusProvider(this);
        customGroupsSpinner.setStatusProvider(this);

        metronomeSpinner = new SpinnerWrapper((Spinner)mainLayout.findViewById(ViewIds.metronomeSpinner));
        audioFilesSpinner = new SpinnerWrapper((Spinner)mainLayout.findViewById(ViewIds.audioFilesSpinner));
        clearButton = mainLayout.findViewById(ViewIds.btnClearAdditional);

        artistsSpinner.setTagAdapter(new TagAdapter(context, Artist.schema, 2, filters.host.database, null));
        composersSpinner.setTagAdapter(new TagAdapter(context, Composer.schema, 8, filters.host.database, null));
        albumsSpinner.setTagAdapter(new TagAdapter(context, Book.schema, 3, filters.host.database, null));
        signaturesSpinner.setTagAdapter(new TagAdapter(context, Signature.signatureTable, 9, filters.host.database, null));
        customGroupsSpinner.setTagAdapter(new TagAdapter(context, CustomGroup.schema, 7, filters.host.database, null));
        yearsSpinner.setTagAdapter(new TagAdapter(context, Year.schema, 10, filters.host.database, null));

        // Fills the two single-choice spinners from array resources, then restores their saved
        // positions before their listeners are attached.
        ViewUtils.populateSpinner(context, metronomeSpinner.getSpinner(), ResourceIds.filter_metronome_choices);
        ViewUtils.populateSpinner(context, audioFilesSpinner.getSpinner(), ResourceIds.filter_audio_choices);

        metronomeSpinner.setSelection(filters.metronomeFilter, true);
        audioFilesSpinner.setSelection(filters.audioFilter, true);

        // Position 0 means no filter. Any higher position marks the filters active, while a return
        // to 0 re-checks every filter, so the button turns back only when nothing else is set. The
        // panel's listener is told before the color changes.
        metronomeSpinner.setListener((spinner, view, newPosition) -> {
            filters.metronomeFilter = newPosition;

            if(filters.listener != null) {
                filters.listener.onFilterChanged(filters);
            }

            if(filters.metronomeFilter > 0) {
                markFiltersActive();
            } else {
                clearColorIfEmpty();
            }
        });

        // Same flow as the metronome spinner, applied to the audio filter.
        audioFilesSpinner.setListener((spinner, view, newPosition) -> {
            filters.audioFilter = newPosition;

            if(filters.listener != null) {
                filters.listener.onFilterChanged(filters);
            }

            if(filters.audioFilter > 0) {
                markFiltersActive();
            } else {
                clearColorIfEmpty();
            }
        });

        composersSpinner.setEnabled(true);
        albumsSpinner.setEnabled(true);
        artistsSpinner.setEnabled(true);
        yearsSpinner.setEnabled(true);
        signaturesSpinner.setEnabled(true);
        customGroupsSpinner.setEnabled(true);

        // Loads every database item into each spinner, pre-checks those already in the panel's
        // lists, and sets this dialog as the selection listener.
        filterSelectorItems(composersSpinner, filters.host.database.composers, filters.composers,
                filters.anyLabel, 20, this);
        filterSelectorItems(albumsSpinner, filters.host.database.books, filters.albums,
                filters.anyLabel, 20, this);
        filterSelectorItems(artistsSpinner, filters.host.database.artists, filters.artists,
                filters.anyLabel, 20, this);
        filterSelectorItems(yearsSpinner, filters.host.database.years, filters.years,
                filters.anyLabel, 20, this);
        filterSelectorItems(signaturesSpinner, filters.host.database.signatures, filters.signatures,
                filters.anyLabel, 20, this);
        filterSelectorItems(customGroupsSpinner, filters.host.database.customGroups, filters.customGroups,
                filters.anyLabel, 20, this);

        TextView groupsText = mainLayout.findViewById(ViewIds.customGroupsLabel);
        // The custom groups label follows the name stored in LibrarySettings; for example, a name
        // "Genre" shows "Genre:".
        groupsText.setText(LibrarySettings.customGroupName + ":");

        clearButton.setOnClickListener((view) -> {
            // Empties the panel's lists first. The spinners are then cleared with their selection
            // listeners detached, so onSelectionChanged does not fire once per spinner, and the
            // listeners are reattached afterwards.
            filters.composers.clear();
            filters.albums.clear();
            filters.artists.clear();
            filters.years.clear();
            filters.signatures.clear();
            filters.customGroups.clear();

            suppressListeners = true;
            composersSpinner.setSelectionListener(null);
            albumsSpinner.setSelectionListener(null);
            artistsSpinner.setSelectionListener(null);
            yearsSpinner.setSelectionListener(null);
            signaturesSpinner.setSelectionListener(null);
            customGroupsSpinner.setSelectionListener(null);

            composersSpinner.clearSelection();
            albumsSpinner.clearSelection();
            artistsSpinner.clearSelection();
            yearsSpinner.clearSelection();
            signaturesSpinner.clearSelection();
            customGroupsSpinner.clearSelection();

            composersSpinner.setSelectionListener(this);
            albumsSpinner.setSelectionListener(this);
            artistsSpinner.setSelectionListener(this);
            yearsSpinner.setSelectionListener(this);
            signaturesSpinner.setSelectionListener(this);
            customGroupsSpinner.setSelectionListener(this);

            metronomeSpinner.setSelection(0, true);
            audioFilesSpinner.setSelection(0, true);

            // Blanking the fields reaches the delayed text watchers, but they return early while
            // suppressListeners is set, so the panel's text values are reset directly below
            // instead.
            keywordsInput.setText("");
            customInput.setText("");
            custom2Input.setText("");

            // Text, pattern and matcher are reset together: a null pattern and matcher is how the
            // watchers represent empty text, and clearColorIfEmpty tests the patterns.
            filters.metronomeFilter = 0;
            filters.audioFilter = 0;
            filters.keywordText = "";
            filters.customText = "";
            filters.custom2Text = "";
            filters.keywordPattern = null;
            filters.customPattern = null;
            filters.custom2Pattern = null;
            filters.keywordMatcher = null;
            filters.customMatcher = null;
            filters.custom2Matcher = null;

            // Sets the inactive state and normal color directly rather than through
            // clearColorIfEmpty, then sends a single change notice for the whole reset.
            filters.filtersActive = false;
            filters.moreFiltersButton.setColorFilterById(ColorResources.button_color);

            if(filters.listener != null) {
                filters.listener.onFilterChanged(filters);
            }

            // 350 ms is longer than the 250 ms delay the text watchers are built with, so the flag
            // stays set until after their callbacks for the blanked fields are due.
            clearButton.postDelayed(() -> {
                suppressListeners = false;
            }, 350);
        });

        // The saved text is restored before the watcher is added, so restoring it does not
        // recompile patterns or send change notices.
        keywordsInput.setText(filters.keywordText);
        keywordsInput.addTextChangedListener(new FilterTextWatcher(this, 250));

        customInput.setText(filters.customText);
        customInput.addTextChangedListener(new CustomTextWatcher(this, 250));

        custom2Input.setText(filters.custom2Text);
        custom2Input.addTextChangedListener(new Custom2TextWatcher(this, 250));
    }

    <T extends SongList & Comparable<? super T>> List<T> filterSelectorItems(MultiChoiceSpinner<T> selector, List<T> allItems,
                                                                             List<T> currentSelected, String allLabel, int style,
                                                                             MultiChoiceSpinner.SelectionListener listener) {
        // Marks items by id. The ids in currentSelected go into a SparseBooleanArray, and each
        // item of allItems is flagged by looking up its id, with missing ids reading as false. For
        // example, with selected ids 4 and 9 and items 1 to 10, only items 4 and 9 start checked;
        // a selected item whose id is not in allItems is not shown.
        SparseBooleanArray selected = new SparseBooleanArray();
        for(T item : currentSelected) {
            selected.put(item.id, true);
        }

        SelectionList<T> items = new SelectionList<>();

        for(T item : allItems) {
            items.add(new SelectableItem<>(item, selected.get(item.id)));
        }

        selector.populate(items, listener, allLabel, style, true, LayoutIds.my_spinner_item);

        selected.clear();

        return selector.getSelected();
    }

    @Override
    protected boolean hasOkButton() {
        return false;
    }

    @Override
    protected boolean hasCancelButton() {
        return false;
    }

    @Override
    protected void onDialogCreated(AlertDialog dlg) {
        super.onDialogCreated(dlg);

        // With neither an OK nor a Cancel button, touching outside the dialog is allowed to
        // dismiss it.
        dlg.setCanceledOnTouchOutside(true);
    }

    @Override
    public <T extends Comparable<? super T>> void onSelectionChanged(MultiChoiceSpinner<T> from, ArrayList<T> selectedItems) {
        // Finds the source spinner by equals and stores the list it reports in the matching panel
        // field; the raw cast is needed because the generic method loses the element type. A
        // source that matches none of the six still triggers the notice and recolor below.
        if (from.equals(composersSpinner)) {
            filters.composers = (List<Composer>) (List) selectedItems;
        } else if (from.equals(albumsSpinner)) {
            filters.albums = (List<Book>) (List) selectedItems;
        } else if (from.equals(artistsSpinner)) {
            filters.artists = (List<Artist>) (List) selectedItems;
        } else if (from.equals(yearsSpinner)) {
            filters.years = (List<Year>) (List) selectedItems;
        } else if (from.equals(signaturesSpinner)) {
            filters.signatures = (List<Signature>) (List) selectedItems;
        } else if (from.equals(customGroupsSpinner)) {
            filters.customGroups = (List<CustomGroup>) (List) selectedItems;
        }

        if (filters.listener != null) {
            filters.listener.onFilterChanged(filters);
        }

        // A non-empty selection is enough to mark the filters active. An empty one re-checks every
        // filter, since other spinners or fields may still be set.
        if (selectedItems.size() > 0) {
            markFiltersActive();
        } else {
            clearColorIfEmpty();
        }
    }

    @Override
    public int getStatus(int type) {
        // Status is kept in the panel, so the spinners and the panel share one value per type.
        return filters.getStatus(type);
    }

    @Override
    public void onStatusChanged(int type, int status) {
        filters.onStatusChanged(type, status);
    }
}
