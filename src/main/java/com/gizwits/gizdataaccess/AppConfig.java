/*
 * Static configuration for the package; appId and deviceId are filled in by
 * GizDataAccess.startWithAppId.
 */
package com.gizwits.gizdataaccess;

class AppConfig {
    public static String appId = "";

    public static String deviceId = "";

    public static String baseUrl = "http://api.iot-cloud.example";

    public static String version = "1.2.0.150427";
}
