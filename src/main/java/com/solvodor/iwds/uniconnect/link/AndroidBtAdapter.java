/*
 * An adapter over the system Bluetooth adapter. The constructor requires one and registers for
 * ACTION_FOUND broadcasts, and startDiscovery stores the callbacks. Each found device is then
 * wrapped, recorded in the base map and passed on.
 */
package com.solvodor.iwds.uniconnect.link;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solvodor.iwds.utils.IwdsAssert;

/**
 * Classic Bluetooth on the default adapter; its discovery is the adapter's own.
 */
public class AndroidBtAdapter extends Adapter {

    AndroidBtAdapter(Context context, AdapterManager linkManager) {
        super(context, linkManager, TAG_ANDROID_BT_DATA_CHANNEL);
        // The field initializers below have already run when this line executes, so
        // bluetoothAdapter and foundReceiver are set here.
        IwdsAssert.dieIf(this, bluetoothAdapter == null, "Android does not support bluetooth.");
        // Registered on the given context; found devices are ignored until startDiscovery has
        // stored callbacks.
        context.registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    }

    @Override
    public boolean isEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    @Override
    public int startDiscovery(DeviceDiscoveryCallbacks callbacks) {
        discoveryCallbacks = callbacks;
        // Maps the adapter's boolean result to 0 for started and -1 for refused.
        return bluetoothAdapter.startDiscovery() ? 0 : -1;
    }

    @Override
    public void cancelDiscovery() {
        bluetoothAdapter.cancelDiscovery();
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
    private BroadcastReceiver foundReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null || discoveryCallbacks == null)
                return;
            AndroidBtDevice wrap = new AndroidBtDevice(device);
            // Recorded before notifying, so the device is already in getRemoteDevices when the
            // callback runs.
            addRemoteDevice(wrap);
            discoveryCallbacks.onDeviceFound(wrap);
        }
    };
}
