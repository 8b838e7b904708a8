/*
 * Checks FileListReader.readFileList against a list file in a temporary folder. The list mixes a
 * bare name, a blank line, a padded absolute path and a name with no file behind it, and only the
 * two files that exist are expected back, as absolute paths, in list order. A list path with no
 * file is expected to give null.
 */
package com.quabevel.mobilesheetspro.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** A file that lists other files gives the existing ones, relative lines taken from its folder. */
public class FileListReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listGivesItsExistingFiles() throws Exception {
        File page1 = folder.newFile("page1.png");
        File other = new File(folder.newFolder("elsewhere"), "page2.png");
        Files.write(other.toPath(), new byte[]{1});
        File list = folder.newFile("song.lst");
        // The absolute path has spaces on both sides, so the expected result needs lines trimmed.
        // gone.png is never created.
        Files.write(list.toPath(), Arrays.asList("page1.png", "", "  " + other.getAbsolutePath() + " ", "gone.png"));

        assertEquals(Arrays.asList(page1.getAbsolutePath(), other.getAbsolutePath()),
                FileListReader.readFileList(list.getAbsolutePath()));
    }

    @Test
    public void unreadableListGivesNull() {
        assertNull(FileListReader.readFileList(new File(folder.getRoot(), "none.lst").getAbsolutePath()));
    }
}
