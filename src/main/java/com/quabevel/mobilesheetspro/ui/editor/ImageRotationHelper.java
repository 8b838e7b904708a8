/*
 * Looks up the file path of a MediaStore image. If the display is not in its natural rotation, it
 * rewrites that file as a JPEG turned against the display rotation. The original file is returned
 * unchanged at rotation 0 or when it cannot be decoded. Null is returned when the query has no
 * row, when the output file cannot be opened, or when any exception is thrown.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ImageRotationHelper {
    public static File getRotatedImageFile(Uri imageUri, Context context) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
            cursor = context.getContentResolver().query(imageUri, proj, null, null, null);
            // getColumnIndexOrThrow throws if the DATA column is missing, and a null cursor fails
            // here with a NullPointerException. The catch below turns both into a null result.
            int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                String imageFilePath = cursor.getString(column_index_data);
                File original = new File(imageFilePath);
                // The cursor is closed as soon as the path is read; the catch checks isClosed
                // before closing it again.
                cursor.close();

                WindowManager winManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                int rotation = winManager.getDefaultDisplay().getRotation();
                // The rotation comes from the default display at the time of the call, not from
                // anything stored in the image.
                if (rotation != Surface.ROTATION_0) {
                    Bitmap src = BitmapFactory.decodeFile(original.getAbsolutePath());
                    if (src != null) {
                        Matrix rotationMatrix = new Matrix();
                        // Each case turns the image against the display: ROTATION_90 gives -90
                        // degrees, ROTATION_180 gives -180 and ROTATION_270 gives +90.
                        if (rotation == Surface.ROTATION_90) {
                            rotationMatrix.postRotate(-90);
                        } else if (rotation == Surface.ROTATION_180) {
                            rotationMatrix.postRotate(-180);
                        } else if (rotation == Surface.ROTATION_270) {
                            rotationMatrix.postRotate(90);
                        }
                        // This builds a new, filtered bitmap through the matrix; for a 90-degree
                        // turn, its width and height are swapped compared with src.
                        Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), rotationMatrix, true);
                        String destPath = original.getAbsolutePath();
                        //noinspection ResultOfMethodCallIgnored
                        original.delete();

                        FileOutputStream out;
                        try {
                            out = new FileOutputStream(destPath);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return null;
                        }

                        try {
                            // The output is always JPEG at quality 90, whatever format the source
                            // file had.
                            rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        } finally {
                            // close runs in a finally block, and an IOException from it reaches
                            // the outer catch, which returns null.
                            out.close();
                        }

                        return new File(destPath);
                    }
                }
                return original;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }
}
