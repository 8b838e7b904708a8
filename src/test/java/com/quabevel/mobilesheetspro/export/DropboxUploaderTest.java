/*
 * Uploads files to a local CloudServer that serves a temporary folder, then compares the bytes
 * that land there with the bytes written. Before each test, the server's URL goes into the shared
 * preferences before the uploader is built, sign-in is finished through the file chooser, and
 * refreshState must then report true. The server is stopped after each test.
 */
package com.quabevel.mobilesheetspro.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** An exported file goes up to the chosen Dropbox folder, in one request or in an upload session. */
@RunWith(RobolectricTestRunner.class)
public class DropboxUploaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    CloudServer server;
    File cloud;
    DropboxUploader uploader;

    @Before
    public void signIn() throws Exception {
        cloud = folder.newFolder("dropbox");
        new File(cloud, "Sets").mkdir();
        server = new CloudServer(cloud);
        // commit writes synchronously, so the URL is stored before the uploader is built and
        // refreshed.
        RuntimeEnvironment.getApplication().getSharedPreferences("dropbox_settings", 0).edit()
                .putString("server_url", server.getUrl()).commit();
        uploader = new DropboxUploader(Robolectric.buildActivity(Activity.class).setup().get());
        // The result of this first refresh is ignored; only the refresh after finishDropboxAuth
        // must return true.
        uploader.refreshState();
        uploader.getFileChooser().finishDropboxAuth();
        assertTrue(uploader.refreshState());
    }

    @After
    public void stop() {
        server.stop();
    }

    byte[] upload(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // The byte cast wraps each i * 7 modulo 256 (i = 37 gives 259, stored as 3), so the
        // content varies and misplaced bytes would fail the comparison.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 7);
        File exported = folder.newFile(name);
        Files.write(exported.toPath(), data);
        // The progress callback is ignored; the call must return the string "success".
        assertEquals("success", uploader.transfer(exported, name, "/Sets/" + name, p -> { }));
        return data;
    }

    @Test
    public void smallFileGoesUpInOneRequest() throws Exception {
        byte[] data = upload("Gig.mss", 2048);
        assertArrayEquals(data, Files.readAllBytes(new File(cloud, "Sets/Gig.mss").toPath()));
    }

    @Test
    public void largeFileGoesUpInAnUploadSession() throws Exception {
        // 9 MiB plus 5 bytes, so the size is not a whole number of mebibytes.
        byte[] data = upload("Book.pdf", 9 * 1024 * 1024 + 5);
        assertArrayEquals(data, Files.readAllBytes(new File(cloud, "Sets/Book.pdf").toPath()));
    }
}
