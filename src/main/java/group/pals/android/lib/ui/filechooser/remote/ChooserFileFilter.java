package group.pals.android.lib.ui.filechooser.remote;

/**
 * Filter for {@link ChooserFile} items.
 */
public interface ChooserFileFilter {
    /**
     * Tests whether or not the specified abstract pathname should be included in a pathname list.
     *
     * @param pathname The abstract pathname to be tested
     * @return {@code true} if and only if {@code pathname} should be included
     */
    boolean accept(ChooserFile pathname);
}
