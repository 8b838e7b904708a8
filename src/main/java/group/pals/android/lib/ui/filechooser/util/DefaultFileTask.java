package group.pals.android.lib.ui.filechooser.util;

/**
 * Default implementation of {@link FileTaskBase}.
 */
final class DefaultFileTask extends FileTaskBase {

}
