package com.symerix.utils.files;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and picture helpers for the chat's attachments: where a new file goes, a small decode for
 * thumbnails, the camera's EXIF rotation and a plain copy.
 */
public class ImageUtils {

    /**
     * Returns folder/TYPE-name.extension for a file that does not exist yet, creating the folder.
     * The name, usually a formatted date, keeps only letters and digits, the rest become '_'; when
     * the file is already there a counter is added, e.g. IMG-16_12_2026_20_46_18-1.jpg.
     */
    public static String buildUniqueFilePath(String folder, String type, String name, String extension) {
        File dir = new File(folder);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String base = type + "-" + name.replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_+|_+$", "");
        File file = new File(dir, base + "." + extension);
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "-" + i + "." + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Decodes the picture at path scaled down by a power of two, as long as both sides stay at
     * least reqWidth x reqHeight. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);

        int inSampleSize = 1;
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return decode(path, options);
    }

    /** BitmapFactory.decodeFile, reading the file through a stream of our own. */
    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Turns bitmap upright following the EXIF orientation of the file at path. Without EXIF data,
     * when the file cannot be read or when no turn is needed, bitmap itself is returned.
     */
    public static Bitmap rotateBitmapByExif(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int degrees;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    return bitmap;
            }
        } catch (IOException e) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Copies the file at fromPath to toPath, creating toPath's folder. Returns false when the copy
     * fails.
     */
    public static boolean copyFile(String fromPath, String toPath) {
        File target = new File(toPath);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(fromPath);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
