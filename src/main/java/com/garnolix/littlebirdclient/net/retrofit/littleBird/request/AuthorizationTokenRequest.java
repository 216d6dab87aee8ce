/*
 * Request body for the session call; Gson writes the three fields under their annotated names.
 */
package com.garnolix.littlebirdclient.net.retrofit.littleBird.request;

import com.garnolix.littlebirdclient.util.Constants;
import com.google.gson.annotations.SerializedName;

/**
 * Asks for an API session with the app's client credentials.
 */
public class AuthorizationTokenRequest {
    /**
     * Final and set from Constants, so every request carries the same values and there is no way
     * to change them.
     */
    @SerializedName("grant_type")
    private final String mGrantType = Constants.AUTHORIZATION_GRANT_TYPE;

    @SerializedName("client_id")
    private final String mClientId = Constants.CLIENT_ID;

    @SerializedName("client_secret")
    private final String mClientSecret = Constants.CLIENT_SECRET;
}
