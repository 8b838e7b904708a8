/* Stand-in for the OneDrive SDK's client (a cloud service that can't be had): sign-in answers signed
   in, and the client works on the local folder that rootFolder names. */
package c.f.a.d;

import android.app.Activity;

import c.f.a.b.c_2;
import c.f.a.c.d_2;

import java.io.File;

public class G {
    /** The folder that stands for the OneDrive account. */
    public static File rootFolder = new File(System.getProperty("java.io.tmpdir"), "onedrive");

    /** Builds a signed-in client. */
    public static class a_2 {
        d_2 config;

        public a_2 a(d_2 config) {
            this.config = config;
            return this;
        }

        public void a(Activity activity, c_2<r> callback) {
            rootFolder.mkdirs();
            if (rootFolder.isDirectory())
                callback.a(new r(rootFolder));
            else
                callback.a(new c.f.a.c.b_2("The OneDrive folder can't be made: " + rootFolder, null));
        }
    }
}
