package group.pals.android.lib.ui.filechooser.remote;

import android.os.Parcelable;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Adapter interface for providing file information both local and remote ({@link java.io.File}
 * and {@link com.google.api.services.drive.model.File}).
 */
public interface ChooserFile extends Parcelable {
    /**
     * @return The parent of this node, or null if this node is the root
     */
    ChooserFile getParentFile();

    /**
     * Write this object to the binary stream.
     *
     * @param writer The writer to write to
     * @throws IOException If unexpected error occurred
     */
    void writeToStream(DataOutputStream writer) throws IOException;

    /**
     * Check the {@code file} is the same as this file.
     *
     * @param file Source file
     * @return Result
     */
    boolean isSameFile(ChooserFile file);


    /**
     * @return Can read the file
     */
    boolean canRead();

    /**
     * @return Can delete, rename the file
     */
    boolean canWrite();

    /**
     * Clone this instance. Parent is not cloned.
     *
     * @return New object of this file
     */
    ChooserFile clone();

    /**
     * Delete file (or directory if empty).
     *
     * @return Result
     */
    boolean delete();

    /**
     * Is this file existed?
     *
     * @return Existed or not
     */
    boolean exists();

    /**
     * @return See {@link java.io.File#getAbsolutePath()}
     * @throws SecurityException From {@link java.io.File#getAbsolutePath()}
     */
    String getAbsolutePath() throws SecurityException;

    /**
     * @return See {@link java.io.File#getName()}
     */
    String getName();

    /**
     * @return See {@link java.io.File#getParent()}
     */
    String getParent();

    /**
     * @return See {@link java.io.File#isDirectory()}
     * @throws SecurityException From {@link java.io.File#isDirectory()}
     */
    boolean isDirectory() throws SecurityException;

    /**
     * @return See {@link java.io.File#isFile()}
     * @throws SecurityException From {@link java.io.File#isFile()}
     */
    boolean isFile() throws SecurityException;

    /**
     * @return See {@link java.io.File#lastModified()}
     * @throws SecurityException From {@link java.io.File#lastModified()}
     */
    long lastModified() throws SecurityException;

    /**
     * @return See {@link java.io.File#length()}
     * @throws SecurityException From {@link java.io.File#length()}
     */
    long length() throws SecurityException;

    /**
     * Create directory.
     *
     * @return Result
     */
    boolean mkdir();
}
