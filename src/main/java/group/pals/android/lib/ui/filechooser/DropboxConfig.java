package group.pals.android.lib.ui.filechooser;

/**
 * <p>
 * <b>Functions:</b><br>
 * <li>Configure this library for your Dropbox authentication</li>
 * 
 */
public class DropboxConfig {
  /**
   * Your application's Key, provided by Dropbox, used in authentication.
   *
   */
  public static String appKey = "";
}
