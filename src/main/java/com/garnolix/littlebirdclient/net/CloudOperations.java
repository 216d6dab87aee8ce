/*
 * Sends token activation and push-token registration to the server on one background thread. Each
 * public call reads its inputs from shared preferences on the caller's thread, then queues a task
 * on a single-thread executor, so tasks run one after another in submission order. Each task first
 * obtains an API session from ApiAuthorizationUtils and skips the request when that gives null.
 * activateToken keeps state between calls: a 409 answer records the token, and the next activation
 * of that same token sends confirm as true.
 */
package com.garnolix.littlebirdclient.net;

import android.util.Log;

import com.garnolix.littlebirdclient.application.ApplicationCore;
import com.garnolix.littlebirdclient.entity.ApiSession;
import com.garnolix.littlebirdclient.eventBus.LittleBirdEvent;
import com.garnolix.littlebirdclient.net.retrofit.littleBird.LittleBirdAPI;
import com.garnolix.littlebirdclient.net.retrofit.littleBird.LittleBirdAPIImplementation;
import com.garnolix.littlebirdclient.persistence.SharedPreferencesHelper;
import com.garnolix.littlebirdclient.util.ApiAuthorizationUtils;
import com.garnolix.littlebirdclient.util.Constants;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import retrofit2.Response;

/**
 * Server calls. They run off the main thread, because getting an API session blocks; each
 * activation ends in one LittleBirdEvent, posted from the worker thread.
 */
public class CloudOperations {
    private static final CloudOperations sInstance = new CloudOperations();

    /**
     * One worker thread, so two activations never run at once and mTokenToReactivate is written by
     * one task at a time.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    // The token that the server found active on another device: activating it again moves it here.
    private volatile String mTokenToReactivate;

    public static CloudOperations getInstance() {
        return sInstance;
    }

    /**
     * Builds the Authorization header value in the bearer scheme from the session's access token.
     */
    private static String authorization(ApiSession session) {
        return "Bearer " + session.getAccessToken();
    }

    public void activateToken() {
        final String token = SharedPreferencesHelper.getInstance().loadString("child_token");
        final String hardwareId = SharedPreferencesHelper.getInstance().loadString("hardware_id");
        // Confirm is true only when this exact token got the conflict answer on an earlier try,
        // for example CD34 answers 409, the user confirms, and the second call sends confirm=true
        // so the server moves it here.
        final boolean confirm = token.equals(mTokenToReactivate);

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Starts as failure, so an IOException, a null session or any status other than
                // the three checked below all end as NETWORK_OPERATION_FAILED.
                LittleBirdEvent event = LittleBirdEvent.NETWORK_OPERATION_FAILED;
                try {
                    ApiSession session = ApiAuthorizationUtils.getAuthorizationToken();
                    if (session != null) {
                        LittleBirdAPI api = LittleBirdAPIImplementation.getInstance().getApi();
                        Response<JsonObject> response = api.activateChildToken(authorization(session),
                                token, hardwareId, Constants.PLATFORM, confirm).execute();

                        if (response.code() == Constants.HTTP_RESPONSE_CODE_OK) {
                            // Stores child_id from the JSON body; clearing mTokenToReactivate next
                            // means a later activation starts again without confirm.
                            SharedPreferencesHelper.getInstance().saveInt("child_id", response.body().get("child_id").getAsInt());
                            mTokenToReactivate = null;
                            event = LittleBirdEvent.CHILD_TOKEN_ACTIVATED;
                        } else if (response.code() == Constants.HTTP_RESPONSE_CODE_BAD_REQUEST) {
                            event = LittleBirdEvent.CHILD_TOKEN_NOT_VALID;
                        } else if (response.code() == Constants.HTTP_RESPONSE_CODE_CONFLICT) {
                            // Remembered so that the next activateToken with this same token sends
                            // confirm as true.
                            mTokenToReactivate = token;
                            event = LittleBirdEvent.CONFIRM_CHILD_TOKEN_REACTIVATION;
                        }
                    }
                } catch (IOException e) {
                    Log.e(Constants.TAG_RESPONSE_DEBUG, "Token activation failed", e);
                }
                // Posted after the try, so an IOException still ends in an event; it is posted
                // from the worker thread, not the main thread.
                ApplicationCore.getInstance().getEventBus().post(event);
            }
        });
    }

    public void registerFirebaseCloudMessagingToken() {
        // Both values are read when the method is called, not when the task runs; childId is 0 if
        // no activation has stored one yet.
        final int childId = SharedPreferencesHelper.getInstance().loadInt("child_id");
        final String fcmToken = FirebaseInstanceId.getInstance().getToken();

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiSession session = ApiAuthorizationUtils.getAuthorizationToken();
                    // With no session the registration is dropped, and the response status is not
                    // checked.
                    if (session != null) {
                        LittleBirdAPIImplementation.getInstance().getApi()
                                .registerFirebaseCloudMessagingToken(authorization(session), childId, fcmToken).execute();
                    }
                } catch (IOException e) {
                    Log.e(Constants.TAG_RESPONSE_DEBUG, "Push token registration failed", e);
                }
            }
        });
    }
}
