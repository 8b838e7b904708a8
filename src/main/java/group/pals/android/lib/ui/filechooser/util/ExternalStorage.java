package group.pals.android.lib.ui.filechooser.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Contains {@link #getExternalPathIfMounted()},
 * {@link #getSecondaryStorages(Context)} and {@link #getMountedVolumes()}
 */
public class ExternalStorage {

	/**
	 * Gets list of all secondary storages.
	 * 
	 * @param context
	 *            The context
	 * @return list of all secondary storages
	 */
	public static List<String> getSecondaryStorages(Context context) {
		List<String> result = new ArrayList<String>();

		try {
			if (Build.VERSION.SDK_INT >= 19) {
				// Index 0 is the primary storage. Later entries are secondary storages.
				File[] external = ContextCompat.getExternalFilesDirs(context, null);

				// The element with index 0 is the primary storage; any
				// further elements belong to secondary storages.
				boolean secondary = external.length > 1;

				if (secondary) {
					for (int i = 1; i < external.length; i++) {
						if (external[i] == null)
							continue;
						String e = external[i].getAbsolutePath();
						// Only entries containing this fixed package path are kept. A null entry
						// (storage not currently available) is skipped.
						int idx = e.indexOf("/Android/data/com.example");
						if (idx >= 0)
							result.add(e.substring(0, idx));
					}
				} else {
					String e = System.getenv("SECONDARY_STORAGE");
					if (e != null) {
						// The variable holds a colon-separated list, and only its first entry is
						// used.
						String paths[] = e.split(":");
						if (paths[0].length() > 0)
							result.add(paths[0]);
					}
				}

			} else {
				String e = System.getenv("SECONDARY_STORAGE");
				if (e != null) {
					String paths[] = e.split(":");
					if (paths[0].length() > 0)
						result.add(paths[0]);
				}
				else {
					// Only before API 19, and only without the variable, is the mount list used.
					// It keeps non-emulated, writable volumes.
					final List<VolumeInfo> vols = getMountedVolumes();
					for (VolumeInfo vol : vols) {
						if (!vol.emulated && !vol.readOnly) {
							result.add(vol.path);
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * index is -1 for the primary volume and counts up from 1 for the others, in mount-list order.
	 */
	public static class VolumeInfo {
		VolumeInfo(String path, boolean emulated, boolean readOnly, int index) {
			this.path = path;
			this.emulated = emulated;
			this.readOnly = readOnly;
			this.index = index;
		}


		public final String path;
		public final boolean emulated;
		public final boolean readOnly;
		public final int index;
	}

	/**
	 * Lists the mounted volumes found in /proc/mounts, the primary volume first.
	 * @return the mounted volumes
	 */
	public static List<VolumeInfo> getMountedVolumes() {
		List<VolumeInfo> res = new ArrayList<>();

		final String primaryVolumePath = Environment.getExternalStorageDirectory().getPath();


		boolean primaryVolumeIsEmulated = !Environment.isExternalStorageRemovable();
		int volumeIndex = 1;
		String state = Environment.getExternalStorageState();
		boolean primaryVolumeMounted = state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		boolean primaryVolumeEmulatedAndReadOnly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

		BufferedReader bufReader = null;
		try {
			HashSet<String> mountPathsSet = new HashSet<String>();

			// open mount list
			bufReader = new BufferedReader(new FileReader("/proc/mounts"));
			String line = null;

			// for every line in mount list
			while ((line = bufReader.readLine()) != null)
			{
				// load device mount points
				if (line.contains("vfat") || line.contains("/mnt"))
				{
					StringTokenizer tokens = new StringTokenizer(line, " ");
					tokens.nextToken();
					String path = tokens.nextToken();
					// The first line for a mount point wins. Later duplicates are skipped.
					if (mountPathsSet.contains(path))
						continue;

					// skip the file system type; the next field holds the mount options
					tokens.nextToken();
					String ro = tokens.nextToken();
					boolean read_only = Arrays.asList(ro.split(",")).contains("ro");

					// add mount point to set
					if (path.equals(primaryVolumePath))
					{
						mountPathsSet.add(primaryVolumePath);
						// The primary volume is always placed at the front, with index -1.
						res.add(0, new VolumeInfo(primaryVolumePath, primaryVolumeIsEmulated, read_only, -1));
					}
					else if (line.contains("/dev/block/vold"))
					{
						if (!line.contains("/mnt/secure") && !line.contains("/mnt/asec") && !line.contains("/mnt/obb") && !line.contains("/dev/mapper") && !line.contains("tmpfs"))
						{
							mountPathsSet.add(path);
							res.add(new VolumeInfo(path, false, read_only, volumeIndex));
							volumeIndex++;
						}
					}
				}
			}

			// The primary volume was not found in the mount list; add it if it is mounted.
			if (!mountPathsSet.contains(primaryVolumePath) && primaryVolumeMounted) {
				res.add(0, new VolumeInfo(primaryVolumePath, primaryVolumeIsEmulated, primaryVolumeEmulatedAndReadOnly, -1));
			}
		}
		catch (IOException e) {}
		finally
		{
			if (bufReader != null) {
				try {
					bufReader.close();
				}
				catch (IOException e) {}
			}
		}

		return res;
	}


	/**
	 * Gets path of external storage (sdcard)
	 * 
	 * @return external storage's path if it is mounted, otherwise null
	 */
	public static String getExternalPathIfMounted() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();

		// In case sdcard is being mounted, showing no sdcard directory.
		String state = Environment.getExternalStorageState();
		// Returns null while the storage is in any state other than mounted or mounted read-only.
		boolean sdCardAvailable = (state.equals(Environment.MEDIA_MOUNTED) || state
				.equals(Environment.MEDIA_MOUNTED_READ_ONLY));

		return sdCardAvailable ? path : null;
	}// getExternalPathIfMounted()

}// cls
