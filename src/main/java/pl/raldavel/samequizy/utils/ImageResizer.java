/*
 * Resizes an image read from a content Uri in two decode passes: a bounds-only pass picks a
 * power-of-two subsample, the second pass decodes at that size, and a matrix then scales the
 * result to fit and rotates it before it is compressed into a file.
 */
package pl.raldavel.samequizy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Scales a picked image down to fit maxWidth x maxHeight (aspect kept), rotates it and writes it
 * in the given format to outputPath, or to a new file in the cache directory when that is null.
 */
public class ImageResizer {

    public static File createResizedImage(Context context, Uri uri, int maxWidth, int maxHeight,
                                          Bitmap.CompressFormat format, int quality, int rotation,
                                          String outputPath) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        options.inSampleSize = 1;
        // Doubles the sample size while the image, halved once more, still reaches the limit.
        // Example: 4000 x 3000 into 1000 x 1000 stops at 4, decoding 1000 x 750.
        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
                || options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // The stream is opened again because the first pass consumed it.
        Bitmap bitmap = decode(context, uri, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }

        // Capped at 1 so images already inside the box are never enlarged; for the 1000 x 750
        // example the scale is 1.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation);
        Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        File file = outputPath != null ? new File(outputPath)
                : File.createTempFile("resized", ".jpg", context.getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            resized.compress(format, quality, out);
        }
        return file;
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // ContentResolver.openInputStream can return null, so that case becomes an IOException
            // too.
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
