/*
 * Abstract helper for a song editor form with eleven tag-style metadata boxes: artists, composers,
 * albums, genres, source types, keys, signatures, setlists, collections, custom groups and years.
 * The calls must come in order: initViews with the root layout builds the controllers, then
 * loadLists turns the names in each box into database items, then populateInputs fills the boxes
 * and attaches the listeners. Edits reach the subclass through onInputChanged; the collections
 * adapter reports to onCollectionChanged instead. Each delete button looks up the names typed in
 * its box, asks for confirmation, removes those groups from the database and resets the box.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.quabevel.mobilesheetspro.actions.GroupDialogs;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.StringResources;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.Artist;
import com.quabevel.mobilesheetspro.database.Book;
import com.quabevel.mobilesheetspro.database.Collection;
import com.quabevel.mobilesheetspro.database.Composer;
import com.quabevel.mobilesheetspro.database.CustomGroup;
import com.quabevel.mobilesheetspro.database.Genre;
import com.quabevel.mobilesheetspro.database.Key;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Signature;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.database.SourceList;
import com.quabevel.mobilesheetspro.database.Year;
import com.quabevel.mobilesheetspro.dialogs.ConfirmDeleteDialog;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.common.AutoCompleteMultiInputBox;
import com.quabevel.mobilesheetspro.ui.common.TagAdapter;
import com.quabevel.mobilesheetspro.ui.common.TagInputController;
import com.quabevel.mobilesheetspro.ui.editor.EditorFields;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;

/**
 * Serves as the click listener for all delete buttons and as the TextWatcher for ten of the boxes;
 * of the TextWatcher callbacks, only afterTextChanged does any work.
 */
public abstract class SongMetadataFields implements View.OnClickListener, TextWatcher {

    // UI
    public TagInputController albumsInput = null;
    /**
     * Each controller wraps one AutoCompleteMultiInputBox and stays null until initViews runs.
     * populateInputs, updateInputType and loadLists dereference them without null checks.
     */
    public TagInputController composersInput = null;
    public TagInputController artistsInput = null;
    public TagInputController genresInput = null;
    public TagInputController sourceTypesInput = null;
    public TagInputController keysInput = null;
    public TagInputController signaturesInput = null;
    public TagInputController customGroupsInput = null;
    public TagInputController setlistsInput = null;
    public TagInputController collectionsInput = null;
    public TagInputController yearsInput = null;
    /**
     * onClick compares the clicked view with these by identity to choose which category to delete.
     */
    ImageButton deleteArtistsButton = null;
    ImageButton deleteComposersButton = null;
    ImageButton deleteAlbumsButton = null;
    ImageButton deleteGenresButton = null;
    ImageButton deleteSourceTypesButton = null;
    ImageButton deleteKeysButton = null;
    ImageButton deleteSignaturesButton = null;
    ImageButton deleteSetlistsButton = null;
    ImageButton deleteCollectionsButton = null;
    ImageButton deleteCustomGroupsButton = null;
    ImageButton deleteYearsButton = null;
    // used for caching the lists of metadata, set by loadLists()
    public ArrayList<SourceList> sourceTypeList = new ArrayList<>();
    /**
     * loadLists replaces each of these lists with a new one, and a confirmed delete clears the
     * matching list in place.
     */
    public ArrayList<Key> keyList = new ArrayList<>();
    public ArrayList<Artist> artistList = new ArrayList<>();
    public ArrayList<Book> albumList = new ArrayList<>();
    public ArrayList<Genre> genreList = new ArrayList<>();
    public ArrayList<Composer> composerList = new ArrayList<>();
    public ArrayList<Signature> signatureList = new ArrayList<>();
    public ArrayList<Setlist> setlistList = new ArrayList<>();
    public ArrayList<Collection> collectionList = new ArrayList<>();
    public ArrayList<CustomGroup> customGroupList = new ArrayList<>();
    public ArrayList<Year> yearList = new ArrayList<>();
    /**
     * Its database field can be null; loadLists tries a reload, while onClick and removeItems use
     * it directly.
     */
    CoreApplication musicLibrary = null;
    /**
     * Starts at 40 suggestions; the constructor lowers it to 20 on smaller screens.
     */
    int suggestionLimit = 40;
    /**
     * Held weakly so this helper does not keep the Context alive; initViews and onClick return
     * early once it has been cleared.
     */
    WeakReference<Context> contextRef;
    /**
     * Set by initViews; setLayoutVisibility searches inside it, so updateLayouts needs initViews
     * to have run first.
     */
    View rootView;

    public SongMetadataFields(Context context, CoreApplication musicLibrary) {
        // Raw WeakReference construction; the field's declared type makes later get() calls return
        // a Context.
        this.contextRef = new WeakReference(context);

        this.musicLibrary = musicLibrary;

        // smaller limit on small and normal screens
        if ((context.getResources().getConfiguration().screenLayout & 0xF) <= 2) {
            suggestionLimit = 20;
        }
    }

    /**
     * Initializes the input fields and delete buttons from the given view.
     * @param v the root view holding the inputs
     */
    public void initViews(View v) {
        // Without a live context this returns before assigning anything, so rootView and all
        // controllers stay null.
        Context context = contextRef.get();
        if(context == null) {
            return;
        }

        rootView = v;
        sourceTypesInput = new TagInputController((AutoCompleteMultiInputBox)v.findViewById(ViewIds.inputBoxSourceTypes));
        keysInput = new TagInputController((AutoCompleteMultiInputBox)v.findViewById(ViewIds.inputBoxKeys));
        artistsInput = new TagInputController((AutoCompleteMultiInputBox)v.findViewById(ViewIds.inputBoxArtists));
        albumsInput = new TagInputController((AutoCompleteMultiInputBox)v.findViewById(ViewIds.inputBoxAlbums));
        genresInput = new TagInputController((AutoCompleteMultiInputBox)v.findViewById(ViewIds.inputBoxGenres));
        composersInput = new TagInputController((AutoCompleteMultiInputBox)v.findViewById(ViewIds.inputBoxComposers));
        signaturesInput = new TagInputController((AutoCompleteMultiInputBox)v.findViewById(ViewIds.inputBoxSignatures));
        setlistsInput = new TagInputController((AutoCompleteMultiInputBox)v.findViewById(ViewIds.inputBoxSetlists));
        collectionsInput = new TagInputController((AutoCompleteMultiInputBox)v.findViewById(ViewIds.inputBoxCollections));
        customGroupsInput = new TagInputController((AutoCompleteMultiInputBox)v.findViewById(ViewIds.inputBoxCustomGroups));
        yearsInput = new TagInputController((AutoCompleteMultiInputBox)v.findViewById(ViewIds.inputBoxYears));

        // The integer given to each adapter is the same category number used for that group in
        // loadLists, onClick and removeItems, for example 2 for artists and 1 for collections;
        // keep them in step when changing one.
        artistsInput.setAdapter(new TagAdapter(context, Artist.schema, 2, TagAdapter.DEFAULT_MODE,
                this::onInputChanged));
        composersInput.setAdapter(new TagAdapter(context, Composer.schema, 8, TagAdapter.DEFAULT_MODE,
                this::onInputChanged));
        albumsInput.setAdapter(new TagAdapter(context, Book.schema, 3, TagAdapter.DEFAULT_MODE,
                this::onInputChanged));
        genresInput.setAdapter(new TagAdapter(context, Genre.schema, 4, TagAdapter.DEFAULT_MODE,
                this::onInputChanged));
        sourceTypesInput.setAdapter(new TagAdapter(context, SourceList.typeInfo, 6, TagAdapter.DEFAULT_MODE,
                this::onInputChanged));
        keysInput.setAdapter(new TagAdapter(context, Key.columns, 5, TagAdapter.DEFAULT_MODE,
                this::onInputChanged));
        signaturesInput.setAdapter(new TagAdapter(context, Signature.signatureTable, 9, TagAdapter.DEFAULT_MODE,
                this::onInputChanged));
        customGroupsInput.setAdapter(new TagAdapter(context, CustomGroup.schema, 7, TagAdapter.DEFAULT_MODE,
                this::onInputChanged));
        setlistsInput.setAdapter(new TagAdapter(context, Setlist.setlistTable, 0, TagAdapter.DEFAULT_MODE,
                this::onInputChanged));
        yearsInput.setAdapter(new TagAdapter(context, Year.schema, 10, TagAdapter.DEFAULT_MODE,
                this::onInputChanged));
        // Only the collections adapter calls onCollectionChanged, so subclasses can treat
        // collection edits on their own.
        collectionsInput.setAdapter(new TagAdapter(context, Collection.schema, 1, TagAdapter.DEFAULT_MODE,
                this::onCollectionChanged));

        deleteSourceTypesButton = (ImageButton)v.findViewById(ViewIds.btnDeleteSourceTypes);
        deleteKeysButton = (ImageButton)v.findViewById(ViewIds.btnDeleteKeys);
        deleteArtistsButton = (ImageButton)v.findViewById(ViewIds.btnDeleteArtists);
        deleteAlbumsButton = (ImageButton)v.findViewById(ViewIds.btnDeleteAlbums);
        deleteGenresButton = (ImageButton)v.findViewById(ViewIds.btnDeleteGenres);
        deleteComposersButton = (ImageButton)v.findViewById(ViewIds.btnDeleteComposers);
        deleteSignaturesButton = (ImageButton)v.findViewById(ViewIds.btnDeleteSignatures);
        deleteSetlistsButton = (ImageButton)v.findViewById(ViewIds.btnDeleteSetlists);
        deleteCollectionsButton = (ImageButton)v.findViewById(ViewIds.btnDeleteCollections);
        deleteCustomGroupsButton = (ImageButton)v.findViewById(ViewIds.btnDeleteCustomGroups);
        deleteYearsButton = (ImageButton)v.findViewById(ViewIds.btnDeleteYears);

        // Pasting is turned on for all eleven controllers alike.
        sourceTypesInput.setPasteEnabled(true);
        keysInput.setPasteEnabled(true);
        artistsInput.setPasteEnabled(true);
        albumsInput.setPasteEnabled(true);
        genresInput.setPasteEnabled(true);
        composersInput.setPasteEnabled(true);
        signaturesInput.setPasteEnabled(true);
        setlistsInput.setPasteEnabled(true);
        collectionsInput.setPasteEnabled(true);
        customGroupsInput.setPasteEnabled(true);
        yearsInput.setPasteEnabled(true);
    }

    @Override
    public void afterTextChanged(Editable s) {
        onInputChanged();
    }

    /**
     * Reloads the EditorFields flags from the context and shows or hides each field's row to
     * match. The row ids also cover keywords and custom fields, which have no controller in this
     * class.
     */
    public void updateLayouts() {
        EditorFields.load(contextRef.get());

        setLayoutVisibility(EditorFields.keywords, ViewIds.keywordsLayout);
        setLayoutVisibility(EditorFields.custom, ViewIds.customLayout);
        setLayoutVisibility(EditorFields.custom2, ViewIds.customLayout2);
        setLayoutVisibility(EditorFields.setlists, ViewIds.setlistLayout);
        setLayoutVisibility(EditorFields.collections, ViewIds.collectionLayout);
        setLayoutVisibility(EditorFields.keys, ViewIds.keyLayout);
        setLayoutVisibility(EditorFields.artists, ViewIds.artistLayout);
        setLayoutVisibility(EditorFields.composers, ViewIds.composerLayout);
        setLayoutVisibility(EditorFields.genres, ViewIds.genreLayout);
        setLayoutVisibility(EditorFields.albums, ViewIds.albumLayout);
        setLayoutVisibility(EditorFields.years, ViewIds.yearLayout);
        setLayoutVisibility(EditorFields.sources, ViewIds.sourceTypeLayout);
        setLayoutVisibility(EditorFields.customGroup, ViewIds.customGroupLayout);
        setLayoutVisibility(EditorFields.signatures, ViewIds.signatureLayout);
    }

    /**
     * Populate this view with content. Assumes loadLists() has already been called.
     */
    public void populateInputs() {
        // Without a library or database the method does nothing: no values are set and no
        // listeners are attached.
        if (musicLibrary != null && musicLibrary.database != null) {
            // now populate the views with data
            artistsInput.setValues(toStringList(musicLibrary.database.artists), toStringList
                    (artistList));
            composersInput.setValues(toStringList(musicLibrary.database.composers), toStringList
                    (composerList));
            albumsInput.setValues(toStringList(musicLibrary.database.books), toStringList(albumList));
            genresInput.setValues(toStringList(musicLibrary.database.genres), toStringList(genreList));
            sourceTypesInput.setValues(toStringList(musicLibrary.database.sourceTypes), toStringList
                    (sourceTypeList));
            keysInput.setValues(toStringList(musicLibrary.database.keys), toStringList(keyList));
            signaturesInput.setValues(toStringList(musicLibrary.database.signatures), toStringList
                    (signatureList));
            customGroupsInput.setValues(toStringList(musicLibrary.database.customGroups), toStringList
                    (customGroupList));
            setlistsInput.setValues(toStringList(musicLibrary.database.setlists), toStringList
                    (setlistList));
            collectionsInput.setValues(toStringList(musicLibrary.database.collections),
                    toStringList(collectionList));
            yearsInput.setValues(toStringList(musicLibrary.database.years), toStringList(yearList));

            EditorFields.load(contextRef.get());

            updateLayouts();

            // Listeners are attached here rather than in initViews, so clicks and edits reach this
            // object only after a populate succeeds. Each call adds another text watcher per box,
            // whereas setOnClickListener replaces the previous listener.
            deleteArtistsButton.setOnClickListener(this);
            deleteComposersButton.setOnClickListener(this);
            deleteAlbumsButton.setOnClickListener(this);
            deleteGenresButton.setOnClickListener(this);
            deleteSourceTypesButton.setOnClickListener(this);
            deleteKeysButton.setOnClickListener(this);
            deleteSignaturesButton.setOnClickListener(this);
            deleteSetlistsButton.setOnClickListener(this);
            deleteCollectionsButton.setOnClickListener(this);
            deleteCustomGroupsButton.setOnClickListener(this);
            deleteYearsButton.setOnClickListener(this);

            artistsInput.getEditText().addTextChangedListener(this);
            sourceTypesInput.getEditText().addTextChangedListener(this);
            keysInput.getEditText().addTextChangedListener(this);
            albumsInput.getEditText().addTextChangedListener(this);
            genresInput.getEditText().addTextChangedListener(this);
            composersInput.getEditText().addTextChangedListener(this);
            signaturesInput.getEditText().addTextChangedListener(this);
            setlistsInput.getEditText().addTextChangedListener(this);
            customGroupsInput.getEditText().addTextChangedListener(this);
            yearsInput.getEditText().addTextChangedListener(this);
            // The collections box gets a CollectionInputWatcher instead of this object.
            collectionsInput.getEditText().addTextChangedListener(new CollectionInputWatcher(this));
        }
    }

    /**
     * Applies the capitalize-each-word setting to all eleven edit texts and returns the flags.
     * With the setting on, the value is TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_CAP_WORDS, which is 1 |
     * 8192 = 8193; with it off, it is 1.
     */
    public int updateInputType() {
        int inputType = LibrarySettings.capitalizeEachWord ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS : InputType.TYPE_CLASS_TEXT;
        artistsInput.getEditText().setInputType(inputType);
        composersInput.getEditText().setInputType(inputType);
        albumsInput.getEditText().setInputType(inputType);
        genresInput.getEditText().setInputType(inputType);
        sourceTypesInput.getEditText().setInputType(inputType);
        keysInput.getEditText().setInputType(inputType);
        signaturesInput.getEditText().setInputType(inputType);
        customGroupsInput.getEditText().setInputType(inputType);
        setlistsInput.getEditText().setInputType(inputType);
        collectionsInput.getEditText().setInputType(inputType);
        yearsInput.getEditText().setInputType(inputType);

        return inputType;
    }

    @Override
    public void onClick(View v) {
        Context context = contextRef.get();
        // The context is not used directly below, but the confirmation dialog later needs it, so a
        // cleared reference stops here.
        if(context == null) {
            return;
        }

        // Delete the groups entered in the matching input box
        if(v == deleteAlbumsButton) {
            removeItems(albumList, 3, albumsInput, musicLibrary.database.books);
        } else if(v == deleteArtistsButton) {
            removeItems(artistList, 2, artistsInput, musicLibrary.database.artists);
        } else if (v == deleteGenresButton) {
            removeItems(genreList, 4, genresInput, musicLibrary.database.genres);
        } else if (v == deleteSourceTypesButton) {
            removeItems(sourceTypeList, 6, sourceTypesInput, musicLibrary.database.sourceTypes);
        } else if (v == deleteKeysButton) {
            removeItems(keyList, 5, keysInput, musicLibrary.database.keys);
        } else if (v == deleteComposersButton) {
            removeItems(composerList, 8, composersInput, musicLibrary.database.composers);
        } else if (v == deleteSignaturesButton) {
            removeItems(signatureList, 9, signaturesInput, musicLibrary.database.signatures);
        } else if (v == deleteSetlistsButton) {
            removeItems(setlistList, 0, setlistsInput, musicLibrary.database.setlists);
        } else if (v == deleteCollectionsButton) {
            removeItems(collectionList, 1, collectionsInput, musicLibrary.database.collections);
        } else if (v == deleteCustomGroupsButton) {
            removeItems(customGroupList, 7, customGroupsInput, musicLibrary.database.customGroups);
        } else if (v == deleteYearsButton) {
            removeItems(yearList, 10, yearsInput, musicLibrary.database.years);
        }
    }

    /**
     * Views not found under rootView are skipped, and the visibility is written only when it
     * differs from the current one.
     */
    protected void setLayoutVisibility(boolean visibility, int resource) {
        int vis = visibility ? View.VISIBLE : View.GONE;
        View view = rootView.findViewById(resource);
        if(view != null && view.getVisibility() != vis) {
            view.setVisibility(vis);
        }
    }

    /**
     * Builds the toString names of the items, skipping null entries; the list itself must not be
     * null. If another thread changes the list during the loop, the partial result is discarded.
     * It waits 200 ms and starts over by recursion until one full pass completes.
     */
    public static <T extends SongList> ArrayList<String> toStringList(ArrayList<T> list) {
        ArrayList<String> ret = new ArrayList<>();

        try {
            for(T item : list) {
                if(item != null)
                    ret.add(item.toString());
            }
        } catch(ConcurrentModificationException e) {
            // An interrupt during the wait is swallowed and the retry goes ahead.
            try { Thread.sleep(200); } catch (InterruptedException ignored) {}
            return toStringList(list);
        }

        return ret;
    }

    /**
     * Resolves the names in the box to database items of the given category, passing false where
     * loadLists passes true. If any are found, deletion waits for confirmation. If none are found,
     * the box is cleared and its suggestions are refreshed from the master list straight away.
     */
    protected <T extends SongList> void removeItems(final ArrayList<T> list, final int category,
                                                    final TagInputController controller, final ArrayList<T> masterList) {
        ArrayList<T> groupsToDelete = musicLibrary.database.getItemsByNames(controller.getValues(), category, false);
        if(groupsToDelete.size() > 0) {
            confirmDelete(groupsToDelete, () -> {
                // For each item, the callback detaches its songs only after deleteItem reports
                // success, and it returns that outcome.
                GroupDialogs.deleteItems(contextRef.get(), musicLibrary.database, groupsToDelete, (database, item) -> {
                    if (database.deleteItem(item)) {
                        for (Song s : item.songs) {
                            musicLibrary.database.removeSongFromItem(item, s, -1, true);
                        }
                        return true;
                    }

                    return false;
                });

                // These steps run only inside the onSuccess runnable handed to confirmDelete.
                // Declining the dialog leaves the box and the cached list as they were.
                list.clear();
                controller.clear();
                controller.setSuggestions(toStringList(masterList));
            });
        } else {
            controller.clear();
            controller.setSuggestions(toStringList(masterList));
        }
    }

    /**
     * Counts the distinct songs across all the groups by song index, using the SparseBooleanArray
     * as a set, so a song in two groups counts once. For example, groups with songs {1,2} and
     * {2,3} give pdfCount 3. A null list returns without showing a dialog.
     */
    protected <T extends SongList> void confirmDelete(final ArrayList<T> items, final Runnable onSuccess) {
        if(items == null) return;

        SparseBooleanArray filesToDelete = new SparseBooleanArray();
        for(T item : items) {
            for(Song s : item.songs) {
                if(!filesToDelete.get(s.index)) {
                    filesToDelete.put(s.index, true);
                }
            }
        }

        Context context = contextRef.get();
        int pdfCount = filesToDelete.size();
        // When songs are present, the plural string is chosen by the group count and formatted
        // with the group and song counts. With no songs, a plain string with the group count is
        // used.
        String question = pdfCount > 0 ? context.getResources().getQuantityString(StringResources.confirm_groups_delete, items.size(), items.size(),
                pdfCount) : context.getString(StringResourceIds.confirm_groups_delete, items.size());
        // The runnable is wrapped in a DialogCallbackRunner together with this object and handed
        // to the dialog.
        ConfirmDeleteDialog dialog = new ConfirmDeleteDialog(context, items, false, question, musicLibrary.database, new DialogCallbackRunner(this,onSuccess));
        dialog.show();
    }

    /**
     * Tries one reload when the database is missing. If it is still null, this shows a toast and
     * returns false. Otherwise it replaces every cached list with the items named in its box and
     * returns true, which populateInputs relies on.
     */
    public boolean loadLists() {
        if (musicLibrary.database == null) {
            musicLibrary.reloadDatabase(true);
        }

        if (musicLibrary.database == null) {
            AppUtils.showToastFromResource(contextRef.get(), StringResourceIds.db_update_failed, Toast.LENGTH_LONG);
            return false;
        } else {
            // The category numbers here must match the ones given to the adapters in initViews and
            // to removeItems in onClick.
            sourceTypeList = musicLibrary.database.getItemsByNames(sourceTypesInput.getValues(), 6, true);
            artistList = musicLibrary.database.getItemsByNames(artistsInput.getValues(), 2, true);
            albumList = musicLibrary.database.getItemsByNames(albumsInput.getValues(), 3, true);
            genreList = musicLibrary.database.getItemsByNames(genresInput.getValues(), 4, true);
            composerList = musicLibrary.database.getItemsByNames(composersInput.getValues(), 8, true);
            keyList = musicLibrary.database.getItemsByNames(keysInput.getValues(), 5, true);
            signatureList = musicLibrary.database.getItemsByNames(signaturesInput.getValues(), 9, true);
            setlistList = musicLibrary.database.getItemsByNames(setlistsInput.getValues(), 0, true);
            collectionList = musicLibrary.database.getItemsByNames(collectionsInput.getValues(), 1, true);
            customGroupList = musicLibrary.database.getItemsByNames(customGroupsInput.getValues(), 7, true);
            yearList = musicLibrary.database.getItemsByNames(yearsInput.getValues(), 10, true);
            return true;
        }
    }

    /**
     * TextWatcher requires this method; edits are handled once finished, in afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        // do nothing
    }

    /**
     * Hook called by the collections TagAdapter.
     */
    protected abstract void onCollectionChanged();
    /**
     * Hook called by the other ten adapters and by afterTextChanged for the ten boxes this object
     * watches.
     */
    protected abstract void onInputChanged();
}
