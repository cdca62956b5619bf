/*
 * Wraps an Android Bluetooth device so that it reports the Bluetooth LE device type.
 */
package com.solvodor.iwds.uniconnect.link;

import android.bluetooth.BluetoothDevice;

public class BleDevice extends AndroidBtDevice {

    BleDevice(BluetoothDevice androidDevice) {
        super(androidDevice);
    }

    @Override
    public int getDeviceType() {
        return TYPE_BLUETOOTH_LE;
    }
    
}
