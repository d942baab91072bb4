/*
 * Reads a picture file's EXIF orientation tag and returns the bitmap redrawn through a Matrix, so
 * it shows upright. The caller passes the path the bitmap was decoded from, because the tag is
 * read from the file and not from the bitmap.
 */
package com.brirolia.wtt.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Turns decoded pictures upright by their EXIF orientation.
 */
public class ExifUtil {

    /**
     * @return the bitmap turned and/or flipped as the file's EXIF orientation says, or the same
     * bitmap when the orientation is normal, unknown or unreadable, or the bitmap is null
     */
    public static Bitmap rotateBitmap(String src, Bitmap bitmap) {
        if (bitmap == null || src == null) {
            return bitmap;
        }
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(src);
            // A file without the tag reads as ORIENTATION_NORMAL, which falls to the default
            // branch below.
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
            return bitmap;
        }

        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                // Scaling by -1 on x gives negative coordinates; createBitmap draws into the
                // transformed bounds, so the mirror lands back at the origin.
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                // postScale applies after the rotation, so turning 180 and then mirroring on x
                // flips the picture top to bottom.
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                // A quarter turn swaps the sides, so a 400x300 bitmap comes back 300x400.
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        // Filtering smooths the redraw; the input bitmap is not recycled here.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
