/*
 * Loads file-storage options, including the storage directory and, where the Storage Access
 * Framework is available, a tree URI for an SD card. When no storage directory is stored, load
 * picks the external storage root and saves it back. setStorageDir normalizes the path and
 * refreshes the SD card document when a URI is in use; load calls it in that empty-directory case.
 */
package com.quabevel.mobilesheetspro.settings;

import androidx.documentfile.provider.DocumentFile;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;

public class StorageSettings {
	public static boolean manageFiles=true;
	public static String storageDir="";
	public static boolean exposeDatabase=false;
	public static boolean copiedDbInternally=false;
	public static boolean deleteAfterCopy=false;
	public static boolean createSubdirs=true;
	public static boolean copyAudioFiles=false;
	public static String storageBaseDir="";
	public static boolean useSdCardUri=false;
	public static String sdCardUriString="";
	public static Uri sdCardUri;
	public static DocumentFile sdCardDocument;
	public static String sdCardRoot;
	
	public static String storagePathOverride;
	
	public static void load(Context context, SharedPreferences prefs)
	{
		manageFiles=prefs.getBoolean("manage_files", true);
		storageDir=prefs.getString("storage_dir", "");		
		exposeDatabase=prefs.getBoolean("expose_database", false);
		copiedDbInternally=prefs.getBoolean("copied_db_internally", false);
		deleteAfterCopy=prefs.getBoolean("delete_after_copy", false);
		createSubdirs=prefs.getBoolean("create_subdirs", true);
		copyAudioFiles=prefs.getBoolean("copy_audio_files", false);
		
		// When the Storage Access Framework is unsupported, the SD card fields are not read and
		// keep their previous values.
		if(DeviceCapabilities.supportsStorageAccessFramework())
		{
			sdCardUriString=prefs.getString("storage_sd_card_uri", "");
			useSdCardUri=prefs.getBoolean("use_sd_card_uri", false);
			sdCardRoot=prefs.getString("storage_sd_card_root", "");	
			
			// Both are reset first so a disabled or empty URI leaves no document from a previous
			// load.
			sdCardDocument=null;
			sdCardUri=null;
			if(useSdCardUri&&sdCardUriString.length()>0)
			{
				try {
					sdCardUri=Uri.parse(sdCardUriString);
				} catch (Exception ignored) {
				}
				
				sdCardDocument=DocumentFile.fromTreeUri(context, sdCardUri);
			}
		}
		
		if(storageDir.length()==0)
		{
			// The SD card URI is cleared before setStorageDir is called, so setStorageDir skips
			// its document refresh on this path.
			useSdCardUri=false;
			sdCardUriString="";
			setStorageDir(context, FileUtils.getExternalStorageRootPath(context));
			
			SharedPreferences.Editor editor=prefs.edit();
			editor.putString("storage_dir", storageDir);
			AppUtils.applyPreferences(editor);
		}
	}
	
	public static void setStorageDir(Context context, String storageDir)
	{
		StorageSettings.storageDir=storageDir;
		// Only one trailing slash is removed: "/storage/music/" becomes "/storage/music".
		if(StorageSettings.storageDir.endsWith("/"))
			StorageSettings.storageDir=StorageSettings.storageDir.substring(0, StorageSettings.storageDir.length()-1);
		
		if(useSdCardUri&&sdCardUriString.length()>0)
		{
			try {
				sdCardUri=Uri.parse(sdCardUriString);
			} catch (Exception ignored) {
			}
			
			sdCardDocument=DocumentFile.fromTreeUri(context, sdCardUri);
		}
	}
}
