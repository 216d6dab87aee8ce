/*
 * Robolectric tests for Util's helpers: formatting a stored timestamp, the device id and counters
 * in preferences, icon encoding, drawable rendering and coordinate precision, plus a check that
 * the manifest registers the device admin receiver.
 */
package com.garnolix.littlebirdclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.garnolix.littlebirdclient.persistence.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Test
    public void storedValues() {
        // Fixing the default zone to UTC makes the formatted string the same on any machine;
        // commit() writes synchronously before the read.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putLong("last_report", 1700000000000L).commit();
        assertEquals("2023-11-14 22:13:20", Util.getDateFromSharedPreferences("last_report"));

        // The second call must keep the first id, so an id is created only when none is stored.
        Util.storeDeviceID();
        String deviceId = SharedPreferencesHelper.getInstance().loadString("hardware_id");
        assertNotNull(deviceId);
        Util.storeDeviceID();
        assertEquals(deviceId, SharedPreferencesHelper.getInstance().loadString("hardware_id"));

        // The counter starts from the missing-key default of 0, so two increments give 2.
        Util.incrementCounter("reports");
        Util.incrementCounter("reports");
        assertEquals(2, SharedPreferencesHelper.getInstance().loadInt("reports"));
    }

    @Test
    public void iconIsEncodedAsBase64Png() {
        // A 2 by 3 red bitmap: checking height 3 and the bottom-right pixel (1,2) shows the PNG
        // round trip kept both size and colour.
        Bitmap icon = Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        byte[] png = Base64.decode(Util.encodeIconToBase64(icon), Base64.DEFAULT);

        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(3, decoded.getHeight());
        assertEquals(Color.RED, decoded.getPixel(1, 2));
    }

    private static void assertRenderedSize(int width, int height, Drawable drawable) {
        Bitmap bitmap = Util.renderDrawableToBitmap(drawable);
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }

    @Test
    public void drawableIsRenderedAtItsBoundsElseIntrinsicSizeElseOnePixel() {
        // Bounds win when set (3 by 4), otherwise the intrinsic size (5 by 6). A ColorDrawable
        // with neither falls back to 1 by 1, and a BitmapDrawable yields its own bitmap object.
        ColorDrawable bounded = new ColorDrawable(Color.BLUE);
        bounded.setBounds(0, 0, 3, 4);
        assertRenderedSize(3, 4, bounded);

        ShapeDrawable intrinsic = new ShapeDrawable();
        intrinsic.setIntrinsicWidth(5);
        intrinsic.setIntrinsicHeight(6);
        assertRenderedSize(5, 6, intrinsic);

        assertRenderedSize(1, 1, new ColorDrawable(Color.BLUE));

        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        assertSame(bitmap, Util.renderDrawableToBitmap(new BitmapDrawable(mApp.getResources(), bitmap)));
    }

    @Test
    public void coordinatesAreTruncatedToThePrecision() {
        // reducePrecision rounds down, taking 4.56789 to 4.567 and -4.56789 to -4.568.
        // getNextPrecisionStep moves one step of 0.001 away from zero, taking 4.567 to 4.568 and
        // -4.567 to -4.568.
        assertEquals(4.567, Util.reducePrecision(4.56789, 3), 1e-9);
        assertEquals(-4.568, Util.reducePrecision(-4.56789, 3), 1e-9);
        assertEquals(4.568, Util.getNextPrecisionStep(4.567, 3), 1e-9);
        assertEquals(-4.568, Util.getNextPrecisionStep(-4.567, 3), 1e-9);
    }

    @Test
    public void deviceAdminReceiverIsRegistered() throws Exception {
        // Finds this package's receiver for the admin-enabled broadcast, with its metadata.
        // DeviceAdminInfo parses the receiver's admin metadata and throws if it is missing, so a
        // bad declaration also fails the test.
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(mApp.getPackageName());
        DeviceAdminInfo info = new DeviceAdminInfo(mApp,
                mApp.getPackageManager().queryBroadcastReceivers(enabled, PackageManager.GET_META_DATA).get(0));
        assertEquals(AppDeviceAdminReceiver.class.getName(), info.getReceiverName());
    }
}
