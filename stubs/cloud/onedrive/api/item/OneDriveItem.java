/* Stand-in for the OneDrive SDK's item (a cloud service that can't be had): a file or folder of the
   local folder that the OneDrive stand-in serves. */
package cloud.onedrive.api.item;

import java.util.Calendar;

public class OneDriveItem {
    /** Set on folders. */
    public static class Folder {
        public Integer childCount;
    }

    /** Names the parent folder by its id. */
    public static class Reference {
        public String id;
    }

    public String id;
    public String name;
    public Calendar lastModifiedDateTime;
    public Long size;
    public Folder folder;
    public Reference parentReference;
}
