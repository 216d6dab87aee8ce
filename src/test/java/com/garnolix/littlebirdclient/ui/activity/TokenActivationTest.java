/*
 * End-to-end activation tests that run MainActivity, CloudOperations, Retrofit and the session
 * store against a LittleBirdServer started by the test, then wait for the background worker's
 * result to reach the UI. setUp grants every prerequisite, so a save click goes straight to
 * activation. saveToken reuses one activity so a test can try several tokens in turn. The server's
 * devices and pushTokens maps are read back to check what the client sent.
 */
package com.garnolix.littlebirdclient.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.widget.EditText;

import com.garnolix.littlebirdclient.R;
import com.garnolix.littlebirdclient.entity.ApiSession;
import com.garnolix.littlebirdclient.net.retrofit.littleBird.LittleBirdAPIImplementation;
import com.garnolix.littlebirdclient.persistence.LittleBirdDatabase;
import com.garnolix.littlebirdclient.persistence.SharedPreferencesHelper;
import com.garnolix.littlebirdclient.persistence.dao.ApiSessionDao;
import com.garnolix.littlebirdclient.util.ApiAuthorizationUtils;
import com.garnolix.littlebirdclient.util.AppDeviceAdminReceiver;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.LittleBirdServer;

/** Against the server stand-in, with every permission and setup step granted. */
@RunWith(RobolectricTestRunner.class)
public class TokenActivationTest {
    private final SharedPreferencesHelper mPreferences = SharedPreferencesHelper.getInstance();
    private LittleBirdServer mServer;
    private MainActivity mActivity;
    private EditText mTxtToken;

    /**
     * Clearing the cached helper makes LittleBirdDatabase.getInstance build a new one on this
     * test's application, instead of reusing one from an earlier test.
     */
    @Before
    public void setUp() {
        // A new install's database.
        ReflectionHelpers.setStaticField(LittleBirdDatabase.class, "sInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        // Grants what MainActivity checks before activating: the permissions, the battery
        // optimization exemption and device admin.
        shadowOf(app).grantPermissions(MainActivityTest.PERMISSIONS);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, AppDeviceAdminReceiver.class));
    }

    @After
    public void tearDown() {
        // Tests that never start the server leave mServer null.
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * Only these three tokens are known, so any other, such as ZZ99, gets the invalid-token
     * answer. The port is fixed and has to match where the client sends requests.
     */
    private void startServer() throws Exception {
        Map<String, Integer> childIds = new HashMap<>();
        childIds.put("AB12", 7);
        childIds.put("CD34", 8);
        childIds.put("EF56", 9);
        mServer = new LittleBirdServer(8089, childIds);
        mServer.start();
    }

    /**
     * Polls up to 200 times at 25 ms, about five seconds, idling the main looper each round so
     * work handed to the main thread runs; the final assert reports a timeout.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Launches once and reuses the activity, so later calls type into the same field and click
     * again.
     */
    private void saveToken(String token) {
        if (mActivity == null) {
            mActivity = MainActivityTest.launchActivationScreen();
            mTxtToken = mActivity.findViewById(R.id.txt_token);
        }
        mTxtToken.setText(token);
        mActivity.findViewById(R.id.lab_save_token).performClick();
    }

    /**
     * Waits only until some AlertDialog exists, then checks its message, so a wrong dialog fails
     * instead of waiting.
     */
    private AlertDialog awaitDialog(int message) throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return MainActivityTest.latestDialog(mActivity, message);
    }

    /**
     * Activates the token directly through the API as hardware id other-device with confirm false,
     * so the server records it elsewhere and this device later gets the conflict answer.
     */
    private void activateOnOtherDevice(String token) throws Exception {
        String authorization = "Bearer " + ApiAuthorizationUtils.getAuthorizationToken().getAccessToken();
        LittleBirdAPIImplementation.getInstance().getApi()
                .activateChildToken(authorization, token, "other-device", 1, false).execute();
    }

    /**
     * Blank input only shows a toast and leaves the field enabled. Spaced input " AB 1 2 " must be
     * sent as AB12, since child 7, which the server maps to AB12, is what gets saved. The field
     * stays disabled while the request is out.
     */
    @Test
    public void tokenActivation() throws Exception {
        startServer();
        saveToken("   ");
        assertEquals(mActivity.getString(R.string.token_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(mTxtToken.isEnabled());

        saveToken(" AB 1 2 ");
        assertFalse(mTxtToken.isEnabled());
        await(() -> mPreferences.loadBoolean("user_active"));
        assertEquals(mActivity.getString(R.string.message_token_activated), ShadowToast.getTextOfLatestToast());
        assertEquals(7, mPreferences.loadInt("child_id"));
        // The server records the hardware id sent with the token, and it must equal the id stored
        // in preferences.
        assertEquals(mPreferences.loadString("hardware_id"), mServer.devices.get("AB12"));
        assertEquals(ActivatedActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        // The device's push token must arrive at the server keyed by child id 7, the id saved just
        // before.
        await(() -> FirebaseInstanceId.getInstance().getToken().equals(mServer.pushTokens.get(7)));
    }

    /**
     * ZZ99 is unknown to the server, so the invalid dialog appears, the field is enabled again and
     * no token is saved.
     */
    @Test
    public void invalidToken() throws Exception {
        startServer();
        saveToken("ZZ99");
        awaitDialog(R.string.message_invalid_token);
        assertTrue(mTxtToken.isEnabled());
        assertNull(mPreferences.loadString("child_token"));
    }

    /**
     * Both tokens start on other-device. Declining with the neutral button leaves EF56 there and
     * saves nothing. Confirming CD34 with the positive button sends a second activation with
     * confirm set, which moves CD34 to this device's hardware id and stores child 8.
     */
    @Test
    public void reactivationAsksBeforeMovingTheToken() throws Exception {
        startServer();
        activateOnOtherDevice("CD34");
        activateOnOtherDevice("EF56");

        saveToken("EF56");
        awaitDialog(R.string.message_change).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(mPreferences.loadString("child_token"));
        assertTrue(mTxtToken.isEnabled());
        assertEquals("other-device", mServer.devices.get("EF56"));

        saveToken("CD34");
        awaitDialog(R.string.message_change).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> mPreferences.loadBoolean("user_active"));
        assertEquals(8, mPreferences.loadInt("child_id"));
        assertEquals(mPreferences.loadString("hardware_id"), mServer.devices.get("CD34"));
    }

    /**
     * No server is started, so no session can be had and activation ends as a network failure.
     */
    @Test
    public void networkFailure() throws Exception {
        saveToken("AB12");
        awaitDialog(R.string.message_check_internet);
        assertTrue(mTxtToken.isEnabled());
        assertNull(mPreferences.loadString("child_token"));
    }

    /**
     * The reuse limit is 300 seconds: a session with 330 seconds left comes back from the store
     * with no server running, while one with 270 left is replaced by a fresh one from the server,
     * which is then stored as the latest row.
     */
    @Test
    public void apiSessionIsReusedUntilFiveMinutesBeforeExpiry() throws Exception {
        ApiSessionDao dao = LittleBirdDatabase.getInstance().getApiSessionDao();
        // Expiry values are epoch seconds, matching ApiSession.
        long now = System.currentTimeMillis() / 1000;

        // No server: no session can be had, and nothing is stored.
        assertNull(ApiAuthorizationUtils.getAuthorizationToken());
        assertNull(dao.getLatestApiSession());

        dao.insert(new ApiSession("stored", now + 330));
        assertEquals("stored", ApiAuthorizationUtils.getAuthorizationToken().getAccessToken());

        dao.insert(new ApiSession("expiring", now + 270));
        startServer();
        ApiSession session = ApiAuthorizationUtils.getAuthorizationToken();
        assertNotEquals("expiring", session.getAccessToken());
        assertEquals(session.getAccessToken(), dao.getLatestApiSession().getAccessToken());
    }
}
