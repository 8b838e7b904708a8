package group.pals.android.lib.ui.filechooser.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils
{

	/**
	 * Append mode leaves existing content alone. A file that this call created is deleted again
	 * afterwards.
	 */
	public static boolean isWritable(File file)
	{
		boolean wasThere = file.exists();
		FileOutputStream fos;

		try
		{
			fos = new FileOutputStream(file, true);
		}
		catch (FileNotFoundException e)
		{
			return false;
		}

		try
		{
			fos.close();
		}
		catch (IOException e)
		{
		}

		// canWrite is read after the stream is closed and before any cleanup.
		boolean canWrite = file.canWrite();

		// If no file initially , delete the 0-byte file created
		if (!wasThere)
			file.delete();

		return canWrite;
	}

	/**
	 * Finds the filesystem folder of the given tree URI by creating a temporary file through it
	 * and searching for that file below /storage.
	 * @param context A context used to access the document tree (not null)
	 * @param uri The tree URI.
	 * @return The absolute path of the folder containing the temporary file, or null if it
	 * 	could not be found.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		// Returns the folder holding the temporary file, not the file itself.
		DocumentFile root = DocumentFile.fromTreeUri(context, uri);

		if (root == null)
			return null;

		// The timestamp suffix makes the exact-name search unlikely to hit an older file.
		String tempFileName = "MobileSheetsTemp" + System.currentTimeMillis();

		DocumentFile temp = root.createFile("*/*", tempFileName);

		if (temp == null)
			return null;

		String rootFolder = "/storage";

		File folder = new File(rootFolder);

		// Any exception, including a null listing of /storage, ends the scan and falls through to
		// the not-found path.
		try {
			for (File f : folder.listFiles()) {
				String subFolder = f.getName();

				// These top-level entries are never searched.
				if (subFolder.equals("emulated") || subFolder.equals("sdcard0") || (subFolder.startsWith("UsbDrive") && f.isDirectory()))
					continue;

				File fileFound = findFileByName(f, tempFileName);

				if (fileFound != null) {
					// temp.delete() runs on both the found and the not-found paths.
					temp.delete();
					return fileFound.getAbsolutePath();
				}
			}
		} catch (Exception e) {

		}

		temp.delete();

		return null;
	}

	/**
	 * Checks a folder through the SAF tree URI saved in the preferences (Android 5.0 and later).
	 * @param context Required for system APIs.
	 * @param folder The folder to check.
	 * @return false if there is no SAF document for the folder or it is a non-empty directory;
	 *         otherwise the result of delete() on that document.
	 */
	public static boolean isWritableViaSaf(Context context, File folder) {
		// Below API 21 this always returns false.
		boolean saf = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		boolean writable = false;

		if (saf) {
			DocumentFile document = StorageUtils.getDocumentFile(context, folder, false, false, false);

			// A SAF directory that has children returns false before delete() is tried.
			if (document != null && document.isDirectory() && document.listFiles().length > 0)
				return false;

			writable = document != null && document.delete();
		}

		return writable;
	}

	/**
	 * Validates if the application can write a file to a given directory.
	 * This method attempts to create a dummy file, first directly and then
	 * through SAF, in order to validate writing privileges.
	 * The file will be created with a name that is not in use yet.
	 *
	 * @param context
	 *            the context to use
	 * @param directory
	 *            the directory to test
	 * @param usedSafHandle return param; upon return, it will be set to true if this function used SAF.
	 * @return if the device is able to write a file to that specific directory
	 */
	public static boolean canWriteToDirectory(Context context, File directory, boolean[] usedSafHandle) {
		// The flag is reset first, so every early return reports false.
		if (usedSafHandle != null)
			usedSafHandle[0] = false;

		if (directory == null || !directory.exists() || !directory.isDirectory())
			return false;

		// Validation in use:
		File dummyFile;
		// Names are numbered from 1 up to the first unused one. If ...DummyFile1 exists,
		// ...DummyFile2 is tried.
		int c = 0;
		do {
			String dummyFileName = "MobileSheetsProDummyFile"
					+ (++c);
			dummyFile = new File(directory, dummyFileName);
		} while (dummyFile.exists());

		// Direct file access is tried first. When it succeeds, the flag stays false.
		if (isWritable(dummyFile))
			return true;

		DocumentFile dummyDocFile;
		try {
			dummyDocFile = StorageUtils.getDocumentFile(context, dummyFile, false, false, true);
		} catch (Exception e) {
			return false;
		}

		if (dummyDocFile == null) {
			return false;
		}
		else {
			// Both the document call and the plain File must report success.
			boolean result = dummyDocFile.exists() && dummyFile.exists();
			dummyDocFile.delete();

			// The flag is set as soon as a document was obtained, even when result is false.
			if (usedSafHandle != null)
				usedSafHandle[0] = true;

			return result;
		}
	}


	@TargetApi(19)
	public static String getStorageRootOf(Context context, File file)
	{
		String[] roots = StorageUtils.getExternalStorageRoots(context);

		try
		{
			// The first root that prefixes the canonical path wins.
			for (String root : roots)
				if (file.getCanonicalPath().startsWith(root))
					return root;
		}
		catch (IOException e)
		{
		}

		return null;
	}


	public static DocumentFile getDocumentFile(Context context, File destination, boolean directory, boolean createPartialPath, boolean createDirectory) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Without a saved "sd_card_uri" preference there is no tree, so the result is always null.
		String sdCardUri = prefs.getString("sd_card_uri", null);

		// no saved uri
		if (sdCardUri == null) {
			return null;
		}

		String path;
		try {
			path = destination.getCanonicalPath();
		}
		catch (IOException e) {
			return null;
		}

		Uri treeUri = Uri.parse(sdCardUri);

		String treePath = getPathFromTreeUri(context, treeUri);
		String storageRoot = null;

		// The saved tree's own path is preferred when the destination lies under it. Otherwise the
		// storage root is used.
		if (treePath != null && !treePath.equals(File.separator) && path.startsWith(treePath))
			storageRoot = treePath;

		if (storageRoot == null)
			storageRoot = getStorageRootOf(context, destination);

		if (storageRoot == null)
			return null;

		// The +1 skips the separator. For example, "/storage/X/Music/a.pdf" under "/storage/X"
		// becomes "Music/a.pdf".
		String reducedPath = path.length() > storageRoot.length() ? path.substring(storageRoot.length() + 1) : "";

		DocumentFile tree = DocumentFile.fromTreeUri(context, treeUri);

		if (tree == null)
			return null;

		if (reducedPath.isEmpty())
			return tree;

		String[] parts = reducedPath.split("/");
		for (int i = 0; i < parts.length; i++) {
			DocumentFile nextDocument = tree.findFile(parts[i]);

			if (nextDocument == null) {
				if (i < parts.length - 1) {
					if (createPartialPath)
						nextDocument = tree.createDirectory(parts[i]);
					else
						return null;
				}
				else if (directory && createDirectory) {
					nextDocument = tree.createDirectory(parts[i]);
				}
				else {
					nextDocument = tree.createFile("*/*", parts[i]);
				}
			}

			tree = nextDocument;

			if (tree == null)
				return null;
		}

		return tree;
	}

	/**
	 * Plain files in a folder are checked before any subfolder, so a shallower match wins. A
	 * branch that throws, such as one with a null listing, yields null.
	 */
	protected static File findFileByName(File folder, String name)
	{
		try
		{
			File[] children = folder.listFiles();

			for (File f : children) {
				if (!f.isDirectory() && f.getName().equals(name))
					return folder;
			}

			for (File f : children)
			{
				if (f.isDirectory())
				{
					File result = findFileByName(f, name);
					if (result != null)
						return result;
				}
			}

			return null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@TargetApi(21)
	 private static String getTreePath(Uri uri) {
		 // The tree document id has the form "volume:path". For example, "primary:Music" gives
		 // "Music". Without a colon the result is the separator.
		 final String[] divide = DocumentsContract.getTreeDocumentId(uri).split(":");
		 if (divide.length < 2)
			 return File.separator;
		 else if (divide[1] != null)
			 return divide[1];
		 else
			 return File.separator;
	 }

	 @TargetApi(21)
	 private static String getTreeVolumeId(Uri uri) {
		 final String[] divide = DocumentsContract.getTreeDocumentId(uri).split(":");
		 return divide.length > 0 ? divide[0] : null;
	 }

	 public static String getPathFromTreeUri(Context context, Uri uri) {
		 if (uri == null)
			 return null;
		 // If the volume lookup fails, the temporary-file search is tried. If both fail the result
		 // is "/", never null.
		 String volumePath = getVolumePath(context, getTreeVolumeId(uri));

		 if (volumePath == null)
		 {
			 // fall back to locating a temporary file created through the tree
			 volumePath = getPathFromUri(context, uri);
			 if (volumePath == null)
				 return File.separator;
		 }

		 // Trailing separators are trimmed so the join adds exactly one. For example,
		 // "/storage/emulated/0/" and "Music/" give "/storage/emulated/0/Music".
		 if (volumePath.endsWith(File.separator))
			 volumePath = volumePath.substring(0, volumePath.length() - 1);

		 String treePath = getTreePath(uri);

		 if (treePath.endsWith(File.separator))
			 treePath = treePath.substring(0, treePath.length() - 1);

		 if (treePath.length() > 0)
		 {
			 if (treePath.startsWith(File.separator))
				 return volumePath + treePath;

			 return volumePath + File.separator + treePath;
		 }
		 return volumePath;
	 }

	public static String getVolumePath(Context context, String volumeId)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return null;

		try
		{
			StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			if (storageManager == null)
				return null;

			Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
			final Method getPath = storageVolumeClazz.getMethod("getPath");

			// Before API 24 the volume list is fetched by reflection. From API 24 the public
			// getStorageVolumes is used. Any reflection failure returns null.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			{
				@SuppressLint("PrivateApi")
				Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
				Method getUuid = storageVolumeClazz.getMethod("getUuid");
				Method isPrimaryMethod = storageVolumeClazz.getMethod("isPrimary");
				final Object result = getVolumeList.invoke(storageManager);
				final int length = Array.getLength(result);

				for (int i = 0; i < length; i++)
				{
					Object storageVolumeElement = Array.get(result, i);
					String id = (String) getUuid.invoke(storageVolumeElement);
					boolean primary = (Boolean) isPrimaryMethod.invoke(storageVolumeElement);

					// The id "primary" matches the primary volume. Other volumes match by UUID.
					if (primary && PRIMARY_VOLUME_NAME.equals(volumeId))
						return (String) getPath.invoke(storageVolumeElement);

					if (id != null && id.equals(volumeId))
						return (String) getPath.invoke(storageVolumeElement);
				}
			}
			else
			{
				for (StorageVolume storageVolume : storageManager.getStorageVolumes())
				{
					String id = storageVolume.getUuid();
					boolean primary = storageVolume.isPrimary();

					if (primary && PRIMARY_VOLUME_NAME.equals(volumeId))
						return (String) getPath.invoke(storageVolume);

					if (id != null && id.equals(volumeId))
						return (String) getPath.invoke(storageVolume);
				}
			}
		}
		catch (Exception e)
		{
			return null;
		}

		return null;
	}

	@TargetApi(19)
	public static String[] getExternalStorageRoots(Context context)
	{
		List<String> paths = new ArrayList<String>();
		File primFile = context.getExternalFilesDir("external");

		// The primary entry and null entries are skipped. Each path is cut at "/Android/data", so
		// ".../storage/X/Android/data/..." becomes "/storage/X".
		File[] files = context.getExternalFilesDirs("external");
		for (File file : files)
		{
			if (file != null && !file.equals(primFile))
			{
				String path = file.getAbsolutePath();
				int index = path.lastIndexOf("/Android/data");

				if (index >= 0)
				{
					path = path.substring(0, index);

					try
					{
						// If canonicalizing fails, the trimmed path is kept as it is.
						path = new File(path).getCanonicalPath();
					}
					catch (IOException e)
					{
					}

					paths.add(path);
				}
			}
		}

		return paths.toArray(new String[0]);
	}

	final static private String PRIMARY_VOLUME_NAME = "primary";
}// cls
