/*
 * Pairs a phone identifier with an app identifier, passed along with service requests.
 */
package com.gizwits.gizdataaccess;

class ClientInfo {
    public String phoneId;

    public String appId;

    public ClientInfo(String imei, String appId) {
        this.phoneId = imei;
        this.appId = appId;
    }
}
