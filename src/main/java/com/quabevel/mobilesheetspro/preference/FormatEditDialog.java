/*
 * Lets the user edit a song-format template string and shows a live preview of it rendered against
 * a fixed sample song. The constructor parses the starting format into a TemplateFormatter and
 * builds the sample song; setupContent then binds the views, renders the first preview and puts
 * the format into the editor. The buttons and the two pickers insert text at the cursor, and
 * FormatTextWatcher re-parses the edited text after a delay and refreshes the preview through the
 * package-visible fields. When OK is pressed, the trimmed text goes to the FormatResultListener.
 */
package com.quabevel.mobilesheetspro.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.actions.TemplateFormatter;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.database.Artist;
import com.quabevel.mobilesheetspro.database.Book;
import com.quabevel.mobilesheetspro.database.Collection;
import com.quabevel.mobilesheetspro.database.Composer;
import com.quabevel.mobilesheetspro.database.CustomGroup;
import com.quabevel.mobilesheetspro.database.Genre;
import com.quabevel.mobilesheetspro.database.Key;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Signature;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SourceList;
import com.quabevel.mobilesheetspro.database.Year;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.ui.common.ClearableEditText;
import com.quabevel.mobilesheetspro.ui.common.ItemPickerDialog;
import com.quabevel.mobilesheetspro.ui.common.PickerItem;

public class FormatEditDialog extends DialogBase implements View.OnClickListener {
    /**
     * Bound in setupContent, so it is null until the dialog content is built; every insertion path
     * reads its cursor and edits its Editable in place.
     */
    ClearableEditText formatEditor;
    TextView exampleOutput;
    Button titleButton;
    Button artistsButton;
    Button albumsButton;
    Button genresButton;
    Button composersButton;
    Button sourceTypesButton;
    Button customGroupButton;
    Button keysButton;
    Button signaturesButton;
    Button customButton;
    Button custom2Button;
    Button temposButton;
    Button difficultyButton;
    Button ratingButton;
    Button yearsButton;
    Button collectionsButton;
    Button percentButton;
    /**
     * Besides opening the song field picker, this button is the anchor the picker pops up at, and
     * a click on it adds no leading space of its own.
     */
    Button moreButton;
    Button commaButton;
    Button slashButton;
    Button dashButton;
    Button tildeButton;
    Button leftParenButton;
    Button rightParenButton;
    Button leftBracketButton;
    Button rightBracketButton;
    Button leftCurlyButton;
    Button rightCurlyButton;
    Button semiColonButton;
    /**
     * Anchor for the separator picker; like moreButton, it is exempt from the automatic leading
     * space.
     */
    Button moreSepsButton;

    /**
     * Shared with FormatTextWatcher, which re-parses this same instance on each delayed text
     * change, so the preview always reflects the last parse.
     */
    TemplateFormatter formatter;
    /**
     * Starting format only: it is parsed in the constructor and put into the editor in
     * setupContent, but edits never write back to it; onOk reads the editor instead.
     */
    String format;
    String title;

    /**
     * May be null, in which case onOk drops the result.
     */
    FormatResultListener resultListener;

    /**
     * When true, the song field picker offers four extra entries (indices 12 to 15), and the
     * formatter gets loadExtraKeys at construction.
     */
    boolean showCapoOptions;
    /**
     * Fixed sample data that is formatted for the preview; it is never saved and is only read by
     * the formatter.
     */
    Song previewSong;

    @SuppressLint("SdCardPath")
    public FormatEditDialog(Context context, String format, String title, FormatResultListener resultListener, boolean showCapoOptions) {
        super(context, LayoutIds.song_format_quick_edit);
        this.format = format;
        this.title = title;
        this.resultListener = resultListener;

        // Parsing here, before any view exists, lets setupContent render the initial preview
        // straight away without waiting for the text watcher.
        formatter = new TemplateFormatter();
        formatter.parse(this.format);

        this.showCapoOptions = showCapoOptions;
        if (this.showCapoOptions) {
            formatter.loadExtraKeys();
        }

        // Every field a template button can insert gets a sample value here, so each tag produces
        // visible output in the preview.
        this.previewSong = new Song();
        previewSong.title = "Fantaisie Impromptu";
        previewSong.books = new Book[]{new Book(-1, "The World's Great Classical Music")};
        previewSong.artists = new Artist[]{new Artist(-1, "Chopin")};
        previewSong.composers = new Composer[]{new Composer(-1, "Chopin")};
        previewSong.subtitle = "Custom1";
        previewSong.filePath = "Custom2";
        previewSong.customGroups = new CustomGroup[]{new CustomGroup(-1, "CustomGroup")};
        previewSong.year = 8;
        previewSong.genres = new Genre[]{new Genre(-1, "Classical")};
        previewSong.sourceTypes = new SourceList[]{new SourceList(-1, "Piano")};
        previewSong.keys = new Key[]{new Key(-1, "C#m")};
        previewSong.signatures = new Signature[]{new Signature(-1, "2/2")};
        previewSong.tempos.add(144);
        previewSong.sortKey = 274;
        previewSong.pageCount = 4;
        previewSong.years = new Year[]{new Year(-1, "2015")};
        previewSong.collections = new Collection[]{new Collection("Classical Pieces")};
        // Adds one file entry and one annotations entry, so the preview has list data to draw on;
        // the times come from the clock, so preview dates differ from run to run.
        previewSong.addSongFromFile("/sdcard/classical/fantasieimpromptu.pdf", 1, 1, "1-13", 123456L, System.currentTimeMillis(), 0, false);
        previewSong.annotations.add(new SetlistItem(-1, "Fantasie Impromptu", "/sdcard/classical/fantasieimpromptu.mp3", 1, 654321L, System.currentTimeMillis(), 0,
                274000, 274000, 100.0f, "Chopin", 0, 1f));
        // Modified time is set equal to created time, so both date tags show the same moment.
        previewSong.createdTime = System.currentTimeMillis();
        previewSong.modifiedTime = previewSong.createdTime;
        previewSong.rotation = 3;
    }

    /**
     * Builds a popup list of the less common song fields and inserts the chosen one as a %TAG% at
     * the cursor. The switch below relies on the item indices following the addItem order exactly,
     * so a new entry must be added in both places at the same position.
     */
    void showSongFieldPicker() {
        ItemPickerDialog dlg = new ItemPickerDialog(context);

        PickerItem item0 = new PickerItem();
        item0.setLabel(context.getString(StringResourceIds.duration));
        PickerItem item1 = new PickerItem();
        // Reuses a form-label string and strips its colon so it reads as a plain list entry.
        item1.setLabel(context.getString(StringResourceIds.pageOrderLabel).replace(":", ""));
        PickerItem item2 = new PickerItem();
        item2.setLabel(context.getString(StringResourceIds.file_names));
        PickerItem item3 = new PickerItem();
        item3.setLabel(context.getString(StringResourceIds.file_paths));
        PickerItem item4 = new PickerItem();
        item4.setLabel(context.getString(StringResourceIds.audio_names));
        PickerItem item5 = new PickerItem();
        item5.setLabel(context.getString(StringResourceIds.audio_paths));
        PickerItem item6 = new PickerItem();
        item6.setLabel(context.getString(StringResourceIds.audio_titles));
        PickerItem item7 = new PickerItem();
        item7.setLabel(context.getString(StringResourceIds.audio_durations));
        PickerItem item8 = new PickerItem();
        item8.setLabel(context.getString(StringResourceIds.song_creation_date));
        PickerItem item9 = new PickerItem();
        item9.setLabel(context.getString(StringResourceIds.song_last_modified));
        PickerItem item10 = new PickerItem();
        item10.setLabel(context.getString(StringResourceIds.files_last_modified));
        PickerItem item11 = new PickerItem();
        item11.setLabel(context.getString(StringResourceIds.songId));

        dlg.addItem(item0);
        dlg.addItem(item1);
        dlg.addItem(item2);
        dlg.addItem(item3);
        dlg.addItem(item4);
        dlg.addItem(item5);
        dlg.addItem(item6);
        dlg.addItem(item7);
        dlg.addItem(item8);
        dlg.addItem(item9);
        dlg.addItem(item10);
        dlg.addItem(item11);

        // These four items take indices 12 to 15, so they can only be picked, and only reach those
        // switch cases, when capo options are shown.
        if (showCapoOptions) {
            PickerItem item12 = new PickerItem();
            item12.setLabel(context.getString(StringResourceIds.labelCapo).replace(":", ""));

            // Element 1 of the noteTypes array labels index 13 (SETLIST_NOTES) and element 0
            // labels index 14 (SONG_NOTES), so the labels are only right if the array keeps that
            // order.
            String[] noteTypeNames = context.getResources().getStringArray(ResourceIds.noteTypes);
            PickerItem item13 = new PickerItem();
            item13.setLabel(noteTypeNames[1]);
            PickerItem item14 = new PickerItem();
            item14.setLabel(noteTypeNames[0]);

            PickerItem item = new PickerItem();
            item.setLabel(context.getString(StringResourceIds.midiCommandsLabel).replace(":", ""));

            dlg.addItem(item12);
            dlg.addItem(item13);
            dlg.addItem(item14);
            dlg.addItem(item);

        }

        dlg.setOnItemClickListener((dialog, index, id) -> {
            Editable str = formatEditor.getText();
            int selIdx = formatEditor.getSelectionStart();
            final int length = formatEditor.length();
            // A negative selection start is treated as a cursor at the end of the text.
            if (selIdx < 0) {
                selIdx = length;
            }

            //add the inserted space if necessary
            if (length != 0 && selIdx != 0) {
                char prevChar = str.charAt(selIdx - 1);
                if (prevChar != '('
                        && prevChar != '['
                        && prevChar != '{'
                        && prevChar != ';') {
                    str.insert(selIdx, " ");
                    selIdx++;
                }
            }
            // Every piece is inserted at the same selIdx, so each one lands before the previous
            // ones. "%" goes in first, then the name goes in front of it, then a second "%" goes
            // in front of the name. Example: "%", then "DURATION%", then "%DURATION%". An index
            // with no case leaves just "%%".
            str.insert(selIdx, "%");
            switch (index) {
                case 0:
                    str.insert(selIdx, "DURATION");
                    break;
                case 1:
                    str.insert(selIdx, "PAGE_ORDER");
                    break;
                case 2:
                    str.insert(selIdx, "FILE_NAMES");
                    break;
                case 3:
                    str.insert(selIdx, "FILE_PATHS");
                    break;
                case 4:
                    str.insert(selIdx, "AUDIO_NAMES");
                    break;
                case 5:
                    str.insert(selIdx, "AUDIO_PATHS");
                    break;
                case 6:
                    str.insert(selIdx, "AUDIO_TITLES");
                    break;
                case 7:
                    str.insert(selIdx, "AUDIO_DURATIONS");
                    break;
                case 8:
                    str.insert(selIdx, "CREATION_DATE");
                    break;
                case 9:
                    str.insert(selIdx, "SONG_LAST_MOD");
                    break;
                case 10:
                    str.insert(selIdx, "FILES_LAST_MOD");
                    break;
                case 11:
                    str.insert(selIdx, "SONG_ID");
                    break;
                case 12:
                    str.insert(selIdx, "CAPO");
                    break;
                case 13:
                    str.insert(selIdx, "SETLIST_NOTES");
                    break;
                case 14:
                    str.insert(selIdx, "SONG_NOTES");
                    break;
                case 15:
                    str.insert(selIdx, "MIDI_COMMANDS");
                    break;
            }

            str.insert(selIdx, "%");
        });

        // Shown anchored to moreButton, so the popup appears next to the button that opened it.
        dlg.showAt(moreButton);
    }

    /**
     * Offers separators that have no button of their own and inserts the chosen one at the cursor
     * with no automatic spacing.
     */
    void showSeparatorPicker() {
        ItemPickerDialog dlg = new ItemPickerDialog(context);

        PickerItem item0 = new PickerItem();
        item0.setLabel("<");
        PickerItem item1 = new PickerItem();
        item1.setLabel(">");
        PickerItem item2 = new PickerItem();
        item2.setLabel(context.getString(StringResourceIds.tab_separator));

        dlg.addItem(item0);
        dlg.addItem(item1);
        dlg.addItem(item2);

        dlg.setOnItemClickListener((dialog, index, id) -> {
            Editable str = formatEditor.getText();
            int selIdx = formatEditor.getSelectionStart();
            final int length = formatEditor.length();
            if (selIdx < 0) {
                selIdx = length;
            }

            switch (index) {
                case 0:
                    str.insert(selIdx, "<");
                    break;
                case 1:
                    str.insert(selIdx, ">");
                    break;
                case 2:
                    // A tab character can also be typed directly, because the key listener in
                    // setupContent turns the Tab key into "\t".
                    str.insert(selIdx, "\t");
                    break;
            }
        });

        dlg.showAt(moreSepsButton);
    }

    /**
     * Binds all the views, points every button at onClick, renders the first preview, then loads
     * the starting format into the editor.
     */
    @Override
    protected void setupContent(View content, AlertDialog.Builder builder) {
        //set up events
        formatEditor = content.findViewById(ViewIds.editFormat);
        exampleOutput = content.findViewById(ViewIds.exampleOutput);
        titleButton = content.findViewById(ViewIds.btnTitle);
        artistsButton = content.findViewById(ViewIds.btnArtists);
        albumsButton = content.findViewById(ViewIds.btnAlbums);
        genresButton = content.findViewById(ViewIds.btnGenres);
        composersButton = content.findViewById(ViewIds.btnComposers);
        sourceTypesButton = content.findViewById(ViewIds.btnSourceTypes);
        customGroupButton = content.findViewById(ViewIds.btnCustomGroup);
        keysButton = content.findViewById(ViewIds.btnKeys);
        signaturesButton = content.findViewById(ViewIds.btnSignatures);
        customButton = content.findViewById(ViewIds.btnCustom);
        custom2Button = content.findViewById(ViewIds.btnCustom2);
        temposButton = content.findViewById(ViewIds.btnTempos);
        difficultyButton = content.findViewById(ViewIds.btnDifficulty);
        ratingButton = content.findViewById(ViewIds.btnRating);
        yearsButton = content.findViewById(ViewIds.btnYears);
        collectionsButton = content.findViewById(ViewIds.btnCollections);
        percentButton = content.findViewById(ViewIds.btnPercent);
        moreButton = content.findViewById(ViewIds.btnMore);
        commaButton = content.findViewById(ViewIds.btnComma);
        slashButton = content.findViewById(ViewIds.btnSlash);
        dashButton = content.findViewById(ViewIds.btnDash);
        tildeButton = content.findViewById(ViewIds.btnTilde);
        leftParenButton = content.findViewById(ViewIds.btnLeftParen);
        rightParenButton = content.findViewById(ViewIds.btnRightParen);
        leftBracketButton = content.findViewById(ViewIds.btnLeftBracket);
        rightBracketButton = content.findViewById(ViewIds.btnRightBracket);
        leftCurlyButton = content.findViewById(ViewIds.btnLeftCurly);
        rightCurlyButton = content.findViewById(ViewIds.btnRightCurly);
        semiColonButton = content.findViewById(ViewIds.btnSemiColon);
        moreSepsButton = content.findViewById(ViewIds.btnMoreSeps);

        String groupName = LibrarySettings.customGroupName;
        // An empty custom group name falls back to the generic label, so the button never shows
        // blank text.
        customGroupButton.setText(groupName.length() > 0 ? groupName : context.getString(StringResourceIds.custom_group));

        titleButton.setOnClickListener(this);
        artistsButton.setOnClickListener(this);
        albumsButton.setOnClickListener(this);
        genresButton.setOnClickListener(this);
        composersButton.setOnClickListener(this);
        sourceTypesButton.setOnClickListener(this);
        customGroupButton.setOnClickListener(this);
        keysButton.setOnClickListener(this);
        signaturesButton.setOnClickListener(this);
        customButton.setOnClickListener(this);
        custom2Button.setOnClickListener(this);
        temposButton.setOnClickListener(this);
        difficultyButton.setOnClickListener(this);
        ratingButton.setOnClickListener(this);
        yearsButton.setOnClickListener(this);
        collectionsButton.setOnClickListener(this);
        percentButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        commaButton.setOnClickListener(this);
        slashButton.setOnClickListener(this);
        dashButton.setOnClickListener(this);
        tildeButton.setOnClickListener(this);
        leftParenButton.setOnClickListener(this);
        rightParenButton.setOnClickListener(this);
        leftBracketButton.setOnClickListener(this);
        rightBracketButton.setOnClickListener(this);
        leftCurlyButton.setOnClickListener(this);
        rightCurlyButton.setOnClickListener(this);
        semiColonButton.setOnClickListener(this);
        moreSepsButton.setOnClickListener(this);

        // Uses the formatter parsed in the constructor, so the example appears before the
        // watcher's first delayed run.
        exampleOutput.setText(formatter.format(previewSong));

        formatEditor.setOnKeyListener(
                (v, keyCode, event) -> {
                    // The Tab key is consumed on both down and up so focus does not move to the
                    // next view. The tab is appended only on up, so one press adds exactly one
                    // "\t", and it goes at the end of the text rather than at the cursor.
                    if (keyCode == KeyEvent.KEYCODE_TAB) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            formatEditor.append("\t");
                        }
                        //don't let them remove the focus
                        return true;
                    }
                    return false;
                }
        );

        // The watcher is attached before setText, so loading the starting format also schedules a
        // re-parse and preview refresh.
        formatEditor.addTextChangedListener(new FormatTextWatcher(this, 250));
        formatEditor.setText(format);
        // Places the cursor at the end so button insertions append by default.
        if (formatEditor.length() > 0) {
            formatEditor.setSelection(formatEditor.length());
        }
    }

    /**
     * Handles every button click. Percent inserts a bare "%"; the others may first add a leading
     * space, then insert a separator, open a picker, or insert a %TAG% built in reverse order, as
     * in the picker listener.
     */
    @Override
    public void onClick(View v) {
        Editable str = formatEditor.getText();
        int selIdx = formatEditor.getSelectionStart();
        final int length = formatEditor.length();
        if (selIdx < 0) {
            selIdx = length;
        }

        // The bare percent returns before the spacing logic, so it never gets a leading space.
        if (v == percentButton) {
            str.insert(selIdx, "%");
            return;
        }

        //add the inserted space if necessary
        if (length != 0 && selIdx != 0) {
            char prevChar = str.charAt(selIdx - 1);
            if (prevChar != '('
                    && prevChar != '['
                    && prevChar != '{'
                    && prevChar != ';'
            ) {
                // Closing brackets, semicolons and the picker buttons get no leading space:
                // closers attach to the text before them, and the song field picker adds its own
                // space after an item is chosen.
                if (v != rightParenButton
                        && v != rightBracketButton
                        && v != rightCurlyButton
                        && v != moreSepsButton
                        && v != moreButton
                        && v != semiColonButton) {
                    str.insert(selIdx, " ");
                    selIdx++;
                }
            }
        }

        // The trailing-space check compares against length taken before any insertion. Example:
        // with "%TITLE%" and the cursor at 7, a space is added, the comma goes in at 8, and 8 < 6
        // fails, so no trailing space is added at the end. With the cursor at 7 in the
        // 16-character "%TITLE%%ARTISTS%", it gives "%TITLE% , %ARTISTS%".
        if (v == commaButton) {
            str.insert(selIdx, ",");
            if (selIdx < length - 1) {
                selIdx++;
                if (str.charAt(selIdx) != ' ') {
                    str.insert(selIdx, " ");
                }
            }
        } else if (v == slashButton) {
            str.insert(selIdx, "/");
        } else if (v == dashButton) {
            str.insert(selIdx, "-");
            if (selIdx < length - 1) {
                selIdx++;
                if (str.charAt(selIdx) != ' ') {
                    str.insert(selIdx, " ");
                }
            }
        } else if (v == tildeButton) {
            str.insert(selIdx, "~");
            if (selIdx < length - 1) {
                selIdx++;
                if (str.charAt(selIdx) != ' ') {
                    str.insert(selIdx, " ");
                }
            }
        } else if (v == leftParenButton) {
            str.insert(selIdx, "(");
        } else if (v == rightParenButton) {
            str.insert(selIdx, ")");
        } else if (v == leftBracketButton) {
            str.insert(selIdx, "[");
        } else if (v == rightBracketButton) {
            str.insert(selIdx, "]");
        } else if (v == leftCurlyButton) {
            str.insert(selIdx, "{");
        } else if (v == rightCurlyButton) {
            str.insert(selIdx, "}");
        } else if (v == semiColonButton) {
            str.insert(selIdx, ";");
        } else if (v == moreButton) {
            showSongFieldPicker();
        } else if (v == moreSepsButton) {
            showSeparatorPicker();
        } else {
            //must be a template tag
            str.insert(selIdx, "%");

            if (v == titleButton) {
                str.insert(selIdx, "TITLE");
            } else if (v == artistsButton) {
                str.insert(selIdx, "ARTISTS");
            } else if (v == albumsButton) {
                str.insert(selIdx, "ALBUMS");
            } else if (v == genresButton) {
                str.insert(selIdx, "GENRES");
            } else if (v == composersButton) {
                str.insert(selIdx, "COMPOSERS");
            } else if (v == sourceTypesButton) {
                str.insert(selIdx, "SOURCE_TYPES");
            } else if (v == customGroupButton) {
                str.insert(selIdx, "CUSTOM_GROUPS");
            } else if (v == keysButton) {
                str.insert(selIdx, "KEYS");
            } else if (v == signaturesButton) {
                str.insert(selIdx, "SIGNATURES");
            } else if (v == customButton) {
                str.insert(selIdx, "CUSTOM");
            } else if (v == custom2Button) {
                str.insert(selIdx, "CUSTOM2");
            } else if (v == temposButton) {
                str.insert(selIdx, "TEMPOS");
            } else if (v == difficultyButton) {
                str.insert(selIdx, "DIFFICULTY");
            } else if (v == ratingButton) {
                str.insert(selIdx, "RATING");
            } else if (v == yearsButton) {
                str.insert(selIdx, "YEARS");
            } else if (v == collectionsButton) {
                str.insert(selIdx, "COLLECTIONS");
            }

            str.insert(selIdx, "%");
        }
    }

    @Override
    protected String getTitle() {
        return title;
    }

    @Override
    protected void onOk() {
        // The result is trimmed, so the leading or trailing spaces the buttons add are not saved.
        if (resultListener != null) {
            resultListener.onFormatChanged(formatEditor.getText().toString().trim());
        }
    }

    /**
     * Receives the trimmed format string when OK is pressed.
     */
    public interface FormatResultListener {
        void onFormatChanged(String formatStr);
    }
}
