/*
 * Callback that receives each AndroidBtDevice discovery reports, one call per device.
 */
package com.solvodor.iwds.uniconnect.link;

public interface DeviceDiscoveryCallbacks {

    void onDeviceFound(AndroidBtDevice device);
}
