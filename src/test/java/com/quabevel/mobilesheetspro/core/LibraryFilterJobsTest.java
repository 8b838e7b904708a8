/*
 * Drives the main screen under Robolectric to check filters, saved filters, files handed in by
 * intents, song stepping and random picks in the reader, performance mode, saving a reshuffled
 * setlist order and voice search. seed writes songs and the setlist Gig through its own
 * connection. start closes that connection and launches the screen, and launch waits until the
 * menu controller exists. Most helpers are static and package-visible, and shown texts are
 * gathered by listed, which walks views and adapters. Because the app works on its own threads,
 * steps are followed by waitFor or idle, which run the main looper and sleep between rounds.
 */
package com.quabevel.mobilesheetspro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.*;
import com.quabevel.mobilesheetspro.ui.editor.SongEditorActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The library screen's filters, launch intents, song stepping, random pick, performance mode, group order and voice search. */
@RunWith(RobolectricTestRunner.class)
public class LibraryFilterJobsTest {
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void storage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("storage_dir", context.getCacheDir().getPath()).commit();
        // The seeded library holds only its own keys, whether or not an earlier test left the defaults' flag set.
        com.quabevel.mobilesheetspro.settings.LibrarySettings.createdDatabaseDefaults = true;
    }

    /** Runs the main looper, letting the app's own threads run between, until done says so (30 s at most). */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 1200 rounds of 25 ms, about 30 s. done is checked again before sleeping, so a
        // finished wait skips the sleep. Running out of rounds fails nothing, so callers assert
        // afterwards.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!done.getAsBoolean())
                Thread.sleep(25);
        }
        // One more looper pass runs after the condition holds, or after the time runs out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle() throws InterruptedException {
        // The counter sits in an array so the lambda can change it. Trace: the loop test sees 0
        // and the in-loop check sees 1, then 2 and 3, all false, so two looper passes and two 25
        // ms sleeps run. The next loop test sees 4 > 3 and stops, and waitFor's final pass makes
        // three passes in all.
        int[] rounds = {0};
        waitFor(() -> rounds[0]++ > 3);
    }

    File pdf(String name) throws Exception {
        File file = new File(context.getFilesDir(), name + ".pdf");
        // PDFBox writes a blank single-page document, overwriting any file of that name;
        // try-with-resources closes the document.
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(file);
        }
        return file;
    }

    static <T> ArrayList<T> one(T item) {
        // Returns a mutable list, since saveSong is given ArrayLists.
        return new ArrayList<>(Collections.singletonList(item));
    }

    /** Saves the songs, each with a one-page PDF; "Caravan" has the composer Tizol and the key Fm; all go in the setlist "Gig". */
    SongDatabase seed(String... titles) throws Exception {
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        db.reloadAll();
        // Creates a new setlist on each call; songs join it in argument order, which the reader
        // test relies on.
        Setlist gig = db.createSetlist("Gig");
        for (String title : titles) {
            Song draft = new Song();
            draft.title = title;
            draft.addSong(new PdfHandle(pdf(title).getPath(), 0, 1, "1", 100, 5), false);
            boolean caravan = title.equals("Caravan");
            // The fifth list carries Caravan's composer and the tenth its key; the other lists
            // stay empty.
            Song song = db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    caravan ? one(db.addComposer("Tizol")) : new ArrayList<>(), new ArrayList<>(), draft.songs, new ArrayList<>(),
                    draft.pages, caravan ? one(db.addKey("Fm")) : new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), draft);
            db.addAttachmentTo(gig, song);
        }
        // The connection stays open: the caller must close it, or keep using it first, as the
        // reshuffle test does.
        return db;
    }

    MainActivity launch(Intent intent) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Waits for the menu controller, then idles briefly for work queued after it.
        waitFor(() -> activity.getMenuController() != null);
        idle();
        return activity;
    }

    MainActivity start(String... titles) throws Exception {
        seed(titles).closeDatabase();
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    static List<String> shown(MainActivity activity) {
        return listed(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    /** The texts of every row that the screen's lists hold, shown or scrolled away. */
    static List<String> listed(View view, List<String> texts) {
        // A list with an adapter contributes every adapter row, built afresh, whatever its
        // visibility, and its children are not descended into. Any other group, including a list
        // without an adapter, is walked only while visible. Plain views add nothing here.
        if (view instanceof android.widget.AbsListView && ((android.widget.AbsListView) view).getAdapter() != null) {
            android.widget.AbsListView list = (android.widget.AbsListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                StartJobsTest.shownTexts(list.getAdapter().getView(i, null, list), texts);
        } else if (view instanceof android.view.ViewGroup && view.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                listed(((android.view.ViewGroup) view).getChildAt(i), texts);
        return texts;
    }

    static void touch(View view) {
        // Sends only an ACTION_UP at (0, 0), with no preceding down, then runs the looper so
        // whatever the touch opens is shown.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the first item of the choice dialog that a filter spinner opens. */
    static void chooseFirst(View spinner) {
        touch(spinner);
        // The choice dialog is taken to be the most recent dialog, so nothing else may open in
        // between.
        Dialog choice = ShadowDialog.getLatestDialog();
        ((ListView) choice.findViewById(ViewIds.listItems)).performItemClick(null, 0, 0);
        press(choice, DialogInterface.BUTTON_POSITIVE);
    }

    static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a row of the popup list that the last ItemPickerDialog shows. */
    static void pick(int row) {
        // A content view that is not a ListView makes the cast fail.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, row, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void assertListed(MainActivity activity, String... titles) throws InterruptedException {
        // Advances the main looper's clock by 400 ms so tasks posted with a delay run, then idles
        // for the app's threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        idle();
        List<String> shown = shown(activity);
        // Only these three titles are checked, each shown exactly when it is named; any other
        // title, such as Blue Monk, is ignored.
        for (String title : new String[]{"Autumn Leaves", "Blue Bossa", "Caravan"})
            assertEquals(shown.toString(), java.util.Arrays.asList(titles).contains(title), shown.contains(title));
    }

    @Test
    public void additionalComposerFilterNarrowsTheSongList() throws Exception {
        MainActivity activity = start("Autumn Leaves", "Blue Bossa", "Caravan");
        activity.findViewById(ViewIds.btnMoreFilters).performClick();
        Dialog filters = ShadowDialog.getLatestDialog();
        // Only Caravan has a composer, so the first composer is Tizol, and ticking it leaves only
        // Caravan.
        chooseFirst(filters.findViewById(ViewIds.composersSpinner));
        filters.dismiss();
        assertListed(activity, "Caravan");
    }

    @Test
    public void savedFilterIsKeptAndAppliedAgain() throws Exception {
        MainActivity activity = start("Autumn Leaves", "Blue Bossa", "Caravan");
        // Only Caravan has a key, so the first key is Fm.
        chooseFirst(activity.findViewById(ViewIds.keySpinner));
        assertListed(activity, "Caravan");
        activity.findViewById(ViewIds.btnSaveFilter).performClick();
        // Row 1 of the save popup leads to a naming dialog, which is the latest dialog afterwards.
        pick(1);
        Dialog name = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) name.findViewById(ViewIds.nameEditText)).setText("In F minor");
        press(name, DialogInterface.BUTTON_POSITIVE);
        // The file is looked for in the cache directory, the storage folder set before each test.
        File saved = new File(context.getCacheDir(), "user_filters.xml");
        assertTrue(new String(java.nio.file.Files.readAllBytes(saved.toPath())).contains("In F minor"));

        activity.findViewById(ViewIds.btnClearFilters).performClick();
        assertListed(activity, "Autumn Leaves", "Blue Bossa", "Caravan");
        activity.findViewById(ViewIds.btnAvailableFilters).performClick();
        // Row 0 of the available-filters popup is the one filter saved, and applying it narrows
        // the list again.
        pick(0);
        assertListed(activity, "Caravan");
    }

    /** Difficulties 1 and 2 are chosen, then only 3: the saved filter holds difficulty 3 alone. */
    @Test
    public void savedFilterHoldsOnlyTheDifficultiesChosenLast() throws Exception {
        MainActivity activity = start("Autumn Leaves", "Blue Bossa", "Caravan");
        // The second pass clicks rows 0 and 1 again, which unticks them, then row 2, leaving only
        // row 2 ticked.
        for (int[] rows : new int[][]{{0, 1}, {0, 1, 2}}) {
            touch(activity.findViewById(ViewIds.difficultySpinner));
            Dialog choice = ShadowDialog.getLatestDialog();
            for (int row : rows)
                ((ListView) choice.findViewById(ViewIds.listItems)).performItemClick(null, row, 0);
            press(choice, DialogInterface.BUTTON_POSITIVE);
        }
        activity.findViewById(ViewIds.btnSaveFilter).performClick();
        pick(1);
        Dialog name = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) name.findViewById(ViewIds.nameEditText)).setText("Hard");
        press(name, DialogInterface.BUTTON_POSITIVE);
        String saved = new String(java.nio.file.Files.readAllBytes(new File(context.getCacheDir(), "user_filters.xml").toPath()));
        assertTrue(saved, saved.contains("<SelectedDifficulties><Difficulty>3</Difficulty></SelectedDifficulties>"));
    }

    /** A group drop-down shows its checked items, and "Any" with none checked. */
    @Test
    public void groupDropDownsShowTheirChoice() throws Exception {
        MainActivity activity = start("Autumn Leaves", "Blue Bossa", "Caravan");
        android.widget.Spinner key = activity.findViewById(ViewIds.keySpinner);
        chooseFirst(key);
        assertEquals("Fm", key.getAdapter().getItem(0));
        activity.findViewById(ViewIds.btnMoreFilters).performClick();
        android.widget.Spinner composers = ShadowDialog.getLatestDialog().findViewById(ViewIds.composersSpinner);
        chooseFirst(composers);
        assertEquals("Tizol", composers.getAdapter().getItem(0));
        activity.findViewById(ViewIds.btnClearFilters).performClick();
        assertEquals(activity.getString(com.quabevel.mobilesheetspro.common.StringResourceIds.any), key.getAdapter().getItem(0));
    }

    /** New in a filter's choice dialog names the kind, and the rows ticked in the dialog stay ticked beside the new one. */
    @Test
    public void newGroupInAChoiceDialogKeepsTheTicksMadeThere() throws Exception {
        SongDatabase db = seed("Caravan");
        // Added through the seeding connection before the screen starts, so row 0 of the type list
        // is this type.
        db.addSourceType("Lead sheet");
        db.closeDatabase();
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        touch(activity.findViewById(ViewIds.typeSpinner));
        Dialog choice = ShadowDialog.getLatestDialog();
        ListView types = choice.findViewById(ViewIds.listItems);
        types.performItemClick(null, 0, 0); // Lead sheet
        choice.findViewById(ViewIds.btnNew).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog name = ShadowDialog.getLatestDialog();
        // The naming dialog's title joins New with the localized name of the kind.
        assertEquals("New " + activity.getString(com.quabevel.mobilesheetspro.common.StringResourceIds.source), shadowOf(name).getTitle().toString());
        ((android.widget.EditText) name.findViewById(ViewIds.nameEditText)).setText("Fake book");
        press(name, DialogInterface.BUTTON_POSITIVE);
        // Two rows means the list was refreshed with the new type; two ticks means the earlier
        // tick survived and the new type was ticked as well.
        assertEquals(2, types.getCount());
        assertEquals(2, types.getCheckedItemCount());
    }

    /** The song editor that the launch opened (request 100) saves the file as a song, and the main screen lists it. */
    Song importedThroughTheEditor(MainActivity activity, String expectedTitle) throws Exception {
        // The main screen starts the editor for a result, so the test must build the editor itself
        // from the recorded intent.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SongEditorActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(100, opened.requestCode);
        SongEditorActivity editor = Robolectric.buildActivity(SongEditorActivity.class, opened.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        editor.actionBarManager.selectItem(editor.actionBarManager.mainMenu.findItem(ViewIds.ab_save));
        // Saving finishes the editor, and its result code and intent are then handed back to the
        // main screen by hand.
        waitFor(editor::isFinishing);
        shadowOf(activity).receiveResult(opened.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        waitFor(() -> shown(activity).contains(expectedTitle));
        assertTrue(shown(activity).toString(), shown(activity).contains(expectedTitle));
        // Looked up by title in the app's live database; get() throws if no song has that title.
        return ((CoreApplication) activity.getApplication()).database.songs.stream()
                .filter(song -> song.title.equals(expectedTitle)).findFirst().get();
    }

    @Test
    public void openWithAPdfImportsItAsASongThroughTheEditor() throws Exception {
        seed("Caravan").closeDatabase();
        File file = pdf("Nardis");
        // A file URI with the PDF type, as sent when another app opens a PDF with this one.
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf"));
        Song song = importedThroughTheEditor(activity, "Nardis");
        assertTrue(new File(song.songs.get(0).getFilePath()).exists());
    }

    @Test
    public void sharedPdfStreamIsCopiedAndImportedAsASong() throws Exception {
        seed("Caravan").closeDatabase();
        // A content URI from the app's FileProvider authority, so the app receives a content URI
        // rather than a file path.
        Uri shared = androidx.core.content.FileProvider.getUriForFile(context, "com.quabevel.mobilesheetspro.fileprovider", pdf("Solar"));
        MainActivity activity = launch(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, shared));
        Song song = importedThroughTheEditor(activity, "Solar");
        assertTrue(new File(song.songs.get(0).getFilePath()).exists());
    }

    static CoreApplication app(MainActivity activity) {
        return (CoreApplication) activity.getApplication();
    }

    static Setlist gig(MainActivity activity) {
        for (Setlist setlist : app(activity).database.setlists)
            if (setlist.name.equals("Gig"))
                return setlist;
        // Returns null when no setlist is named Gig.
        return null;
    }

    @Test
    public void readerStepsToTheNextAndPreviousSongOfASetlist() throws Exception {
        MainActivity activity = start("Autumn Leaves", "Blue Bossa", "Caravan");
        Setlist gig = gig(activity);
        activity.getMainController().displaySetlist(gig, 0, 0);
        idle();
        SheetController reader = app(activity).layoutEngine;
        assertEquals(gig.songs.get(0), reader.getCurrentSong());
        assertTrue(reader.goToNextSong(false));
        idle();
        assertEquals(gig.songs.get(1), reader.getCurrentSong());
        assertTrue(reader.goToNextSong(false));
        idle();
        assertEquals(gig.songs.get(2), reader.getCurrentSong());
        // At the last song there is no next one: the call returns false and the reader stays put,
        // so the step back lands on song 1.
        assertFalse(reader.goToNextSong(false));
        assertTrue(reader.goToPreviousSong(false));
        idle();
        assertEquals(gig.songs.get(1), reader.getCurrentSong());
    }

    @Test
    public void randomSongOpensOneOfTheShownSongs() throws Exception {
        MainActivity activity = start("Blue Bossa", "Blue Monk", "Caravan");
        ((android.widget.EditText) activity.findViewById(ViewIds.searchEditText)).setText("blue");
        assertListed(activity, "Blue Bossa", "Blue Monk");
        com.quabevel.mobilesheetspro.actions.TabManager.Tab songs = activity.getMenuController().getTab(1);
        ListView letters = songs.fragment.getView().findViewById(ViewIds.libraryAlphabetView);
        // The alphabet strip's last entry is ?, which opens the random pick.
        assertEquals("?", letters.getAdapter().getItem(letters.getAdapter().getCount() - 1));
        letters.performItemClick(null, letters.getAdapter().getCount() - 1, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        String message = StartJobsTest.shownTexts(confirm.getWindow().getDecorView(), new ArrayList<>()).toString();
        // Exactly one of the two shown titles must be named, so the two contains() results must
        // differ.
        assertTrue(message, message.contains("Blue Bossa") != message.contains("Blue Monk"));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        idle();
        String opened = app(activity).layoutEngine.getCurrentSong().title;
        // The opened song is the one the dialog named, and it is one of the two shown.
        assertTrue(opened, message.contains(opened) && opened.startsWith("Blue"));
    }

    @Test
    public void performanceModeButtonHidesTheReaderOverlayAndIsKept() throws Exception {
        MainActivity activity = start("Autumn Leaves");
        activity.getMainController().displaySong(app(activity).database.songs.get(0), 0);
        idle();
        // The overlay is made visible first, so that hiding it can be observed.
        app(activity).layoutEngine.getOverlayController().setVisible(true);
        activity.findViewById(ViewIds.btnPerfMode).performClick();
        idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("performance_mode", false));
        assertFalse(app(activity).layoutEngine.getOverlayController().isVisible());
        assertTrue(((com.quabevel.mobilesheetspro.ui.common.TintableImageButton) activity.findViewById(ViewIds.btnQabPerf)).isChecked());
        activity.findViewById(ViewIds.btnPerfMode).performClick();
        // The lookup's default is true, so this check fails if the key is missing rather than set
        // to false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("performance_mode", true));
    }

    @Test
    public void reshuffledSetlistOrderIsSavedOnceConfirmed() throws Exception {
        SongDatabase db = seed("Autumn Leaves", "Blue Bossa", "Caravan", "Donna Lee", "Epistrophy", "Footprints");
        Setlist seeded = db.setlists.get(0);
        seeded.sortOrder = 2;
        db.saveSetlist(seeded);
        db.closeDatabase();
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        com.quabevel.mobilesheetspro.actions.TabManager.Tab setlists = activity.getMenuController().getTab(2);
        activity.getMenuController().selectTab(setlists);
        idle();
        ListView groups = setlists.fragment.getView().findViewById(ViewIds.groupListView);
        for (int i = 0; i < groups.getAdapter().getCount(); i++)
            if (String.valueOf(groups.getAdapter().getItem(i)).contains("title=Gig"))
                groups.performItemClick(null, i, 0);
        idle();
        ActionBarManager bar = activity.getLibraryPanel();
        bar.selectItem(bar.mainMenu.findItem(ViewIds.ab_reshuffle));
        idle();
        Setlist gig = gig(activity);
        // Copied so that later changes to shuffledSongs do not alter the expected order.
        ArrayList<Song> shownOrder = new ArrayList<>(gig.shuffledSongs);
        bar.selectItem(bar.mainMenu.findItem(ViewIds.ab_save_order));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // A separate connection reads back what the confirmed save wrote.
        SongDatabase reopened = new SongDatabase(context, null);
        new DatabaseHelper(context, reopened, new DatabaseOptions());
        reopened.reloadAll();
        List<String> saved = new ArrayList<>(), shown = new ArrayList<>();
        for (Song song : reopened.setlists.get(0).songs)
            saved.add(song.title);
        for (Song song : shownOrder)
            shown.add(song.title);
        assertEquals(shown, saved);
        List<String> listedNow = listed(setlists.fragment.getView().findViewById(ViewIds.libraryListView), new ArrayList<>());
        // Keeps only the titles, so the list's order can be compared with the reshuffle.
        listedNow.retainAll(shown);
        assertEquals(shown, listedNow);
    }

    @Test
    public void voiceSearchResultListsTheMatchingSong() throws Exception {
        android.content.pm.ResolveInfo recogniser = new android.content.pm.ResolveInfo();
        recogniser.activityInfo = new android.content.pm.ActivityInfo();
        recogniser.activityInfo.packageName = "test.recogniser";
        recogniser.activityInfo.name = "test.recogniser.Listen";
        // Registers an activity for the speech-recognition intent, so a package-manager query for
        // that intent finds one.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        MainActivity activity = start("Blue Bossa", "Blue Monk", "Caravan");
        activity.findViewById(ViewIds.btnVoice).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        ArrayList<String> heard = new ArrayList<>(Collections.singletonList("Blue Monk"));
        // Hands the recognizer's result back by hand, with one heard phrase.
        shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS, heard));
        shadowOf(Looper.getMainLooper()).idle();
        // The matches are read from the latest dialog's views, not from the library list.
        List<String> matches = listed(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
        assertTrue(matches.toString(), matches.contains("Blue Monk"));
        assertFalse(matches.toString(), matches.contains("Blue Bossa") || matches.contains("Caravan"));
    }

    @Test
    public void fileChosenFromAnotherAppIsImportedAfterItsSettings() throws Exception {
        MainActivity activity = start("Caravan");
        ActionBarManager bar = activity.getLibraryPanel();
        bar.selectItem(bar.mainMenu.findItem(ViewIds.ab_external_cloud_file));
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(119, chooser.requestCode);
        // Returns a file URI for a freshly written PDF as the chosen file.
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf("Nardis"))));
        // Waits until the latest dialog has a title field, which identifies the settings dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(ViewIds.titleEdit) != null);
        Dialog settings = ShadowDialog.getLatestDialog();
        // The title is taken from the file name without its extension.
        assertEquals("Nardis", ((android.widget.EditText) settings.findViewById(ViewIds.titleEdit)).getText().toString());
        press(settings, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shown(activity).contains("Nardis"));
        assertTrue(shown(activity).toString(), shown(activity).contains("Nardis"));
    }
}
