package group.pals.android.lib.ui.filechooser.services;

import android.net.Uri;
import android.preference.PreferenceManager;

import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.remote.LocalFile;

/**
 * Lists the SD card from the root that the user granted; callers write there through the granted
 * document tree (the chooser's result says so).
 */
public class SafFileProvider extends LocalFileProvider {

    Uri treeUri;

    public void setSafHelper(Uri treeUri) {
        this.treeUri = treeUri;
    }

    @Override
    public ChooserFile getRoot() {
        String root = PreferenceManager.getDefaultSharedPreferences(this).getString("sd_card_root", "");
        return root.length() > 0 ? new LocalFile(root) : super.getRoot();
    }
}
