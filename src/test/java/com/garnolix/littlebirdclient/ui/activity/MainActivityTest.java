/*
 * Robolectric tests for MainActivity's setup flow: the launcher check, the runtime permission
 * request, and the order of system screens the save-token label leads through, which is usage
 * access, then battery optimization, then device admin. Helpers are package-visible so
 * TokenActivationTest can reuse launch, the dialog check and the permission list. System state is
 * set through shadows of system services, each step is driven by clicking a label or dialog
 * button, and the result is read from the next intent the activity started for a result.
 */
package com.garnolix.littlebirdclient.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import com.garnolix.littlebirdclient.R;
import com.garnolix.littlebirdclient.persistence.SharedPreferencesHelper;
import com.garnolix.littlebirdclient.util.AppDeviceAdminReceiver;
import com.garnolix.littlebirdclient.util.DialogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The three permissions the activity requests, in request order; assertArrayEquals compares
     * them position by position.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;

    /**
     * Launching through the package's launcher intent also checks that the manifest makes
     * MainActivity the launcher activity; setup() drives the lifecycle through to resume.
     */
    static MainActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * On the activation path the activity asks for permissions, which Robolectric records as an
     * activity started for result with the request-permissions action; asserting it confirms that
     * path was taken.
     */
    static MainActivity launchActivationScreen() {
        MainActivity activity = launch();
        Intent permissionRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, permissionRequest.getAction());
        return activity;
    }

    /**
     * Sets the usage-stats app-ops mode for this app's uid; in these tests MODE_DEFAULT leads to
     * the usage access dialog and MODE_ALLOWED passes that step.
     */
    private static void setUsageAccess(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Checks the newest AlertDialog's message by resource id, so if an earlier dialog is still the
     * latest, the assert fails.
     */
    static AlertDialog latestDialog(Activity activity, int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage());
        return dialog;
    }

    private static AlertDialog clickSaveToken(Activity activity, int message) {
        activity.findViewById(R.id.lab_save_token).performClick();
        return latestDialog(activity, message);
    }

    /**
     * The main looper is idled after the click so the button handler runs before the started
     * intent is read; the intent is taken off the started-for-result queue.
     */
    private static Intent clickPositive(AlertDialog dialog, Activity activity) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * The device admin request must name AppDeviceAdminReceiver and carry the explanation string.
     */
    private static void assertDeviceAdminRequest(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(new ComponentName(activity, AppDeviceAdminReceiver.class),
                request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(activity.getString(R.string.device_admin_request_explanation),
                request.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Expects the version label, a visible token field, the bundled font on the save label, and
     * exactly PERMISSIONS requested.
     */
    @Test
    public void startShowsActivationScreenAndAsksForPermissions() {
        MainActivity activity = launchActivationScreen();

        assertEquals("Version 1.0", text(activity, R.id.lab_version));
        assertTrue(activity.findViewById(R.id.txt_token).isShown());
        TextView label = activity.findViewById(R.id.lab_save_token);
        assertEquals("fonts/Montserrat-Regular.otf", shadowOf(label.getTypeface()).getFontDescription().getFamilyName());
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * A single denial among three, the second, makes the activity finish. With all three granted
     * and usage access missing, the usage justification dialog appears, and its positive button
     * opens usage access settings.
     */
    @Test
    public void permissionAnswer() {
        MainActivity denied = launchActivationScreen();
        denied.onRequestPermissionsResult(1, PERMISSIONS, new int[]{GRANTED, PackageManager.PERMISSION_DENIED, GRANTED});
        assertTrue(denied.isFinishing());

        setUsageAccess(AppOpsManager.MODE_DEFAULT);
        MainActivity granted = launchActivationScreen();
        granted.onRequestPermissionsResult(1, PERMISSIONS, new int[]{GRANTED, GRANTED, GRANTED});
        AlertDialog dialog = latestDialog(granted, R.string.message_apps_usage_stats_justification);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, clickPositive(dialog, granted).getAction());
    }

    /**
     * Each click on the save label goes to the first step still missing: usage access, then, once
     * MODE_ALLOWED is set, battery optimization with this package's URI, then, once the power
     * manager reports the app exempt, the device admin request with no dialog first.
     */
    @Test
    public void saveTokenLabelLeadsToFirstMissingStep() {
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
        MainActivity activity = launchActivationScreen();

        AlertDialog usage = clickSaveToken(activity, R.string.message_apps_usage_stats_justification);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, clickPositive(usage, activity).getAction());

        // Access is changed between clicks, so the activity checks app-ops on each click, not once
        // at launch.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        AlertDialog battery = clickSaveToken(activity, R.string.message_ignore_battery_optimization_justification);
        Intent batteryRequest = clickPositive(battery, activity);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, batteryRequest.getAction());
        assertEquals(Uri.parse("package:com.garnolix.littlebirdclient"), batteryRequest.getData());

        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        activity.findViewById(R.id.lab_save_token).performClick();
        assertDeviceAdminRequest(activity);
    }

    /**
     * Returning from usage settings shows the battery dialog even with RESULT_CANCELED and usage
     * access still at MODE_DEFAULT; any result from the battery screen leads straight to the
     * device admin request.
     */
    @Test
    public void resultsFromSystemScreensLeadOn() {
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
        MainActivity activity = launchActivationScreen();
        ShadowActivity shadowActivity = shadowOf(activity);

        Intent usageSettings = clickPositive(clickSaveToken(activity, R.string.message_apps_usage_stats_justification), activity);
        shadowActivity.receiveResult(usageSettings, Activity.RESULT_CANCELED, null);
        AlertDialog battery = latestDialog(activity, R.string.message_ignore_battery_optimization_justification);

        shadowActivity.receiveResult(clickPositive(battery, activity), Activity.RESULT_OK, null);
        assertDeviceAdminRequest(activity);
    }

    /**
     * With permissions granted and user_active, child_id and child_token stored, launch goes
     * straight to ActivatedActivity and keeps the flag. Once usage access is back at MODE_DEFAULT,
     * a relaunch shows the activation screen and resets all three to the empty defaults false, 0
     * and null.
     */
    @Test
    public void restartKeepsActiveUserOnlyWhileAccessHolds() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        SharedPreferencesHelper preferences = SharedPreferencesHelper.getInstance();
        preferences.saveBoolean("user_active", true);
        preferences.saveInt("child_id", 7);
        preferences.saveString("child_token", "AB12");

        Intent next = shadowOf(launch()).getNextStartedActivity();
        assertEquals(ActivatedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(preferences.loadBoolean("user_active"));

        setUsageAccess(AppOpsManager.MODE_DEFAULT);
        MainActivity activity = launchActivationScreen();
        assertFalse(preferences.loadBoolean("user_active"));
        assertEquals(0, preferences.loadInt("child_id"));
        assertNull(preferences.loadString("child_token"));
        assertEquals("Version 1.0", text(activity, R.id.lab_version));
    }

    /**
     * The dialog comes from the support library, so it is not an android.app.AlertDialog and is
     * fetched through the generic ShadowDialog lookup instead.
     */
    @Test
    public void unknownErrorDialogIsAppCompat() {
        MainActivity activity = launch();
        DialogUtils.showUnknownErrorDialog(activity);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog);
        assertTrue(dialog.isShowing());
        // The message is read from the framework message view inside the dialog.
        assertEquals(activity.getString(R.string.error_message_unknown_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
