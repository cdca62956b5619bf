/*
 * Gives the package a per-device identifier string, read from Settings.Secure through the
 * context's content resolver.
 */
package com.gizwits.gizdataaccess;

import android.content.Context;
import android.provider.Settings;

class DeviceIdUtil {

    /**
     * The device's ANDROID_ID.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
