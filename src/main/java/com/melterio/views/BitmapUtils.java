package com.melterio.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melterio.basic.EpicException;
import com.melterio.basic.fileSystemManager.FileSystem;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Decodes the image at the path, scaled down by a power of two while it stays at least
     * width x height. null when the file is absent or is no image.
     */
    public static Bitmap getBitmap(FileSystem fileSystem, String path, int width, int height) {
        if (!fileSystem.exists(path)) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(fileSystem, path, options);
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= width
                    && options.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return decode(fileSystem, path, options);
        } catch (EpicException | IOException e) {
            return null;
        }
    }

    private static Bitmap decode(FileSystem fileSystem, String path, BitmapFactory.Options options)
            throws EpicException, IOException {
        InputStream in = fileSystem.getFileInputStream(path);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
