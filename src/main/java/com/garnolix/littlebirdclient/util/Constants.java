/*
 * Shared constants: the client-credentials grant type, log tags for requests and responses, HTTP
 * status codes to compare with responses, the notification channel id, location report types and
 * coordinate precision, a platform code, and client credentials.
 */
package com.garnolix.littlebirdclient.util;

public interface Constants {
    String AUTHORIZATION_GRANT_TYPE = "client_credentials";

    String TAG_REQUEST_DEBUG = "API_REQUEST";
    String TAG_RESPONSE_DEBUG = "API_RESPONSE";

    int HTTP_RESPONSE_CODE_BAD_REQUEST = 400;
    int HTTP_RESPONSE_CODE_UNAUTHORIZED = 401;
    int HTTP_RESPONSE_CODE_CONFLICT = 409;
    int HTTP_RESPONSE_CODE_OK = 200;
    int HTTP_RESPONSE_CODE_NO_CONTENT = 204;

    //Identifier for the notification channel, required from Android Oreo onwards
    String NOTIFICATION_CHANNEL_ID = "com.garnolix.littlebirdchild.notification_channel";

    int LOCATION_REPORT_TYPE_PERIODIC = 1;
    int LOCATION_REPORT_TYPE_INSTANT = 2;
    int LOCATION_COORDINATES_PRECISION = 3;

    int PLATFORM = 1;

    /**
     * Prefix that turns a Base64 PNG string into a data URI.
     */
    String BASE_64_ENCODED_PNG_PREFIX = "data:image/png;base64,";

    String CLIENT_ID = "YOUR_CLIENT_ID";
    String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
}
