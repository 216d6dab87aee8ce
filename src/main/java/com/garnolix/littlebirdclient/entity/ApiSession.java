package com.garnolix.littlebirdclient.entity;

import com.google.gson.annotations.SerializedName;

/**
 * An API session: the access token sent with each call and its expiry in epoch seconds.
 */
public class ApiSession {
    @SerializedName("access_token")
    private String mAccessToken;

    /**
     * Epoch seconds. Gson fills both fields from the token reply by these names, and the
     * api_session columns use the same names.
     */
    @SerializedName("expires_at")
    private long mExpiresAt;

    public ApiSession(String accessToken, long expiresAt) {
        mAccessToken = accessToken;
        mExpiresAt = expiresAt;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getExpiresAt() {
        return mExpiresAt;
    }
}
