/*
 * Drives RemoteUploader, built on a Robolectric activity. Before connect(null) is called in
 * signIn, G.rootFolder is set to a fresh temporary folder. One test uploads a 3,000,000-byte file
 * into a Sets subfolder and expects the same bytes there, a last progress report of 1.0, the
 * result success and the file name from getParentId(). The others expect uploadTo to return null
 * for a missing file and for a cancelled uploader.
 */
package com.quabevel.mobilesheetspro.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import c.f.a.d.G;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** An exported file goes up to the chosen OneDrive folder (the stand-in's local folder). */
@RunWith(RobolectricTestRunner.class)
public class RemoteUploaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    RemoteUploader uploader;

    @Before
    public void signIn() throws Exception {
        G.rootFolder = folder.newFolder("onedrive");
        uploader = new RemoteUploader(Robolectric.buildActivity(Activity.class).setup().get());
        uploader.connect(null);
    }

    @Test
    public void exportedFileLandsInTheChosenFolder() throws Exception {
        new File(G.rootFolder, "Sets").mkdirs();
        // Each byte takes the low eight bits of its index, so any chunk that is misplaced or
        // dropped changes the content the final comparison checks.
        byte[] data = new byte[3_000_000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        File exported = folder.newFile("Gig.mss");
        Files.write(exported.toPath(), data);
        // A one-element array lets the progress lambda keep the last value it got, since a lambda
        // can only capture effectively final locals.
        double[] progress = {0};

        uploader.setFileAndFolder("Gig.mss", "Sets");
        assertEquals("success", uploader.upload(exported, p -> progress[0] = p));

        assertArrayEquals(data, Files.readAllBytes(new File(G.rootFolder, "Sets/Gig.mss").toPath()));
        assertEquals(1.0, progress[0], 1e-9);
        assertEquals("Gig.mss", uploader.getParentId());
    }

    @Test
    public void missingExportIsNotReportedAsUploaded() {
        // The arguments are the source file, the remote name and the parent id root. A source file
        // that does not exist is expected to give null, not a success.
        assertNull(uploader.uploadTo(new File(folder.getRoot(), "Gone.mss"), "Gone.mss", "root", p -> { }));
    }

    @Test
    public void cancelledUploaderSendsNothing() throws Exception {
        File exported = folder.newFile("Gig.mss");
        Files.write(exported.toPath(), new byte[]{1, 2, 3});
        // cancelled is set before uploadTo is called. The test then also checks that no Gig.mss
        // appears at the top of G.rootFolder.
        uploader.cancelled = true;

        assertNull(uploader.uploadTo(exported, "Gig.mss", "root", p -> { }));
        assertEquals(false, new File(G.rootFolder, "Gig.mss").exists());
    }
}
