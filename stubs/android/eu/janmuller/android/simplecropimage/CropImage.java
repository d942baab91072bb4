package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for simple-crop-image's CropImage (no registry serves that library): crops the largest centred rectangle of the asked aspect ratio without showing a crop frame, saves it and returns its path.
 *
 * Extras: image-path (the picture), save_uri (path to write the crop to; image-path when absent),
 * aspectX and aspectY (the ratio; the whole picture when either is missing), return-data (also
 * hand back the crop as the "data" extra). scale only matters together with an output size,
 * which this stand-in doesn't take. The result is RESULT_OK with image-path set to the written
 * file, or RESULT_CANCELED when the picture can't be read or the crop can't be written.
 */
public class CropImage extends Activity {
    private static final String IMAGE_PATH = "image-path";
    private static final String SAVE_PATH = "save_uri";
    private static final String ASPECT_X = "aspectX";
    private static final String ASPECT_Y = "aspectY";
    private static final String RETURN_DATA = "return-data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        String imagePath = extras == null ? null : extras.getString(IMAGE_PATH);
        Bitmap source = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        String savePath = extras.getString(SAVE_PATH);
        if (savePath == null) {
            savePath = imagePath;
        }
        Bitmap cropped = crop(source, extras.getInt(ASPECT_X), extras.getInt(ASPECT_Y));

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(savePath);
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Intent result = new Intent();
        result.putExtra(IMAGE_PATH, savePath);
        if (extras.getBoolean(RETURN_DATA)) {
            result.putExtra("data", cropped);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * @return the largest centred part of the bitmap with the ratio aspectX:aspectY, or the
     * bitmap itself when the ratio isn't given
     */
    private static Bitmap crop(Bitmap source, int aspectX, int aspectY) {
        if (aspectX <= 0 || aspectY <= 0) {
            return source;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int cropWidth = width;
        int cropHeight = (int) ((long) width * aspectY / aspectX);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = (int) ((long) height * aspectX / aspectY);
        }
        return Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);
    }
}
