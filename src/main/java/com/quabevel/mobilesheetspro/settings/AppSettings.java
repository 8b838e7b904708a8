/*
 * Holds application-wide settings as static fields, filled from SharedPreferences by load and read
 * directly by the rest of the app. load copies simple flags, turns the wake lock, CPU lock and
 * render strings into int codes, rebuilds the library list from a separate "libraries" preference
 * file, and records the installed version, showing the what's-new dialog when it changes. Licence
 * state lives in the statusFlags bits: the query methods read them and the setters only OR bits
 * in. setLanguage picks appLocale from a language name, and updateLocale pushes it into the
 * resources configuration and keeps LibrarySettings.collator in step.
 */
package com.quabevel.mobilesheetspro.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;

import com.quabevel.mobilesheetspro.common.PdfRenderLibrary;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.StringPair;
import com.quabevel.mobilesheetspro.dialogs.WhatsNewDialog;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

public class AppSettings {

    public static boolean askBeforeExit = false;

    public static boolean swapMouseClicks = false;
    public static boolean treatMouseAsPedal = false;
    public static boolean enableUsbMouse = true;
    public static boolean fullScreen = true;
    public static boolean autoConnectLast = false;

    public static boolean openedFlag = false;
    public static int wakeLockMode = 1;//0 = never, 1 = scores, 2 = always
    /**
     * Uses the same 0/1/2 scale as wakeLockMode and is set from the cpu_lock_mode string in load.
     */
    public static int cpuLockMode = 0;

    public static final int RENDER_PREF_QUALITY = 0;
    public static final int RENDER_PREF_SPEED = 1;

    public static int renderMode = 0;
    public static boolean enableFlag = false;

    public static boolean showBooxMessage = true;

    public static int renderOption = 0;
    public static boolean previewOption = false;

    public static String appVersion = "";
    public static String storeName = "";
    public static String libraryName = "";
    public static int libraryCount = 0;
    /**
     * Built by loadLibraries, where entry 0 is always the main mobilesheets.db library.
     */
    public static ArrayList<StringPair> libraries;

    public static String databaseFile = "mobilesheets.db";

    //fields for locale settings
    public static Locale defaultLocale = Locale.getDefault();
    public static Locale appLocale = defaultLocale;


    //status and state flags
    public static int statusFlags = 0x0;//2: locked, 4: full access
    /**
     * Bits 1, 2, 4 and 8 are set by the setStateFlag methods and tested by the hasStateFlag
     * methods, and nothing in this class clears them.
     */
    public static int stateFlags = 0x0;

    public static boolean isLocked() {
        return (statusFlags & 0x2) == 0x2;
    }

    public static boolean hasFullAccess() {
        return isLocked() && (statusFlags & 0x4) == 0x4;
    }

    /**
     * Unlocked means the lock bit is clear and either bit 8 or no bit at all is set. For example,
     * 0x8 and 0x0 are unlocked, while 0x4 alone is neither unlocked nor full access.
     */
    public static boolean isUnlocked() {
        return !isLocked() && ((statusFlags & 0x8) == 0x8 || statusFlags == 0);
    }

    /**
     * The licence as its callers ask for it, answered from statusFlags: a fresh copy (flags 0) is
     * the free version with its limits, full only once the lock and full-access bits are set.
     */
    public static boolean isFullVersion() {
        return hasFullAccess();
    }

    public static boolean isFreeVersion() {
        return isUnlocked();
    }

    /** Neither free nor verified full, such as the full-access bit without the lock bit. */
    public static boolean needsLicenseVerification() {
        return !hasFullAccess() && !isUnlocked();
    }

    /** A locked copy without full access has no store to buy from. */
    public static boolean isStoreUnavailable() {
        return isLocked() && !hasFullAccess();
    }

    public static Intent getPurchaseIntent(Context c) {
        return getStoreIntent(c);
    }

    /**
     * Calling both setFullAccess and setLockFlag gives at least 0x6, which is what hasFullAccess
     * requires.
     */
    public static void setFullAccess() {
        statusFlags |= 0x4;
    }

    public static void setLockFlag() {
        statusFlags |= 0x2;
    }

    public static void setStateFlag4() {
        stateFlags |= 0x4;
    }

    public static void setStateFlag1() {
        stateFlags |= 0x1;
    }

    public static void setStateFlag2() {
        stateFlags |= 0x2;
    }

    public static void setStateFlag8() {
        stateFlags |= 0x8;
    }

    public static boolean hasStateFlag4() {
        return (stateFlags & 0x4) == 0x4;
    }

    public static boolean hasStateFlag1() {
        return (stateFlags & 0x1) == 0x1;
    }

    public static boolean hasStateFlag2() {
        return (stateFlags & 0x2) == 0x2;
    }

    public static boolean hasStateFlag8() {
        return (stateFlags & 0x8) == 0x8;
    }

    /**
     * Returns false whenever the PDF render library reports itself unavailable, even if the user
     * chose quality.
     */
    public static boolean usesQualityRender() {
        return (renderMode == RENDER_PREF_QUALITY && PdfRenderLibrary.available);
    }

    /**
     * Must run before the other fields are read. showWhatsNew lets a caller reload the settings
     * without popping the dialog.
     */
    public static void load(Context c, SharedPreferences prefs, boolean showWhatsNew) {
        askBeforeExit = prefs.getBoolean("ask_before_exit", false);
        swapMouseClicks = prefs.getBoolean("swap_mouse_clicks", false);
        treatMouseAsPedal = prefs.getBoolean("treat_mouse_as_pedal", false);
        enableUsbMouse = prefs.getBoolean("enable_usb_mouse", false);
        fullScreen = prefs.getBoolean("full_screen", true);

        databaseFile = prefs.getString("database_file", databaseFile);
        libraryName = prefs.getString("library_name", "");
        showBooxMessage = prefs.getBoolean("show_boox_message", true);

        if (libraryName == null)
            libraryName = "";
        autoConnectLast = prefs.getBoolean("auto_connect_last", false);

        SharedPreferences libPrefe = c.getSharedPreferences("libraries", Context.MODE_PRIVATE);
        // libraryCount has to be set before loadLibraries runs, because that loop reads this
        // static field rather than the preferences passed in.
        libraryCount = libPrefe.getInt("library_count", 1);
        libraries = loadLibraries(c, libPrefe);

        String wakeLockStr = prefs.getString("wake_lock_mode", "Scores");
        // An unrecognised string matches no case and leaves wakeLockMode at its previous value.
        switch (wakeLockStr) {
            case "Never":
                wakeLockMode = 0;
                break;
            case "Scores":
                wakeLockMode = 1;
                break;
            case "Always":
                wakeLockMode = 2;
                break;
        }

        // When the key is missing it defaults to "Scores", which gives cpuLockMode 1.
        wakeLockStr = prefs.getString("cpu_lock_mode", "Scores");
        switch (wakeLockStr) {
            case "Never":
                cpuLockMode = 0;
                break;
            case "Scores":
                cpuLockMode = 1;
                break;
            case "Always":
                cpuLockMode = 2;
                break;
        }

        // Any value other than Quality or Speed keeps the current renderMode.
        String renderPref = prefs.getString("render_pref", "Quality");
        if (renderPref.equals("Quality")) {
            renderMode = RENDER_PREF_QUALITY;
        } else if (renderPref.equals("Speed")) {
            renderMode = RENDER_PREF_SPEED;
        }

        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            String version = info.versionName;

            // the stored version is written on first run and whenever it changes
            boolean newVersionFlag = true;
            appVersion = prefs.getString("version", "1.0.0.0");
            if (!appVersion.equals("1.0.0.0")) {

                if (!version.equals(appVersion)) {
                    appVersion = version;

                    if (showWhatsNew)
                        new WhatsNewDialog(c).show();
                } else {
                    newVersionFlag = false;
                }
            }


            if (newVersionFlag) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("version", version);
                AppUtils.applyPreferences(edit);

                appVersion = version;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, appVersion and the stored version are left as they
            // were.
            e.printStackTrace();
        }


    }

    /** Set when a library display setting (text size, row colour) changes, so that the lists redraw. */
    public static boolean libraryDisplayChanged = false;

    public static void onLibraryDisplayChanged() {
        libraryDisplayChanged = true;
    }

    /**
     * Does not force, so an existing collator is kept and only a missing one is built.
     */
    public static void applyLocale(Context activity) {
        updateLocale(activity, false);
    }

    public static void updateLocale(Context activity, boolean force) {
        // Also changes the JVM default locale, so locale-sensitive calls made without an explicit
        // locale follow appLocale too.
        Locale.setDefault(appLocale);

        // The fresh Configuration carries only the locale. Nougat and later set it through
        // setLocale, and older releases through the public field.
        Configuration config = new Configuration();
        if (DeviceCapabilities.isAtLeastNougat())
            config.setLocale(appLocale);
        else
            config.locale = appLocale;

        Resources res = activity.getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());

        // PRIMARY strength makes the collator ignore differences such as letter case when library
        // entries are compared.
        if (force || LibrarySettings.collator == null) {
            LibrarySettings.collator = Collator.getInstance(AppSettings.appLocale);
            LibrarySettings.collator.setStrength(Collator.PRIMARY);
        }
    }

    /**
     * The first entry is labelled with the first string of ResourceIds.penModes. With libraryCount
     * 2, the loop reads library_name_0/library_file_0 and library_name_1/library_file_1. An entry
     * missing either string is skipped, so the list can be shorter than libraryCount + 1.
     */
    static ArrayList<StringPair> loadLibraries(Context c, SharedPreferences prefs) {
        ArrayList<StringPair> libraries = new ArrayList<StringPair>();

        StringPair pp = new StringPair();
        pp.label = c.getResources().getStringArray(ResourceIds.penModes)[0];
        pp.value = "mobilesheets.db";
        libraries.add(pp);

        for (int i = 0; i < libraryCount; i++) {
            String libName = prefs.getString("library_name_" + i, "");
            String libFile = prefs.getString("library_file_" + i, "");

            if (libName.length() > 0 && libFile.length() > 0) {
                StringPair p = new StringPair();
                p.label = libName;
                p.value = libFile;

                libraries.add(p);
            }
        }

        return libraries;
    }

    public static Intent getStoreIntent(Context c) {
        Intent i = null;
        if (storeName.equals(c.getString(StringResourceIds.amazon_store))) {
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.quabevel.mobilesheetspro"));
        } else if (storeName.equals(c.getString(StringResourceIds.nook_store))) {
            i = new Intent();
            i.setAction("com.bn.sdk.shop.details");
            i.putExtra("product_details_ean", "2940043942333");
        } else {
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=com.quabevel.mobilesheetspro"));
        }

        return i;
    }

    /**
     * Sets appLocale from a display language name and returns whether the name was recognised. An
     * empty name changes nothing, returns true and only makes sure the collator exists.
     */
    public static boolean setLanguage(Context context, String language) {
        boolean updated = true;
        // The fallback is the system locale, not the current appLocale. On Nougat and later it is
        // the first entry of the configured locale list.
        Locale curLocale = DeviceCapabilities.isAtLeastNougat() ? Resources.getSystem().getConfiguration().getLocales().get(0) : Resources.getSystem().getConfiguration().locale;

        if (language.length() > 0) {
            switch (language) {
                case "Deutsch":
                    appLocale = Locale.GERMANY;
                    break;
                // Both escaped spellings select the same el-GR locale.
                case "\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac":
                case "\u03b5\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac":
                    appLocale = new Locale("el", "GR");
                    break;
                case "Français":
                    appLocale = Locale.FRANCE;
                    break;
                case "Nederlands":
                    appLocale = new Locale("nl", "NL");
                    break;
                case "Italiano":
                    appLocale = new Locale("it", "IT");
                    break;
                case "Português":
                    appLocale = new Locale("pt", "BR");
                    break;
                case "Español":
                    appLocale = new Locale("es", "ES");
                    break;
                case "Dansk":
                    appLocale = new Locale("da", "DK");
                    break;
                case "Suomi":
                    appLocale = new Locale("fi", "FI");
                    break;
                case "English":
                    appLocale = Locale.ENGLISH;
                    break;
                case "Norsk bokmål":
                    appLocale = new Locale("nb", "NO");
                    break;
                case "Čeština":
                    appLocale = new Locale("cs", "CZ");
                    break;
                case "日本語":
                    appLocale = Locale.JAPAN;
                    break;
                // An unknown name resets appLocale to the system locale and returns false, but the
                // forced update below still applies it.
                default:
                    updated = false;
                    appLocale = curLocale;
                    break;
            }

            //force a locale update
            updateLocale(context, true);
        } else {
            // Without a language the locale is not reapplied, but the collator is still built from
            // the current appLocale if it is missing.
            if (LibrarySettings.collator == null) {
                LibrarySettings.collator = Collator.getInstance(AppSettings.appLocale);
                LibrarySettings.collator.setStrength(Collator.PRIMARY);
            }
        }

        return updated;
    }
}
