/*
 * Runs the song editor's file tab. It lists a song's attached files in a drag-sortable list,
 * previews their pages through a SongEditorPagesController, and applies page edits such as
 * rotation, crop, page order and blank-page counts. Files arrive through local, system, cloud and
 * camera pickers, whose results return to the host activity by request code. Files leave through
 * drag removal. Each change rebuilds the file list and refreshes the viewer, so the slider, page
 * label and buttons follow the current page. onEditorReady must run before the other UI methods,
 * because it binds every view field and creates pageViewer, which they dereference. Auto-crop
 * renders pages on a background thread and returns to the UI thread to dismiss its progress dialog
 * and redraw.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mobeta.android.dslv.DragSortListView;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.database.PageTransform;
import com.quabevel.mobilesheetspro.database.PageSettings;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.PageOrder;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Entry;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.common.PdfRenderLibrary;
import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResources;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ColorResources;
import com.quabevel.mobilesheetspro.render.SongPageRenderer;
import com.quabevel.mobilesheetspro.render.BitmapHelper;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.adapter.StringListAdapter;
import com.quabevel.mobilesheetspro.dialogs.TextDisplaySettingsDialog;
import com.quabevel.mobilesheetspro.dialogs.PageOrderDialog;
import com.quabevel.mobilesheetspro.dialogs.RenameDialog;
import com.quabevel.mobilesheetspro.dialogs.InputNumberDialog;
import com.quabevel.mobilesheetspro.dialogs.NameInputDialog;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.ui.activities.CropActivity;
import com.quabevel.mobilesheetspro.ui.activities.TextEditorActivity;
import com.quabevel.mobilesheetspro.ui.common.ItemPickerDialog;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;
import com.quabevel.mobilesheetspro.ui.common.PickerItem;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.services.FileChooserModes;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * One instance listens for button clicks, long clicks, touches on the page-order box and page
 * label, the page slider, number dialogs, and DragSortListView drop and remove events. So each
 * callback first tells the source apart by comparing the view or seekbar with its own fields.
 */
public class SongEditorFilesFragment extends SongEditorFragmentBase implements View.OnClickListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener, InputNumberDialog.Listener, DragSortListView.DropListener, DragSortListView.RemoveListener,
        View.OnLongClickListener {
    ImageButton folderButton;
    ImageButton chooserButton;
    ImageButton cameraButton;
    ImageButton cloudButton;
    ImageButton addBlankButton;
    EditText pageOrderEditText;
    TextView pageCountText;
    DragSortListView filesList;
    StringListAdapter fileListAdapter;
    SeekBar pageSlider;
    TextView pageValueLabel;
    ImageButton rotateLeftButton;
    ImageButton rotateRightButton;
    ImageButton rotateLeftOneButton;
    ImageButton rotateRightOneButton;
    Button autoCropButton;
    Button resetCropButton;
    TintableImageButton goPrevButton;
    TintableImageButton goNextButton;
    TintableImageButton cropButton;
    TintableImageButton textSettingsButton;
    TintableImageButton editTextButton;

    /**
     * Created in onEditorReady. Its current page is a song-wide index that the methods here turn
     * into a file through song.getSongAt or song.getPageIndex.
     */
    SongEditorPagesController pageViewer;
    /**
     * Used only by auto-crop. It is created on first use and then reused, and remove tells it to
     * drop its cache for a removed file.
     */
    SongPageRenderer cropper;
    /**
     * Set to true by the crop progress dialog's cancel callback and read by the crop thread after
     * each page. It is reset to false at the start of every crop run.
     */
    boolean cropCancelled = false;
    /**
     * Page jump for the slider: posted with a delay while the user drags, and run directly when
     * the drag ends.
     */
    Runnable pageSeekRunnable = new ProgressUpdateTask(this);
    /**
     * A Handler made with no arguments binds to the looper of the thread that constructs the
     * fragment, so pageSeekRunnable runs there.
     */
    final Handler handler = new Handler();

    /**
     * Public entry for callers outside the fragment to reload the viewer and the file list
     * together.
     */
    public void reloadPageViewer() {
        loadPageViewer();
    }

    /**
     * Empties crop rectangles instead of nulling them. The scope comes from applyCropMode: 0 is
     * the current page, 1 is every page of the current file, 2 is every page of every loaded file.
     * Returns early when no file covers the current page. Example for mode 1: a file with 3 pages
     * starting at page 5 has pages 5, 6 and 7 cleared. The viewer is redrawn once at the end.
     */
    protected void resetCrops() {
        PdfHandle pdf = editorManager.song.getSongAt(pageViewer.getCurrentPage());
        if (pdf == null)
            return;

        switch (editorManager.activity.applyCropMode) {
            case 0:
                // An unloaded file is skipped, so its crops stay as they are.
                if (pdf.isLoaded()) {
                    Rect cropRect = editorManager.song.getPage(pageViewer.getCurrentPage()).crop;
                    if (cropRect != null)
                        cropRect.setEmpty();
                }
                break;
            case 1: {
                int numPages = pdf.getPageCount();
                // getSongStartPage gives the file's first page in the song-wide numbering, so
                // startPage + index addresses this file's entries in the song's page list.
                int startPage = editorManager.song.getSongStartPage(pdf);
                for (int index = 0; index < numPages; ++index) {
                    if (pdf.isLoaded()) {
                        Rect cropRect = editorManager.song.getPage(startPage + index).crop;
                        if (cropRect != null)
                            cropRect.setEmpty();
                    }
                }
                break;
            }
            case 2:
                for (PdfHandle song : editorManager.song.songs) {
                    if (song.isLoaded()) {
                        int numPages = song.getPageCount();
                        int startPage = editorManager.song.getSongStartPage(song);
                        for (int index = 0; index < numPages; ++index) {
                            PageSettings page = editorManager.song.getPage(startPage + index);
                            // A missing page entry is skipped here.
                            if (page != null) {
                                Rect cropRect = page.crop;
                                if (cropRect != null)
                                    cropRect.setEmpty();
                            }
                        }
                    }
                }
                break;
        }
        pageViewer.refreshView(false);
    }

    // Shows a menu of cloud-based providers to pick a file from
    protected void showCloudPicker() {
        // The items are added in the order Dropbox, Drive, OneDrive, and the click handler depends
        // on that order: positions 0, 1 and 2 map back to them.
        ItemPickerDialog dlg = new ItemPickerDialog(editorManager.activity);

        PickerItem dbItem = new PickerItem();
        dbItem.setLabel(editorManager.activity.getString(StringResourceIds.ab_dropbox_file));
        dbItem.setIcon(androidx.core.content.ContextCompat.getDrawable(editorManager.activity, DrawableIds.ab_dropbox));

        PickerItem driveItem = new PickerItem();
        driveItem.setLabel(editorManager.activity.getString(StringResourceIds.ab_drive_file));
        driveItem.setIcon(androidx.core.content.ContextCompat.getDrawable(editorManager.activity, DrawableIds.ab_drive));

        PickerItem oneDriveItem = new PickerItem();
        oneDriveItem.setLabel(editorManager.activity.getString(StringResourceIds.ab_one_drive_file));
        oneDriveItem.setIcon(androidx.core.content.ContextCompat.getDrawable(editorManager.activity, DrawableIds.one_drive));

        dlg.addItem(dbItem);
        dlg.addItem(driveItem);
        dlg.addItem(oneDriveItem);

        // Each branch builds the same files-only chooser with one filter pattern; only the numeric
        // argument and the provider extra differ. All three use request code 202, so the
        // activity's result handler sees the same code whichever provider was picked. The pattern
        // accepts names ending in one of the listed extensions; the (?si) flags make it
        // case-insensitive and let the dot match newlines.
        dlg.setOnItemClickListener((dialog, item, which) -> {
            if (item == 0) {
                Intent intent = FileUtils.buildChooserIntent(editorManager.activity,
                        null, null, FileChooserModes.SelectionMode.FilesOnly, true,
                        "(?si).*\\.(pdf|PDF|jpg|JPG|jpeg|JPEG|png|PNG|bmp|BMP|gif|GIF|fh|FH|txt|TXT|webp|cho|CHO|crd|CRD|pro|PRO|chordpro|CHORDPRO|chopro|CHOPRO)$", true, 1, false, false);
                intent.putExtra(FileChooserActivity.EXTRA_DROPBOX, true);
                editorManager.activity.startActivityForResult(intent, 202);
            } else if (item == 1) {
                Intent intent = FileUtils.buildChooserIntent(editorManager.activity,
                        null, null, FileChooserModes.SelectionMode.FilesOnly, true,
                        "(?si).*\\.(pdf|PDF|jpg|JPG|jpeg|JPEG|png|PNG|bmp|BMP|gif|GIF|fh|FH|txt|TXT|webp|cho|CHO|crd|CRD|pro|PRO|chordpro|CHORDPRO|chopro|CHOPRO)$", true, 2, false, false);
                intent.putExtra(FileChooserActivity.EXTRA_GOOGLE_DRIVE, true);
                editorManager.activity.startActivityForResult(intent, 202);
            } else if (item == 2) {
                Intent intent = FileUtils.buildChooserIntent(editorManager.activity,
                        null, null, FileChooserModes.SelectionMode.FilesOnly, true,
                        "(?si).*\\.(pdf|PDF|jpg|JPG|jpeg|JPEG|png|PNG|bmp|BMP|gif|GIF|fh|FH|txt|TXT|webp|cho|CHO|crd|CRD|pro|PRO|chordpro|CHORDPRO|chopro|CHOPRO)$", true, 4, false, false);
                intent.putExtra(FileChooserActivity.EXTRA_ONEDRIVE, true);
                editorManager.activity.startActivityForResult(intent, 202);
            }
        });
        // The menu is anchored to the cloud button.
        dlg.showAt(cloudButton);
    }

    /**
     * The name dialog's answer goes to createNewFile, which builds a path, creates the empty file
     * and, when no rename is needed, ends by calling this method again. For a song that has files,
     * the editor receives the song index and the first entry of filePaths and starts with request
     * code 126.
     */
    protected void openTextEditor() {
        // If the song is empty, make the user name the file first.
        // Otherwise, we can just open the editor to the first file of the song
        if (editorManager.song.songs.size() == 0) {
            NameInputDialog dlg = new NameInputDialog(editorManager.activity, getString(StringResourceIds.enter_filename_title),
                    editorManager.song.title + ".cho",
                    this::createNewFile);
            dlg.show();
        } else {
            Intent editIntent = new Intent(editorManager.activity, TextEditorActivity.class);
            editIntent.putExtra("com.quabevel.mobilesheetspro.SongId", editorManager.song.index);
            editIntent.putExtra("com.quabevel.mobilesheetspro.FilePath", editorManager.filePaths.get(0));
            editorManager.activity.startActivityForResult(editIntent, 126);
        }
    }

    /**
     * The dialog gets the file under the current page, which is null for an empty song and is
     * passed as it is. PageSelectionListener receives the dialog's result.
     */
    protected void showPageDialog() {
        PdfHandle pdf = editorManager.song.getSongAt(pageViewer.getCurrentPage());
        TextDisplaySettingsDialog dlg = new TextDisplaySettingsDialog(editorManager.activity, null,
                editorManager.song, pdf, appContext.database);
        dlg.setListener(new PageSelectionListener(this));
        dlg.show();
    }

    /**
     * Hands the refresh to ViewUtils.runOnLayout for the page view instead of redrawing right
     * away. setSplitLayout calls this before it changes the container's orientation and weights.
     */
    protected void refreshPageViewer() {
        ViewUtils.runOnLayout(pageViewer.getPageView(), () -> pageViewer.refreshView(false));
    }

    /**
     * The viewer is reloaded before the base class handles the start. The null check covers a
     * start that comes before onEditorReady has created pageViewer.
     */
    @Override
    public void onFragmentStarted() {
        if (pageViewer != null)
            pageViewer.reload();
        super.onFragmentStarted();
    }

    /**
     * Same null guard as onFragmentStarted: a rebuild may arrive before the viewer exists.
     */
    @Override
    public void onRebuildLayout() {
        super.onRebuildLayout();

        if (pageViewer != null)
            pageViewer.rebuildLayout();
    }

    // Opens the file if needed and refreshes the file list and viewer after the file list changed
    public void onFileAdded(PdfHandle pdf) {
        // remove also calls this after a file is taken out. Only a PDF that is already open is
        // reopened: through PdfRenderLibrary when AppSettings.usesQualityRender() is true,
        // otherwise through PdfLibrary. The list keeps its scroll position, and refreshAfterChange
        // rebuilds the viewer, slider and buttons.
        if (pdf.isPdf() && pdf.isOpen()) {
            if (AppSettings.usesQualityRender())
                PdfRenderLibrary.openDocument(pdf);
            else
                PdfLibrary.openDocument(pdf);
        }
        rebuildFileList(true);
        refreshAfterChange();
        editorManager.modified = true;
    }

    // Page control buttons.  We need to disable/enable buttons for text pages
    protected void updateButtonStates(PdfHandle pdf) {
        // Rotation is disabled when there is no file or the file is ChordPro or plain text, and
        // the page count is written only for other files. The second block then clears the count
        // and disables the page-order box for anything that is not a PDF. So a non-PDF, non-text
        // file ends with rotation enabled but an empty count.
        if (pdf == null || pdf.isChordProFile() || pdf.isTextFile()) {
            rotateLeftButton.setEnabled(false);
            rotateRightButton.setEnabled(false);
            rotateLeftOneButton.setEnabled(false);
            rotateRightOneButton.setEnabled(false);
        } else {
            rotateLeftButton.setEnabled(true);
            rotateRightButton.setEnabled(true);
            rotateLeftOneButton.setEnabled(true);
            rotateRightOneButton.setEnabled(true);
            pageCountText.setText(String.valueOf(pdf.getPageCount()));
        }

        if (pdf == null || !pdf.isPdf()) {
            pageOrderEditText.setText("");
            pageCountText.setText("");
            pageOrderEditText.setEnabled(false);
        } else {
            // For a PDF, the box shows the page cache in its string form. PageOrderDialog later
            // receives this text as its starting value.
            pageOrderEditText.setText(pdf.getPageCache().toString());
            pageOrderEditText.setEnabled(true);
        }
    }

    /**
     * Does nothing until the editor manager holds a files fragment. In split mode the list and the
     * preview each get width 0, full height and weight 0.5, so they share the width equally.
     * Otherwise each gets full width, height 0 and the same weight, so they share the height. The
     * viewer's reverse-layout flag follows the same choice. If the container is not found in the
     * activity, only the viewer is changed.
     */
    public void setSplitLayout(boolean splitLayout) {
        if (editorManager.filesFragment != null) {
            if (pageViewer != null) {
                pageViewer.setReverseLayout(splitLayout);
            }
            refreshPageViewer();
            LinearLayout container = (LinearLayout)editorManager.activity.findViewById(ViewIds.editorFilesFragment);
            if (container == null)
                return;

            View filesLayout = container.findViewById(ViewIds.filesListLayout);
            View previewLayout = container.findViewById(ViewIds.previewLayout);
            if (splitLayout) {
                container.setBaselineAligned(true);
                container.setOrientation(LinearLayout.HORIZONTAL);
                if (filesLayout != null && previewLayout != null) {
                    filesLayout.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 0.5f));
                    previewLayout.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 0.5f));
                }
            } else {
                container.setBaselineAligned(false);
                container.setOrientation(LinearLayout.VERTICAL);
                if (filesLayout != null && previewLayout != null) {
                    filesLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 0.5f));
                    previewLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 0.5f));
                }
            }
        }
    }

    // This updates buttons and highlights the current file
    protected void updateCurrentPage(boolean updateSlider) {
        // The label is 1-based while the slider holds the 0-based index: current page 4 of 10
        // shows "5 / 10" and puts the slider at 4.
        int currentPage = pageViewer.getCurrentPage();
        String pageValue = (currentPage + 1) + " / " +
                pageViewer.getPageCount();
        pageValueLabel.setText(pageValue);
        if (updateSlider) {
            pageSlider.setProgress(currentPage);
        }
        // getPageIndex maps the song-wide page to the index of the file that holds it. A negative
        // result leaves the list selection and the button states untouched.
        int songIndex = editorManager.song.getPageIndex(currentPage);
        int numSongs = editorManager.song.songs.size();
        // Button states and the list highlight change only when the file under the page differs
        // from the selected row. An index at or past the file count falls back to the last file.
        if (fileListAdapter != null && songIndex != fileListAdapter.getSelectedPosition()
                && songIndex >= 0) {
            if (songIndex < numSongs) {
                updateButtonStates(editorManager.song.songs.get(songIndex));
                fileListAdapter.setSelectedPosition(songIndex, true);
            } else if (numSongs > 0) {
                ArrayList<PdfHandle> songs = editorManager.song.songs;
                updateButtonStates(songs.get(numSongs - 1));
                fileListAdapter.setSelectedPosition(numSongs - 1, true);
            }
        }
        // Prev and next are shown only when the page view has a page in that direction. Crop is
        // shown only for a loaded file, and text settings and edit only for text or ChordPro
        // files.
        goPrevButton.setVisibility(pageViewer.getPageView().hasPreviousPage() ? View.VISIBLE : View.GONE);
        goNextButton.setVisibility(pageViewer.getPageView().hasNextPage() ? View.VISIBLE : View.GONE);
        PdfHandle currentSong = (songIndex >= 0 && songIndex < numSongs) ? editorManager.song.songs.get(songIndex) : null;
        cropButton.setVisibility(currentSong != null && currentSong.isLoaded() ? View.VISIBLE : View.GONE);
        textSettingsButton.setVisibility(currentSong != null && (currentSong.isChordProFile() || currentSong.isTextFile()) ? View.VISIBLE : View.GONE);
        editTextButton.setVisibility(textSettingsButton.getVisibility());
    }

    // Rebuilds the file list, optionally keeping the current scroll position
    protected void rebuildFileList(boolean keepScrollPosition) {
        // Locked-source entries are labelled with a plural blank-page description filled with
        // their page count; other entries show the file name.
        int numFiles = editorManager.song.songs.size();
        String[] fileNames = new String[numFiles];
        for (int i = 0; i < numFiles; i++) {
            PdfHandle pdf = editorManager.song.songs.get(i);
            if (pdf.isLockedSource()) {
                fileNames[i] = editorManager.activity.getResources().getQuantityString(
                        StringResources.blank_page_desc, pdf.getPageCount(), pdf.getPageCount());
            } else {
                fileNames[i] = pdf.getFileName();
            }
        }
        // A new adapter is built on every call, and its selection is set to the file under the
        // current page before it is attached.
        fileListAdapter = new StringListAdapter(editorManager.activity, fileNames);
        int currentPage = pageViewer.getCurrentPage();
        int songIndex = editorManager.song.getPageIndex(currentPage);
        if (songIndex >= 0)
            fileListAdapter.setSelectedPosition(songIndex, false);
        // The first visible row is read before setAdapter replaces the list contents. It is
        // restored only while it is still within the new count, which matters after rows are
        // removed.
        int scrollIndex = keepScrollPosition ? filesList.getFirstVisiblePosition() : -1;
        filesList.setAdapter(fileListAdapter);
        if (keepScrollPosition && scrollIndex >= 0 && scrollIndex < fileListAdapter.getCount()) {
            filesList.setSelectionFromTop(scrollIndex, 0);
        }
    }

    /**
     * Layout resource inflated for this tab.
     */
    @Override
    public int getLayoutId() {
        return LayoutIds.song_editor_files_fragment;
    }

    /**
     * Every picker path except the camera first calls hasTextPage, which stops the action and
     * shows a message when the song already holds a text or ChordPro file. The full rotate buttons
     * pass scope 1 and the "one" variants pass scope 0 to rotatePages. Crop and rotate actions set
     * modified as soon as they are started.
     */
    @Override
    @SuppressLint("InlinedApi")
    public void onClick(View v) {
        if (v == folderButton) {
            // Pick a file from local storage
            if (hasTextPage())
                return;
            // Local storage chooser: files only, the same extension filter as the cloud picker,
            // request code 201.
            FileUtils.startChooserForResult(editorManager.activity, 201,
                    null, null, FileChooserModes.SelectionMode.FilesOnly, true,
                    "(?si).*\\.(pdf|PDF|jpg|JPG|jpeg|JPEG|png|PNG|bmp|BMP|gif|GIF|fh|FH|txt|TXT|webp|cho|CHO|crd|CRD|pro|PRO|chordpro|CHORDPRO|chopro|CHOPRO)$",
                    true, 0, false, false);
        } else if (v == chooserButton) {
            if (hasTextPage()) {
                return;
            }
            // System content picker for any MIME type, wrapped in a chooser titled with the
            // select-file string. Its result arrives under request code 200.
            Intent intent;
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent = Intent.createChooser(intent, editorManager.activity.getString(StringResourceIds.select_file));

            editorManager.activity.startActivityForResult(intent, 200);
        } else if (v == cameraButton) {
            // Launch the camera activity
            editorManager.activity.openCamera(editorManager.song.title);
        } else if (v == cloudButton) {
            if (hasTextPage()) {
                return;
            }
            showCloudPicker();
        } else if (v == addBlankButton) {
            if (hasTextPage()) {
                return;
            }
            // Asks for a blank-page count, starting at 1 and limited to 1 through 99999.
            // BlankPageAddListener receives the value.
            InputNumberDialog dlg = new InputNumberDialog(editorManager.activity, editorManager.activity.getString(StringResourceIds.select_blank_count),
                    1, 1, 99999, new BlankPageAddListener(this), addBlankButton,
                    LayoutIds.input_number_dialog_no_slider);
            dlg.show();
        } else if (v == goPrevButton) {
            // The label and slider are updated only when the viewer reports that it could move.
            if (pageViewer.canScrollBackward()) {
                updateCurrentPage(true);
            }
        } else if (v == goNextButton) {
            if (pageViewer.canScrollForward()) {
                updateCurrentPage(true);
            }
        } else if (v == cropButton) {
            // Native render memory is released before the crop screen opens. The crop intent
            // carries only the current page; the setlist and song are handed over through
            // appContext fields. The request code is 203.
            pageViewer.releaseNativeMemory();
            Intent cropIntent = new Intent(editorManager.activity, CropActivity.class);
            appContext.cropSetlist = pageViewer.getSetlist();
            appContext.cropSong = editorManager.song;
            cropIntent.putExtra("com.quabevel.mobilesheetspro.CropPage", pageViewer.getCurrentPage());
            editorManager.activity.startActivityForResult(cropIntent, 203);
        } else if (v == textSettingsButton) {
            showPageDialog();
        } else if (v == editTextButton) {
            openTextEditor();
        } else if (v == autoCropButton) {
            autoCrop();
            editorManager.modified = true;
        } else if (v == resetCropButton) {
            resetCrops();
            editorManager.modified = true;
        } else if (v == rotateLeftButton) {
            rotatePages(-90, 1);
            editorManager.modified = true;
        } else if (v == rotateRightButton) {
            rotatePages(90, 1);
            editorManager.modified = true;
        } else if (v == rotateLeftOneButton) {
            rotatePages(-90, 0);
            editorManager.modified = true;
        } else if (v == rotateRightOneButton) {
            rotatePages(90, 0);
            editorManager.modified = true;
        }
    }

    /**
     * A long press on either full rotate button asks for confirmation and then rotates with scope
     * 2. Returning true consumes the press, so no click follows. Any other view returns false.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v == rotateLeftButton) {
            AppUtils.showOkCancelDialog(editorManager.activity, editorManager.activity.getString(StringResourceIds.apply_rotation_all),
                    (d,w) -> {
                rotatePages(-90, 2);
                editorManager.modified = true;
            }, null);
            return true;
        } else if (v == rotateRightButton) {
            AppUtils.showOkCancelDialog(editorManager.activity, editorManager.activity.getString(StringResourceIds.apply_rotation_all),
                    (d,w) -> {
                rotatePages(90, 2);
                editorManager.modified = true;
            }, null);
            return true;
        }
        return false;
    }

    /**
     * Only user drags are handled. The label updates at once, but the page jump is debounced: each
     * change cancels any pending pageSeekRunnable and posts it again 250 ms later. Dragging across
     * many pages therefore causes one jump after the thumb rests.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(!fromUser)
            return;
        if(seekBar == pageSlider)
        {
            String pageValue = (progress + 1) + " / "
                    + pageViewer.getPageCount();
            pageValueLabel.setText(pageValue);

            handler.removeCallbacks(pageSeekRunnable);
            handler.postDelayed(pageSeekRunnable, 250);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Ending the drag cancels the pending post and runs the jump directly, so releasing the thumb
     * never waits for the delay.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(seekBar == pageSlider)
        {
            handler.removeCallbacks(pageSeekRunnable);
            pageSeekRunnable.run();
        }
    }

    // This handles clicks on the page order edit box and the page value label
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts only on ACTION_UP. It returns false except when the page-order box is touched with
        // no file under the page, so the views keep their normal touch handling after a dialog
        // opens.
        if(event.getAction() == MotionEvent.ACTION_UP)
        {
            if(v == pageOrderEditText)
            {
                // With no file under the current page no dialog opens, and returning true consumes
                // the touch.
                final PdfHandle pdf = editorManager.song.getSongAt(pageViewer.getCurrentPage());
                if(pdf == null)
                    return true;

                // Launch the dialog box
                PageOrderDialog dialog = new PageOrderDialog(editorManager.activity,
                        pageOrderEditText.getText().toString(), editorManager.song, pdf, editorManager.fileAdder,
                        (newPageOrder) -> {

                            // The user pressed ok.  Update the viewer.
                            editorManager.modified = true;
                            // Everything needed for the restore steps is captured before the file
                            // is rebuilt: the old page count, the file's position and first page,
                            // its page settings, and the highlights that touch its old page range.
                            // removeSong followed by insertSong at the same index rebuilds the
                            // song around the order set by setPdfPath.
                            int numPrevPages = pdf.getPageCount();

                            int songIndex = editorManager.song.indexOfSong(pdf);
                            int songPageIndex = editorManager.song.getSongStartPage(pdf);

                            ArrayList<PageSettings> copyPages = new ArrayList<>();
                            for (int i = songPageIndex; i < songPageIndex + numPrevPages; ++i) {
                                copyPages.add(editorManager.song.pages.get(i));
                            }

                            // A highlight is kept for remapping when either its mode value or its
                            // index value lies in the file's old range. For a file starting at
                            // page 10 with 4 pages, values 10 through 13 match.
                            ArrayList<PageTransform> filteredHl = new ArrayList<>();
                            for (PageTransform t : editorManager.song.highlights) {
                                if ((t.mode >= songPageIndex && t.mode < songPageIndex + numPrevPages) ||
                                        (t.index >= songPageIndex && t.index < songPageIndex + numPrevPages)) {
                                    filteredHl.add(t);
                                }
                            }

                            // Copied before setPdfPath, so the old slots can still be compared
                            // with the new page cache in restoreEdits and copyPageInfo.
                            PageOrder oldPageOrder = new PageOrder(pdf.getPageCache());
                            editorManager.song.removeSong(songIndex);
                            pdf.setPdfPath(newPageOrder);
                            editorManager.song.insertSong(pdf, songIndex, false);
                            pageOrderEditText.setText(newPageOrder);
                            int numNewPages = pdf.getPageCount();
                            // Restore order: highlights first, then page settings matched by slot,
                            // then settings for pages past the old count, and last the saved
                            // settings from originalSong or backupSong.
                            restoreEdits(oldPageOrder, filteredHl, pdf);
                            copyPageInfo(oldPageOrder, copyPages, pdf);

                            // Only when the file grew do the new trailing pages take settings from
                            // old pages with the same slot.
                            if (numNewPages > oldPageOrder.size()) {
                                copyExtraPageInfo(oldPageOrder, copyPages, pdf);
                            }

                            // originalSong is used in preference to backupSong. When neither is
                            // set, this step is skipped.
                            if (editorManager.originalSong != null)
                                copySongPageInfo(pdf, editorManager.originalSong);
                            else if (editorManager.backupSong != null)
                                copySongPageInfo(pdf, editorManager.backupSong);

                            // Rebuild the pages if the number of pages changed
                            if (numPrevPages != numNewPages) {
                                // A changed page count needs the song's page list rebuilt and the
                                // current page clamped to the new count, then a full refresh that
                                // also resets the slider maximum. An unchanged count only needs a
                                // redraw.
                                editorManager.song.rebuildPages();
                                pageViewer.clampPageToCount();

                                refreshAfterChange();
                                pageCountText.setText(String.valueOf(numNewPages));
                            } else {
                                pageViewer.refreshView(false);
                            }
                        });
                dialog.show();
            }
            else if(v == pageValueLabel)
            {
                // The dialog starts at the 1-based current page and is limited to 1 through the
                // page count. The answer arrives in onValueChanged.
                InputNumberDialog dlg = new InputNumberDialog(editorManager.activity, editorManager.activity.getString(StringResourceIds.enter_page_val),
                        (pageViewer.getCurrentPage() + 1), 1, pageViewer.getPageCount(),
                        this, pageValueLabel);
                dlg.show();
            }
        }

        return false;
    }

    /**
     * Registers this fragment with the editor manager, binds every view, wires listeners, creates
     * and attaches the viewer, then loads the song. Rotation starts disabled until the viewer's
     * load hook enables it for a rotatable first file. The seekbar listener is attached after
     * loadPageViewer, and the split layout is chosen last from the current orientation.
     */
    @Override
    public void onEditorReady() {
        editorManager.setFilesFragment(this);

        // Get references to views
        folderButton = (ImageButton)rootView.findViewById(ViewIds.btnFolder);
        chooserButton = (ImageButton)rootView.findViewById(ViewIds.btnChooser);
        cameraButton = (ImageButton)rootView.findViewById(ViewIds.btnCamera);
        cloudButton = (ImageButton)rootView.findViewById(ViewIds.btnCloud);
        addBlankButton = (ImageButton)rootView.findViewById(ViewIds.btnAddBlank);
        pageOrderEditText = (EditText)rootView.findViewById(ViewIds.pageOrderEdit);
        pageCountText = (TextView)rootView.findViewById(ViewIds.pageCountValue);
        filesList = (DragSortListView)rootView.findViewById(ViewIds.filesList);
        pageSlider = (SeekBar)rootView.findViewById(ViewIds.pageSlider);
        pageValueLabel = (TextView)rootView.findViewById(ViewIds.pageValueLabel);
        rotateLeftButton = (ImageButton)rootView.findViewById(ViewIds.btnRotateLeft);
        rotateRightButton = (ImageButton)rootView.findViewById(ViewIds.btnRotateRight);
        rotateLeftOneButton = (ImageButton)rootView.findViewById(ViewIds.btnRotateLeftOne);
        rotateRightOneButton = (ImageButton)rootView.findViewById(ViewIds.btnRotateRightOne);
        autoCropButton = (Button)rootView.findViewById(ViewIds.autoCropButton);
        resetCropButton = (Button)rootView.findViewById(ViewIds.resetCropButton);
        goPrevButton = (TintableImageButton)rootView.findViewById(ViewIds.btnGoPrev);
        goNextButton = (TintableImageButton)rootView.findViewById(ViewIds.btnGoNext);
        cropButton = (TintableImageButton)rootView.findViewById(ViewIds.btnCrop);
        textSettingsButton = (TintableImageButton)rootView.findViewById(ViewIds.btnTextSettings);
        editTextButton = (TintableImageButton)rootView.findViewById(ViewIds.btnEditText);

        folderButton.setOnClickListener(this);
        chooserButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        cloudButton.setOnClickListener(this);
        addBlankButton.setOnClickListener(this);
        goPrevButton.setOnClickListener(this);
        goNextButton.setOnClickListener(this);
        cropButton.setOnClickListener(this);
        textSettingsButton.setOnClickListener(this);
        editTextButton.setOnClickListener(this);
        autoCropButton.setOnClickListener(this);
        resetCropButton.setOnClickListener(this);
        rotateLeftButton.setOnClickListener(this);
        rotateRightButton.setOnClickListener(this);
        rotateLeftOneButton.setOnClickListener(this);
        rotateRightOneButton.setOnClickListener(this);
        rotateLeftButton.setOnLongClickListener(this);
        rotateRightButton.setOnLongClickListener(this);

        // Initial state for rotation buttons
        rotateLeftButton.setEnabled(false);
        rotateRightButton.setEnabled(false);
        rotateLeftOneButton.setEnabled(false);
        rotateRightOneButton.setEnabled(false);

        // The viewer is attached to the activity window's decor view, not to this fragment's
        // rootView.
        pageViewer = new SongEditorPagesController(appContext, editorManager.activity);
        pageViewer.attach(editorManager.activity.getWindow().getDecorView(), true);

        if(ScoreSettings.bkColor == 1)
            cropButton.setColorFilterById(ColorResources.button_color_black);

        // Jump to the first page of a file when it is tapped
        filesList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            // Tapping a row jumps to that file's first page. The label and slider update only if
            // the jump happened.
            if(pageViewer.goToPage(editorManager.song.getSongStartPage(editorManager.song.songs.get(position)), true))
                updateCurrentPage(true);
        });

        // Set long click handler for file list
        filesList.setOnItemLongClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            // A locked-source row opens a dialog to change its blank-page count, starting from its
            // current count, and BlankPageEditListener gets the file and row. Any other row shows
            // its newFilePaths entry in a dialog with OK and a copy-to-clipboard button. Returning
            // true consumes every long press.
            PdfHandle pdf = editorManager.song.songs.get(position);
            if(pdf.isLockedSource()) {
                InputNumberDialog dlg = new InputNumberDialog(editorManager.activity, editorManager.activity.getString(StringResourceIds.select_blank_count),
                        pdf.getPageCount(), 1, 99999, new BlankPageEditListener(
                        SongEditorFilesFragment.this, pdf, position), addBlankButton,
                        LayoutIds.input_number_dialog_no_slider);
                dlg.show();
            } else {
                String title = editorManager.newFilePaths.get(position);
                AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder((Context) editorManager.activity);
                try {
                    builder.setTitle(title);
                    builder.setPositiveButton(editorManager.activity.getString(StringResourceIds.okText), null);
                    builder.setNegativeButton(editorManager.activity.getString(StringResourceIds.copy_to_clip), (dialog, which) -> {
                        ClipboardManager clipboard = (ClipboardManager)editorManager.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            ClipData clip = ClipData.newPlainText("Path", title);
                            clipboard.setPrimaryClip(clip);
                        }
                    });
                } catch (Exception ex) {
                    // If building the dialog throws, the stack trace is printed and the press is
                    // still consumed without showing a dialog.
                    ex.printStackTrace();
                    return true;
                }
                builder.show();
            }

            return true;
        });

        filesList.setRemoveListener(this);
        filesList.setDropListener(this);

        // With no key listener the box cannot be typed into; touches reach onTouch, which opens
        // PageOrderDialog instead.
        pageOrderEditText.setKeyListener(null);
        pageOrderEditText.setOnTouchListener(this);
        // The label is made clickable so its touches arrive at onTouch.
        pageValueLabel.setClickable(true);
        pageValueLabel.setOnTouchListener(this);
        loadPageViewer();
        pageSlider.setOnSeekBarChangeListener(this);

        // Initial visibility for the file under the starting page follows the same rule as
        // updateButtonVisibility. With no file, edit-text stays visible so an empty song can still
        // get a new text file through openTextEditor.
        PdfHandle pdf = editorManager.song.getSongAt(pageViewer.getCurrentPage());
        if (pdf != null) {
            cropButton.setVisibility(pdf.isLoaded() ? View.VISIBLE : View.GONE);
            textSettingsButton.setVisibility(pdf.isChordProFile() || pdf.isTextFile() ? View.VISIBLE : View.GONE);
            editTextButton.setVisibility(textSettingsButton.getVisibility());
            if (pdf.isChordProFile() || pdf.isTextFile())
                pageOrderEditText.setEnabled(false);
        } else {
            cropButton.setVisibility(View.GONE);
            textSettingsButton.setVisibility(View.GONE);
            editTextButton.setVisibility(View.VISIBLE);
        }
        // The list and the preview stand side by side in landscape (this also refreshes the viewer).
        setSplitLayout(editorManager.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        goPrevButton.setTint(ColorResources.button_color_active, ColorResources.material_dteal_200);
        goNextButton.setTint(ColorResources.button_color_active, ColorResources.material_dteal_200);
        goPrevButton.applyTint();
        goNextButton.applyTint();
    }

    protected void autoCrop() {
        if (cropper == null) {
            cropper = new SongPageRenderer(editorManager.activity);
        }
        PdfHandle pdf = editorManager.song.getSongAt(pageViewer.getCurrentPage());
        if (pdf == null)
            return;
        cropCancelled = false;
        final ProgressDialog progressDialog = ProgressDialog.show(getHostActivity(), editorManager.activity.getString(StringResourceIds.cropping_title),
                editorManager.activity.getString(StringResourceIds.cropping_msg), true, true,
                dialog -> cropCancelled = true);
        progressDialog.setCanceledOnTouchOutside(false);

        Thread t = new Thread(() -> {
            // Padding is 8 dp converted to pixels and rounded: a density of 2.0 gives 16.5, which
            // is truncated to 16.
            float density = editorManager.activity.getResources().getDisplayMetrics().density;
            int padding = (int) ((8.0f * density) + 0.5f);
            PointF scaleDiff = new PointF();
            switch (editorManager.activity.applyCropMode) {
                case 0:
                    if (pdf.isLoaded()) {
                        int currentPage = pageViewer.getCurrentPage();
                        // renderPage is passed scaleDiff. Each edge of the bounds found in the
                        // bitmap is then divided by scaleDiff.x, so a left edge of 120 with
                        // scaleDiff.x of 2 becomes 60.
                        Bitmap bm = cropper.renderPage(editorManager.song, pdf, currentPage, scaleDiff);
                        PageSettings pageSettings = editorManager.song.getPage(currentPage);
                        pageSettings.crop = BitmapHelper.extractBounds(bm, padding);
                        Rect r = pageSettings.crop;
                        r.left = (int) (r.left / scaleDiff.x);
                        r.top = (int) (r.top / scaleDiff.x);
                        r.right = (int) (r.right / scaleDiff.x);
                        r.bottom = (int) (r.bottom / scaleDiff.x);

                        // Each bitmap is recycled as soon as its bounds are read, before the next
                        // page renders.
                        if (bm != null) {
                            bm.recycle();
                        }
                    }
                    break;
                case 1: {
                    int numPages = pdf.getPageCount();
                    int startPage = editorManager.song.getSongStartPage(pdf);
                    for (int index = 0; index < numPages; ++index) {
                        if (pdf.isLoaded()) {
                            Bitmap bm = cropper.renderPage(editorManager.song, pdf, startPage + index, scaleDiff);
                            PageSettings pageSettings = editorManager.song.getPage(startPage + index);
                            if (pageSettings != null) {
                                pageSettings.crop = BitmapHelper.extractBounds(bm, padding);

                                Rect r = pageSettings.crop;
                                r.left = (int) (r.left / scaleDiff.x);
                                r.top = (int) (r.top / scaleDiff.x);
                                r.right = (int) (r.right / scaleDiff.x);
                                r.bottom = (int) (r.bottom / scaleDiff.x);
                            }
                            if (bm != null) {
                                bm.recycle();
                            }
                            // Cancellation is checked only after a page finishes, so the page in
                            // progress always completes.
                            if (cropCancelled) {
                                break;
                            }
                        }
                    }

                    break;
                }
                case 2: {
                    // With many files, close the renderer's documents after each file
                    boolean partialClose = editorManager.song.songs.size() > 6;
                    for (PdfHandle song : editorManager.song.songs) {
                        if (song.isLoaded()) {
                            int numPages = song.getPageCount();
                            int startPage = editorManager.song.getSongStartPage(song);
                            for (int index = 0; index < numPages; ++index) {
                                Bitmap bm = cropper.renderPage(editorManager.song, song, startPage + index, scaleDiff);
                                PageSettings pageSettings = editorManager.song.getPage(startPage + index);
                                if (pageSettings != null) {
                                    pageSettings.crop = BitmapHelper.extractBounds(bm, padding);

                                    Rect r = pageSettings.crop;
                                    r.left = (int) (r.left / scaleDiff.x);
                                    r.top = (int) (r.top / scaleDiff.x);
                                    r.right = (int) (r.right / scaleDiff.x);
                                    r.bottom = (int) (r.bottom / scaleDiff.x);
                                }
                                if (bm != null) {
                                    bm.recycle();
                                }
                                if (cropCancelled) {
                                    break;
                                }
                            }

                            if (partialClose) {
                                cropper.closeAll();
                            }
                        }
                        // The inner break leaves only the page loop, so cancellation is checked
                        // again here to leave the file loop.
                        if (cropCancelled) {
                            break;
                        }
                    }
                    break;
                }
            }

            // Dismissal and the redraw run on the UI thread, with a null check on pageViewer.
            editorManager.activity.runOnUiThread(() -> {
                AppUtils.dismissSafely(progressDialog);
                if (pageViewer != null) {
                    pageViewer.refreshView(false);
                }
            });
        });
        t.start();
    }

    /**
     * Removal callback from DragSortListView. The file is dropped from the song and from both path
     * lists; each list is changed only if it is long enough. Any renderer cache for the file is
     * cleared. onFileAdded then rebuilds the list and viewer and sets modified.
     */
    @Override
    public void remove(int which) {
        PdfHandle pdf = editorManager.song.songs.get(which);
        editorManager.song.removeSong(which);
        if(which < editorManager.filePaths.size())
            editorManager.filePaths.remove(which);
        if(which < editorManager.newFilePaths.size())
            editorManager.newFilePaths.remove(which);

        if (cropper != null) {
            cropper.removeCached(pdf);
        }
        onFileAdded(pdf);
    }

    /**
     * Returns true as soon as any attached file is text or ChordPro, and shows the cannot-combine
     * message itself, so callers only need to return. An empty song gives false.
     */
    boolean hasTextPage() {
        for (PdfHandle pdf : editorManager.song.songs) {
            if (pdf.isChordProFile() || pdf.isTextFile()) {
                AppUtils.showMessageDialog(editorManager.activity, editorManager.activity.getString(StringResourceIds.cant_combine_text));
                return true;
            }
        }
        return false;
    }

    // called when the song is empty
    protected void clearPageViews() {
        // Puts the page controls in the empty-song state: count "0", blank label and order box,
        // slider disabled with maximum 0, rotation disabled, and edit-text as the only visible
        // page button.
        pageCountText.setText("0");
        pageValueLabel.setText("");
        pageOrderEditText.setText("");
        pageSlider.setEnabled(false);
        rotateLeftButton.setEnabled(false);
        rotateRightButton.setEnabled(false);
        rotateLeftOneButton.setEnabled(false);
        rotateRightOneButton.setEnabled(false);
        goPrevButton.setVisibility(View.GONE);
        goNextButton.setVisibility(View.GONE);
        cropButton.setVisibility(View.GONE);
        textSettingsButton.setVisibility(View.GONE);
        editTextButton.setVisibility(View.VISIBLE);
        pageSlider.setMax(0);
    }

    /**
     * Lets callers outside the fragment hide the camera picker.
     */
    public void hideCameraButton() {
        cameraButton.setVisibility(View.GONE);
    }

    // Loads the song into the page viewer
    protected void loadPageViewer() {
        // If this is an existing song whose details are not loaded yet, load them first
        if(editorManager.song.index >= 0 && !editorManager.song.locked)
            appContext.database.loadSongData(editorManager.song);

        // Rebuilt without keeping the scroll position, since the whole song is reloaded.
        rebuildFileList(false);
        // The hook is set before insertSong so it is ready when the viewer finishes loading. It
        // configures the controls from the first file: page order for a PDF, page count for
        // non-text files, slider maximum totalPages - 1, label "1 / totalPages", and rotation
        // enabled unless the file is text, ChordPro or a locked source. With no files it calls
        // clearPageViews.
        pageViewer.setOnSongLoadedHook(() -> {
            goPrevButton.setVisibility(View.GONE);
            goNextButton.setVisibility(pageViewer.getPageView().hasNextPage() ? View.VISIBLE : View.GONE);

            // Update the page order, page count and slider for the first file
            if(editorManager.song.songs.size() > 0) {
                PdfHandle pdf = editorManager.song.songs.get(0);
                if (pdf.isPdf())
                    pageOrderEditText.setText(pdf.getPageCache().toString());
                if (!pdf.isChordProFile() && !pdf.isTextFile())
                    pageCountText.setText(String.valueOf(pdf.getPageCount()));
                pageSlider.setMax(editorManager.song.totalPages - 1);
                String pageValue = "1 / " + editorManager.song.totalPages;
                pageValueLabel.setText(pageValue);

                // Enable the rotation button
                boolean disableRotation = pdf.isChordProFile() || pdf.isTextFile() || pdf.isLockedSource();
                rotateLeftButton.setEnabled(!disableRotation);
                rotateRightButton.setEnabled(!disableRotation);
                rotateLeftOneButton.setEnabled(!disableRotation);
                rotateRightOneButton.setEnabled(!disableRotation);
            } else {
                clearPageViews();
            }
        });
        pageViewer.insertSong(editorManager.song, 0);
    }

    // Rebuilds viewer after a significant change
    protected void refreshAfterChange()
    {
        // refreshView(true) follows structural changes. With files present, the slider maximum
        // becomes the page count minus one, never below 0, and the controls follow the current
        // page; with none, clearPageViews resets them.
        pageViewer.refreshView(true);
        if(editorManager.song.songs.size() > 0)
        {
            int pageCount = pageViewer.getPageCount();
            pageSlider.setMax(Math.max(pageCount - 1, 0));
            updateCurrentPage(true);
        }
        else
            clearPageViews();
    }

    /**
     * Uses the same visibility rule as onEditorReady's setup: crop for a loaded file, text
     * settings and edit for text or ChordPro files, and only edit when no file is under the page.
     */
    public void updateButtonVisibility() {
        PdfHandle pdf = editorManager.song.getSongAt(pageViewer.getCurrentPage());
        if (pdf != null) {
            cropButton.setVisibility(pdf.isLoaded() ? View.VISIBLE : View.GONE);
            textSettingsButton.setVisibility(pdf.isChordProFile() || pdf.isTextFile() ? View.VISIBLE : View.GONE);
            editTextButton.setVisibility(textSettingsButton.getVisibility());
        } else {
            cropButton.setVisibility(View.GONE);
            textSettingsButton.setVisibility(View.GONE);
            editTextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Crops every page of one file, whatever applyCropMode is; onFileAppended calls it for a new
     * file when the activity's autoCrop flag is set. Unlike autoCrop, it checks the page entry
     * before rendering. It stops between pages on cancel. Exceptions while starting the dialog or
     * thread, or during the UI-thread finish, are caught and ignored.
     */
    protected void autoCropPage(final PdfHandle pdf) {
        if(!pdf.isLoaded())
            return;
        try {
            cropCancelled = false;
            final ProgressDialog progressDialog = ProgressDialog.show(getHostActivity(), editorManager.activity.getString(StringResourceIds.cropping_title),
                    editorManager.activity.getString(StringResourceIds.cropping_msg), true, true,
                    dialog -> cropCancelled = true);
            progressDialog.setCanceledOnTouchOutside(false);
            Thread t = new Thread(() -> {
                if (cropper == null) {
                    cropper = new SongPageRenderer(editorManager.activity);
                }

                float density = editorManager.activity.getResources().getDisplayMetrics().density;
                // Same 8 dp padding and scaleDiff.x division as autoCrop.
                int padding = (int) ((8.0f * density) + 0.5f);
                int numPages = pdf.getPageCount();
                int startPage = editorManager.song.getSongStartPage(pdf);
                PointF scaleDiff = new PointF();
                for (int index = 0; index < numPages; ++index) {
                    if (pdf.isLoaded()) {
                        PageSettings pageSettings = editorManager.song.getPage(startPage + index);
                        if (pageSettings != null) {
                            Bitmap bm = cropper.renderPage(editorManager.song, pdf, startPage + index, scaleDiff);
                            pageSettings.crop = BitmapHelper.extractBounds(bm, padding);
                            Rect r = pageSettings.crop;
                            r.left = (int) (r.left / scaleDiff.x);
                            r.top = (int) (r.top / scaleDiff.x);
                            r.right = (int) (r.right / scaleDiff.x);
                            r.bottom = (int) (r.bottom / scaleDiff.x);
                            if (bm != null) {
                                bm.recycle();
                            }
                        }
                        if (cropCancelled) {
                            break;
                        }
                    }
                }

                editorManager.activity.runOnUiThread(() -> {
                    try {
                        AppUtils.dismissSafely(progressDialog);
                        pageViewer.refreshView(false);
                    } catch (Exception ex) {
                        // Do nothing if a crash occurs
                    }
                });
            });
            t.start();
        } catch (Exception ex) {
            // Do nothing if a crash occurs
        }
    }

    // Re-adds the filtered highlights of a file, remapping their pages to the new page order
    protected void restoreEdits(PageOrder pageOrder, ArrayList<PageTransform> filteredEdits, PdfHandle pdf) {
        // Each mark holds two page positions, read through getMode and getIndex. A position is
        // kept when the old order's slot there still equals the file's getPageRotation at that
        // position. Otherwise the old slot and sub-index are looked up in the new page cache; if
        // either position is not found, the mark is dropped. Example: old slot 5 with sub-index 0
        // at position 2, found at 4 in the new cache, moves that end to 4. Remapped marks are
        // changed in place and added back.
        for(PageTransform mark : filteredEdits) {
            // Don't bother doing anything if the list already contains the mark
            if(editorManager.song.highlights.contains(mark))
                continue;

            // If the page at an index changed, look up where the old page went
            int startIndex = mark.getMode();
            int eidxstart = mark.getIndex();

            int newRotation = pageOrder.getSlot(startIndex);
            if(newRotation != pdf.getPageRotation(startIndex))
            {
                int newSubIndex = pageOrder.getSubIndex(startIndex);
                int lookedUp = pdf.getPageCache().lookup(newRotation, newSubIndex);
                if(lookedUp >= 0)
                    startIndex = lookedUp;
                else
                    continue;
            }

            newRotation = pageOrder.getSlot(eidxstart);
            if(newRotation != pdf.getPageRotation(eidxstart))
            {
                int newSubIndex = pageOrder.getSubIndex(eidxstart);
                int lookedUp = pdf.getPageCache().lookup(newRotation, newSubIndex);
                if(lookedUp >= 0)
                    eidxstart = lookedUp;
                else
                    continue;
            }

            mark.setMode(startIndex);
            mark.setIndex(eidxstart);
            editorManager.song.highlights.add(mark);
        }
    }

    // Called after a file is appended to the file list
    public void onFileAppended(PdfHandle pdf) {
        // The list keeps its scroll position, and the viewer and slider are rebuilt. Button states
        // follow the new file only when it is the song's sole file. An empty title is filled from
        // the file's display name and pushed into the details tab's title box if that fragment
        // exists.
        rebuildFileList(true);
        refreshAfterChange();

        // Figure out if we can enable the rotation button
        if(editorManager.song.songs.size() == 1)
            updateButtonStates(pdf);

        // Update song title to match the filename
        if(editorManager.song.title.length() == 0) {
            editorManager.song.title = AppUtils.formatDisplayName(pdf.getFileName(), false);

            if(editorManager.editorFragment != null) {
                editorManager.editorFragment.titleEdit.setText(editorManager.song.title);
            }
        }

        // Re-enabled because clearPageViews disables the slider while the song is empty.
        pageSlider.setEnabled(true);
        if(editorManager.activity.autoCrop)
            autoCropPage(pdf);
        editorManager.modified = true;

        // If there are multiple files attached to this song, jump directly to the
        // last file
        if(editorManager.song.songs.size() > 1) {
            // With more than one file, the viewer jumps to the last file's first page; the label
            // and slider update only if the jump happened.
            if(pageViewer.goToPage(editorManager.song.getSongStartPage(
                    editorManager.song.songs.get(editorManager.song.songs.size() - 1)), true))
                updateCurrentPage(true);
        }
    }

    // Rotates the pages of a song by the given angle
    // index selects the scope of the rotation; 2 applies it to all files
    protected void rotatePages(int rotation, int index) {
        // Every call here passes an angle of -90 or 90 and a scope of 0, 1 or 2 from the calling
        // button; scope 2 comes only after the long-press confirmation. The progress dialog cannot
        // be cancelled, and PageRotateTask receives it along with the angle and scope.
        final ProgressDialog pdialog = ProgressDialog.show(editorManager.activity,
                editorManager.activity.getString(StringResourceIds.rotatingTitle),
                editorManager.activity.getString(StringResourceIds.rotatingMsg), true, false);
        new PageRotateTask(this, rotation, index, pdialog).execute();
        pdialog.show();
    }

    /**
     * A name whose file type is neither 2 nor 3 has its extension replaced by ".cho". The path is
     * the storage directory and a slash, then, when subfolders are enabled, the sanitized song
     * title (or the file's display name for an untitled song) and a slash, then the name. If the
     * file exists, a RenameDialog lets FilePickedListener take the chosen file; otherwise the file
     * is created at once.
     */
    protected void createNewFile(String fileName) {
        int type = Entry.getFileType(fileName);
        if(type != 2 && type != 3) {
            String baseName = FileUtils.getBaseName(fileName, false);
            fileName = baseName + ".cho";
        }
        // The capacity is only a size hint; the subfolder part can grow the builder beyond it.
        StringBuilder fileBuilder = new StringBuilder(StorageSettings.storageDir.length() + fileName.length());
        fileBuilder.append(StorageSettings.storageDir);
        fileBuilder.append("/");
        if(StorageSettings.createSubdirs) {
            String folderName = editorManager.song.title;
            if(folderName.length() == 0) {
                folderName = AppUtils.formatDisplayName(fileName, true);
            }
            fileBuilder.append(FileUtils.sanitizeFileName(folderName)).append('/');
        }
        fileBuilder.append(fileName);
        String newPath = fileBuilder.toString();

        File newFile = new File(newPath);
        if(newFile.exists()) {
            RenameDialog dlg = new RenameDialog(editorManager.activity, getString(StringResourceIds.rename_title),
                    newFile, new FilePickedListener(this));
            dlg.show();
        } else
            createFileAt(newPath);
    }

    /**
     * Gives each page of the reordered file the crop, list entry and rotation of an old page with
     * the same slot. The n-th new page with a given getPageRotation value takes the n-th old page
     * whose slot equals it. Example: old slots [3, 5, 3] and new values [3, 3, 5] copy old 0 to
     * new 0, old 2 to new 1 and old 1 to new 2. A third new page with value 3 finds no match and
     * keeps its settings. The crop Rect and the list entry object are shared, not copied.
     */
    protected void copyPageInfo(PageOrder oldPageOrder, ArrayList<PageSettings> pageSettings, PdfHandle pdf) {
        int currentPageCount = pdf.getPageCount();
        int currentSongRootPage = editorManager.song.getSongStartPage(pdf);

        // Create an array which tracks the number of occurrences we encounter
        // of each page rotation
        int maxEntries = 32;
        int numPages = pageSettings.size();
        // Capacity is capped at 32, but SparseIntArray grows beyond it. get returns 0 for an
        // unseen key, so each value's count starts at zero.
        SparseIntArray countArray = new SparseIntArray(Math.min(currentPageCount, maxEntries));

        // Copy the settings of the matching old page to each page if possible
        for(int page = 0; page < currentPageCount; ++page) {
            // Figure out rotation for current page and look up corresponding
            // entry on previous song pages list
            PageSettings current = editorManager.song.pages.get(currentSongRootPage + page);
            int rotation = pdf.getPageRotation(page);
            int occurrence = countArray.get(rotation);
            int matchIndex = -1;
            int encounters = 0;
            for(int i = 0; i < numPages; ++i) {
                if(oldPageOrder.getSlot(i) == rotation) {
                    if(occurrence != encounters)
                        ++encounters;
                    else {
                        matchIndex = i;
                        break;
                    }
                }
            }

            if(matchIndex >= 0) {
                PageSettings previous = pageSettings.get(matchIndex);
                current.crop = previous.crop;
                current.listEntry = previous.listEntry;
                current.rotation = previous.rotation;
            }

            // Increment occurrence count
            ++occurrence;
            countArray.put(rotation, occurrence);
        }
    }

    /**
     * Covers only new pages past the old count, scanning every old page with the same slot. The
     * list entry of the last match wins. The crop is replaced only while the page's crop is null
     * or empty, so it ends as the first matching non-empty crop unless the page already had one.
     * Example: growing from 2 to 4 pages runs this for pages 2 and 3.
     */
    protected void copyExtraPageInfo(PageOrder oldPageOrder, ArrayList<PageSettings> copyPages, PdfHandle pdf) {
        int newNumPages = pdf.getPageCount();
        int oldNumPages = oldPageOrder.size();
        int currentSongRootPage = editorManager.song.getSongStartPage(pdf);
        for(int cropStartIndex = oldNumPages; cropStartIndex < newNumPages; ++cropStartIndex) {
            PageSettings current = editorManager.song.pages.get(currentSongRootPage + cropStartIndex);
            int rotation  = pdf.getPageRotation(cropStartIndex);
            for(int i = 0; i < oldNumPages; ++i) {
                if(oldPageOrder.getSlot(i) == rotation) {
                    PageSettings previous = copyPages.get(i);
                    Rect currentCrop = current.crop;
                    if(currentCrop == null || currentCrop.isEmpty())
                        current.crop = previous.crop;
                    current.listEntry = previous.listEntry;
                }
            }
        }
    }

    /**
     * Finds the file in copySong by path and copies that copy's page settings onto this file's
     * pages. Pages are matched by getPageRotation value in occurrence order, as in copyPageInfo.
     * The difference is that when the copy has fewer pages with that value, the last one is
     * reused: copy values [3, 3] and local values [3, 3, 3] map to 0, 1 and 1. A value absent from
     * the copy leaves the page unchanged.
     */
    protected void copySongPageInfo(PdfHandle pdf, Song copySong) {
        String key = pdf.getPath();

        // Look for matching song
        int copySongIndex = -1;
        int numCopySongs = copySong.songs.size();
        for(int i = 0; i < numCopySongs; ++i) {
            if(copySong.songs.get(i).getPath().equals(key)) {
                copySongIndex = i;
                break;
            }
        }
        // A file not found in copySong is left as it is.
        if(copySongIndex < 0)
            return;

        // Set page list entries
        int numLocalPages = pdf.getPageCount();
        int localSongRootPage = editorManager.song.getSongStartPage(pdf);
        PdfHandle copySongHandle = copySong.songs.get(copySongIndex);
        int numCopyPages = copySongHandle.getPageCount();

        int maxEntries = 32;
        SparseIntArray countArray = new SparseIntArray(Math.min(numLocalPages, maxEntries));
        int copySongRootPage = copySong.getSongStartPage(copySongHandle);
        for(int page = 0; page < numLocalPages; ++page) {
            // Figure out rotation for current page and look up corresponding
            // entry on copy song pages list; fall back to the last match
            PageSettings current = editorManager.song.pages.get(localSongRootPage + page);
            int rotation = pdf.getPageRotation(page);
            int occurrence = countArray.get(rotation);
            int matchIndex = -1;
            int encounters = 0;
            for(int i = 0; i < numCopyPages; ++i) {
                if(copySongHandle.getPageRotation(i) == rotation) {
                    if(occurrence != encounters) {
                        ++encounters;
                        matchIndex = i;
                    } else {
                        matchIndex = i;
                        break;
                    }
                }
            }

            if(matchIndex >= 0) {
                PageSettings snapshot = copySong.pages.get(copySongRootPage + matchIndex);
                // listEntry and annotations are cloned so that later edits do not reach
                // copySong. The entry's order is rewritten to this page's absolute index in the
                // song.
                current.listEntry = (snapshot.listEntry == null) ? null : snapshot.listEntry.clone();
                if(current.listEntry != null)
                    current.listEntry.order = localSongRootPage + page;
                current.annotations = (snapshot.annotations == null) ? null : snapshot.annotations.clone();
                // An existing crop is kept; otherwise a new Rect copied from the snapshot is used,
                // so later crop edits do not reach copySong.
                if(current.crop == null && snapshot.crop != null)
                    current.crop = new Rect(snapshot.crop);
                // Zoom, offsets, line index and count, and page offset always overwrite the local
                // values when a match exists.
                current.zoomX = snapshot.zoomX;
                current.offsetX = snapshot.offsetX;
                current.offsetY = snapshot.offsetY;
                current.zoomY = snapshot.zoomY;
                current.fineOffsetX = snapshot.fineOffsetX;
                current.fineOffsetY = snapshot.fineOffsetY;
                current.lineIndex = snapshot.lineIndex;
                current.lineCount = snapshot.lineCount;
                current.pageOffset = snapshot.pageOffset;
            }

            // Increment occurrence count
            ++occurrence;
            countArray.put(rotation, occurrence);
        }
    }

    /**
     * On any exception the stack trace is printed and the method returns without registering the
     * file or opening the editor. On success the same path is passed as both arguments of
     * addDocumentFile before the editor opens.
     */
    protected void createFileAt(String sourcePath) {
        // Create an empty file at the path, making sure the parent directories exist,
        // then open it in the text editor
        try {
            File file = new File(sourcePath);
            if (SafFileUtils.isSafFile(file)) {
                SafFileUtils.resolveDocumentFile(file, false, true, true,
                        StorageSettings.sdCardDocument, StorageSettings.sdCardRoot);
            } else {
                // For ordinary paths, the missing parent folders are created first so the stream
                // can be opened.
                file.getParentFile().mkdirs();
            }
            OutputStream os = SafFileUtils.openOutputStreamByPath(editorManager.activity, sourcePath);
            // Closing the writer without writing leaves an empty file.
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.close();
            os.close();
        } catch (Exception uee) {
            uee.printStackTrace();
            return;
        }
        editorManager.addDocumentFile(sourcePath, sourcePath);
        openTextEditor();
    }

    /************  BEGIN Listeners  *************/
    // Listens for page number changes
    @Override
    public void onValueChanged(View view, int value) {
        // The dialog returns a 1-based page and goToPage takes a 0-based one, so 5 goes to index
        // 4.
        if(view == pageValueLabel) {
            // Go to the appropriate page
            if(pageViewer.goToPage(value - 1, true)) {
                updateCurrentPage(true);
            }
        }
    }

    // Moves a file within the file list
    @Override
    public void drop(int from, int to) {
        // The song and both path lists are moved with the same remove-then-insert, so their
        // indices stay aligned.
        if(from == to)
            return;

        editorManager.song.moveSong(from, to);
        editorManager.filePaths.add(to, editorManager.filePaths.remove(from));
        editorManager.newFilePaths.add(to, editorManager.newFilePaths.remove(from));

        PdfHandle movedFile = editorManager.song.songs.get(to);
        // Keeps the same sub-page within the moved file: a file that now starts at page 7, viewed
        // at sub-page 2, lands on page 9.
        int slideSel = editorManager.song.getSongStartPage(movedFile) + pageViewer.getCurrentSubPage();
        pageViewer.goToPage(slideSel, false);
        rebuildFileList(true);
        pageViewer.refreshView(true);
        updateCurrentPage(true);
        // Button states follow the row that rebuildFileList and updateCurrentPage selected.
        updateButtonStates(editorManager.song.songs.get(fileListAdapter.getSelectedPosition()));
        editorManager.modified = true;
    }

    /**
     * Dismissing a number dialog needs no action here.
     */
    @Override
    public void onDismissed() {

    }
    /************** END Listeners *****************/

    @Override
    public boolean hasExtraOptions() {
        // This tab reports that it has no extra options.
        return false;
    }
}
