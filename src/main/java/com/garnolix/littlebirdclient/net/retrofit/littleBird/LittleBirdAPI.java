/*
 * Retrofit interface for the server: one JSON-body POST that returns an ApiSession, and two
 * form-encoded POSTs that carry a bearer header built by the caller. Calls come back unexecuted;
 * CloudOperations runs them synchronously with execute() on its worker thread.
 */
package com.garnolix.littlebirdclient.net.retrofit.littleBird;

import com.garnolix.littlebirdclient.entity.ApiSession;
import com.garnolix.littlebirdclient.net.retrofit.littleBird.request.AuthorizationTokenRequest;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface LittleBirdAPI {
    /**
     * The body is written by Gson from AuthorizationTokenRequest's annotated fields, and the reply
     * maps onto ApiSession through its access_token and expires_at names.
     */
    @POST("oauth/token")
    Call<ApiSession> getAuthorizationToken(@Body AuthorizationTokenRequest request);

    /**
     * Answers the child_id on success, 400 for an unknown token and 409 when the token is active
     * on another device and confirm is false.
     */
    @FormUrlEncoded
    @POST("child/activate")
    Call<JsonObject> activateChildToken(@Header("Authorization") String authorization,
                                        @Field("token") String token,
                                        @Field("hardware_id") String hardwareId,
                                        @Field("platform") int platform,
                                        @Field("confirm") boolean confirm);

    /**
     * Returns no body; the caller does not read the response.
     */
    @FormUrlEncoded
    @POST("child/fcm_token")
    Call<Void> registerFirebaseCloudMessagingToken(@Header("Authorization") String authorization,
                                                   @Field("child_id") int childId,
                                                   @Field("fcm_token") String fcmToken);
}
