/*
 * Holds the process-wide application object in a static field set in onCreate, together with one
 * EventBus instance that other classes post to. getVersion reads this package's versionName from
 * the package manager.
 */
package com.garnolix.littlebirdclient.application;

import android.app.Application;
import android.content.pm.PackageManager;

import org.greenrobot.eventbus.EventBus;

public class ApplicationCore extends Application {
    private static ApplicationCore sInstance;

    private EventBus mEventBus;

    public static ApplicationCore getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else in the app runs, so the singletons that call getInstance for a
        // context get this object; before onCreate it returns null.
        sInstance = this;
        mEventBus = new EventBus();
    }

    public EventBus getEventBus() {
        return mEventBus;
    }

    public String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // This package's own info is looked up, and any failure gives null rather than a
            // version string.
            return null;
        }
    }
}
