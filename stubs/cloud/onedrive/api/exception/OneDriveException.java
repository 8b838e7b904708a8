/* Stand-in for the OneDrive SDK's client exception (a cloud service that can't be had; the stand-in
   works on a local folder). */
package cloud.onedrive.api.exception;

public class OneDriveException extends RuntimeException {
    public OneDriveException(String message, Throwable cause) {
        super(message, cause);
    }
}
