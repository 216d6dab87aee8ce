/*
 * Stand-in for Firebase Cloud Messaging's FirebaseInstanceId, which the package registries here
 * do not serve: only the members the app calls. The token is made on the device once and kept.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private final String mToken = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    /**
     * Never null here, unlike Firebase, which gives null until a token exists.
     */
    public String getToken() {
        return mToken;
    }
}
