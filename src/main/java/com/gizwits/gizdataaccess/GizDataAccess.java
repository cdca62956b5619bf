/*
 * Lazily creates one GizDataAccess. Only on that first call does it store the context and app id
 * and derive the device id. Later calls return the same instance and ignore their arguments.
 */
package com.gizwits.gizdataaccess;

import android.content.Context;

public class GizDataAccess {
    private static GizDataAccess instance = null;

    protected static Context context = null;

    private GizDataAccess() {
    }

    public static GizDataAccess startWithAppId(Context ctx, String appId) {
        if (instance == null) {
            instance = new GizDataAccess();

            context = ctx;
            AppConfig.appId = appId;
            AppConfig.deviceId = DeviceIdUtil.getDeviceId(context);
        }

        return instance;
    }

    public static String getVersion() {
		return AppConfig.version;
	}
}
