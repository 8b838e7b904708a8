package com.quabevel.mobilesheetspro.storage;

import android.os.Build;

/**
 * Platform feature checks, each a test of the running API level. The callers ask under several
 * names for the same level; each name answers for the feature that its callers then use.
 */
public class DeviceCapabilities {

    public static boolean isApiAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    public static boolean isApiLevelAtLeast(int level) { return isApiAtLeast(level); }
    public static boolean checkApiLevel(int level) { return isApiAtLeast(level); }
    public static boolean isApiBelow(int level) { return !isApiAtLeast(level); }
    public static boolean isApiLevelBelow(int level) { return !isApiAtLeast(level); }

    // JELLY_BEAN (16): SQLiteDatabase.deleteDatabase, postOnAnimation, sans-serif weights
    public static boolean supportsDeleteDatabase() { return isApiAtLeast(16); }
    public static boolean isDatabaseDeleteSupported() { return isApiAtLeast(16); }
    public static boolean canPostOnAnimation() { return isApiAtLeast(16); }
    public static boolean hasSansSerifWeights() { return isApiAtLeast(16); }
    public static boolean hasSansSerifVariants() { return isApiAtLeast(16); }

    // KITKAT (19): documents, printing, quick scale, immersive mode, low-RAM flag
    public static boolean isSafAvailable() { return isApiAtLeast(19); }
    public static boolean supportsStorageAccessFramework() { return isApiAtLeast(19); }
    public static boolean supportsPrinting() { return isApiAtLeast(19); }
    public static boolean supportsQuickScale() { return isApiAtLeast(19); }
    public static boolean canDisableQuickScale() { return isApiAtLeast(19); }
    public static boolean isModernDevice() { return isApiAtLeast(19); }
    public static boolean isLowRamDevice() { return isApiAtLeast(19); }
    public static boolean supportsStorageState() { return isApiAtLeast(19); }

    // KITKAT_WATCH (20): PowerManager.isInteractive
    public static boolean isInteractiveSupported() { return isApiAtLeast(20); }

    // LOLLIPOP (21): document trees, USB device names, track volume, storage state of a file
    public static boolean supportsDocumentTree() { return isApiAtLeast(21); }
    public static boolean supportsUsbDeviceNames() { return isApiAtLeast(21); }
    public static boolean hasUsbDeviceNames() { return isApiAtLeast(21); }
    public static boolean supportsTrackVolume() { return isApiAtLeast(21); }
    public static boolean supportsExternalStorageState() { return isApiAtLeast(21); }
    public static boolean isLollipopOrNewer() { return isApiAtLeast(21); }
    public static boolean isLollipopOrLater() { return isApiAtLeast(21); }

    // M (23): MIDI manager, stylus scale
    public static boolean supportsMidi() { return isApiAtLeast(23); }
    public static boolean supportsMidiManager() { return isApiAtLeast(23); }
    public static boolean hasMidiSupport() { return isApiAtLeast(23); }
    public static boolean isSupported() { return isApiAtLeast(23); }
    public static boolean supportsStylusScale() { return isApiAtLeast(23); }
    public static boolean canDisableStylusScale() { return isApiAtLeast(23); }

    // N (24): file:// URIs refused, content URIs through the FileProvider; animated progress
    public static boolean isAtLeastNougat() { return isApiAtLeast(24); }
    public static boolean isNougatOrNewer() { return isApiAtLeast(24); }
    public static boolean useFileProviderUris() { return isApiAtLeast(24); }
    public static boolean useFileProvider() { return isApiAtLeast(24); }
    public static boolean requiresFileProvider() { return isApiAtLeast(24); }
    public static boolean shouldGrantUriPermissions() { return isApiAtLeast(24); }
    public static boolean supportsSmoothProgress() { return isApiAtLeast(24); }

    // Q (29): scoped storage
    public static boolean usesScopedStorage() { return isApiAtLeast(29); }
}
