package com.pelvoto.vision;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver. Once the user makes the app a device admin (LocalCameraSettingsFragment),
 * CameraActivity may lock the screen when it leaves kiosk mode (policy: force-lock,
 * res/xml/device_admin.xml).
 */
public class PelvotoAdmin extends DeviceAdminReceiver {
}
