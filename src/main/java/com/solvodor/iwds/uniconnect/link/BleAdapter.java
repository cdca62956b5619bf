/*
 * Adapts the platform default Bluetooth adapter to the Adapter contract for Bluetooth LE; state,
 * address, enable and disable calls delegate directly, while discovery runs an LE scan whose
 * results are wrapped, registered and handed to the callbacks saved by startDiscovery.
 */
package com.solvodor.iwds.uniconnect.link;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.solvodor.iwds.utils.IwdsAssert;

public class BleAdapter extends Adapter {
        
    BleAdapter(Context context, AdapterManager linkManager) {
        super(context, linkManager, TAG_BLE_DATA_CHANNEL);
        // Field initializers run after super returns, so the adapter has been fetched by this
        // point; a device without Bluetooth aborts construction.
        IwdsAssert.dieIf(this, bluetoothAdapter == null, "Android does not support bluetooth.");
    }

    @Override
    public boolean isEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    @Override
    public int startDiscovery(DeviceDiscoveryCallbacks callbacks) {
        discoveryCallbacks = callbacks;
        // The result of startLeScan is ignored, and 0 is returned in every case.
        bluetoothAdapter.startLeScan(leScanCallback);
        return 0;
    }

    @Override
    public void cancelDiscovery() {
        bluetoothAdapter.stopLeScan(leScanCallback);
    }

    @Override
    public String getLocalAddress() {
        return bluetoothAdapter.getAddress();
    }
    
    @Override
    public boolean enable() {
        return bluetoothAdapter.enable();
    }

    @Override
    public void disable() {
        bluetoothAdapter.disable();
    }
    
    private DeviceDiscoveryCallbacks discoveryCallbacks;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BleDevice wrap = new BleDevice(device);
            addRemoteDevice(wrap);
            // The wrapper is registered with the base class before the callback sees it.
            discoveryCallbacks.onDeviceFound(wrap);
        }        
    };
}
