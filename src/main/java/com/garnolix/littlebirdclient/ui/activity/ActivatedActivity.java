/*
 * Screen that only inflates its layout; MainActivity starts it after activation, or at launch when
 * a stored active user still has access.
 */
package com.garnolix.littlebirdclient.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.garnolix.littlebirdclient.R;

/**
 * Shown once the device is activated.
 */
public class ActivatedActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activated);
    }
}
