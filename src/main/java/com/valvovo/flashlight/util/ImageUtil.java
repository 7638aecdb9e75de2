package com.valvovo.flashlight.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    /**
     * @return the largest power of two that keeps the decoded image at least reqWidth x reqHeight,
     * e.g. 4000x3000 for 1000x700 gives 2
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Stays 1 when the image is not more than twice the request on both sides.
        int inSampleSize = 1;
        // Doubles while both halved sides still reach the request. For 4000x3000 and 1000x700: 2
        // (2000x1500), then 4 (1000x750). It stops before 8, because 500 < 1000.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /** The centre circle of the bitmap, as wide as its shorter side; null for null. */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle is drawn first; SRC_IN then keeps bitmap pixels only where it is.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Negative offsets centre the bitmap. For 300x200 the size is 200 and it is drawn at (-50,
        // 0), keeping the middle square.
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    /** Writes the bitmap as a JPEG to the path; false when it can't be written. */
    public static boolean saveCompressBitmapToLocalDir(Bitmap bitmap, String path) {
        if (bitmap == null) return false;
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality 90. False when encoding fails. The stream is closed either way.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
