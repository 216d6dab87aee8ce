/*
 * Reads and appends API sessions in the api_session table through the helper it is given. Older
 * rows stay, and reads take the newest.
 */
package com.garnolix.littlebirdclient.persistence.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.garnolix.littlebirdclient.entity.ApiSession;

public class ApiSessionDao {
    private final SQLiteOpenHelper mDatabase;

    public ApiSessionDao(SQLiteOpenHelper database) {
        mDatabase = database;
    }

    /**
     * Returns the most recently stored session, or null when none is stored.
     */
    public ApiSession getLatestApiSession() {
        // Highest id wins, so after inserting "stored" and then "expiring", only "expiring" comes
        // back.
        Cursor cursor = mDatabase.getReadableDatabase().rawQuery(
                "SELECT access_token, expires_at FROM api_session ORDER BY id DESC LIMIT 1", null);
        try {
            // Column 0 is access_token and column 1 is expires_at, in SELECT order; the finally
            // closes the cursor even if reading throws.
            return cursor.moveToFirst() ? new ApiSession(cursor.getString(0), cursor.getLong(1)) : null;
        } finally {
            cursor.close();
        }
    }

    public void insert(ApiSession apiSession) {
        ContentValues values = new ContentValues();
        values.put("access_token", apiSession.getAccessToken());
        values.put("expires_at", apiSession.getExpiresAt());
        // Appends a row each time; nothing here replaces or removes earlier sessions.
        mDatabase.getWritableDatabase().insert("api_session", null, values);
    }
}
