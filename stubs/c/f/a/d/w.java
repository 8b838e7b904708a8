/* Stand-in for the OneDrive SDK's item under the name that its callers use (a cloud service that
   can't be had); see OneDriveItem. */
package c.f.a.d;

import cloud.onedrive.api.item.OneDriveItem;

public class w extends OneDriveItem {
}
