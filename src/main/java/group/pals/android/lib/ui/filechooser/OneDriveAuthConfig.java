/*
 * Supplies fixed settings for the OneDrive login that OneDriveSession builds: three scope names,
 * in a new array on each call, and a client id string.
 */
package group.pals.android.lib.ui.filechooser;

import c.f.a.a.j;

class OneDriveAuthConfig extends j {
	final OneDriveSession owner;

	OneDriveAuthConfig(OneDriveSession owner) {
		this.owner = owner;
	}

	@Override
	public String[] e() {
		return new String[] {
				"onedrive.readwrite",
				"onedrive.appfolder",
				"wl.offline_access" };
	}

	@Override
	public String d() {
		return "YOUR_ONEDRIVE_CLIENT_ID";
	}
}
