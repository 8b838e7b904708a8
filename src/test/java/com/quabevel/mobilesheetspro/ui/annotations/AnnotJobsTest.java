package com.quabevel.mobilesheetspro.ui.annotations;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.AnnotationCache;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The annotation editor screen: opened on a song's page, a drawn stroke is saved and read back. */
@RunWith(RobolectricTestRunner.class)
public class AnnotJobsTest {
    private SongDatabase open(Context context) {
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        assertTrue(db.reloadAll());
        return db;
    }

    private static void touch(AnnotationsActivity.DrawingView v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void strokeDrawnInTheEditorIsSavedAndReadBack() {
        CoreApplication app = (CoreApplication) RuntimeEnvironment.getApplication();
        app.deleteDatabase(AppSettings.databaseFile);
        AppSettings.statusFlags = 0;
        StorageSettings.storageDir = app.getFilesDir().getPath();
        SongDatabase db = open(app);
        Song draft = new Song();
        draft.title = "Nocturne";
        draft.addSong(new PdfHandle(app.getFilesDir() + "/Nocturne.pdf", 0, 1, "1", 100, 5), false);
        Song song = db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), draft);
        // As CoreApplication.setupDatabase joins them when the library opens.
        app.database = db;
        app.linkManager = new AnnotationCache(app, db.getExtraBitmapPaths());
        db.annotationCache = app.linkManager;

        Intent intent = new Intent(app, AnnotationsActivity.class)
                .putExtra(AnnotationsActivity.EXTRA_SONG_ID, song.index).putExtra(AnnotationsActivity.EXTRA_PAGE, 0);
        AnnotationsActivity activity = Robolectric.buildActivity(AnnotationsActivity.class, intent).setup().get();
        activity.findViewById(ViewIds.btnDrawTop).performClick();
        assertEquals(2, activity.controlMode);
        touch(activity.drawingView, MotionEvent.ACTION_DOWN, 10, 10);
        touch(activity.drawingView, MotionEvent.ACTION_MOVE, 30, 40);
        touch(activity.drawingView, MotionEvent.ACTION_UP, 50, 60);
        assertEquals(1, activity.annotations.size());
        activity.findViewById(ViewIds.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        db.closeDatabase();

        db = open(app);
        Song loaded = db.songs.get(0);
        assertTrue(db.loadAnnotations(loaded, new Object[]{loaded.index}));
        ArrayList<Annotation> found = new ArrayList<>();
        for (Annotation a : loaded.getPage(0).annotations) found.add(a);
        assertEquals(1, found.size());
        assertArrayEquals(new float[]{10, 10, 30, 40, 50, 60}, ((FreehandAnnotation) found.get(0)).getPointArray(), 0.001f);
    }
}
