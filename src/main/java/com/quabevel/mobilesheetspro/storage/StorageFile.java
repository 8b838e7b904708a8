/*
 * Wraps a java.io.File and, where the Storage Access Framework applies, a resolved DocumentFile,
 * so callers can create, delete, test and stream a file without knowing which mode is in use. The
 * constructor picks the mode once and may create the directory or file. The other methods branch
 * on that choice and fall back to the plain File otherwise.
 */
package com.quabevel.mobilesheetspro.storage;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.settings.StorageSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageFile {
    DocumentFile documentFile;
    File file;

    boolean useSaf = false;

    public StorageFile(File f, boolean is_dir, boolean create)
    {
        // The SD card URI setting only counts when the canonical path starts with sdCardRoot; a
        // path outside that root uses plain file access unless SafFileUtils claims it.
        boolean on_sd_card = StorageSettings.useSdCardUri;
        if(on_sd_card)
        {
            String path = FileUtils.getCanonicalPathSafe(f);
            if(!path.startsWith(StorageSettings.sdCardRoot))
                on_sd_card = false;
        }
        if(DeviceCapabilities.isSafAvailable()) {
            useSaf = on_sd_card || SafFileUtils.isSafFile(f);
        }

        // Kept even in SAF mode so the stream openers can fall back to it.
        file = f; // save the file always
        if(useSaf) {
            documentFile = SafFileUtils.resolveDocumentFile(f, is_dir, create, create, StorageSettings.sdCardDocument, StorageSettings.sdCardRoot);
        }
        else {
            if(is_dir && create) {
                file.mkdirs();
            }
            else if(!is_dir && create) try {
                file.createNewFile();
            } catch(IOException ex) {

            }
        }
    }

    // delete the connected directory or file
    public boolean delete()
    {
        boolean succeeded = false;
        try {
            if(documentFile != null) {
                // in saf mode
                // a directory is only deleted when it is empty
                if(documentFile.isDirectory()) {
                    DocumentFile[] child_docs = documentFile.listFiles();
                    // A non-empty directory returns false without deleting anything.
                    if(child_docs != null && child_docs.length > 0)
                        return false;
                }
                succeeded = documentFile.delete();
            }
            else {
                succeeded = file.delete();
            }
        }
        catch(Exception ex)
        {

        }
        
        return succeeded;
    }
    
    public boolean exists()
    {
        // In SAF mode, existence means the constructor's resolution returned a DocumentFile.
        if(useSaf)
            return documentFile != null;
        else
            return file.exists();
    }

    public boolean isSaf()
    {
        return useSaf;
    }

    public OutputStream openOutputStream(Context ctx) throws FileNotFoundException
    {
        if(documentFile != null) {
            try {
                // "wt" truncates existing content; if the resolver throws FileNotFoundException, a
                // FileOutputStream on the plain path is used instead, also overwriting rather than
                // appending.
                return ctx.getContentResolver().openOutputStream(documentFile.getUri(), "wt");
            } catch(FileNotFoundException ex) {

            }
        }
        return new FileOutputStream(file, false);
    }

    public InputStream openInputStream(Context ctx) throws FileNotFoundException
    {
        if(documentFile != null) {
            try {
                // On FileNotFoundException, reading falls back to the plain path.
                return ctx.getContentResolver().openInputStream(documentFile.getUri());
            } catch(FileNotFoundException ex) {

            }
        }
        return new FileInputStream(file);
    }
}
