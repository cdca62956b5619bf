/*
 * Wraps an Android BluetoothDevice found by discovery and exposes its address. It always reports
 * the classic type.
 */
package com.solvodor.iwds.uniconnect.link;

import android.bluetooth.BluetoothDevice;

/**
 * A remote device found by an adapter's discovery.
 */
public class AndroidBtDevice {
    public static final int TYPE_ANDROID_BT = 0;
    public static final int TYPE_BLUETOOTH_LE = 1;

    private final BluetoothDevice androidDevice;

    public AndroidBtDevice(BluetoothDevice androidDevice) {
        this.androidDevice = androidDevice;
    }

    /**
     * Always returns TYPE_ANDROID_BT, because TYPE_BLUETOOTH_LE is never returned by this class.
     */
    public int getDeviceType() {
        return TYPE_ANDROID_BT;
    }

    public String getAddress() {
        return androidDevice.getAddress();
    }
}
