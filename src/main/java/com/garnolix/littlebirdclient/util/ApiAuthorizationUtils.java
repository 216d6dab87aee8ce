package com.garnolix.littlebirdclient.util;

import com.garnolix.littlebirdclient.entity.ApiSession;
import com.garnolix.littlebirdclient.net.retrofit.littleBird.LittleBirdAPI;
import com.garnolix.littlebirdclient.net.retrofit.littleBird.LittleBirdAPIImplementation;
import com.garnolix.littlebirdclient.net.retrofit.littleBird.request.AuthorizationTokenRequest;
import com.garnolix.littlebirdclient.persistence.LittleBirdDatabase;
import com.garnolix.littlebirdclient.persistence.dao.ApiSessionDao;

import java.io.IOException;
import java.util.Date;

import retrofit2.Response;

/**
 * Hands out API sessions, reusing the stored one until it is about to expire.
 */
public class ApiAuthorizationUtils {

    //If token expires in less than 5 minutes, renew it
    private static final int marginSeconds = 300;

    /**
     * getExpiresAt is compared in epoch seconds. For example, with an expiry of 10000 the session
     * counts as expired from second 9701 onward.
     */
    private static boolean isAuthExpired(ApiSession apiSession) {
        Date now = new Date();
        long now_seconds = now.getTime() / 1000;
        return now_seconds > apiSession.getExpiresAt() - marginSeconds;
    }

    private static ApiSession getNewAuthorizationToken(LittleBirdAPI api) {
        try {
            // execute() is a blocking call, so this must not run on the main thread. On
            // IOException the method returns null.
            Response<ApiSession> response = api.getAuthorizationToken(new AuthorizationTokenRequest()).execute();
            return response.body();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /*
    Returns the latest stored ApiSession if it is still valid; otherwise requests a new one,
    stores it and returns it. The returned value is null if the new token could not be obtained.
    */
    public static ApiSession getAuthorizationToken(){
        ApiSessionDao apiSessionDao = LittleBirdDatabase.getInstance().getApiSessionDao();
        ApiSession session = apiSessionDao.getLatestApiSession();

        if (session == null || isAuthExpired(session)) {
            //Auth token is expired (or does not exists). Replace with a newly generated one
            ApiSession authToken = getNewAuthorizationToken(LittleBirdAPIImplementation.getInstance().getApi());
            if (authToken != null) {
                apiSessionDao.insert(authToken);
            }
            return authToken;
        } else {
            //Auth token is not expired
            return session;
        }
    }
}
