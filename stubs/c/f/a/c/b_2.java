/* Stand-in for the OneDrive SDK's client exception (a cloud service that can't be had). */
package c.f.a.c;

import cloud.onedrive.api.exception.OneDriveException;

public class b_2 extends OneDriveException {
    public b_2(String message, Throwable cause) {
        super(message, cause);
    }
}
