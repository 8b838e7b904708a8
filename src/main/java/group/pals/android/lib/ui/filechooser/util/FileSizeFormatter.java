package group.pals.android.lib.ui.filechooser.util;

/**
 * Contains {@link #formatFileSize(double)}
 */
public class FileSizeFormatter {

    /**
     * Formats a size (byte) to human readable text (KB/MB/GB)
     *
     * @param sizeInByte the size to format
     * @return the formatted text of the size
     */
    public static String formatFileSize(double sizeInByte) {
        // Zero and negative sizes return "0 B" early, which also keeps log10 away from zero and
        // negative input.
        if (sizeInByte <= 0)
            return "0 B";

        final String units[] = new String[]{"B", "KB", "MB", "GB", "TB"};
        short base = 1024;

        // The unit index is floor(log base 1024 of the size). For example, 1,536 bytes gives 1.06,
        // which becomes 1, so the result is "1.50 KB".
        int digitGroup = (int) (Math.log10(sizeInByte) / Math.log10(base));
        // Sizes of 1024^5 bytes and above stay in TB instead of running past the units array.
        if (digitGroup >= units.length) {
            digitGroup = units.length - 1;
        }

        sizeInByte /= Math.pow(base, digitGroup);
        String format = digitGroup == 0 ? "%,.0f" : "%,.2f";
        // This first builds the pattern, such as "%,.2f %s", and then fills it in. Byte counts get
        // no decimals.
        return String.format(String.format("%s %%s", format), sizeInByte,
                units[digitGroup]);
    }
}
