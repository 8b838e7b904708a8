/*
 * Runs the song editor activity under Robolectric against a song database built fresh for each
 * test. Each test writes its own PDFs or audio into a "music" folder and opens the editor, either
 * with an empty intent for a new song or with a SongId or CopySongId extra for a stored one. It
 * then works the editor's fragments, dialogs and child activities, saves, and reads the result
 * back through a separate SongDatabase. Static StorageSettings changed by some tests are restored
 * after every test. save(false) is not awaited by itself, so saveAndWait keeps idling the main
 * looper until the activity is finishing.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.quabevel.mobilesheetspro.bookmarks.PanelTextJobsTest;
import com.quabevel.mobilesheetspro.core.AnnotationCache;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.MidiTrigger;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.ui.activities.TextEditorActivity;
import com.quabevel.mobilesheetspro.ui.activities.CropActivity;
import com.quabevel.mobilesheetspro.adapter.CropViewPager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.remote.LocalFile;

import java.io.File;
import java.util.ArrayList;
import java.time.Duration;

/** The song editor on a library made for the run: a new song saved, a field edit saved, an empty title refused. */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
    CoreApplication app;
    /**
     * Folder under the app's files directory where test PDFs and audio are written; one test also
     * makes it the storage folder.
     */
    File dir;

    @Before
    public void library() {
        app = (CoreApplication) RuntimeEnvironment.getApplication();
        // Deleting the database file first means each test starts on an empty library, which
        // counts such as one stored song, and the empty list in the refused-title test, rely on.
        app.deleteDatabase(AppSettings.databaseFile);
        app.database = new SongDatabase(app, null);
        new DatabaseHelper(app, app.database, new DatabaseOptions());
        // reloadAll must succeed before the editor is opened; a failed load stops the test here
        // rather than later in an editor assertion.
        assertTrue(app.database.reloadAll());
        // The cache is built from the new database's extra bitmap paths and set on both the
        // application and the database, so both see the same cache.
        app.annotationCache = new AnnotationCache(app, app.database.getExtraBitmapPaths());
        app.database.annotationCache = app.annotationCache;
        dir = new File(app.getFilesDir(), "music");
        dir.mkdirs();
    }

    /**
     * StorageSettings fields are static and outlive a test, so the storage folder and manageFiles
     * are set back here to the values the other tests run with.
     */
    @After
    public void defaultStorage() {
        StorageSettings.storageDir = "";
        StorageSettings.manageFiles = true;
    }

    /**
     * Writes a PDF of blank default-size pages into the music folder; pdf("etude.pdf", 2) gives a
     * two-page file. try-with-resources closes the document after saving.
     */
    File pdf(String name, int pages) throws Exception {
        File file = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++)
                doc.addPage(new PDPage());
            doc.save(file);
        }
        return file;
    }

    SongEditorActivity editor(Intent intent) {
        SongEditorActivity activity = Robolectric.buildActivity(SongEditorActivity.class, intent).setup().get();
        // setup() runs create, start and resume; one idle of the main looper then runs work they
        // posted before the test reads editor fields.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A new song's editor with the file added, as the Files tab adds a picked file. */
    SongEditorActivity newSongWith(File file) {
        // No SongId extra in the intent, so the editor starts a new song.
        SongEditorActivity activity = editor(new Intent());
        activity.editorManager.addDocumentFile(file.getAbsolutePath(), file.getAbsolutePath());
        return activity;
    }

    /**
     * save(false) returns before the activity finishes; the loop idles the main looper every 20
     * ms, up to 1500 times (about 30 seconds), and makes no assertion itself, so callers check the
     * result code.
     */
    void saveAndWait(SongEditorActivity activity) throws Exception {
        activity.save(false);
        for (int i = 0; i < 1500 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void type(SongEditorActivity activity, String title) {
        activity.editorManager.editorFragment.titleEdit.setText(title);
        // Advancing the looper clock by one second runs tasks posted with a delay of up to a
        // second after the title change, before anything reads or saves it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A separate database object loaded from storage, so assertions see what was written rather
     * than the editor's in-memory song.
     */
    SongDatabase reopen() {
        SongDatabase db = new SongDatabase(app, null);
        new DatabaseHelper(app, db, new DatabaseOptions());
        assertTrue(db.reloadAll());
        return db;
    }

    @Test
    public void newSongWithTitleAndFileIsSaved() throws Exception {
        File file = pdf("etude.pdf", 2);
        SongEditorActivity activity = newSongWith(file);
        type(activity, "Etude");
        saveAndWait(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The false default means a result intent without the "something_changed" extra fails this
        // check.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("something_changed", false));
        SongDatabase db = reopen();
        assertEquals(1, db.songs.size());
        Song saved = db.songs.get(0);
        assertEquals("Etude", saved.title);
        assertEquals(file.getAbsolutePath(), saved.songs.get(0).getFilePath());
    }

    @Test
    public void editedTitleIsSaved() throws Exception {
        File file = pdf("gnossienne.pdf", 1);
        SongEditorActivity activity = newSongWith(file);
        type(activity, "Gnosienne");
        saveAndWait(activity);
        // The index is read from app.database, the database the editor saved into.
        int id = app.database.songs.get(0).index;

        // The SongId extra key is built from EXTRA_PREFIX; with it the editor loads the stored
        // song instead of starting a new one.
        activity = editor(new Intent().putExtra(SongEditorActivity.EXTRA_PREFIX + "SongId", id));
        assertEquals("Gnosienne", activity.editorManager.editorFragment.titleEdit.getText().toString());
        // The titles differ by one letter, and the count of one song below shows the save updated
        // the song rather than adding another.
        type(activity, "Gnossienne");
        saveAndWait(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        SongDatabase db = reopen();
        assertEquals(1, db.songs.size());
        assertEquals("Gnossienne", db.songs.get(0).title);
    }

    @Test
    public void songWithEmptyTitleIsRefused() throws Exception {
        File file = pdf("untitled.pdf", 1);
        SongEditorActivity activity = newSongWith(file);
        // The new song's title comes from the file name without its extension: "untitled.pdf"
        // gives "untitled".
        assertEquals("untitled", activity.editorManager.song.title);
        type(activity, "");
        // Saved without saveAndWait: the refusal is checked after one idle, by the activity still
        // running, an error on the title field and nothing stored.
        activity.save(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNotNull(activity.editorManager.editorFragment.titleEdit.getError());
        assertTrue(reopen().songs.isEmpty());
    }

    @Test
    public void blankPageAddedFromFilesTabIsSaved() throws Exception {
        File file = pdf("sonata.pdf", 2);
        SongEditorActivity activity = newSongWith(file);
        activity.editorManager.filesFragment.addBlankButton.performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the blank-page dialog adds a second file entry, taking the song's file list
        // from one to two.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.editorManager.song.songs.size());
        saveAndWait(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Song saved = reopen().songs.get(0);
        assertEquals(2, saved.songs.size());
    }

    /** With files not managed, a picture taken for the song is kept in the storage folder, not in the cache it was taken into. */
    @Test
    public void cameraPictureLeavesTheCacheWhenFilesAreNotManaged() throws Exception {
        // Files not managed, with the storage folder under the app's files directory; @After
        // resets both.
        StorageSettings.manageFiles = false;
        StorageSettings.storageDir = new File(app.getFilesDir(), "storage").getAbsolutePath();
        SongEditorActivity activity = editor(new Intent());
        // openCamera sets cameraFile, and the test writes an 8x8 JPEG at quality 90 into it
        // directly before telling the editor the file is ready.
        activity.openCamera("");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(activity.cameraFile)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The same file is passed, so the editor takes the picture under the name it already has.
        activity.onFileRenamed(activity.cameraFile);
        type(activity, "Snapshot");
        saveAndWait(activity);
        String path = reopen().songs.get(0).songs.get(0).getFilePath();
        // The saved path must lie outside the cache directory and the file must exist there; the
        // path is the failure message.
        assertFalse(path, path.startsWith(FileUtils.getCacheDirPath(activity)));
        assertTrue(path, new File(path).exists());
    }

    @Test
    public void newSongWithArtistPdfAndAudioIsListedAndReopened() throws Exception {
        File file = pdf("blue.pdf", 2);
        File audio = new File(dir, "blue.mp3");
        // 64 zero bytes are enough for a file; its duration of 183000 ms comes from the metadata
        // registered for this path on the shadow retriever below.
        java.nio.file.Files.write(audio.toPath(), new byte[64]);
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(
                org.robolectric.shadows.util.DataSource.toDataSource(audio.getAbsolutePath()),
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "183000");
        SongEditorActivity activity = newSongWith(file);
        type(activity, "Blue in Green");
        activity.editorManager.editorFragment.fieldListHelper.artistsInput.getEditText().setText("Miles Davis");
        // Page 2 holds the Audio tab, whose browse button starts the file chooser.
        activity.selectPage(2);
        shadowOf(Looper.getMainLooper()).idle();
        activity.editorManager.audioFragment.browseButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArrayList<LocalFile> picked = new ArrayList<>();
        picked.add(new LocalFile(audio));
        // The chooser's intent is copied and the picked file list put under EXTRA_RESULTS, then
        // handed straight to onActivityResult.
        activity.onActivityResult(205, Activity.RESULT_OK, new Intent(chooser).putParcelableArrayListExtra(FileChooserActivity.EXTRA_RESULTS, picked));
        // The track is added after the result is handled, so the loop idles until the song's
        // annotations list is no longer empty, for up to about 30 seconds.
        for (int i = 0; i < 1500 && activity.editorManager.song.annotations.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        saveAndWait(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Song saved = reopen().songs.get(0);
        assertEquals("Blue in Green", saved.title);

        // Reopening by the stored index checks each edit came back: the artist, one file of two
        // pages, one track, and an end offset equal to the 183000 ms duration registered above.
        activity = editor(new Intent().putExtra(SongEditorActivity.EXTRA_PREFIX + "SongId", saved.index));
        assertEquals(java.util.Arrays.asList("Miles Davis"), activity.editorManager.editorFragment.fieldListHelper.artistsInput.getValues());
        assertEquals(1, activity.editorManager.filesFragment.fileListAdapter.getCount());
        assertEquals(2, activity.editorManager.song.songs.get(0).getPageCount());
        activity.selectPage(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.editorManager.audioFragment.listAdapter.getCount());
        assertEquals(183000, activity.editorManager.song.annotations.get(0).getEndOffset());
    }

    /** A track stored without its full duration (FullDuration 0) stays in the song when the Audio tab selects it. */
    @Test
    public void trackWithUnknownFullDurationStaysOnTheAudioTab() throws Exception {
        File audio = new File(dir, "aria.mp3");
        java.nio.file.Files.write(audio.toPath(), new byte[64]);
        Song draft = new Song();
        draft.title = "Aria";
        draft.annotations.add(new com.quabevel.mobilesheetspro.database.SetlistItem(-1, "aria.mp3", audio.getPath(), 1, 64, 0, 0, 4000, 0, 0.75f, "", 0, 1.0f));
        // copySong stores the draft in app.database directly, without the editor, so the track
        // keeps the values it was built with.
        Song saved = app.database.copySong(draft);
        SongEditorActivity activity = editor(new Intent().putExtra(SongEditorActivity.EXTRA_PREFIX + "SongId", saved.index));
        activity.selectPage(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Both the song's annotations and the Audio tab's list still hold the single track after
        // the tab is shown.
        assertEquals(1, activity.editorManager.song.annotations.size());
        assertEquals(1, activity.editorManager.audioFragment.listAdapter.getCount());
    }

    @Test
    public void rotatedPageIsSavedInThePageList() throws Exception {
        File file = pdf("nocturne.pdf", 2);
        SongEditorActivity activity = newSongWith(file);
        type(activity, "Nocturne");
        activity.selectPage(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Rotate right acts on the first page; the loop waits until its rotation leaves zero, and
        // the checks below expect 90 there and 0 on the second page.
        activity.editorManager.filesFragment.rotateRightOneButton.performClick();
        for (int i = 0; i < 1500 && activity.editorManager.song.pages.get(0).rotation == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        saveAndWait(activity);
        SongDatabase db = reopen();
        Song saved = db.songs.get(0);
        // loadSongData fills the song's pages before they are read, as in the crop and MIDI
        // checks.
        db.loadSongData(saved);
        assertEquals(2, saved.pages.size());
        assertEquals(90, saved.pages.get(0).rotation);
        assertEquals(0, saved.pages.get(1).rotation);
    }

    @Test
    public void textFileWrittenInTextEditorBecomesAPage() throws Exception {
        // With the storage folder set to the music folder, the text file is expected at
        // music/Ballad/Ballad.cho, a folder and file named after the title.
        StorageSettings.storageDir = dir.getAbsolutePath();
        SongEditorActivity activity = editor(new Intent());
        type(activity, "Ballad");
        activity.selectPage(1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.editorManager.filesFragment.editTextButton.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmed dialog starts the text editor for a result; its intent is taken to build
        // that activity.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextEditorActivity.class.getName(), edit.getComponent().getClassName());
        TextEditorActivity text = Robolectric.buildActivity(TextEditorActivity.class, edit).setup().get();
        ((android.widget.EditText) text.findViewById(ViewIds.fileText)).setText("{title: Ballad}\n[C]Night and [G]day");
        // Saving from the text editor's menu must finish it; its result code and intent are then
        // given to the song editor through receiveResult.
        assertTrue(shadowOf(text).clickMenuItem(ViewIds.ab_save));
        assertTrue(text.isFinishing());
        shadowOf(activity).receiveResult(edit, shadowOf(text).getResultCode(), shadowOf(text).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        saveAndWait(activity);
        SongDatabase db = reopen();
        Song saved = db.songs.get(0);
        db.loadSongData(saved);
        assertEquals(new File(dir, "Ballad/Ballad.cho").getAbsolutePath(), saved.songs.get(0).getFilePath());
        // The file is stored as ChordPro with one page, and its text on disk still holds the
        // written lyric.
        assertTrue(saved.songs.get(0).isChordProFile());
        assertEquals(1, saved.pages.size());
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(saved.songs.get(0).getFilePath()).toPath())).contains("Night"));
    }

    /**
     * One down, one move and one up sent to the view itself, 10 ms apart from a down time of 0,
     * with no pause between them.
     */
    void drag(android.view.View view, float fromX, float fromY, float toX, float toY) {
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void cropMadeInCropActivityIsKept() throws Exception {
        File file = pdf("prelude.pdf", 2);
        SongEditorActivity activity = newSongWith(file);
        type(activity, "Prelude");
        activity.selectPage(1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.editorManager.filesFragment.cropButton.performClick();
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        // The pager is the first child of the crop screen's render layout.
        CropViewPager pager = (CropViewPager) ((android.view.ViewGroup) cropper.findViewById(ViewIds.songRenderLayout)).getChildAt(0);
        // Waits until the editor's first page holds a crop with a non-zero right edge, for up to
        // about 30 seconds, before the drag.
        for (int i = 0; i < 1500 && activity.editorManager.song.pages.get(0).crop.right == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        android.view.View page = pager.getDisplayedView();
        // Drags from one pixel inside the shown page's top-left corner to 40 pixels inside, so the
        // crop's left and top should come out above zero.
        drag(pager, page.getLeft() + 1, page.getTop() + 1, page.getLeft() + 40, page.getTop() + 40);
        assertTrue(shadowOf(cropper).clickMenuItem(ViewIds.ab_done));
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The Rect copy keeps the expected edges fixed even if the page's crop object changes
        // during save.
        android.graphics.Rect made = new android.graphics.Rect(activity.editorManager.song.pages.get(0).crop);
        assertTrue(made.left > 0 && made.top > 0);
        saveAndWait(activity);
        SongDatabase db = reopen();
        Song saved = db.songs.get(0);
        db.loadSongData(saved);
        // Rect.equals compares all four edges, so the stored crop must match exactly.
        assertEquals(made, saved.pages.get(0).crop);
    }

    @Test
    public void midiCommandAddedInMidiTabIsListedAndSaved() throws Exception {
        File file = pdf("bolero.pdf", 1);
        SongEditorActivity activity = newSongWith(file);
        type(activity, "Bolero");
        activity.selectPage(3);
        shadowOf(Looper.getMainLooper()).idle();
        // MIDI commands live on page 3, and a saved command comes back in the song's links list.
        SongEditorMidiFragment midi = activity.editorManager.midiFragment;
        midi.newCommandButton.performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(ViewIds.editLabel)).setText("Strings");
        // The label is given a second of looper time before the dialog is confirmed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, midi.commandList.getAdapter().getCount());
        saveAndWait(activity);
        SongDatabase db = reopen();
        Song saved = db.songs.get(0);
        db.loadSongData(saved);
        assertEquals(1, saved.links.size());
        assertEquals("Strings", saved.links.get(0).getName());
    }

    /** The Files tab's rows, the shown file's green and the others white, read on the editor's screen. */
    @Test
    public void filesTabRowsReadOnTheEditor() throws Exception {
        SongEditorActivity activity = newSongWith(pdf("prelude.pdf", 1));
        File second = pdf("fugue.pdf", 1);
        // The second file is added the same way as the first, giving two rows on the Files tab.
        activity.editorManager.addDocumentFile(second.getAbsolutePath(), second.getAbsolutePath());
        activity.selectPage(1);
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView files = activity.editorManager.filesFragment.filesList;
        assertEquals(2, files.getAdapter().getCount());
        for (int i = 0; i < 2; i++)
            PanelTextJobsTest.assertReadable("file", files.getAdapter().getView(i, null, files), PanelTextJobsTest.themeBackground(activity));
    }

    /** The MIDI command dialog shows its port rows only with ports, each Program Change box stands before the field it names, and the list names a Control Change's two values. */
    @Test
    public void midiCommandDialogAndListNameEachValue() throws Exception {
        SongEditorActivity activity = newSongWith(pdf("bolero.pdf", 1));
        activity.selectPage(3);
        shadowOf(Looper.getMainLooper()).idle();
        SongEditorMidiFragment midi = activity.editorManager.midiFragment;
        midi.newCommandButton.performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // No port is listed here (the USB driver manager).
        assertEquals(View.GONE, dialog.findViewById(ViewIds.inputPortLayout).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(ViewIds.outputPortLayout).getVisibility());
        ViewGroup row = dialog.findViewById(ViewIds.patchSelectLayout);
        // Each pair holds a checkbox id and the field it names; the check below requires the field
        // to sit at the very next index in the same row.
        int[][] named = {{ViewIds.cbMsb, ViewIds.editMsb}, {ViewIds.cbLsb, ViewIds.editLsb}, {ViewIds.cbValue, ViewIds.editProgramChange}};
        for (int[] pair : named)
            assertEquals(row.indexOfChild(row.findViewById(pair[0])) + 1, row.indexOfChild(row.findViewById(pair[1])));
        dialog.dismiss();
        // Control Change number 11, value 90.
        midi.commands.add(new MidiTrigger("", -1, 1, 0, 0, 11, 0, 90, 0, false, false, false, false, true, "", ""));
        // The command is added to the fragment's list directly, so the list view is refreshed
        // before its first item is read.
        midi.refreshCommandList(false);
        String listed = midi.commandList.getAdapter().getItem(0).toString();
        // The listed text is the failure message, so a mismatch shows what the row says.
        assertTrue(listed, listed.endsWith(" - 11 (number) 90 (value)"));
    }

    /** The Files tab's camera item lets the camera write the picture through the app's provider; it is then named and kept. */
    @Test
    public void cameraWritesPictureThroughTheAppsProvider() throws Exception {
        StorageSettings.storageDir = new File(app.getFilesDir(), "storage").getAbsolutePath();
        SongEditorActivity activity = editor(new Intent());
        type(activity, "Ballad");
        activity.editorManager.filesFragment.cameraButton.performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        android.net.Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The output URI must belong to the app's own provider, whose authority is the package
        // name plus ".fileprovider", and carry write permission for the camera.
        assertEquals(app.getPackageName() + ".fileprovider", out.getAuthority());
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // Writing through the content resolver lands in the editor's cameraFile, which is named
        // after the typed title as "Ballad.jpg".
        try (java.io.OutputStream picture = app.getContentResolver().openOutputStream(out)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, picture);
        }
        assertEquals("Ballad.jpg", activity.cameraFile.getName());
        long taken = activity.cameraFile.length();
        // A RESULT_OK with no data brings up the naming dialog, prefilled with a name starting
        // with the title.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.EditText name = ShadowDialog.getLatestDialog().findViewById(ViewIds.nameEditText);
        assertTrue(name.getText().toString(), name.getText().toString().startsWith("Ballad"));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        saveAndWait(activity);
        File page = new File(reopen().songs.get(0).songs.get(0).getFilePath());
        assertEquals(name.getText().toString(), page.getName());
        // The stored page takes the confirmed name and the same byte length as the picture written
        // above.
        assertEquals(taken, page.length());
    }

    @Test
    public void copiedSongIsSavedAsASecondSong() throws Exception {
        File file = pdf("minuet.pdf", 2);
        SongEditorActivity activity = newSongWith(file);
        type(activity, "Minuet");
        saveAndWait(activity);
        int id = app.database.songs.get(0).index;

        // The CopySongId extra opens the stored song's values under the original title but saves
        // them as a new song.
        activity = editor(new Intent().putExtra(SongEditorActivity.EXTRA_PREFIX + "CopySongId", id));
        assertEquals("Minuet", activity.editorManager.editorFragment.titleEdit.getText().toString());
        type(activity, "Minuet in G");
        saveAndWait(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        SongDatabase db = reopen();
        assertEquals(2, db.songs.size());
        assertNotNull(db.getSongById(id));
        assertEquals("Minuet", db.getSongById(id).title);
        // Picks whichever song does not have the original index, so the check does not depend on
        // the order of db.songs.
        Song copy = db.songs.get(0).index == id ? db.songs.get(1) : db.songs.get(0);
        assertEquals("Minuet in G", copy.title);
        assertEquals(file.getAbsolutePath(), copy.songs.get(0).getFilePath());
    }
}
