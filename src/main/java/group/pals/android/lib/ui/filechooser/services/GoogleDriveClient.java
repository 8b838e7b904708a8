/*
 * Holds one Drive API client, the listing option for folders only, and a cached root that the
 * chooser's Drive code reads. create builds the client from the given transport, JSON factory and
 * credential, and points it at a root URL read from shared preferences when one is stored. The id
 * of the account's root folder is fetched on first use and then reused.
 */
package group.pals.android.lib.ui.filechooser.services;

import android.content.Context;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.Drive;

import group.pals.android.lib.ui.filechooser.remote.GoogleDriveFile;

import java.io.IOException;

/**
 * The signed-in Drive client of the chooser and the cloud file manager. The setting "server_url"
 * of "drive_settings", when given, points it at another server than Google's.
 */
public class GoogleDriveClient {

    /**
     * Final, so one Drive instance serves for the client's lifetime; callers reach it through
     * getDrive.
     */
    final Drive drive;
    /**
     * Read by GoogleDriveFileProvider.listChildren, which adds a folder-only mime type clause to
     * its query when this is false.
     */
    boolean includeFiles = true;
    String rootId;
    GoogleDriveFile rootFile;

    GoogleDriveClient(Drive drive) {
        this.drive = drive;
    }

    public static GoogleDriveClient create(Context context, HttpTransport transport, JsonFactory jsonFactory,
            HttpRequestInitializer credential) {
        Drive.Builder builder = new Drive.Builder(transport, jsonFactory, credential)
                .setApplicationName("MobileSheetsPro");
        String server = context.getSharedPreferences("drive_settings", 0).getString("server_url", null);
        // A null default means the setting is absent, and then the builder keeps its own root URL.
        if (server != null)
            builder.setRootUrl(server);
        return new GoogleDriveClient(builder.build());
    }

    public Drive getDrive() {
        return drive;
    }

    /** The id of "My Drive", asked once. */
    public String getRootId() {
        if (rootId == null) {
            try {
                // Asks the Drive API for the file under the alias "root", requesting only its id
                // field.
                rootId = drive.files().get("root").setFields("id").execute().getId();
            } catch (IOException e) {
                // On failure the alias "root" is returned but not cached, so the next call sends
                // the request again, and a later success caches the real id.
                return "root";
            }
        }
        return rootId;
    }

    public String getRootPath() {
        return getRootId();
    }

    public boolean isIncludeFiles() {
        return includeFiles;
    }

    /** False lists folders only. */
    public void setIncludeFiles(boolean includeFiles) {
        this.includeFiles = includeFiles;
    }

    public GoogleDriveFile getRootFile() {
        return rootFile;
    }

    public void setRootFile(GoogleDriveFile rootFile) {
        // Nothing in this class fills rootFile; it stays null until a caller sets it here.
        this.rootFile = rootFile;
    }
}
