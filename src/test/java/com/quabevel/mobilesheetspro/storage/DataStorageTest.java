/*
 * Checks StorageFile and SafFileUtils when an SD-card tree is configured in StorageSettings. Setup
 * points the static settings at a folder in the cache dir and at a DocumentFile tree built from
 * that folder's file URI, and teardown switches the tree off. The tests create and delete a file
 * and its folder through StorageFile, check which paths count as under the tree, and delete a file
 * that never existed.
 */
package com.quabevel.mobilesheetspro.storage;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.quabevel.mobilesheetspro.settings.StorageSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Files under the chosen SD-card tree are created and deleted through the document tree. */
@RunWith(RobolectricTestRunner.class)
public class DataStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File root;

    @Before
    public void chooseTree() {
        root = new File(context.getCacheDir(), "sdcard");
        root.mkdirs();
        StorageSettings.useSdCardUri = true;
        StorageSettings.sdCardRoot = root.getAbsolutePath();
        StorageSettings.sdCardDocument = DocumentFile.fromTreeUri(context, Uri.fromFile(root));
    }

    @After
    public void forgetTree() {
        StorageSettings.useSdCardUri = false;
        StorageSettings.sdCardDocument = null;
    }

    @Test
    public void fileUnderTheTreeIsCreatedAndDeletedThroughIt() {
        File target = new File(root, "songs/a.txt");
        // The songs folder does not exist yet. After this constructor with these flags, the file
        // is expected to exist on disk, along with its folder.
        StorageFile file = new StorageFile(target, false, true);
        assertTrue(file.isSaf());
        assertTrue(target.exists());
        StorageFile dir = new StorageFile(target.getParentFile(), true, false);
        // Deleting the folder is expected to fail while it still holds a.txt, and to succeed once
        // the file is gone.
        assertFalse(dir.delete());
        assertTrue(file.delete());
        assertTrue(dir.delete());
        assertFalse(target.getParentFile().exists());
    }

    @Test
    public void pathsOutsideTheTreeAreNotDocuments() {
        // Only the path string is checked; x.pdf is never created.
        assertTrue(SafFileUtils.isSafPath(root.getAbsolutePath() + "/x.pdf"));
        assertFalse(SafFileUtils.isSafFile(new File("/elsewhere/x.pdf")));
        StorageSettings.useSdCardUri = false;
        assertFalse(SafFileUtils.isSafPath(root.getAbsolutePath() + "/x.pdf"));
    }

    @Test
    public void deletingAnAlreadyMissingFileSucceedsAndMakesNoFolders() {
        File gone = new File(root, "gone/a.pdf");
        // true is expected even though neither the file nor the gone folder ever existed.
        assertTrue(SafFileUtils.deleteFile(gone));
        assertFalse(gone.getParentFile().exists());
    }
}
