package com.garnolix.littlebirdclient.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.garnolix.littlebirdclient.persistence.SharedPreferencesHelper;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class Util {
    public static String getDateFromSharedPreferences(String key) {
        long millis = SharedPreferencesHelper.getInstance().loadLong(key);

        // Uses the device's default time zone. A key with nothing stored loads as whatever default
        // loadLong returns.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date date = new Date(millis);

        return dateFormat.format(date);
    }

    /**
     * Encodes an icon (as a {@link Bitmap}) into a String, using Base64
     * The icon is compressed as PNG before encoding
     * @param icon Bitmap to process
     * @return String with icon
     */
    public static String encodeIconToBase64(Bitmap icon) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        icon.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

        byte[] byteArray = byteArrayOutputStream.toByteArray();

        // Base64.DEFAULT inserts line breaks into the output.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Renders a drawable into a bitmap, reusing the bitmap of a {@link BitmapDrawable}
     */
    public static Bitmap renderDrawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // The drawable's bounds are preferred over its intrinsic size. Sizes of zero or less fall
        // back to 1 pixel, because createBitmap rejects them.
        int width = !drawable.getBounds().isEmpty() ?
                drawable.getBounds().width() : drawable.getIntrinsicWidth();

        int height = !drawable.getBounds().isEmpty() ?
                drawable.getBounds().height() : drawable.getIntrinsicHeight();

        Bitmap bitmap = Bitmap.createBitmap(width <= 0 ? 1 : width, height <= 0 ? 1 : height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This resets the drawable's bounds to the bitmap size, which changes the bounds of the
        // drawable that was passed in.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Generates a random deviceID and stores it in shared preferences,
     * unless one is already stored
     */
    public static void storeDeviceID() {
        String savedKey = SharedPreferencesHelper.getInstance().loadString("hardware_id");

        // An existing ID is never replaced, so the device keeps the same ID across activations.
        if (savedKey == null) {
            String key = UUID.randomUUID().toString();
            SharedPreferencesHelper.getInstance().saveString("hardware_id", key);
        }
    }

    /**
     * Increments the counter stored in shared preferences under the given key
     */
    public static void incrementCounter(String counter) {
        int value = SharedPreferencesHelper.getInstance().loadInt(counter);
        int newValue;

        if (value == 0) {
            newValue = 1;
        } else {
            newValue = value + 1;
        }

        SharedPreferencesHelper.getInstance().saveInt(counter, newValue);
    }

    /**
     * Truncates toward negative infinity. For example, 4.56789 with precision 3 gives 4.567, and
     * -4.56789 gives -4.568.
     */
    public static double reducePrecision(double value, int precision) {
        double factor = Math.pow(10, precision);

        return Math.floor(value * factor) / factor;
    }

    /**
     * Moves one unit of the last kept decimal away from zero. For example, 4.567 with precision 3
     * gives 4.568, and -4.567 gives -4.568.
     */
    public static double getNextPrecisionStep(double value, int precision){
        double step = Math.abs(value) / value / Math.pow(10, precision);
        return value + step;
    }
}
