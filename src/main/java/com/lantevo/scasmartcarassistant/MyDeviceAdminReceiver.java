package com.lantevo.scasmartcarassistant;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device-admin receiver that gives MainActivity the right to lock the screen (force-lock policy in
 * res/xml/device_admin.xml).
 */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
}
