/*
 * Device-admin receiver with the default behaviour; MainActivity names it when requesting admin
 * rights.
 */
package com.garnolix.littlebirdclient.util;

import android.app.admin.DeviceAdminReceiver;

public class AppDeviceAdminReceiver extends DeviceAdminReceiver { }
