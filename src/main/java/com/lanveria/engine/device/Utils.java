/*
 * Picks random file names and fits a picture inside a width x height box with its aspect ratio
 * kept, either to report the fitted size or to save a scaled copy. calcScaleSize and
 * scaleAndSaveBitmap both use fit, so the size that is reported and the size that is saved always
 * agree.
 */
package com.lanveria.engine.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class Utils {

    public static String randomFileName(String ext) {
        // The result is 32 hex digits followed by ext, such as ".png", so two calls are
        // practically never alike.
        return UUID.randomUUID().toString().replace("-", "") + ext;
    }

    /**
     * The picture's size fitted into width x height with its aspect ratio kept. A picture that
     * can't be read gives width x height.
     */
    public static Point calcScaleSize(String imagePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set, only the picture's dimensions are read and no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        return fit(options.outWidth, options.outHeight, width, height);
    }

    private static Point fit(int imageWidth, int imageHeight, int width, int height) {
        // A zero or negative size means nothing was decoded, so the box itself is returned.
        if (imageWidth <= 0 || imageHeight <= 0) {
            return new Point(width, height);
        }
        // The smaller of the two ratios keeps both sides inside the box, and small pictures are
        // scaled up as well. For example, 80 x 40 into 40 x 40 gives min(0.5, 1) = 0.5, so 40 x
        // 20, and 20 x 10 into 40 x 40 gives 2, so also 40 x 20.
        float scale = Math.min((float) width / imageWidth, (float) height / imageHeight);
        return new Point(Math.round(imageWidth * scale), Math.round(imageHeight * scale));
    }

    /**
     * Saves the picture fitted to width x height under a random name in dstDir, and returns the new
     * file's path, or null when the picture can't be read or written.
     */
    public static String scaleAndSaveBitmap(String srcPath, int width, int height, String dstDir, Bitmap.CompressFormat format, int quality) {
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
        if (bitmap == null) {
            return null;
        }
        Point size = fit(bitmap.getWidth(), bitmap.getHeight(), width, height);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size.x, size.y, true);
        // Only PNG gets ".png"; every other format is named ".jpg".
        File dst = new File(dstDir, randomFileName(format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg"));
        try (FileOutputStream out = new FileOutputStream(dst)) {
            // A false result from compress falls through to the delete below, so no partly written
            // file is left behind.
            if (scaled.compress(format, quality, out)) {
                return dst.getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The stream is already closed here, whether compress failed or threw.
        dst.delete();
        return null;
    }
}
