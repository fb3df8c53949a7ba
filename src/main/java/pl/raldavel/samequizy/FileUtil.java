/*
 * Reports an image file's width or height by decoding only its bounds; each call reads the file
 * again.
 */
package pl.raldavel.samequizy;

import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Pixel size of an image file, read without decoding the pixels.
 */
public class FileUtil {

    public static int getWidth(File file) {
        return bounds(file).outWidth;
    }

    public static int getHeight(File file) {
        return bounds(file).outHeight;
    }

    private static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth and
        // outHeight; a failed decode leaves them at -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }
}
