/*
 * SQLite helper for the app's database file, holding one api_session table that ApiSessionDao
 * reads and appends to. It is a lazily created singleton bound to the application context, so
 * ApplicationCore must be set first.
 */
package com.garnolix.littlebirdclient.persistence;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garnolix.littlebirdclient.application.ApplicationCore;
import com.garnolix.littlebirdclient.persistence.dao.ApiSessionDao;

public class LittleBirdDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "little_bird.db";
    private static final int DATABASE_VERSION = 1;

    private static LittleBirdDatabase sInstance;

    private LittleBirdDatabase() {
        super(ApplicationCore.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized LittleBirdDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new LittleBirdDatabase();
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id autoincrements, so the highest id is the newest row, which ApiSessionDao uses to
        // pick the latest session.
        db.execSQL("CREATE TABLE api_session (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "access_token TEXT NOT NULL, expires_at INTEGER NOT NULL)");
    }

    /**
     * Runs only when DATABASE_VERSION is raised above the stored one; with this body empty, the
     * existing table would stay unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Each call returns a new DAO wrapping this shared helper.
     */
    public ApiSessionDao getApiSessionDao() {
        return new ApiSessionDao(this);
    }
}
