/*
 * Checks discovery on the two Bluetooth adapters that AdapterManager hands out by tag: the BLE one
 * scans through an LE scan callback, the classic one through the adapter's own discovery and
 * ACTION_FOUND broadcasts. Each test starts discovery with a callback that collects
 * AndroidBtDevice objects, plays the radio's side through Robolectric, then checks what the
 * callback and getRemoteDevices() saw and that cancelDiscovery() stops the scan.
 */
package com.solvodor.iwds.uniconnect.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleDiscoveryTest {

    @Test
    public void reportsAndKeepsEachLeDeviceUntilCancelled() {
        Adapter adapter = AdapterManager.getInstance(RuntimeEnvironment.getApplication())
                .getAdapter(Adapter.TAG_BLE_DATA_CHANNEL);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter radio = shadowOf(bluetooth);
        final List<AndroidBtDevice> found = new ArrayList<AndroidBtDevice>();

        // 0 means discovery started; exactly one LE scan callback must now be registered, since
        // getSingleLeScanCallback() is what the test feeds.
        assertEquals(0, adapter.startDiscovery(found::add));
        BluetoothAdapter.LeScanCallback scan = radio.getSingleLeScanCallback();
        scan.onLeScan(bluetooth.getRemoteDevice("00:11:22:AA:BB:01"), -50, new byte[0]);
        scan.onLeScan(bluetooth.getRemoteDevice("00:11:22:AA:BB:02"), -60, new byte[0]);
        scan.onLeScan(bluetooth.getRemoteDevice("00:11:22:AA:BB:01"), -55, new byte[0]);

        // The callback sees every report, three here, including the repeat of ...:01 at another
        // signal strength, while getRemoteDevices() keeps two, one per address.
        assertEquals(3, found.size());
        for (AndroidBtDevice device : found)
            assertEquals(AndroidBtDevice.TYPE_BLUETOOTH_LE, device.getDeviceType());
        assertEquals("00:11:22:AA:BB:02", found.get(1).getAddress());
        assertEquals("one kept per address", 2, adapter.getRemoteDevices().size());

        adapter.cancelDiscovery();
        assertTrue(radio.getLeScanCallbacks().isEmpty());
        // A tag with no adapter gives null rather than an exception.
        assertTrue(AdapterManager.getInstance(RuntimeEnvironment.getApplication()).getAdapter("none") == null);
    }

    @Test
    public void classicDiscoveryReportsWhatTheAdapterFinds() {
        Adapter adapter = AdapterManager.getInstance(RuntimeEnvironment.getApplication())
                .getAdapter(Adapter.TAG_ANDROID_BT_DATA_CHANNEL);
        final List<AndroidBtDevice> found = new ArrayList<AndroidBtDevice>();
        assertEquals(0, adapter.startDiscovery(found::add));
        // Classic discovery starts the adapter's own discovery, which the shadow reports through
        // isDiscovering().
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:03")));
        // The receiver runs on the main looper, so idling it delivers ACTION_FOUND before the
        // checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AndroidBtDevice.TYPE_ANDROID_BT, found.get(0).getDeviceType());
        assertEquals("00:11:22:AA:BB:03", adapter.getRemoteDevices().get(0).getAddress());

        adapter.cancelDiscovery();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }
}
