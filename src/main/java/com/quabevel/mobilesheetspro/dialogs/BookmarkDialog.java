/*
 * Dialog for creating or editing a song bookmark. A seek bar and a page field choose the page, a
 * name field and a library checkbox fill in the rest, and OK hands them to a BookmarkListener.
 * onShown uses the views found in setupContent and stores the positive button, which
 * updateTitleForPage needs. Whenever the page changes, the title and OK button show whether
 * another bookmark already uses that page.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.ListEntry;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.Song;

public class BookmarkDialog extends DialogBase implements SeekBar.OnSeekBarChangeListener {
    BookmarkListener listener = null;
    SeekBar pageSeek = null;
    TextView nameEdit = null;
    EditText pageEdit = null;
    Song song = null;
    boolean editing = false;
    int initialPage = 0;
    ListEntry bookmark = null;
    ListEntry originalBookmark = null;
    Button positiveButton = null;
    CheckBox includeLibraryCheck = null;

    public BookmarkDialog(final Context ctx, Song song, ListEntry bookmark, int initialPage, final BookmarkListener listener) {
        super(ctx, LayoutIds.add_bookmark_dialog);
        this.listener = listener;
        this.song = song;
        // A non-null bookmark means editing: its order becomes the start page and the initialPage
        // argument is ignored.
        this.initialPage = bookmark != null ? bookmark.order : initialPage;
        this.editing = bookmark != null;
        this.bookmark = bookmark;
        if (bookmark != null) {
            // originalBookmark is the entry stored on the bookmark's page, or the passed bookmark
            // when that page has none; updateTitleForPage compares against it so an edited
            // bookmark does not block its own page.
            originalBookmark = this.song.getPage(bookmark.order).listEntry;
            if (originalBookmark == null) {
                originalBookmark = this.bookmark;
            }
        }
    }

    @Override
    protected String getTitle() {
        return editing ? context.getString(StringResourceIds.edit_bookmark)
                : context.getString(StringResourceIds.new_bookmark);
    }

    @Override
    protected void onShown() {
        positiveButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        pageSeek.setOnSeekBarChangeListener(this);
        // The seek bar is zero-based while the page field shows one-based numbers: a 12-page song
        // gives max 11, and progress 0 shows as "1".
        pageSeek.setMax(song.totalPages - 1);
        pageSeek.setProgress(initialPage);
        // The change listener is already attached, so setProgress above may run onProgressChanged
        // with fromUser false; this direct call covers the case where the progress already equals
        // initialPage and no change is reported.
        updateTitleForPage(initialPage);
        pageEdit.setText(String.valueOf(initialPage + 1));
    }

    @Override
    protected void onOk() {
        if (listener != null) {
            // The page passed on is the seek bar's zero-based progress, not the text of the page
            // field.
            if (editing)
                listener.onSaveEditedBookmark(song, nameEdit.getText().toString(),
                        pageSeek.getProgress(), bookmark, includeLibraryCheck.isChecked());
            else
                listener.onSaveNewBookmark(song, nameEdit.getText().toString(),
                        pageSeek.getProgress(), includeLibraryCheck.isChecked());
        }
    }

    @Override
    protected void setupContent(View dialogView, AlertDialog.Builder builder) {
        builder.setCancelable(true);
        pageSeek = (SeekBar) dialogView.findViewById(ViewIds.bookmarkPageSeek);
        nameEdit = (TextView) dialogView.findViewById(ViewIds.bookmarkNameEdit);
        pageEdit = (EditText) dialogView.findViewById(ViewIds.editBookmarkPage);
        includeLibraryCheck = (CheckBox) dialogView.findViewById(ViewIds.checkIncludeLibrary);

        // set up the range
        TextView totalPages = (TextView) dialogView.findViewById(ViewIds.totalPagesLabel);
        totalPages.setText(String.valueOf(song.totalPages));

        // Only when editing are the name and checkbox filled, and they come from the stored entry
        // rather than the passed bookmark.
        if (editing) {
            nameEdit.setText(originalBookmark.displayText);
            includeLibraryCheck.setChecked(originalBookmark.visible);
        }

        if (listener != null)
            listener.onDialogReady();

        // The watcher is added after the fields are filled, and typed pages reach the seek bar
        // only after a delay of 500.
        pageEdit.addTextChangedListener(new BookmarkPageWatcher(this, 500));
    }

    @Override
    protected void onDialogCreated(AlertDialog theDialog) {
        // Cancelling the dialog reports onCancel to the listener; OK goes through onOk instead.
        theDialog.setOnCancelListener(dialogInterface -> {
            if (listener != null)
                listener.onCancel();
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every change re-checks the page. Changes made from code go no further, so moving the seek
        // bar from the page field does not write back into that field.
        updateTitleForPage(progress);
        if (!fromUser)
            return;

        pageEdit.setText(String.valueOf(progress + 1));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * A page is blocked when its settings hold a list entry other than originalBookmark: OK is
     * disabled and the used-page title is shown. For a new bookmark originalBookmark is null, so
     * any existing entry blocks the page; a page without settings is allowed.
     */
    public void updateTitleForPage(int page) {
        PageSettings pageSettings = song.getPage(page);
        if (pageSettings != null && pageSettings.listEntry != null && pageSettings.listEntry != originalBookmark) {
            positiveButton.setEnabled(false);
            this.dialog.setTitle(editing ? context.getString(StringResourceIds.edit_bookmark_used)
                    : context.getString(StringResourceIds.new_bookmark_used));
        } else {
            this.dialog.setTitle(editing ? context.getString(StringResourceIds.edit_bookmark)
                    : context.getString(StringResourceIds.new_bookmark));
            positiveButton.setEnabled(true);
        }
    }

    /**
     * Page indexes in these callbacks are zero-based, and autoAdd carries the library checkbox
     * state.
     */
    public interface BookmarkListener {
        void onDialogReady();

        void onCancel();

        void onSaveNewBookmark(Song song, String name, int pageIndex, boolean autoAdd);

        void onSaveEditedBookmark(Song song, String name, int pageIndex, ListEntry bookmark, boolean autoAdd);
    }

}
