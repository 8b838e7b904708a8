/*
 * Writes the chosen songs into the library database first and closes that connection, then builds
 * MainActivity so that the app loads them on its own. The test blocks until the main screen's menu
 * controller exists and drains the main looper. Only then does it walk the window's views for text
 * and draw them into a bitmap. The seeding helper is static and package-visible, so other tests in
 * this package can call it.
 */
package com.quabevel.mobilesheetspro.core;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The README's start command: the app under Robolectric. It creates the Application, takes
 * MainActivity through onResume, waits for the library to load, prints the texts that the main
 * screen shows and writes a PNG of its window (start.png, default target/main-screen.png). The
 * library holds the songs named in start.songs (comma-separated), saved as the data layer saves
 * them before the app starts.
 * Run with: mvn -B test -Dtest=MainScreenRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenRunner {
    @Test
    public void start() throws Exception {
        // Granted first, so the seeding and the started activity both run with storage write
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The property, when set, replaces the three default titles. Each entry is trimmed in
        // seedLibrary, so "A, B" gives the titles "A" and "B".
        seedLibrary(System.getProperty("start.songs", "Autumn Leaves,Blue Bossa,Caravan").split(","));
        Class<? extends Activity> main = Class.forName("com.quabevel.mobilesheetspro.core.MainActivity").asSubclass(Activity.class);
        // Robolectric's setup() takes the activity through create, start, postCreate, resume and
        // visible before returning it.
        Activity activity = Robolectric.buildActivity(main).setup().get();
        System.out.println("Application: " + activity.getApplication().getClass().getName());

        // The database loads on its own thread; its end builds the tabs on the main looper.
        MainActivity started = (MainActivity) activity;
        LibraryJobsTest.waitFor(() -> started.getMenuController() != null);
        LibraryJobsTest.idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Main screen of " + activity.getClass().getSimpleName() + ":");
        printTexts(root, "  ");

        // A window that is not laid out reports 0 by 0. Clamping each side to at least 1 keeps
        // createBitmap from throwing on a zero dimension.
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Draws the decor view and all its children through the canvas into the ARGB_8888 bitmap,
        // under the class's native graphics mode.
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/main-screen.png"));
        // FileOutputStream throws if the target's parent directory does not exist. PNG is
        // lossless, so the quality value 100 is ignored.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + width + "x" + height + " written to " + png.getAbsolutePath());
    }

    /**
     * Opens its own SongDatabase, builds a DatabaseHelper over it without keeping the helper, and
     * reloads. It then saves one single-handle Song per title and closes the connection.
     */
    static void seedLibrary(String[] titles) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        SongDatabase db = new SongDatabase(context, null);
        new DatabaseHelper(context, db, new DatabaseOptions());
        db.reloadAll();
        for (String title : titles) {
            Song draft = new Song();
            draft.title = title.trim();
            // The path comes from the trimmed title, so "Blue Bossa" points at "Blue Bossa.pdf" in
            // the app's files directory. No file is written there.
            draft.addSong(new PdfHandle(context.getFilesDir() + "/" + draft.title + ".pdf", 0, 1, "1", 100, 5), false);
            // Only draft.songs and draft.pages carry content. Every other list argument is a fresh
            // empty list.
            db.saveSong(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), draft.songs, new ArrayList<>(), draft.pages, new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>(), draft);
        }
        System.out.println("Library: " + db.songs.size() + " songs in " + AppSettings.databaseFile);
        db.closeDatabase();
    }

    /**
     * Depth-first walk. A view that is not VISIBLE is skipped along with its whole subtree, a
     * TextView with non-empty text prints one line, and groups recurse in child order. The indent
     * is never extended, so every line gets the same prefix.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i), indent);
        }
    }
}
