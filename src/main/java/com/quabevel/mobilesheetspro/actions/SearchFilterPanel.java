/*
 * Holds the library's search and filter state and applies it to build the filtered song, group and
 * setlist lists. The state covers free-text search on a chosen field, tag spinners with include,
 * exclude, none or any statuses, difficulty and rating choices, and extra text, tempo and
 * annotation conditions. initialize wires the views, and refresh and copyFilterFrom return early
 * until it has run. Widget callbacks update the selection fields and call
 * FilterListener.onFilterChanged, and bulk changes detach the listener and notify once at the end.
 * Each build method calls buildCaches to turn the selected groups into per-song lookup tables,
 * tests entries with matchesSong or matchesItem, then calls clearCaches. Named filters are stored
 * as XML in user_filters.xml, written by saveFilter and appendFilterNode and read back by
 * applyFilter, and the reserved name tempUserFilter holds the last state.
 */
package com.quabevel.mobilesheetspro.actions;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.quabevel.mobilesheetspro.common.ColorResources;
import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.Artist;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Book;
import com.quabevel.mobilesheetspro.database.Collection;
import com.quabevel.mobilesheetspro.database.Composer;
import com.quabevel.mobilesheetspro.database.CustomGroup;
import com.quabevel.mobilesheetspro.database.Genre;
import com.quabevel.mobilesheetspro.database.Key;
import com.quabevel.mobilesheetspro.database.ListEntry;
import com.quabevel.mobilesheetspro.database.Marker;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Signature;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.database.Sortable;
import com.quabevel.mobilesheetspro.database.SourceList;
import com.quabevel.mobilesheetspro.database.Year;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.quabevel.mobilesheetspro.storage.TimeUtils;
import com.quabevel.mobilesheetspro.ui.common.AssignableSpinner;
import com.quabevel.mobilesheetspro.ui.common.ItemPickerDialog;
import com.quabevel.mobilesheetspro.ui.common.MultiChoiceSpinner;
import com.quabevel.mobilesheetspro.ui.common.PickerItem;
import com.quabevel.mobilesheetspro.ui.common.SelectableItem;
import com.quabevel.mobilesheetspro.ui.common.SelectionList;
import com.quabevel.mobilesheetspro.ui.common.TagAdapter;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;
import com.quabevel.mobilesheetspro.adapter.HighlightListItem;
import com.quabevel.mobilesheetspro.adapter.SectionedListBuilder;
import com.quabevel.mobilesheetspro.adapter.SongEntry;
import com.quabevel.mobilesheetspro.bookmarks.ReaderOverlay;
import com.quabevel.mobilesheetspro.dialogs.FilterManagerDialog;
import com.quabevel.mobilesheetspro.dialogs.NameInputDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Acts as listener for its own spinners, buttons and tag selectors, so the changes made through
 * them reach the fields below and then the FilterListener.
 */
public class SearchFilterPanel implements MultiChoiceSpinner.SelectionListener, View.OnClickListener, AdapterView.OnItemSelectedListener, AssignableSpinner.StatusProvider {
    Activity activity;
    android.view.inputmethod.InputMethodManager inputMethodManager;
    android.view.View filtersView;
    AssignableSpinner<SourceList> sourceTypeSelector;
    Spinner searchSpinner;
    AssignableSpinner<Key> keySelector;
    AssignableSpinner<Collection> collectionSelector;
    MultiChoiceSpinner<Integer> difficultySelector;
    AssignableSpinner<Genre> genreSelector;
    MultiChoiceSpinner<Integer> ratingSelector;
    String noneLabel;
    String nameLabel;
    String artistLabel;
    android.widget.EditText searchEditText;
    TintableImageButton clearButton;
    TintableImageButton moreFiltersButton;
    TintableImageButton availableFiltersButton;
    String loadAllText;
    String allAlbumsText;
    java.util.regex.Pattern searchPattern;
    /**
     * Set by applySearchText when the search text parses as an int; the tempo and song-id search
     * modes compare against searchNumber only while this is true.
     */
    boolean numericSearch;
    int searchNumber;
    java.util.regex.Matcher searchMatcher;
    CoreApplication host;
    /**
     * Tracks whether an extra filter (metronome, annotation, keyword or custom text, or a restored
     * group list) is set; it decides whether moreFiltersButton is tinted green or with the normal
     * button color.
     */
    boolean filtersActive;
    /**
     * Becomes true in initialize once the views exist; refresh, copyFilterFrom and saveTempFilter
     * do nothing while it is false.
     */
    boolean initialized;
    FilterListener listener;
    /**
     * Written by matchesItem for the item just tested and read right after by addSongItem to label
     * that entry with its song count.
     */
    int matchCount;
    /**
     * Position of the search field spinner; the array order in populateSearchSpinner gives the
     * meaning, e.g. 0 all fields, 1 name, 2 artist, 13 duration, 16 file paths.
     */
    int searchMode;
    String allFieldsLabel;
    String albumLabel;
    String genreLabel;
    String composerLabel;
    String custom2Label;
    String tempoLabel;
    String keyLabel;
    String signatureLabel;
    String anyLabel;
    // Strips diacritical marks and punctuation before matching
    final java.util.regex.Matcher diacriticMatcher = Pattern.compile("\\p{InCombiningDiacriticalMarks}+|[(){},.:;!?<>%'\"\\[\\]]").matcher("");
    /**
     * Current tag selections, mirrored from the spinners by onSelectionChanged, refresh and
     * filterSelectorItems; matchesGroup treats an empty list as no restriction.
     */
    java.util.List<SourceList> sourceTypes;

    /**
     * Formats each song's list title; its startsWithTitle result decides whether formatted titles
     * may serve as sort keys, and refreshInputType re-parses it from the title format setting.
     */
    final TemplateFormatter titleProvider;

    final TemplateFormatter subtitleProvider;

    java.util.List<Key> keys;
    java.util.List<Collection> collections;
    /**
     * Selected difficulty values from 1 to 15, as offered by the difficulty spinner; buildCaches
     * shifts them down by one before they are compared with songs.
     */
    IntList difficulties;
    java.util.List<Genre> genres;
    /**
     * Selected rating values from 0 to 5, compared with songs without any shift.
     */
    IntList ratings;
    /**
     * These group lists have no spinner in this panel; they are filled by applyFilter,
     * copyFilterFrom or direct writes, and pruneSelectionLists drops entries whose ids left the
     * database.
     */
    java.util.List<Composer> composers;
    java.util.List<Book> albums;
    java.util.List<Artist> artists;
    java.util.List<Year> years;
    java.util.List<Signature> signatures;
    java.util.List<CustomGroup> customGroups;
    java.util.regex.Matcher keywordMatcher;
    java.util.regex.Matcher custom2Matcher;
    java.util.regex.Matcher customMatcher;
    /**
     * Raw text of the keyword, custom and custom2 filters; each non-empty text has a compiled
     * Pattern and reusable Matcher beside it, and empty text means a null Pattern and no
     * filtering.
     */
    String keywordText;
    String customText;
    String custom2Text;
    java.util.regex.Pattern keywordPattern;
    java.util.regex.Pattern customPattern;
    java.util.regex.Pattern custom2Pattern;
    String filePathsLabel;
    /**
     * Lookup tables keyed by song index, built by buildCaches from the selections at the start of
     * each build and nulled by clearCaches; null means nothing is selected in that category.
     */
    android.util.SparseBooleanArray sourceTypeFilter;
    android.util.SparseBooleanArray keyFilter;
    android.util.SparseBooleanArray collectionFilter;
    android.util.SparseBooleanArray genreFilter;
    android.util.SparseBooleanArray difficultyFilter;
    android.util.SparseBooleanArray ratingFilter;
    android.util.SparseBooleanArray composerFilter;
    android.util.SparseBooleanArray albumFilter;
    android.util.SparseBooleanArray artistFilter;
    android.util.SparseBooleanArray yearFilter;
    android.util.SparseBooleanArray signatureFilter;
    android.util.SparseBooleanArray customGroupFilter;
    /**
     * 0 means off; 1 and 2 select the two tempo conditions tested in matchesSong.
     */
    int metronomeFilter;
    /**
     * 0 means off; 1 keeps songs without annotations and 2 keeps songs with at least one.
     */
    int audioFilter;
    String customLabel;
    String songIdLabel;
    String yearLabel;
    String durationLabel;
    String keywordsLabel;
    /**
     * Name of the filter last saved or applied, empty when none; the Save menu item asks for a new
     * name when it is empty or equals the temp name.
     */
    String savedFilterName;
    /**
     * Sorted names of saved filters without the temp entry, kept in step with the XML file by the
     * save, delete and reload methods.
     */
    java.util.List<String> savedFilterNames;
    TintableImageButton saveFilterButton;
    TintableImageButton voiceButton;

    /**
     * Receives the panel after a filter change so the owner can rebuild its list, and receives
     * voice requests from the voice button.
     */
    public interface FilterListener  {
        void onVoiceRequested();

        void onFilterChanged(SearchFilterPanel panel);
    }

    /**
     * Include, exclude, none or any status per tag category, indexed by the position given to each
     * AssignableSpinner (1 collections, 4 genres, 5 keys, 6 source types) and by the fixed indices
     * matchesSong reads for the others. Index 0 is never read by matchesSong. Values 2 and 3 make
     * isFilterEmpty false even with nothing selected.
     */
    int[] modes;
    /**
     * Only stores collaborators and defaults; labels, views and the input method manager are set
     * in initialize. When activity is null, the load-all and all-albums texts stay empty until
     * initialize fetches them.
     */
    public SearchFilterPanel(CoreApplication host, Activity activity, TemplateFormatter titleProvider, TemplateFormatter subtitleProvider) {
        modes = new int[11];
        filtersActive = false;
        initialized = false;
        listener = null;
        matchCount = 0;
        searchMode = 0;
        savedFilterName = "";
        keywordText = "";
        customText = "";
        custom2Text = "";
        keywordPattern = null;
        keywordMatcher = null;
        customPattern = null;
        customMatcher = null;
        custom2Pattern = null;
        custom2Matcher = null;
        sourceTypes = new java.util.ArrayList<>();
        keys = new java.util.ArrayList<>();
        collections = new java.util.ArrayList<>();
        difficulties = new IntList();
        genres = new java.util.ArrayList<>();
        ratings = new IntList();
        composers = new java.util.ArrayList<>();
        albums = new java.util.ArrayList<>();
        artists = new java.util.ArrayList<>();
        years = new java.util.ArrayList<>();
        signatures = new java.util.ArrayList<>();
        customGroups = new java.util.ArrayList<>();
        savedFilterNames = new java.util.ArrayList<>();
        metronomeFilter = 0;
        audioFilter = 0;
        searchPattern = null;
        searchMatcher = null;
        searchNumber = 0;
        numericSearch = false;
        filtersView = null;
        searchSpinner = null;
        sourceTypeSelector = null;
        keySelector = null;
        collectionSelector = null;
        difficultySelector = null;
        genreSelector = null;
        ratingSelector = null;
        searchEditText = null;
        clearButton = null;
        this.voiceButton = null;
        moreFiltersButton = null;
        availableFiltersButton = null;
        saveFilterButton = null;
        loadAllText = "";
        allAlbumsText = "";
        this.host = host;
        this.activity = activity;
        this.titleProvider = titleProvider;
        this.subtitleProvider = subtitleProvider;
        if(this.activity != null) {
            loadAllText = this.activity.getString(StringResourceIds.load_all);
            allAlbumsText = this.activity.getString(StringResourceIds.all_albums);
        }
    }

    /**
     * Nulling the difficulty and rating tables here is what leaves them null on the next build
     * when nothing is selected, because buildCaches only recreates them for non-empty selections.
     */
    private void clearCaches() {
        sourceTypeFilter = null;
        keyFilter = null;
        collectionFilter = null;
        genreFilter = null;
        difficultyFilter = null;
        ratingFilter = null;
        composerFilter = null;
        albumFilter = null;
        artistFilter = null;
        yearFilter = null;
        signatureFilter = null;
        customGroupFilter = null;
    }

    /**
     * Must run before any matchesSong call, which reads these tables; each group table is the
     * union of the song indices of the selected groups, and an empty selection yields null.
     */
    private void buildCaches() {
        sourceTypeFilter = buildSelectionBits(sourceTypes);
        keyFilter = buildSelectionBits(keys);
        collectionFilter = buildSelectionBits(collections);
        genreFilter = buildSelectionBits(genres);
        composerFilter = buildSelectionBits(composers);
        albumFilter = buildSelectionBits(albums);
        artistFilter = buildSelectionBits(artists);
        yearFilter = buildSelectionBits(years);
        signatureFilter = buildSelectionBits(signatures);
        customGroupFilter = buildSelectionBits(customGroups);
        if(difficulties.size > 0) {
            difficultyFilter = new android.util.SparseBooleanArray();

            // Difficulties are stored one-based, songs use zero-based values
            for(int i = 0; i < difficulties.size; ++i) {
                // Selecting difficulty 3 stores key 2, which matchesSong then tests against
                // song.year.
                difficultyFilter.put(difficulties.values[i] - 1, true);
            }
        }

        if(ratings.size > 0) {
            ratingFilter = new android.util.SparseBooleanArray();

            for(int i = 0; i < ratings.size; ++i) {
                // Ratings are used as they are: selecting 4 stores key 4, which matchesSong tests
                // against song.pageCount.
                ratingFilter.put(ratings.values[i], true);
            }
        }

    }

    /**
     * Offers Save, Save As and Manage in that order; the click handler dispatches on the index of
     * the chosen item.
     */
    private void showSaveMenu() {
        Resources r = host.currentActivity.getResources();
        ItemPickerDialog dlg = new ItemPickerDialog(activity);
        PickerItem miSave = new PickerItem();
        miSave.setLabel(activity.getString(StringResourceIds.saveText));
        miSave.setIcon(r.getDrawable(DrawableIds.save_button));
        PickerItem miSaveAs = new PickerItem();
        miSaveAs.setLabel(activity.getString(StringResourceIds.afc_title_save_as));
        miSaveAs.setIcon(r.getDrawable(DrawableIds.save_button));
        PickerItem miManage = new PickerItem();
        miManage.setLabel(activity.getString(StringResourceIds.manage_filters));
        miManage.setIcon(r.getDrawable(DrawableIds.edit_button));
        dlg.addItem(miSave);
        dlg.addItem(miSaveAs);
        dlg.addItem(miManage);
        dlg.setOnItemClickListener((dialog, which, id) -> {
            // Save As (1), or Save (0) while the filter is empty, asks for a name and saves with
            // the overwrite prompt; Save with a non-empty filter and Manage (2) continue inside
            // this branch.
            if(which != 1 && (which != 0 || !isFilterEmpty())) {
                if(which == 0) {
                    // A filter already saved under a real name is rewritten without asking;
                    // otherwise a name is requested and saveFilter gets doOverwritePrompt false,
                    // so it decides about confirming from savedFilterName.
                    if(!savedFilterName.isEmpty() && !savedFilterName.equals("tempUserFilter")) {
                        saveFilter(savedFilterName, false);
                    } else {
                        new NameInputDialog(activity, activity.getString(StringResourceIds.new_filter_title), "", name -> saveFilter(name, false)).show();
                    }
                } else {
                    // FilterManagerDialog receives an array snapshot of the current names together
                    // with this panel.
                    String[] filterNameArray = new String[savedFilterNames.size()];
                    String[] filterNames = savedFilterNames.toArray(filterNameArray);
                    new FilterManagerDialog(activity, filterNames, this).show();
                }
            } else {
                new NameInputDialog(activity, activity.getString(StringResourceIds.new_filter_title), "", name -> saveFilter(name, true)).show();
            }

            ReaderOverlay.applySystemUiVisibility(host.currentActivity);
        });
        dlg.showAt(saveFilterButton);
    }

    public void setListener(FilterListener l) {
        listener = l;
    }

    /**
     * Compiles the text with flags 18, which is Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
     * empty text clears pattern and matcher, turning text search off in matchesSong and
     * matchesItem. The text is used as a regular expression, so characters such as '.' or '*' act
     * as operators.
     */
    protected void applySearchText(String text) {
        // Duration mode keeps the text as typed because matchesSong tests it against an
        // unnormalized value; every other mode normalizes the query the same way field values are
        // normalized before matching.
        if(searchMode == 13) {
            searchPattern = text.length() > 0?java.util.regex.Pattern.compile(text, 18):null;
        } else {
            searchPattern = text.length() > 0?java.util.regex.Pattern.compile(AppUtils.normalizeAndStrip(diacriticMatcher, text, true), 18):null;
        }

        // One Matcher is kept and reset against each candidate string rather than creating a
        // matcher per comparison.
        searchMatcher = searchPattern != null?searchPattern.matcher(""):null;

        try {
            // Only text starting with a digit is tried as a number: '120' gives searchNumber 120
            // and numericSearch true, while '12a' or a value beyond int range makes parseInt throw
            // and leaves numericSearch false. charAt(0) is reached only with a non-null pattern,
            // which requires non-empty text.
            if(searchPattern != null && Character.isDigit(text.charAt(0))) {
                searchNumber = Integer.parseInt(text);
                numericSearch = true;
            } else {
                numericSearch = false;
            }
        } catch (Exception e) {
            numericSearch = false;
        }

        if(listener != null) {
            listener.onFilterChanged(this);
        }

    }

    /**
     * Lists the composers that pass the filter as group entries; in composer search mode (5) the
     * composer name itself must match the search text. An empty name is replaced by a single space
     * on the database object itself.
     */
    public SectionedListBuilder buildComposerItems(java.util.List<Composer> entries, boolean asc) {
        SectionedListBuilder items = new SectionedListBuilder();
        items.ascending = asc;

        for(Composer cur : entries) {
            if(cur.name.length() == 0) {
                cur.name = " ";
            }

            if(matchesItem(cur, searchMode == 5, true, true)) {
                addSongItem(cur.name, cur, items);
            }
        }

        items.sortItems();
        return items;
    }

    /**
     * Same scheme for custom groups, where mode 9 requires the group name to match the search
     * text.
     */
    public SectionedListBuilder buildCustomGroupItems(java.util.List<CustomGroup> entries, boolean asc) {
        SectionedListBuilder items = new SectionedListBuilder();
        items.ascending = asc;

        for(CustomGroup cur : entries) {
            if(cur.name.length() == 0) {
                cur.name = " ";
            }

            if(matchesItem(cur, searchMode == 9, true, true)) {
                addSongItem(cur.name, cur, items);
            }
        }

        items.sortItems();
        return items;
    }

    public void hideFilters() {
        if(filtersView != null) {
            filtersView.setVisibility(View.GONE);
        }

    }

    /**
     * Same scheme for keys, with mode 11 requiring the key name to match.
     */
    public SectionedListBuilder buildKeyItems(java.util.List<Key> entries, boolean asc) {
        SectionedListBuilder items = new SectionedListBuilder();
        items.ascending = asc;

        for(Key cur : entries) {
            if(cur.name.length() == 0) {
                cur.name = " ";
            }

            if(matchesItem(cur, searchMode == 11, true, true)) {
                addSongItem(cur.name, cur, items);
            }
        }

        items.sortItems();
        return items;
    }

    /**
     * Lists setlists that pass the filter; the name must match in name mode (1), as it must in
     * all-fields mode inside matchesItem.
     */
    public SectionedListBuilder buildSetlistItems(java.util.List<Setlist> entries, boolean asc) {
        SectionedListBuilder items = new SectionedListBuilder();
        items.ascending = asc;

        for(Setlist cur : entries) {
            if(cur.name.length() == 0) {
                cur.name = " ";
            }

            int totalDurSecs = 0;
            if(matchesItem(cur, searchMode == 1, true, true)) {
                // With durations shown the label becomes 'name [time]', summing either each song's
                // annotation item lengths divided by 1000 with truncation or each song's positive
                // sortKey. Two items of 90500 and 120999 give 90 + 120 = 210 before formatting.
                // The sum covers every song of the setlist, not only those that passed the filter.
                if(LibrarySettings.showSetlistDuration) {
                    for(Song song : cur.songs) {
                        if(LibrarySettings.calcDurUsingAudio) {
                            for(SetlistItem audioFile : song.annotations) {
                                totalDurSecs += audioFile.getLength() / 1000;
                            }
                        } else if(song.sortKey > 0) {
                            totalDurSecs += song.sortKey;
                        }
                    }

                    String durStr = TimeUtils.formatTime(totalDurSecs);
                    addSongItem(cur.name + " [" + durStr + "]", cur, items);
                } else {
                    addSongItem(cur.name, cur, items);
                }
            }
        }

        items.sortItems();
        return items;
    }

    /**
     * Same scheme for signatures, with mode 12 requiring the signature name to match.
     */
    public SectionedListBuilder buildSignatureItems(java.util.List<Signature> entries, boolean asc) {
        SectionedListBuilder items = new SectionedListBuilder();
        items.ascending = asc;

        for(Signature cur : entries) {
            if(cur.name.length() == 0) {
                cur.name = " ";
            }

            if(matchesItem(cur, searchMode == 12, true, true)) {
                addSongItem(cur.name, cur, items);
            }
        }

        items.sortItems();
        return items;
    }

    /**
     * Reads user_filters.xml at the end of initialize: applies the temp filter when filter
     * persistence is on, then reloads the saved-name list. An exception in any step stops the
     * remaining steps and is swallowed.
     */
    public void loadUserFilters() {
        try {
            File file = new File(StorageSettings.storageDir, "user_filters.xml");
            Document filterXml = parseUserFilters(file);
            if(filterXml != null) {
                XPathFactory xPathfactory = XPathFactory.newInstance();
                XPath xpath = xPathfactory.newXPath();
                if(LibrarySettings.persistFilters) {
                    loadTempFilter(filterXml, xpath);
                }

                loadSavedFilterNames(filterXml, xpath);
            }
        } catch (Exception e) {
        }

    }

    /**
     * The array order fixes the searchMode values tested in matchesSong and matchesItem, so
     * inserting or reordering labels changes what each mode searches. Position 9 holds the
     * configurable custom group name, which refreshInputType checks to detect a rename.
     */
    protected void populateSearchSpinner() {
        String[] filterItems = new String[]{this.allFieldsLabel, this.nameLabel, this.artistLabel, this.albumLabel, this.genreLabel, this.composerLabel, this.keywordsLabel, this.customLabel, this.custom2Label, LibrarySettings.customGroupName, this.tempoLabel, this.keyLabel, this.signatureLabel, this.durationLabel, this.yearLabel, this.songIdLabel, this.filePathsLabel};
        ArrayAdapter spinnerAdapter = new ArrayAdapter<>(this.activity, LayoutIds.ms_spinner_item_ellipses_end, filterItems);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.searchSpinner.setAdapter(spinnerAdapter);
    }

    /**
     * Re-reads only the saved-name list from the file, leaving the current filter state as it is;
     * errors are swallowed.
     */
    public void reloadSavedFilterNames() {
        try {
            File file = new File(StorageSettings.storageDir, "user_filters.xml");
            Document filterXml = parseUserFilters(file);
            if(filterXml != null) {
                XPathFactory xPathfactory = XPathFactory.newInstance();
                XPath xpath = xPathfactory.newXPath();
                this.loadSavedFilterNames(filterXml, xpath);
            }
        } catch (Exception e) {
        }

    }

    public void showFilters() {
        if(filtersView != null) {
            filtersView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Dispatches by comparing the clicked view with each stored button; a view that matches none
     * of them is ignored.
     */
    @Override
    public void onClick(View view) {
        if(view == clearButton) {
            clearFilters();
        } else if(view == this.voiceButton) {
            if(this.listener != null) {
                this.listener.onVoiceRequested();
            }
        } else if(view == moreFiltersButton) {
            AdditionalFiltersDialog afd = new AdditionalFiltersDialog(activity, this);
            afd.show();
        } else if(view == availableFiltersButton) {
            showSavedFiltersMenu();
        } else if(view == saveFilterButton) {
            showSaveMenu();
        }

    }

    /**
     * Reacts only to the search-field spinner and only when the position actually changes, so a
     * setSelection landing on the current mode causes no rebuild. The text is recompiled because
     * duration mode and the other modes prepare the query differently; the listener is notified
     * inside applySearchText and again here.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View row, int position, long id) {
        if(parent == searchSpinner && searchMode != position) {
            searchMode = position;
            applySearchText(searchEditText.getText().toString());
            if(listener != null) {
                listener.onFilterChanged(this);
            }
        }

    }

    /**
     * Stores the current state under tempUserFilter, which loadUserFilters re-applies when
     * persistence is on; skipped before initialize because appendFilterNode reads the views.
     */
    public void saveTempFilter() {
        if(initialized) {
            saveFilter("tempUserFilter", false);
        }

    }

    /**
     * Needs the activity and a root view containing filters_content; a null activity leaves the
     * panel uninitialized. The number passed to each AssignableSpinner is the index into modes
     * under which its status is stored.
     */
    public void initialize(Activity cont, View v) {
        if(cont == null) {
            return;
        }

        // Covers a panel constructed with a null activity, whose texts could not be loaded then.
        if(loadAllText == null || loadAllText.length() == 0) {
            loadAllText = cont.getString(StringResourceIds.load_all);
            allAlbumsText = cont.getString(StringResourceIds.all_albums);
        }

        if(activity == null) {
            activity = cont;
        }

        // "input_method" is Context.INPUT_METHOD_SERVICE; hideKeyboard uses this manager.
        inputMethodManager = (InputMethodManager)cont.getSystemService("input_method");
        anyLabel = cont.getString(StringResourceIds.any);
        noneLabel = cont.getString(StringResourceIds.none);
        allFieldsLabel = cont.getString(StringResourceIds.all_fields);
        nameLabel = cont.getString(StringResourceIds.name);
        artistLabel = cont.getString(StringResourceIds.artist);
        albumLabel = cont.getString(StringResourceIds.album);
        genreLabel = cont.getString(StringResourceIds.genre);
        composerLabel = cont.getString(StringResourceIds.composer);
        keywordsLabel = cont.getString(StringResourceIds.keywords);
        customLabel = cont.getString(StringResourceIds.custom);
        custom2Label = cont.getString(StringResourceIds.custom2);
        tempoLabel = cont.getString(StringResourceIds.tempo);
        keyLabel = cont.getString(StringResourceIds.key);
        signatureLabel = cont.getString(StringResourceIds.sig);
        durationLabel = cont.getString(StringResourceIds.duration);
        yearLabel = cont.getString(StringResourceIds.year);
        songIdLabel = cont.getString(StringResourceIds.songId);
        filePathsLabel = cont.getString(StringResourceIds.file_paths_upper);
        filtersView = v.findViewById(ViewIds.filters_content);
        searchSpinner = (Spinner)filtersView.findViewById(ViewIds.searchSpinner);
        populateSearchSpinner();
        searchSpinner.setOnItemSelectedListener(this);
        genreSelector = new AssignableSpinner<>((Spinner)filtersView.findViewById(ViewIds.genreSpinner), 4);
        sourceTypeSelector = new AssignableSpinner<>((Spinner)filtersView.findViewById(ViewIds.typeSpinner), 6);
        keySelector = new AssignableSpinner<>((Spinner)filtersView.findViewById(ViewIds.keySpinner), 5);
        collectionSelector = new AssignableSpinner<>((Spinner)filtersView.findViewById(ViewIds.collectionSpinner), 1);
        genreSelector.setTagAdapter(new TagAdapter(activity, Genre.schema, 4, host.database, null));
        sourceTypeSelector.setTagAdapter(new TagAdapter(activity, SourceList.typeInfo, 6, host.database, null));
        keySelector.setTagAdapter(new TagAdapter(activity, Key.columns, 5, host.database, null));
        collectionSelector.setTagAdapter(new TagAdapter(activity, Collection.schema, 1, host.database, () -> reloadCollections(false)));
        difficultySelector = new MultiChoiceSpinner<>((Spinner)filtersView.findViewById(ViewIds.difficultySpinner));
        ratingSelector = new MultiChoiceSpinner<>((Spinner)filtersView.findViewById(ViewIds.ratingSpinner));
        genreSelector.setStatusProvider(this);
        sourceTypeSelector.setStatusProvider(this);
        keySelector.setStatusProvider(this);
        collectionSelector.setStatusProvider(this);
        int spinnerItemLayout = LayoutIds.my_spinner_item;
        SelectionList difficultyItems = new SelectionList<>();

        // Difficulty choices are 1 to 15 and rating choices 0 to 5; applyFilter depends on these
        // ranges when it turns saved values into list indices.
        for(int i = 1; i < 16; ++i) {
            difficultyItems.add(new SelectableItem(Integer.valueOf(i)));
        }

        difficultySelector.populate(difficultyItems, this, anyLabel, 20, true, spinnerItemLayout);
        SelectionList ratingItems = new SelectionList<>();

        for(int i = 0; i < 6; ++i) {
            ratingItems.add(new SelectableItem(Integer.valueOf(i)));
        }

        ratingSelector.populate(ratingItems, this, anyLabel, 10, true, spinnerItemLayout);
        clearButton = (TintableImageButton)filtersView.findViewById(ViewIds.btnClearFilters);
        voiceButton = (TintableImageButton)filtersView.findViewById(ViewIds.btnVoice);
        moreFiltersButton = (TintableImageButton)filtersView.findViewById(ViewIds.btnMoreFilters);
        availableFiltersButton = (TintableImageButton)filtersView.findViewById(ViewIds.btnAvailableFilters);
        saveFilterButton = (TintableImageButton)filtersView.findViewById(ViewIds.btnSaveFilter);
        searchEditText = (EditText)filtersView.findViewById(ViewIds.searchEditText);
        // Set before refresh, which returns early otherwise, so the tag spinners are filled from
        // the database here without a listener notification.
        initialized = true;
        refresh(false);
        if(searchEditText != null) {
            // Raw input type 2 is InputType.TYPE_CLASS_NUMBER and 1 is TYPE_CLASS_TEXT; a number
            // keyboard left from an earlier setting is switched back to text.
            if(LibrarySettings.useNumberKeyboard) {
                searchEditText.setRawInputType(2);
            } else if(searchEditText.getInputType() == 2) {
                searchEditText.setRawInputType(1);
            }
        }

        clearButton.setOnClickListener(this);
        moreFiltersButton.setOnClickListener(this);
        searchEditText.addTextChangedListener(new TextChangeListener(this, 250L));
        availableFiltersButton.setOnClickListener(this);
        saveFilterButton.setOnClickListener(this);
        // The voice button is hidden when no activity handles the speech-recognition intent, so
        // onVoiceRequested is only reachable when a recognizer exists.
        if(activity.getPackageManager().queryIntentActivities(new Intent("android.speech.action.RECOGNIZE_SPEECH"), 0).size() == 0) {
            voiceButton.setVisibility(View.GONE);
        } else {
            voiceButton.setOnClickListener(this);
        }

        // Runs last because applying a saved filter needs every spinner, button and the text field
        // set up above.
        loadUserFilters();
    }

    /**
     * Filters plain file entries by their display text only, ignoring searchMode and every tag
     * filter; each subtitle is the formatted title of the entry's song, or empty when it has none.
     * A failure while sorting is swallowed and the unsorted list is returned.
     */
    public SectionedListBuilder buildFileItems(List<ListEntry> entries, boolean sort) {
        SectionedListBuilder items = new SectionedListBuilder();
        int l = entries.size();

        for(int i = 0; i < l; ++i) {
            ListEntry cur = entries.get(i);
            if(searchPattern == null || searchMatcher.reset(AppUtils.normalizeAndStrip(diacriticMatcher, cur.displayText, true)).find()) {
                SongEntry item = new SongEntry(cur.displayText,
                        cur.song == null?"":titleProvider.format(cur.song), cur, false, false);
                items.addItem(item);
            }
        }

        try {
            items.ascending = sort;
            items.sortItems();
        } catch (Exception e) {
        }

        return items;
    }

    /**
     * Does nothing when no filter has been saved; otherwise picking a label applies that filter by
     * name, replacing the whole current state.
     */
    public void showSavedFiltersMenu() {
        if(savedFilterNames.size() != 0) {
            ItemPickerDialog pickerDlg = new ItemPickerDialog(activity);

            for(String filterName : savedFilterNames) {
                PickerItem pi = new PickerItem();
                pi.setLabel(filterName);
                pickerDlg.addItem(pi);
            }

            pickerDlg.setOnItemClickListener((dialog, which, id) -> {
                XPath xpath = XPathFactory.newInstance().newXPath();
                applyFilter(dialog.getItem(which).getLabel(), xpath);
            });
            pickerDlg.showAt(availableFiltersButton);
        }
    }

    public SectionedListBuilder buildSourceTypeItems(java.util.List<SourceList> entries, boolean asc) {
        SectionedListBuilder items = new SectionedListBuilder();
        items.ascending = asc;

        for(SourceList cur : entries) {
            if(cur.name.length() == 0) {
                cur.name = " ";
            }

            if(matchesItem(cur, searchMode == 1, true, true)) {
                addSongItem(cur.name, cur, items);
            }
        }

        items.sortItems();
        return items;
    }

    public SectionedListBuilder buildGenreItems(java.util.List<Genre> entries, boolean asc) {
        SectionedListBuilder items = new SectionedListBuilder();
        items.ascending = asc;

        for(Genre cur : entries) {
            if(cur.name.length() == 0) {
                cur.name = " ";
            }

            if(matchesItem(cur, searchMode == 4, true, true)) {
                addSongItem(cur.name, cur, items);
            }
        }

        items.sortItems();
        return items;
    }

    public SectionedListBuilder buildYearItems(java.util.List<Year> entries, boolean asc) {
        SectionedListBuilder items = new SectionedListBuilder();
        items.ascending = asc;

        for(Year cur : entries) {
            if(cur.name.length() == 0) {
                cur.name = " ";
            }

            if(matchesItem(cur, searchMode == 14, true, true)) {
                addSongItem(cur.name, cur, items);
            }
        }

        items.sortItems();
        return items;
    }

    public android.widget.EditText getSearchEditText() {
        return searchEditText;
    }

    /**
     * Re-applies settings that may have changed since initialize: the keyboard type, the custom
     * group label in the search spinner and both title formats. Unlike initialize, the text type
     * is set whenever the number keyboard is off.
     */
    public void refreshInputType() {
        if(searchEditText != null) {
            if(LibrarySettings.useNumberKeyboard) {
                searchEditText.setRawInputType(2);
            } else {
                searchEditText.setRawInputType(1);
            }
        }

        if(searchSpinner != null) {
            Object customGroupItem = searchSpinner.getItemAtPosition(9);
            if(!LibrarySettings.customGroupName.equals(customGroupItem)) {
                populateSearchSpinner();
            }
        }

        titleProvider.parse(LibrarySettings.songTitleFormat);
        subtitleProvider.parse(LibrarySettings.songCaptionFormat);
    }

    /**
     * Skipped before initialize; any exception from the input method manager is ignored.
     */
    public void hideKeyboard() {
        if(inputMethodManager != null && searchEditText != null) {
            try {
                inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            } catch (Exception e) {
            }
        }

    }

    /**
     * True only when no tag status is none (2) or any (3), no text, metronome or annotation filter
     * is set and every selection is empty. Statuses 0 and 1 alone count as empty because they act
     * only together with a selection. matchesItem uses this as a fast path and clearFilters to
     * skip a reset that would change nothing.
     */
    public boolean isFilterEmpty() {
        for(int cur : modes) {
            if(cur == 3 || cur == 2) {
                return false;
            }
        }

        return audioFilter == 0 && metronomeFilter == 0 && searchPattern == null && keywordPattern == null && customPattern == null && custom2Pattern == null && this.sourceTypes.size() == 0 && collections.size() == 0 && this.keys.size() == 0 && this.difficulties.size == 0 && this.genres.size() == 0 && this.ratings.size == 0 && this.albums.size() == 0 && this.artists.size() == 0 && this.composers.size() == 0 && this.customGroups.size() == 0 && this.signatures.size() == 0 && this.years.size() == 0;
    }

    /**
     * Same scheme for collections, matched by name in name mode (1).
     */
    public SectionedListBuilder buildCollectionItems(java.util.List<Collection> entries, boolean asc) {
        SectionedListBuilder items = new SectionedListBuilder();
        items.ascending = asc;

        for(Collection cur : entries) {
            if(cur.name.length() == 0) {
                cur.name = " ";
            }

            if(matchesItem(cur, searchMode == 1, true, true)) {
                addSongItem(cur.name, cur, items);
            }
        }

        items.sortItems();
        return items;
    }

    /**
     * Leaves already-empty text alone so no text-change event is raised.
     */
    public void clearSearchText() {
        if(searchEditText != null && searchEditText.length() > 0) {
            searchEditText.setText("");
        }

    }

    /**
     * Rebuilds the four tag spinners from the current database lists, keeping checks by id, and
     * reloads the selection fields from them. The listener is detached throughout, so pruning and
     * repopulating send nothing, and a single notification follows only when updateDisplay is set.
     */
    public void refresh(boolean updateDisplay) {
        if(!initialized) {
            return;
        }

        FilterListener list = listener;
        listener = null;
        pruneSelectionLists();
        // The last numeric argument is the displayed item count passed on to populate; collections
        // use the none label as title, the others the any label.
        sourceTypes = filterSelectorItems(sourceTypeSelector, host.database.sourceTypes, anyLabel, 20, this);
        keys = filterSelectorItems(keySelector, host.database.keys, anyLabel, 14, this);
        collections = filterSelectorItems(collectionSelector, host.database.collections, noneLabel, 20, this);
        genres = filterSelectorItems(genreSelector, host.database.genres, anyLabel, 20, this);
        listener = list;
        if(updateDisplay && listener != null) {
            listener.onFilterChanged(this);
        }
    }

    /**
     * Needs initialize to have run, since voiceButton is null before that.
     */
    public void hideVoiceButton() {
        voiceButton.setVisibility(View.GONE);
    }

    /**
     * Called by the AssignableSpinners with their constructor position, so modes[1], [4], [5] and
     * [6] follow the collection, genre, key and source-type spinners. No listener notification is
     * sent here.
     */
    @Override
    public void onStatusChanged(int position, int newStatus) {
        modes[position] = newStatus;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Applies tempUserFilter only when the file holds that entry; applyFilter parses the file
     * again on its own.
     */
    private void loadTempFilter(Document document, XPath xpath) {
        Node temp = selectFilterNode(".//Filters/Filter[Name = \'tempUserFilter\']", document, xpath);
        if(temp != null) {
            applyFilter("tempUserFilter", xpath);
        }

    }

    /**
     * Appends the current state as a new Filter element and rewrites the whole file; saveFilter
     * removes any element of the same name before calling this when it replaces one.
     */
    private void persistFilterNode(Node filters, Document document, String filterName) {
        appendFilterNode(filters, document, filterName);
        writeFilterFile(filterName, document);
    }

    // Drops selections whose items no longer exist in the database
    public void pruneSelectionLists() {
        FilterListener list = listener;
        listener = null;

        try {
            // Each list keeps only entries whose id still resolves in the matching database map.
            removeMissingItems(composers, host.database.composersById);
            removeMissingItems(albums, host.database.booksById);
            removeMissingItems(artists, host.database.artistsById);
            removeMissingItems(years, host.database.yearsById);
            removeMissingItems(signatures, host.database.signaturesById);
            removeMissingItems(customGroups, host.database.customGroupsById);
            // The green tint is removed only when no metronome, annotation or text filter remains;
            // the group lists above are not consulted here. The surrounding catch also covers a
            // null button before initialize.
            if(filtersActive && metronomeFilter == 0 && audioFilter == 0 && keywordText.length() == 0 && customText.length() == 0 && custom2Text.length() == 0) {
                filtersActive = false;
                moreFiltersButton.setColorFilterById(ColorResources.button_color);
            }
        } catch (Exception e) {
        }

        listener = list;
        if(listener != null) {
            listener.onFilterChanged(this);
        }

    }

    /**
     * Builds a mixed list from markers: a marker whose type equals Marker.nextId stands for its
     * owner song, tested with matchesSong, and any other for its linked setlist, tested by name.
     * Holding the markers lock keeps other code that synchronizes on the same list from changing
     * it during the loop.
     */
    public SectionedListBuilder buildFilteredItems(List<Marker> markers) {
        SectionedListBuilder items = new SectionedListBuilder();
        synchronized(markers) {
            int count = markers.size();

            try {
                // Built once for the whole loop; the setlist test passes manageCaches false so
                // matchesItem does not null these tables part way through.
                buildCaches();

                for(int i = 0; i < count; ++i) {
                    Marker cur = markers.get(i);
                    if(cur.type == Marker.nextId) {
                        Song song = cur.owner;
                        song.refresh();
                        if(matchesSong(song, true)) {
                            SongEntry item = new SongEntry(titleProvider.format(song),
                                    subtitleProvider.format(song), song, song.annotations != null && song.annotations.size() > 0, song.annotations != null && song.annotations.size() > 1);
                            items.addItem(item);
                        }
                    } else {
                        Setlist setlist = cur.link;
                        if(setlist.name.length() == 0) {
                            setlist.name = " ";
                        }

                        // With requireSongs false, a setlist whose name passes in name or
                        // all-fields mode is kept without checking its songs.
                        if(matchesItem(setlist, searchMode == 1, true, false)) {
                            items.addItem(new SongEntry(setlist.name, "", setlist, false, false));
                        }
                    }
                }
            } finally {
                clearCaches();
            }
        }

        return items;
    }

    /**
     * Used as the collection TagAdapter callback with notify false, so the list updates without a
     * rebuild; does nothing before initialize.
     */
    public void reloadCollections(boolean notify) {
        if(collectionSelector != null) {
            collections = filterSelectorItems(collectionSelector, host.database.collections, noneLabel, 20, this);
            if(listener != null && notify) {
                listener.onFilterChanged(this);
            }
        }

    }

    /**
     * Same scheme for artists, with artist mode (2) requiring the artist name to match.
     */
    public SectionedListBuilder buildArtistItems(java.util.List<Artist> entries, boolean asc) {
        SectionedListBuilder items = new SectionedListBuilder();
        items.ascending = asc;

        for(Artist curArtist : entries) {
            if(curArtist.name.length() == 0) {
                curArtist.name = " ";
            }

            if(matchesItem(curArtist, searchMode == 2, true, true)) {
                addSongItem(curArtist.name, curArtist, items);
            }
        }

        items.sortItems();
        return items;
    }

    /**
     * Copies another initialized panel's full state: statuses, search text and field, each
     * spinner's items, the group lists as new ArrayLists so later edits stay per panel, and the
     * extra filters, whose patterns are recompiled here. Each panel keeps its own Matchers, whose
     * reset state is per instance.
     */
    public void copyFilterFrom(SearchFilterPanel sfp, boolean notifyListener) {
        if(!initialized) {
            return;
        }

        FilterListener list = listener;
        listener = null;
        System.arraycopy(sfp.modes, 0, modes, 0, sfp.modes.length);
        String text = sfp.searchEditText.getText().toString();
        searchEditText.setText(text);
        applySearchText(text);
        // setSelection may fire onItemSelected, which recompiles the text for the new mode while
        // the listener is still detached.
        searchSpinner.setSelection(sfp.searchSpinner.getSelectedItemPosition(), true);
        sourceTypeSelector.getItems().copyFrom(sfp.sourceTypeSelector.getItems());
        sourceTypeSelector.refresh();
        sourceTypes = sourceTypeSelector.getSelected();
        keySelector.getItems().copyFrom(sfp.keySelector.getItems());
        keySelector.refresh();
        keys = keySelector.getSelected();
        collectionSelector.getItems().copyFrom(sfp.collectionSelector.getItems());
        collectionSelector.refresh();
        collections = collectionSelector.getSelected();
        difficultySelector.getItems().copyFrom(sfp.difficultySelector.getItems());
        difficultySelector.refresh();
        java.util.ArrayList<Integer> selectedDifficulties = difficultySelector.getSelected();
        difficulties.clear();

        for(Integer value : selectedDifficulties) {
            difficulties.add(value.intValue());
        }

        genreSelector.getItems().copyFrom(sfp.genreSelector.getItems());
        genreSelector.refresh();
        genres = genreSelector.getSelected();
        ratingSelector.getItems().copyFrom(sfp.ratingSelector.getItems());
        ratingSelector.refresh();
        java.util.ArrayList<Integer> selectedRatings = ratingSelector.getSelected();
        ratings.clear();

        for(Integer value : selectedRatings) {
            ratings.add(value.intValue());
        }

        composers = new java.util.ArrayList<>(sfp.composers);
        albums = new java.util.ArrayList<>(sfp.albums);
        artists = new java.util.ArrayList<>(sfp.artists);
        years = new java.util.ArrayList<>(sfp.years);
        signatures = new java.util.ArrayList<>(sfp.signatures);
        customGroups = new java.util.ArrayList<>(sfp.customGroups);
        metronomeFilter = sfp.metronomeFilter;
        audioFilter = sfp.audioFilter;
        keywordText = sfp.keywordText;
        customText = sfp.customText;
        custom2Text = sfp.custom2Text;
        keywordPattern = keywordText.length() > 0?Pattern.compile(AppUtils.normalizeAndStrip(diacriticMatcher, keywordText, true), 18):null;
        keywordMatcher = keywordPattern == null?null:keywordPattern.matcher("");
        customPattern = customText.length() > 0?Pattern.compile(AppUtils.normalizeAndStrip(diacriticMatcher, customText, true), 18):null;
        customMatcher = customPattern == null?null:customPattern.matcher("");
        custom2Pattern = custom2Text.length() > 0?Pattern.compile(AppUtils.normalizeAndStrip(diacriticMatcher, custom2Text, true), 18):null;
        custom2Matcher = custom2Pattern == null?null:custom2Pattern.matcher("");
        // Only turns the tint green; when the copied flag is false the button keeps its current
        // tint.
        filtersActive = sfp.filtersActive;
        if(filtersActive) {
            moreFiltersButton.setColorFilterById(ColorResources.button_color_green);
        }

        // Restore the listener only after the copied selections have settled
        searchEditText.postDelayed(() -> {
            listener = list;
            if(notifyListener) {
                if(listener != null) {
                    listener.onFilterChanged(this);
                }
            }
        }, 500L);
    }

    /**
     * Repopulates a spinner from the current database list and rechecks items whose id was checked
     * before; items gone from the database drop out and new ones appear unchecked. With ids {2, 5}
     * checked and database ids 1, 2 and 3, only id 2 stays checked and a one-item list is
     * returned.
     */
    static <T extends SongList & Comparable<? super T>> java.util.List<T> filterSelectorItems(MultiChoiceSpinner<T> mcs, java.util.List<T> existing, String titleStr, int displayedItems, MultiChoiceSpinner.SelectionListener onSelect) {
        android.util.SparseBooleanArray checked = new android.util.SparseBooleanArray();

        for(T item : mcs.getSelected()) {
            checked.put(item.id, true);
        }

        SelectionList selectionList = new SelectionList<>();
        int count = existing.size();

        for(int i = 0; i < count; ++i) {
            T value = existing.get(i);
            selectionList.add(new SelectableItem((Comparable) value, checked.get(value.id)));
        }

        mcs.populate(selectionList, onSelect, titleStr, displayedItems, true, LayoutIds.my_spinner_item);
        checked.clear();
        return mcs.getSelected();
    }

    /**
     * Routes a spinner's new selection to its field by sender; tag lists are stored directly,
     * while difficulty and rating values are copied into their IntLists. The listener is notified
     * whichever spinner sent the change.
     */
    @Override
    public <T extends Comparable<? super T>> void onSelectionChanged(MultiChoiceSpinner<T> sender, java.util.ArrayList<T> newSelection) {
        if(sender.equals(sourceTypeSelector)) {
            sourceTypes = (List<SourceList>) (List) newSelection;
        } else if(sender.equals(keySelector)) {
            keys = (List<Key>) (List) newSelection;
        } else if(sender.equals(collectionSelector)) {
            collections = (List<Collection>) (List) newSelection;
        } else if(sender.equals(difficultySelector)) {
            difficulties.clear();

            for(Object value : newSelection) {
                difficulties.add(((Integer) value).intValue());
            }
        } else if(sender.equals(genreSelector)) {
            genres = (List<Genre>) (List) newSelection;
        } else if(sender.equals(ratingSelector)) {
            ratings.clear();

            for(Object value : newSelection) {
                ratings.add(((Integer) value).intValue());
            }
        }

        if(listener != null) {
            listener.onFilterChanged(this);
        }

    }

    @Override
    public int getStatus(int pos) {
        return modes[pos];
    }

    /**
     * Returns null when the file is absent, unreadable or not well-formed XML, which callers treat
     * as having no saved filters.
     */
    public Document parseUserFilters(File filterFile) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            if(!filterFile.exists()) {
                return null;
            }

            try (InputStream streamFilter = SafFileUtils.openFileInputStream(activity, filterFile)) {
                return builder.parse(streamFilter);
            }
        } catch (ParserConfigurationException | IOException | SAXException e) {
            return null;
        }
    }

    /**
     * Returns the first node the expression selects, or null when nothing matches or the
     * expression cannot be compiled.
     */
    public Node selectFilterNode(String filterXPath, Document document, XPath xpath) {
        Node selected = null;

        try {
            selected = (Node)xpath.compile(filterXPath).evaluate(document, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
        }

        return selected;
    }

    public void loadSavedFilterNames(Document filterXml, XPath xpath) {
        savedFilterNames.clear();
        Node filters = selectFilterNode(".//Filters", filterXml, xpath);
        // Without a Filters element, filters is null and this call throws; both callers catch the
        // exception.
        NodeList filterList = filters.getChildNodes();
        if(filterList.getLength() > 0) {
            for(int i = 0; i < filterList.getLength(); ++i) {
                Node filter = filterList.item(i);
                // Relies on the layout appendFilterNode writes: the first child of each Filter is
                // its Name element holding a single text node, so whitespace text between elements
                // would break it.
                String filterName = filter.getChildNodes().item(0).getFirstChild().getTextContent();
                if(!filterName.equals("tempUserFilter")) {
                    savedFilterNames.add(filterName);
                }
            }
        }

        Collections.sort(savedFilterNames);
    }

    /**
     * Removes the named Filter element and rewrites the file; nothing is written when the file or
     * the element is missing. Once no saved names remain, savedFilterName is cleared so Save asks
     * for a new name.
     */
    public void deleteSavedFilter(String filterName) {
        File file = new File(StorageSettings.storageDir, "user_filters.xml");
        Document filterXml = parseUserFilters(file);
        if(filterXml == null) {
            return;
        }

        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        Node savedFilter = selectFilterNode(".//Filters/Filter[Name = " + toXPathLiteral(filterName) + "]", filterXml, xpath);
        Node filterDoc = selectFilterNode(".//Filters", filterXml, xpath);
        if(savedFilter != null && filterDoc != null) {
            filterDoc.removeChild(savedFilter);
            savedFilterNames.remove(filterName);
            writeUserFilters(filterXml);
        }

        if(savedFilterNames.size() == 0) {
            savedFilterName = "";
        }

    }

    // Quotes a value as an XPath string literal, also when it contains quotes
    private static String toXPathLiteral(String value) {
        String text = String.valueOf(value);
        // A value like rock 'n' roll contains apostrophes, so it is wrapped in double quotes
        // instead.
        if(text.indexOf('\'') < 0) {
            return "'" + text + "'";
        }

        if(text.indexOf('"') < 0) {
            return "\"" + text + "\"";
        }

        // With both quote kinds present the text is split at each apostrophe, so a'b"c becomes
        // concat('a', "'", 'b"c').
        return "concat('" + text.replace("'", "', \"'\", '") + "')";
    }

    /**
     * Serializes the whole document over user_filters.xml; without a Transformer the stream is
     * still opened but nothing is written, and any write error is ignored.
     */
    public void writeUserFilters(Document filterDoc) {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer trans = null;

        try {
            trans = transformerFactory.newTransformer();
        } catch (TransformerConfigurationException e) {
        }

        DOMSource domsrc = new DOMSource(filterDoc);
        File fileout = new File(StorageSettings.storageDir, "user_filters.xml");

        try (OutputStream out = SafFileUtils.openFileOutputStream(activity, fileout)) {
            StreamResult result = new StreamResult(out);
            if(trans != null) {
                trans.transform(domsrc, result);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Writes the current state as a Filter element named filterName. An element of the same name
     * is replaced: silently for tempUserFilter and for the currently named filter, otherwise after
     * an OK/Cancel prompt when doOverwritePrompt is set or no filter is named. Without a readable
     * file or Filters element, a fresh UserFilters/Filters document is created.
     */
    public void saveFilter(String filterName, boolean doOverwritePrompt) {
        File filep = new File(StorageSettings.storageDir, "user_filters.xml");
        Document filterXml = parseUserFilters(filep);
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        Node filters = null;
        if(filterXml != null) {
            filters = selectFilterNode(".//Filters", filterXml, xpath);
        }

        if(filterXml != null && filters != null) {
            Node existing = selectFilterNode(".//Filters/Filter[Name = " + toXPathLiteral(filterName) + "]", filterXml, xpath);
            // The temp element is removed at once, so the branches below end by appending a fresh
            // one without prompting.
            if(filterName.equals("tempUserFilter") && existing != null) {
                filters.removeChild(existing);
            }

            boolean isTemp = filterName.equals("tempUserFilter");
            if(existing != null) {
                boolean isNew = savedFilterName.isEmpty();
                // A temp save while no filter is named appends directly.
                if(!doOverwritePrompt && isNew && isTemp) {
                    persistFilterNode(filters, filterXml, filterName);
                    return;
                }

                // The prompt removes the old element only after confirmation; Cancel leaves the
                // file untouched.
                if(doOverwritePrompt || isNew) {
                    confirmOverwrite(filterName, filters, existing, filterXml);
                    return;
                }

                // Reached when saving over the currently named filter; the old element and name
                // are removed so writeFilterFile adds the name back exactly once.
                if(!isTemp) {
                    filters.removeChild(existing);
                    savedFilterNames.remove(savedFilterName);
                }
            }

            persistFilterNode(filters, filterXml, filterName);
        } else {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();

            try {
                Document filterRoot = documentFactory.newDocumentBuilder().newDocument();
                Node userFilters = filterRoot.createElement("UserFilters");
                Element filtersElement = filterRoot.createElement("Filters");
                appendFilterNode(filtersElement, filterRoot, filterName);
                userFilters.appendChild(filtersElement);
                filterRoot.appendChild(userFilters);
                writeFilterFile(filterName, filterRoot);
            } catch (ParserConfigurationException e) {
            }
        }

    }

    /**
     * On OK it removes the old element and name, then appends and writes; appendFilterNode reads
     * the fields at confirmation time, so the state saved is the one current then.
     */
    private void confirmOverwrite(String filterName, Node filters, Node doc, Document filterXml) {
        AppUtils.showOkCancelDialog(activity, activity.getString(StringResourceIds.overwrite_filter_prompt, filterName), (dialog, which) -> {
            filters.removeChild(doc);
            savedFilterNames.remove(filterName);
            persistFilterNode(filters, filterXml, filterName);
        }, null);
    }

    /**
     * Serializes the current state as one Filter element: the Name first, an id list for each
     * non-empty selection, MetronomeFilter, AudioFilter, SearchSpinner and Mode1 to Mode10 always,
     * and SearchText plus the three extra texts only when non-empty. applyFilter reads back these
     * same element names. A null parent writes nothing.
     */
    public void appendFilterNode(Node filters, Document doc, String filterName) {
        if(filters == null) {
            return;
        }

        Element filterEl = doc.createElement("Filter");
        Element name = doc.createElement("Name");
        name.setTextContent(filterName);
        filterEl.appendChild(name);
        if(keys.size() > 0) {
            Element element = doc.createElement("SelectedKeys");

            for(Key key : keys) {
                appendTextElement("Key", String.valueOf(key.id), element, doc);
            }

            filterEl.appendChild(element);
        }

        if(sourceTypes.size() > 0) {
            Element element = doc.createElement("SelectedSourceTypes");

            for(SourceList srcList : sourceTypes) {
                appendTextElement("SourceType", String.valueOf(srcList.id), element, doc);
            }

            filterEl.appendChild(element);
        }

        if(collections.size() > 0) {
            Element element = doc.createElement("SelectedCollections");

            for(Collection coll : collections) {
                appendTextElement("Collection", String.valueOf(coll.id), element, doc);
            }

            filterEl.appendChild(element);
        }

        if(difficulties.size > 0) {
            Element element = doc.createElement("SelectedDifficulties");

            for(int i = 0; i < difficulties.size; ++i) {
                int difficulty = difficulties.values[i];
                // Zero is skipped; difficulties start at 1, and applyFilter turns each saved value
                // v into list index v - 1.
                if(difficulty != 0) {
                    appendTextElement("Difficulty", String.valueOf(difficulty), element, doc);
                }
            }

            filterEl.appendChild(element);
        }

        if(genres.size() > 0) {
            Element element = doc.createElement("SelectedGenres");

            for(Genre genre : genres) {
                appendTextElement("Genre", String.valueOf(genre.id), element, doc);
            }

            filterEl.appendChild(element);
        }

        if(ratings.size > 0) {
            Element element = doc.createElement("SelectedRatings");

            for(int i = 0; i < ratings.size; ++i) {
                // Ratings are saved as values and restored as list indices, which agree because
                // the rating choices are 0 to 5.
                appendTextElement("Rating", String.valueOf(ratings.get(i)), element, doc);
            }

            filterEl.appendChild(element);
        }

        if(composers.size() > 0) {
            Element element = doc.createElement("SelectedComposers");

            for(Composer composer : composers) {
                appendTextElement("Composer", String.valueOf(composer.id), element, doc);
            }

            filterEl.appendChild(element);
        }

        if(albums.size() > 0) {
            Element element = doc.createElement("SelectedAlbums");

            for(Book album : albums) {
                appendTextElement("Album", String.valueOf(album.id), element, doc);
            }

            filterEl.appendChild(element);
        }

        if(artists.size() > 0) {
            Element element = doc.createElement("SelectedArtists");

            for(Artist artist : artists) {
                appendTextElement("Artist", String.valueOf(artist.id), element, doc);
            }

            filterEl.appendChild(element);
        }

        if(years.size() > 0) {
            Element element = doc.createElement("SelectedYears");

            for(Year year : years) {
                appendTextElement("Year", String.valueOf(year.id), element, doc);
            }

            filterEl.appendChild(element);
        }

        if(signatures.size() > 0) {
            Element element = doc.createElement("SelectedSignatures");

            for(Signature signature : signatures) {
                appendTextElement("Signature", String.valueOf(signature.id), element, doc);
            }

            filterEl.appendChild(element);
        }

        if(customGroups.size() > 0) {
            Element element = doc.createElement("SelectedCustomGroups");

            for(CustomGroup cg : customGroups) {
                appendTextElement("CustomGroup", String.valueOf(cg.id), element, doc);
            }

            filterEl.appendChild(element);
        }

        Node metronome = doc.createElement("MetronomeFilter");
        metronome.setTextContent(String.valueOf(metronomeFilter));
        filterEl.appendChild(metronome);
        Node audio = doc.createElement("AudioFilter");
        audio.setTextContent(String.valueOf(audioFilter));
        filterEl.appendChild(audio);
        Node spinner = doc.createElement("SearchSpinner");
        spinner.setTextContent(String.valueOf(searchSpinner.getSelectedItemPosition()));
        filterEl.appendChild(spinner);

        // modes[0] is not saved, and applyFilter restores from index 1 as well.
        for(int i = 1; i < modes.length; ++i) {
            Node mode = doc.createElement("Mode" + i);
            mode.setTextContent(String.valueOf(modes[i]));
            filterEl.appendChild(mode);
        }

        if(searchEditText.getText().length() > 0) {
            Node searchText = doc.createElement("SearchText");
            searchText.setTextContent(String.valueOf(searchEditText.getText()));
            filterEl.appendChild(searchText);
        }

        if(!keywordText.isEmpty()) {
            Node keywordNode = doc.createElement("KeyWordFilter");
            keywordNode.setTextContent(String.valueOf(keywordText));
            filterEl.appendChild(keywordNode);
        }

        if(!customText.isEmpty()) {
            Node customNode = doc.createElement("CustomFilter");
            customNode.setTextContent(String.valueOf(customText));
            filterEl.appendChild(customNode);
            // Saving a custom text sets filtersActive as a side effect, without changing the
            // button tint.
            filtersActive = true;
        }

        if(!custom2Text.isEmpty()) {
            Node custom2Node = doc.createElement("Custom2Filter");
            custom2Node.setTextContent(String.valueOf(custom2Text));
            filterEl.appendChild(custom2Node);
            filtersActive = true;
        }

        filters.appendChild(filterEl);
    }

    public void appendTextElement(String name, String value, Node parent, Document doc) {
        Node textElement = doc.createElement(name);
        textElement.setTextContent(value);
        parent.appendChild(textElement);
    }

    /**
     * Same output as writeUserFilters, plus bookkeeping after the write: savedFilterName becomes
     * filterName, even the temp name, and any other name is added to the sorted list with a
     * success toast. An exception while opening or writing skips this bookkeeping.
     */
    public void writeFilterFile(String filterName, Document filterDoc) {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer trans = null;

        try {
            trans = transformerFactory.newTransformer();
        } catch (TransformerConfigurationException e) {
        }

        DOMSource domsrc = new DOMSource(filterDoc);
        File fileout = new File(StorageSettings.storageDir, "user_filters.xml");

        try (OutputStream out = SafFileUtils.openFileOutputStream(activity, fileout)) {
            StreamResult result = new StreamResult(out);
            if(trans != null) {
                trans.transform(domsrc, result);
            }

            savedFilterName = filterName;
            if(!filterName.equals("tempUserFilter")) {
                savedFilterNames.add(filterName);
                Collections.sort(savedFilterNames);
                Toast.makeText(activity, activity.getString(StringResourceIds.save_successful, filterName), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Replaces the current state with the named saved filter: clearFilters first, then spinner
     * position, text, difficulties, ratings, tag selections, statuses, group lists and extra
     * filters. The listener is detached throughout and restored in finally, so a notification is
     * sent even when the file or element is missing.
     */
    private void applyFilter(String selectedItem, XPath xpath) {
        FilterListener list = listener;
        listener = null;
        clearFilters();

        try {
            File file = new File(StorageSettings.storageDir, "user_filters.xml");
            Document filterXml = parseUserFilters(file);
            if(filterXml == null) {
                return;
            }

            try {
                Node filterNode = (Node)xpath.compile(".//Filters/Filter[Name = " + toXPathLiteral(selectedItem) + "]").evaluate(filterXml, XPathConstants.NODE);
                if(filterNode == null) {
                    return;
                }

                Node spinnerNode = (Node)xpath.evaluate("SearchSpinner", filterNode, XPathConstants.NODE);
                if(spinnerNode != null) {
                    // Setting the position may fire onItemSelected while the listener is detached.
                    int position = Integer.parseInt(spinnerNode.getChildNodes().item(0).getTextContent());
                    searchSpinner.setSelection(position, true);
                }

                Node searchTextNode = (Node)xpath.evaluate("SearchText", filterNode, XPathConstants.NODE);
                if(searchTextNode != null) {
                    String searchText = searchTextNode.getChildNodes().item(0).getTextContent();
                    searchEditText.setText(searchText);
                }

                Node difficultiesNode = (Node)xpath.evaluate("SelectedDifficulties", filterNode, XPathConstants.NODE);
                if(difficultiesNode != null) {
                    NodeList difficultyNodes = difficultiesNode.getChildNodes();

                    for(int i = 0; i < difficultyNodes.getLength(); ++i) {
                        int difficulty = Integer.parseInt(difficultyNodes.item(i).getTextContent());
                        // Saved difficulty d is checked at index d - 1 because the choices start
                        // at 1; ratings below use the value as index because they start at 0.
                        difficultySelector.getItems().setSelected(difficulty - 1, true);
                    }

                    difficultySelector.refresh();
                }

                Node ratingsNode = (Node)xpath.evaluate("SelectedRatings", filterNode, XPathConstants.NODE);
                if(ratingsNode != null) {
                    NodeList ratingNodes = ratingsNode.getChildNodes();

                    for(int i = 0; i < ratingNodes.getLength(); ++i) {
                        int rating = Integer.parseInt(ratingNodes.item(i).getTextContent());
                        ratingSelector.getItems().setSelected(rating, true);
                    }

                    ratingSelector.refresh();
                }

                readSelectedIds(xpath, "SelectedSourceTypes", filterNode, sourceTypeSelector.getItems(), host.database.sourceTypesById);
                sourceTypeSelector.refresh();
                // The field is read back from the checked values so matching sees the restored
                // selection without waiting for a selection callback.
                sourceTypes = sourceTypeSelector.getItems().getCheckedValues();
                readSelectedIds(xpath, "SelectedKeys", filterNode, keySelector.getItems(), host.database.keysById);
                keySelector.refresh();
                keys = keySelector.getItems().getCheckedValues();

                for(int i = 1; i < modes.length; ++i) {
                    Node node = (Node)xpath.evaluate("Mode" + i, filterNode, XPathConstants.NODE);
                    if(node != null) {
                        NodeList modeNodes = node.getChildNodes();
                        modes[i] = Integer.parseInt(modeNodes.item(0).getTextContent());
                    }
                }

                readSelectedIds(xpath, "SelectedCollections", filterNode, collectionSelector.getItems(), host.database.collectionsById);
                collectionSelector.refresh();
                collections = collectionSelector.getItems().getCheckedValues();
                readSelectedIds(xpath, "SelectedGenres", filterNode, genreSelector.getItems(), host.database.genresById);
                genreSelector.refresh();
                genres = genreSelector.getItems().getCheckedValues();
                // These categories have no spinner here, so their lists are built straight from
                // the database maps and ids no longer present are dropped.
                composers = readSelectedIdsList(xpath, "SelectedComposers", filterNode, host.database.composersById);
                albums = readSelectedIdsList(xpath, "SelectedAlbums", filterNode, host.database.booksById);
                artists = readSelectedIdsList(xpath, "SelectedArtists", filterNode, host.database.artistsById);
                years = readSelectedIdsList(xpath, "SelectedYears", filterNode, host.database.yearsById);
                signatures = readSelectedIdsList(xpath, "SelectedSignatures", filterNode, host.database.signaturesById);
                customGroups = readSelectedIdsList(xpath, "SelectedCustomGroups", filterNode, host.database.customGroupsById);
                Node metronomeNode = (Node)xpath.evaluate("MetronomeFilter", filterNode, XPathConstants.NODE);
                if(metronomeNode != null) {
                    int value = Integer.parseInt(metronomeNode.getChildNodes().item(0).getTextContent());
                    if(value != 0) {
                        metronomeFilter = value;
                        filtersActive = true;
                    }
                }

                Node audioNode = (Node)xpath.evaluate("AudioFilter", filterNode, XPathConstants.NODE);
                if(audioNode != null) {
                    int value = Integer.parseInt(audioNode.getChildNodes().item(0).getTextContent());
                    if(value != 0) {
                        audioFilter = value;
                        filtersActive = true;
                    }
                }

                keywordText = readFilterText(xpath, "KeyWordFilter", filterNode);
                customText = readFilterText(xpath, "CustomFilter", filterNode);
                custom2Text = readFilterText(xpath, "Custom2Filter", filterNode);
                keywordPattern = keywordText.length() > 0?Pattern.compile(AppUtils.normalizeAndStrip(diacriticMatcher, keywordText, true), 18):null;
                keywordMatcher = keywordPattern == null?null:keywordPattern.matcher("");
                customPattern = customText.length() > 0?Pattern.compile(AppUtils.normalizeAndStrip(diacriticMatcher, customText, true), 18):null;
                customMatcher = customPattern == null?null:customPattern.matcher("");
                custom2Pattern = custom2Text.length() > 0?Pattern.compile(AppUtils.normalizeAndStrip(diacriticMatcher, custom2Text, true), 18):null;
                custom2Matcher = custom2Pattern == null?null:custom2Pattern.matcher("");
                if(filtersActive) {
                    moreFiltersButton.setColorFilterById(ColorResources.button_color_green);
                }

                // Applying the temp filter leaves no name, so the next Save asks for one.
                savedFilterName = selectedItem.equals("tempUserFilter")?"":selectedItem;
            } catch (XPathExpressionException e) {
            }
        } finally {
            listener = list;
            if(listener != null) {
                listener.onFilterChanged(this);
            }

        }

    }

    /**
     * Checks the spinner items whose database objects match the saved ids, comparing by identity
     * with set.get(id). Saved ids missing from the database are skipped, items passed over before
     * a match are unchecked, and items after the last match keep their state.
     */
    protected <T extends Comparable<? super T>> void readSelectedIds(XPath xpath, String path, Node filterEl, SelectionList<T> selectionList, SparseArray<T> set) {
        try {
            Node idsNode = (Node)xpath.evaluate(path, filterEl, XPathConstants.NODE);
            if(idsNode != null) {
                NodeList ids = idsNode.getChildNodes();
                int count = ids.getLength();
                int selectableItemCount = selectionList.size();
                // Ids are saved in list order, so scanning resumes after the last match
                int selIdx = 0;

                for(int i = 0; i < count; ++i) {
                    // A non-numeric id throws NumberFormatException, which is not caught in this
                    // method.
                    Comparable selected = set.get(Integer.parseInt(ids.item(i).getTextContent()));
                    if(selected != null) {
                        for(; selIdx < selectableItemCount; ++selIdx) {
                            SelectableItem selectable = selectionList.get(selIdx);
                            if(selectable.getValue() == selected) {
                                selectable.setChecked(true);
                                ++selIdx;
                                break;
                            }

                            selectable.setChecked(false);
                        }
                    }
                }
            }
        } catch (XPathExpressionException e) {
        }

    }

    /**
     * Resolves saved ids through the database map into a new list; each resolved id sets
     * filtersActive, which later tints the more-filters button green.
     */
    protected <T extends Comparable<? super T>> java.util.ArrayList<T> readSelectedIdsList(XPath xpath, String path, Node filterEl, SparseArray<T> set) {
        java.util.ArrayList list = new java.util.ArrayList<>();

        try {
            Node idsNode = (Node)xpath.evaluate(path, filterEl, XPathConstants.NODE);
            if(idsNode != null) {
                NodeList ids = idsNode.getChildNodes();
                int count = ids.getLength();

                for(int i = 0; i < count; ++i) {
                    Comparable value = set.get(Integer.parseInt(ids.item(i).getTextContent()));
                    if(value != null) {
                        list.add(value);
                        filtersActive = true;
                    }
                }
            }
        } catch (XPathExpressionException e) {
        }

        return list;
    }

    /**
     * Returns the trimmed element text, or empty when the element is absent; when it is present,
     * filtersActive is set to whether that text is non-empty.
     */
    protected String readFilterText(XPath xpath, String path, Node filterEl) {
        String text = "";

        try {
            Node textNode = (Node)xpath.evaluate(path, filterEl, XPathConstants.NODE);
            if(textNode != null) {
                text = textNode.getChildNodes().item(0).getTextContent().trim();
                this.filtersActive = text.length() > 0;
            }
        } catch (XPathExpressionException e) {
        }

        return text;
    }

    /**
     * Resets every part of the filter and notifies once; skipped when already empty, so a second
     * clear sends no notification. Statuses and text are reset before the try, and the rest runs
     * inside a catch-all, so a missing view leaves the later steps undone.
     */
    public void clearFilters() {
        if(isFilterEmpty()) {
            return;
        }

        FilterListener list = listener;
        listener = null;

        for(int i = 0; i < modes.length; ++i) {
            modes[i] = 0;
        }

        if(searchEditText != null && searchEditText.length() > 0) {
            searchEditText.setText("");
        }

        try {
            searchSpinner.setSelection(0, true);
            sourceTypeSelector.clearSelection();
            keySelector.clearSelection();
            collectionSelector.clearSelection();
            difficultySelector.clearSelection();
            genreSelector.clearSelection();
            ratingSelector.clearSelection();
            composers.clear();
            albums.clear();
            artists.clear();
            years.clear();
            signatures.clear();
            customGroups.clear();
            metronomeFilter = 0;
            audioFilter = 0;
            keywordText = "";
            customText = "";
            custom2Text = "";
            keywordPattern = null;
            customPattern = null;
            custom2Pattern = null;
            keywordMatcher = null;
            customMatcher = null;
            custom2Matcher = null;
            if(filtersActive) {
                filtersActive = false;
                moreFiltersButton.setColorFilterById(ColorResources.button_color);
            }
        } catch (Exception e) {
        }

        listener = list;
        if(listener != null) {
            listener.onFilterChanged(this);
        }
    }

    /**
     * Walks backward so removing index i never shifts entries not yet visited; an item stays only
     * if its id resolves in the map.
     */
    private void removeMissingItems(List<? extends SongList> items, SparseArray<? extends SongList> itemsInUse) {
        for(int i = items.size() - 1; i >= 0; --i) {
            if(itemsInUse.get(items.get(i).id) == null) {
                items.remove(i);
            }
        }

    }

    /**
     * Filters songs with the search text included and wraps each in a highlight entry, highlighted
     * when its index is set in selected (null means none). The result is not sorted here.
     */
    public SectionedListBuilder buildFilteredSongs(java.util.List<Song> items, android.util.SparseBooleanArray selected) {
        SectionedListBuilder result = new SectionedListBuilder();
        boolean userDefinedSorting = !titleProvider.startsWithTitle();

        try {
            buildCaches();
            int l = items.size();

            for(int i = 0; i < l; ++i) {
                Song cur = items.get(i);
                if(matchesSong(cur, true)) {
                    boolean highlighted = selected != null && selected.get(cur.index);
                    SongEntry item = new HighlightListItem(titleProvider.format(cur),
                            subtitleProvider.format(cur), cur, cur.annotations != null && cur.annotations.size() > 0, cur.annotations != null && cur.annotations.size() > 1, highlighted);
                    boolean hasSortTitle = cur.titleSort.length() > 0;
                    // A song's own titleSort always becomes its sort key; without one, the
                    // formatted title is used only when the title format starts with the title and
                    // formatted-title sorting is enabled.
                    if(!userDefinedSorting && LibrarySettings.useFormattedTitlesForSorting || hasSortTitle) {
                        if(hasSortTitle) {
                            item.rawSortKey = cur.titleSort;
                        }

                        item.applyCustomSortKey();
                    }

                    result.addItem(item);
                }
            }
        } finally {
            clearCaches();
        }

        return result;
    }

    /**
     * Like buildFilteredSongs with plain entries, but ignorePreference skips matching entirely,
     * and the result can be sorted and prefixed with a load-all entry.
     */
    public SectionedListBuilder buildSongList(List<Song> items, boolean addLoadAll, boolean sort, boolean ascending, boolean ignorePreference) {
        SectionedListBuilder result = new SectionedListBuilder();
        int l = items.size();
        boolean userDefinedSorting = !titleProvider.startsWithTitle();

        try {
            buildCaches();
            for(int i = 0; i < l; ++i) {
                Song curSong = items.get(i);
                if(ignorePreference || matchesSong(curSong, true)) {
                    SongEntry songObj = new SongEntry(titleProvider.format(curSong), subtitleProvider.format(curSong), curSong,
                            curSong.annotations != null && curSong.annotations.size() > 0, curSong.annotations != null && curSong.annotations.size() > 1);
                    boolean valid = curSong.titleSort.length() > 0;
                    if(!userDefinedSorting && LibrarySettings.useFormattedTitlesForSorting || valid) {
                        if(valid) {
                            songObj.rawSortKey = curSong.titleSort;
                        }

                        songObj.applyCustomSortKey();
                    }

                    result.addItem(songObj);
                }
            }
        } finally {
            clearCaches();
        }

        if(sort) {
            try {
                result.ascending = ascending;
                result.sortItems();
            } catch (Exception e) {
            }
        }

        // Inserted after sorting so it always stays first; the leading space is part of its label
        // and the entry carries no tag.
        if(addLoadAll && loadAllText != null) {
            result.items.add(0, new SongEntry(" " + loadAllText, "", null, false, false));
        }

        return result;
    }

    /**
     * Reads the matchCount left by the matchesItem call just before; without showSongCount no
     * group key is set. With skipOneSongGroups, counts 0 and 1 give an empty key (0 also marks the
     * entry as an empty group) and 5 gives "5".
     */
    protected void addSongItem(String entryName, Sortable tag, SectionedListBuilder items) {
        SongEntry curItem = new SongEntry(entryName, "", tag, false, false);
        if(LibrarySettings.showSongCount) {
            if(LibrarySettings.skipOneSongGroups) {
                if(matchCount <= 1) {
                    curItem.groupKey = "";
                    curItem.emptyGroup = matchCount == 0;
                } else {
                    curItem.groupKey = String.valueOf(matchCount);
                }
            } else {
                curItem.groupKey = String.valueOf(matchCount);
            }
        }

        items.addItem(curItem);
    }

    /**
     * Same scheme for albums, with album mode (3) requiring the album name to match; unlike the
     * others, empty names are not replaced here.
     */
    public SectionedListBuilder buildAlbumItems(java.util.List<Book> entries, boolean asc) {
        SectionedListBuilder items = new SectionedListBuilder();
        items.ascending = asc;

        for(Book cur : entries) {
            if(matchesItem(cur, searchMode == 3, true, true)) {
                addSongItem(cur.name, cur, items);
            }
        }

        items.sortItems();
        return items;
    }

    // Mode 2 requires no value, mode 3 any value, modes 0 and 1 include or exclude the selection
    public static <T extends SongList> boolean matchesGroup(Song song, int onlyMode, T[] selections, List<T> global, android.util.SparseBooleanArray cache) {
        if(onlyMode == 2) {
            return selections == null || selections.length == 0;
        } else if(onlyMode == 3) {
            return selections != null && selections.length > 0;
        } else if(!global.isEmpty() && cache != null) {
            boolean inUse = cache.get(song.index);
            return inUse?onlyMode == 0:onlyMode == 1;
        } else {
            return true;
        }
    }

    /**
     * Tests one song against every active condition in a fixed order and returns false at the
     * first failure: difficulty and rating tables, each tag category with its status from modes,
     * the three extra patterns, metronome and annotation conditions, then the search text.
     * buildCaches must have run. With matchSearchText false the search text is ignored.
     */
    protected boolean matchesSong(Song song, boolean matchSearchText) {
        // A null table means no selection; otherwise difficulty is tested via song.year and rating
        // via song.pageCount.
        if((difficultyFilter == null || difficultyFilter.get(song.year)) && (ratingFilter == null || ratingFilter.get(song.pageCount))) {
            if(!matchesGroup(song, modes[2], song.artists, artists, artistFilter)) {
                return false;
            } else if(!matchesGroup(song, modes[3], song.books, albums, albumFilter)) {
                return false;
            } else if(!matchesGroup(song, modes[4], song.genres, genres, genreFilter)) {
                return false;
            } else if(!matchesGroup(song, modes[8], song.composers, composers, composerFilter)) {
                return false;
            } else if(!matchesGroup(song, modes[5], song.keys, keys, keyFilter)) {
                return false;
            } else if(!matchesGroup(song, modes[6], song.sourceTypes, sourceTypes, sourceTypeFilter)) {
                return false;
            } else if(!matchesGroup(song, modes[9], song.signatures, signatures, signatureFilter)) {
                return false;
            } else if(!matchesGroup(song, modes[7], song.customGroups, customGroups, customGroupFilter)) {
                return false;
            } else if(!matchesGroup(song, modes[10], song.years, years, yearFilter)) {
                return false;
            } else if(!matchesGroup(song, modes[1], song.collections, collections, collectionFilter)) {
                return false;
            } else if(keywordPattern != null && !keywordMatcher.reset(AppUtils.normalizeAndStrip(diacriticMatcher, song.genre, true)).find()) {
                return false;
            } else if(customPattern != null && !customMatcher.reset(AppUtils.normalizeAndStrip(diacriticMatcher, song.subtitle, true)).find()) {
                return false;
            } else if(custom2Pattern != null && !custom2Matcher.reset(AppUtils.normalizeAndStrip(diacriticMatcher, song.filePath, true)).find()) {
                return false;
            } else {
                // Mode 1 keeps songs with no tempo or whose first tempo is at most 10; mode 2
                // keeps songs whose first tempo exists and is not exactly 10, so a first tempo of
                // 10 passes mode 1 and fails mode 2.
                if(metronomeFilter == 1) {
                    if(song.tempos.size > 0 && song.tempos.values[0] > 10) {
                        return false;
                    }
                } else if(metronomeFilter == 2 && (song.tempos.size == 0 || song.tempos.values[0] == 10)) {
                    return false;
                }

                if(audioFilter == 1) {
                    if(song.annotations.size() > 0) {
                        return false;
                    }
                } else if(audioFilter == 2 && song.annotations.size() == 0) {
                    return false;
                }

                // In all-fields mode (0) the fields are tried in turn until one matches, while a
                // specific mode tries only its own field; duration (13) and file paths (16) are
                // tried only when chosen explicitly.
                if(matchSearchText && searchMatcher != null) {
                    boolean searchAll = searchMode == 0;
                    boolean matchesItem = false;
                    if(searchAll || searchMode == 1) {
                        matchesItem = searchMatcher.reset(AppUtils.normalizeAndStrip(diacriticMatcher, song.getTitle(), true)).find();
                    }

                    if(!matchesItem && (searchAll || searchMode == 2) && song.artists != null) {
                        for(Artist artist : song.artists) {
                            matchesItem = searchMatcher.reset(AppUtils.normalizeAndStrip(diacriticMatcher, artist.name, true)).find();
                            if(matchesItem) {
                                break;
                            }
                        }
                    }

                    if(!matchesItem && (searchAll || searchMode == 3) && song.books != null) {
                        for(Book album : song.books) {
                            matchesItem = searchMatcher.reset(AppUtils.normalizeAndStrip(diacriticMatcher, album.name, true)).find();
                            if(matchesItem) {
                                break;
                            }
                        }
                    }

                    if(!matchesItem && (searchAll || searchMode == 5) && song.composers != null) {
                        for(Composer composer : song.composers) {
                            matchesItem = searchMatcher.reset(AppUtils.normalizeAndStrip(diacriticMatcher, composer.name, true)).find();
                            if(matchesItem) {
                                break;
                            }
                        }
                    }

                    // Mode 6 searches song.genre, 7 song.subtitle and 8 song.filePath, the same
                    // fields the extra text patterns test.
                    if(!matchesItem && (searchAll || searchMode == 6) && song.genre != null && song.genre.length() > 0) {
                        matchesItem = searchMatcher.reset(AppUtils.normalizeAndStrip(diacriticMatcher, song.genre, true)).find();
                    }

                    if(!matchesItem && (searchAll || searchMode == 7) && song.subtitle != null && song.subtitle.length() > 0) {
                        matchesItem = searchMatcher.reset(AppUtils.normalizeAndStrip(diacriticMatcher, song.subtitle, true)).find();
                    }

                    if(!matchesItem && (searchAll || searchMode == 8) && song.filePath != null && song.filePath.length() > 0) {
                        matchesItem = searchMatcher.reset(AppUtils.normalizeAndStrip(diacriticMatcher, song.filePath, true)).find();
                    }

                    if(!matchesItem && (searchAll || searchMode == 4) && song.genres != null) {
                        for(Genre genre : song.genres) {
                            matchesItem = searchMatcher.reset(AppUtils.normalizeAndStrip(diacriticMatcher, genre.name, true)).find();
                            if(matchesItem) {
                                break;
                            }
                        }
                    }

                    if(!matchesItem && (searchAll || searchMode == 11) && song.keys != null) {
                        for(Key key : song.keys) {
                            matchesItem = searchMatcher.reset(AppUtils.normalizeAndStrip(diacriticMatcher, key.name, true)).find();
                            if(matchesItem) {
                                break;
                            }
                        }
                    }

                    if(!matchesItem && (searchAll || searchMode == 12) && song.signatures != null) {
                        for(Signature signature : song.signatures) {
                            matchesItem = searchMatcher.reset(AppUtils.normalizeAndStrip(diacriticMatcher, signature.name, true)).find();
                            if(matchesItem) {
                                break;
                            }
                        }
                    }

                    if(!matchesItem && (searchAll || searchMode == 14) && song.years != null) {
                        for(Year year : song.years) {
                            matchesItem = searchMatcher.reset(AppUtils.normalizeAndStrip(diacriticMatcher, year.name, true)).find();
                            if(matchesItem) {
                                break;
                            }
                        }
                    }

                    // Duration text is matched as typed, without normalization
                    if(!matchesItem && searchMode == 13) {
                        matchesItem = searchMatcher.reset(song.getDisplayPath()).find();
                    }

                    // Numeric modes compare the parsed number rather than the pattern: tempo mode
                    // 10 checks whether any tempo equals it and song-id mode 15 compares it with
                    // song.rotation. Typing 120 in all-fields mode can thus match a song by tempo
                    // alone.
                    if(!matchesItem && numericSearch && (searchAll || searchMode == 10)) {
                        matchesItem = song.tempos.contains(searchNumber);
                    }

                    if(!matchesItem && (searchAll || searchMode == 9) && song.customGroups != null) {
                        for(CustomGroup customGroup : song.customGroups) {
                            matchesItem = searchMatcher.reset(AppUtils.normalizeAndStrip(diacriticMatcher, customGroup.name, true)).find();
                            if(matchesItem) {
                                break;
                            }
                        }
                    }

                    if(!matchesItem && numericSearch && (searchAll || searchMode == 15)) {
                        matchesItem = song.rotation == searchNumber;
                    }

                    if(!matchesItem && searchMode == 16) {
                        for(PdfHandle file : song.songs) {
                            // File paths are normalized with the last argument false, unlike every
                            // other field in this method.
                            matchesItem = searchMatcher.reset(AppUtils.normalizeAndStrip(diacriticMatcher, file.getPath(), false)).find();
                            if(matchesItem) {
                                break;
                            }
                        }
                    }

                    return matchesItem;
                } else {
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Decides whether a group entry is shown and leaves its number of matching songs in
     * matchCount. filterTitle forces the name to match the search text outside all-fields and name
     * modes, requireSongs false lets a name match suffice, and manageCaches must be false when the
     * caller has already built the tables.
     */
    protected <T extends SongList> boolean matchesItem(T sl, boolean filterTitle, boolean requireSongs, boolean manageCaches) {
        boolean searchOtherFields = false;
        matchCount = 0;
        if(this.isFilterEmpty()) {
            // With no filter at all every item passes, counting all of its songs.
            matchCount = sl.songs.size();
            return true;
        }

        if(searchPattern != null) {
            // In all-fields and name modes the search text is used up by the group name, and the
            // songs are then checked without it.
            if((searchMode == 0 || searchMode == 1 || filterTitle) && !searchMatcher.reset(AppUtils.normalizeAndStrip(diacriticMatcher, sl.toString(), true)).find()) {
                return false;
            }
        }

        // A group without songs passes once its name has passed, so empty groups still show, with
        // count 0.
        boolean matchItem = sl.songs.size() == 0;
        if(searchMode != 0 && searchMode != 1) {
            // In field-specific modes each song must also match the text in its own fields.
            searchOtherFields = true;
        }

        if(!requireSongs && !searchOtherFields) {
            matchCount = sl.songs.size();
            return true;
        }

        try {
            if(manageCaches) {
                buildCaches();
            }

            // The item matches when at least one of its songs passes the filters
            for(Song song : sl.songs) {
                if(this.matchesSong(song, searchOtherFields)) {
                    if(!LibrarySettings.showSongCount) {
                        // Without song counts the first matching song decides; otherwise every
                        // song is counted.
                        return true;
                    }

                    ++matchCount;
                    matchItem = true;
                }
            }

            return matchItem;
        } finally {
            if(manageCaches) {
                clearCaches();
            }
        }
    }

    /**
     * Merges the songs of all selected groups into one table keyed by song index, e.g. groups with
     * songs {3, 7} and {7, 9} give {3, 7, 9}. An empty selection returns null, which matchesSong
     * and matchesGroup treat as no restriction.
     */
    public static <T extends SongList> android.util.SparseBooleanArray buildSelectionBits(List<T> lst) {
        if(lst.size() == 0) {
            return null;
        }

        android.util.SparseBooleanArray sba = new android.util.SparseBooleanArray();

        for(T group : lst) {
            for(Song song : group.songs) {
                sba.put(song.index, true);
            }
        }

        return sba;
    }
}
