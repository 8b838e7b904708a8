/* Stand-in for the OneDrive SDK's upload session (a cloud service that can't be had): the file of the
   local folder that the upload writes. */
package c.f.a.d;

import java.io.File;

public class L {
    final r client;
    final File target;

    L(r client, File target) {
        this.client = client;
        this.target = target;
    }

    /** The file that the upload writes. */
    public File getTarget() {
        return target;
    }

    /** The item of the written file. */
    public w getItem() {
        return client.item(target);
    }
}
