/*
 * Activation screen for a child device. It asks for location and storage permissions, usage
 * access, a battery-optimization exemption (Android M and later) and device admin, then sends the
 * entered token to the cloud. Clicks on the send label and the results of each settings screen
 * walk the same chain in order: usage access, battery exemption, device admin, token activation.
 * Cloud results come back as bus events, which set or clear "child_token" and "user_active" in
 * shared preferences. If "user_active" is already set and the permissions still hold, the screen
 * forwards straight to the activated activity.
 */
package com.garnolix.littlebirdclient.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garnolix.littlebirdclient.R;
import com.garnolix.littlebirdclient.application.ApplicationCore;
import com.garnolix.littlebirdclient.eventBus.LittleBirdEvent;
import com.garnolix.littlebirdclient.net.CloudOperations;
import com.garnolix.littlebirdclient.persistence.SharedPreferencesHelper;
import com.garnolix.littlebirdclient.util.AppDeviceAdminReceiver;
import com.garnolix.littlebirdclient.util.Util;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends Activity {
    /**
     * Request codes let onRequestPermissionsResult and onActivityResult tell apart which prompt or
     * settings screen has returned.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1;
    private static final int APP_USAGE_STATS_READ_PERMISSION_REQUEST_CODE = 2;
    private static final int BATTERY_OPTIMIZATIONS_WHITELIST_REQUEST_CODE = 3;
    private static final int DEVICE_ADMINISTRATION_REQUEST_CODE = 4;

    /**
     * App-op name passed to checkOpNoThrow to read whether usage access is granted.
     */
    private static final String ANDROID_GET_USAGE_STATS_IDENTIFIER = "android:get_usage_stats";

    private static final String FONT_PATH = "fonts/Montserrat-Regular.otf";
    /**
     * Filled with the version from ApplicationCore and shown in the version label.
     */
    private static final String VERSION_FORMAT_STRING = "Version %s";

    /**
     * Identifies AppDeviceAdminReceiver to the DevicePolicyManager, both when checking
     * isAdminActive and when requesting admin rights.
     */
    private ComponentName mDeviceAdminReceiverComponent;
    private DevicePolicyManager mDevicePolicyManager;

    private PowerManager mPowerManager;

    private EditText mTxtToken;

    /**
     * Every entry must be granted: checkPermissions fails on the first missing one, and a denial
     * in the result callback closes the task.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each click performs only the first missing step, so the user may click several times
            // before the token is sent. The battery check is skipped below M, where the platform
            // has no such exemption.
            if (!checkAppsUsageStatsReadPermission()) {
                showAppsUsageStatsReadPermissionJustification();
            } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!checkIgnoreBatteryOptimizations())){
                showIgnoreBatteryOptimizationsJustification();
            } else if (!mDevicePolicyManager.isAdminActive(mDeviceAdminReceiverComponent)){
                requestDeviceAdministration();
            } else {
                activateToken();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);

        mDeviceAdminReceiverComponent = new ComponentName(this, AppDeviceAdminReceiver.class);
        mDevicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);

        EventBus eventBus = ApplicationCore.getInstance().getEventBus();
        // Skips registration if this instance is already registered, so it is never registered
        // twice. Unregistration happens in onDestroy, so events reach the activity for its whole
        // lifetime.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        configureViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus eventBus = ApplicationCore.getInstance().getEventBus();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    private void configureViews() {
        if (SharedPreferencesHelper.getInstance().loadBoolean("user_active")) {
            // If a previous activation is stored but usage access or a runtime permission has
            // since been revoked, the stored child id, token and active flag are reset. The token
            // form is then shown again, so activation must be repeated.
            if (!checkAppsUsageStatsReadPermission() || !checkPermissions()) {
                SharedPreferencesHelper.getInstance().saveInt("child_id", 0);
                SharedPreferencesHelper.getInstance().saveString("child_token", null);
                SharedPreferencesHelper.getInstance().saveBoolean("user_active", false);

                initViews();
            } else {
                goToActivatedActivity();
            }
        } else {
            initViews();
        }
    }

    private void initViews() {
        TextView lblVersion = findViewById(R.id.lab_version);
        // mTxtToken is assigned only here, so activateToken and the event handlers rely on this
        // method having run first.
        mTxtToken = findViewById(R.id.txt_token);

        TextView lblSendToken = findViewById(R.id.lab_save_token);

        Typeface tf = Typeface.createFromAsset(getAssets(), FONT_PATH);
        lblSendToken.setOnClickListener(mOnClickListener);
        lblSendToken.setTypeface(tf, Typeface.BOLD);

        lblVersion.setText(String.format(VERSION_FORMAT_STRING, ApplicationCore.getInstance().getVersion()));

        // Asked each time the form is shown. The answer arrives in onRequestPermissionsResult,
        // which continues with the usage-access prompt.
        requestPermissions();
    }

    private void goToActivatedActivity(){
        startActivity(new Intent(this, ActivatedActivity.class));
    }

    private void requestDeviceAdministration() {
        // Opens the system screen for enabling device admin. Its result returns with code 4, which
        // onActivityResult does not act on, so the next step needs another click.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminReceiverComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_request_explanation));
        startActivityForResult(intent, DEVICE_ADMINISTRATION_REQUEST_CODE);
    }

    private boolean checkIgnoreBatteryOptimizations(){
        return mPowerManager.isIgnoringBatteryOptimizations(getPackageName());
    }

    private void requestIgnoreBatteryOptimizations() {
        // The "package:" URI makes the system prompt target this app only.
        startActivityForResult(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())), BATTERY_OPTIMIZATIONS_WHITELIST_REQUEST_CODE);
    }

    private void showIgnoreBatteryOptimizationsJustification() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getResources().getString(R.string.app_name_master));
        // Dismissing the dialog stops the chain until the send label is clicked again.
        alertBuilder.setCancelable(true);
        alertBuilder.setMessage(getResources().getString(R.string.message_ignore_battery_optimization_justification));
        alertBuilder.setPositiveButton(R.string.button_show_ignore_battery_optimization_dialog, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                requestIgnoreBatteryOptimizations();
            }
        });
        alertBuilder.show();
    }

    private boolean checkPermissions()  {
        for(String permission : REQUIRED_PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, PERMISSIONS_REQUEST_CODE);
    }

    private boolean checkAppsUsageStatsReadPermission() {
        AppOpsManager appOpsManager = (AppOpsManager) getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);

        if (appOpsManager != null) {
            // Only MODE_ALLOWED counts as granted; any other mode, or a missing AppOpsManager, is
            // treated as not granted.
            int mode = appOpsManager.checkOpNoThrow(ANDROID_GET_USAGE_STATS_IDENTIFIER, Process.myUid(), getApplicationContext().getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } else {
            return false;
        }
    }

    private void requestAppsUsageStatsReadPermission() {
        // The settings screen's result returns with code 2. onActivityResult accepts that code
        // whatever the result code.
        startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), APP_USAGE_STATS_READ_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // If any permission is denied, the whole task is closed. An empty result array passes
            // this loop and continues to the usage-access check.
            for(int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    finishAndRemoveTask();
                    return;
                }
            }

            if (!checkAppsUsageStatsReadPermission()) {
                showAppsUsageStatsReadPermissionJustification();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The usage-access screen is handled whatever its result code; the other requests only
        // continue on RESULT_OK.
        if (resultCode == Activity.RESULT_OK || requestCode == APP_USAGE_STATS_READ_PERMISSION_REQUEST_CODE) {
            if (requestCode == BATTERY_OPTIMIZATIONS_WHITELIST_REQUEST_CODE) {
                if (!mDevicePolicyManager.isAdminActive(mDeviceAdminReceiverComponent)) {
                    requestDeviceAdministration();
                }
            } else if (requestCode == APP_USAGE_STATS_READ_PERMISSION_REQUEST_CODE) {
                // On M and later the battery-exemption dialog comes next. Below M that step does
                // not exist, so device admin is requested directly if it is not yet active.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showIgnoreBatteryOptimizationsJustification();
                } else if (!mDevicePolicyManager.isAdminActive(mDeviceAdminReceiverComponent)) {
                    requestDeviceAdministration();
                }
            }
        }
    }

    private void activateToken() {
        // The field stays disabled while the request is pending. It is enabled again by an empty
        // token, an invalid-token or network-failure event, or by cancelling the reactivation
        // dialog.
        mTxtToken.setEnabled(false);

        // Trims the text and then removes inner space characters, so " ab 12 " becomes "ab12".
        // Other whitespace between characters is kept.
        String token = mTxtToken.getText().toString().trim().replace(" ", "");

        if (!token.equals("")) {
            // A device id is created once, if none is stored yet, before the first activation.
            // CloudOperations.activateToken takes no argument; the token is saved under
            // "child_token" just before the call.
            Util.storeDeviceID();
            SharedPreferencesHelper.getInstance().saveString("child_token", token);
            CloudOperations.getInstance().activateToken();
        } else {
            showToast(R.string.token_empty);
            mTxtToken.setEnabled(true);
        }
    }

    /**
     * Events from CloudOperations may arrive off the main thread, so the bus delivers them on the
     * main thread, where the views and dialogs are touched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LittleBirdEvent event) {
        // Event values not listed here are ignored.
        switch (event) {
            case CHILD_TOKEN_ACTIVATED:
                showToast(R.string.message_token_activated);
                // After the flag is set, configureViews sends the user to the activated screen if
                // the permissions still hold. If they do not, it resets the activation.
                SharedPreferencesHelper.getInstance().saveBoolean("user_active", true);
                configureViews();
                CloudOperations.getInstance().registerFirebaseCloudMessagingToken();
                break;
            case CHILD_TOKEN_NOT_VALID:
                // The invalid-token and network-failure cases both re-enable input and clear the
                // stored token, so the next attempt starts from the field's contents.
                mTxtToken.setEnabled(true);
                showInvalidChildTokenDialog();
                SharedPreferencesHelper.getInstance().saveString("child_token", null);
                break;
            case CONFIRM_CHILD_TOKEN_REACTIVATION:
                showDeviceUpdateConfirmationDialog();
                break;
            case NETWORK_OPERATION_FAILED:
                mTxtToken.setEnabled(true);
                showNetworkErrorDialog();
                SharedPreferencesHelper.getInstance().saveString("child_token", null);
                break;
        }
    }

    private void showDeviceUpdateConfirmationDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getResources().getString(R.string.app_name_master));
        // Not cancelable, so the user must choose either OK or Cancel.
        alertBuilder.setCancelable(false);
        alertBuilder.setMessage(getResources().getString(R.string.message_change));
        alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Repeats the activation call while the field stays disabled; the outcome arrives
                // as another bus event.
                CloudOperations.getInstance().activateToken();
            }
        });
        alertBuilder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                // Cancelling clears the stored token and re-enables input, returning the form to
                // its state before the click.
                SharedPreferencesHelper.getInstance().saveString("child_token", null);
                mTxtToken.setEnabled(true);
            }
        });

        alertBuilder.show();
    }

    private void showInvalidChildTokenDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getResources().getString(R.string.app_name_master));
        alertBuilder.setMessage(getResources().getString(R.string.message_invalid_token));
        alertBuilder.show();
    }

    private void showNetworkErrorDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getResources().getString(R.string.app_name_master));
        alertBuilder.setMessage(getResources().getString(R.string.message_check_internet));
        alertBuilder.show();
    }

    private void showToast(final int message) {
        // Posted through runOnUiThread, so the toast can be requested from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showAppsUsageStatsReadPermissionJustification() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getResources().getString(R.string.app_name_master));
        alertBuilder.setCancelable(true);
        alertBuilder.setMessage(getResources().getString(R.string.message_apps_usage_stats_justification));
        // The button opens usage-access settings, whose return continues the chain in
        // onActivityResult.
        alertBuilder.setPositiveButton(R.string.button_show_apps_usage_permission_screen, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                requestAppsUsageStatsReadPermission();
            }
        });
        alertBuilder.show();
    }
}
