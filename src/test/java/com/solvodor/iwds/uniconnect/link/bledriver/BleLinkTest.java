/*
 * Runs two BleConnection objects, a central and a peripheral, against each other inside one
 * Robolectric process. The shadows below stand in for the radio: each GATT write and notification
 * is copied, logged and handed on the Air executor to the other side's callback, followed by the
 * sender's acknowledgement, and disconnecting one side reports it to the other. The test thread
 * meanwhile plays what the radio does by itself: join() waits for the advertisement, feeds it to
 * the central's LE scan, gives the central a copy of the peripheral's GATT service and reports the
 * connection to both shadows.
 */
package com.solvodor.iwds.uniconnect.link.bledriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseCallback;
import android.content.Context;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.ParcelUuid;

import com.solvodor.iwds.Await;
import com.solvodor.iwds.DeviceDescriptor;
import com.solvodor.iwds.datatransactor.elf.LocaleInfo;
import com.solvodor.iwds.datatransactor.elf.LocaleInfoTransactionModel;
import com.solvodor.iwds.uniconnect.link.Adapter;
import com.solvodor.iwds.uniconnect.link.AdapterManager;
import com.solvodor.iwds.uniconnect.link.Link;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BleLinkTest.AirGatt.class, BleLinkTest.AirGattServer.class,
        BleLinkTest.AirAdvertiser.class })
public class BleLinkTest {
    // Both ends use this address: they share the one default adapter, and the peripheral is
    // expected to advertise it as its service data.
    static final String ADDRESS = "00:11:22:AA:BB:CC";
    static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

    // Static because Robolectric, not the test, builds the shadow instances, which can reach the
    // shared radio only through this field; setUp() renews it for each test.
    static Air air;

    /** The radio between the central and the peripheral: each transfer on its own thread, logged. */
    static class Air {
        /**
         * One thread, so deliveries run one at a time in the order they were sent, and never on
         * the sender's thread.
         */
        final ExecutorService radio = Executors.newSingleThreadExecutor();
        /**
         * Synchronized because entries come both from the threads calling the shadows and from the
         * radio thread.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        BluetoothGattServer server;
        BluetoothGatt gatt;
        BluetoothDevice central;
        AdvertiseData advertised;

        /** Handshakes and STOP by their text, data by its length. */
        void log(String what, UUID uuid, byte[] value) {
            // Characters 4 to 8 of a base UUID's text are its 16-bit short id, e.g. 00002a39-...
            // gives 2a39; 2a39 values are logged as text ("write 2a39 STOP"), all others by length
            // ("write 2a37 158").
            String id = uuid.toString().substring(4, 8);
            log.add(what + " " + id + " " + (id.equals("2a39") ? new String(value) : value.length));
        }

        /** Waits until what is in the air has arrived. */
        void settle() throws Exception {
            // The empty task runs after every task queued before it; tasks that those deliveries
            // queue in turn can still be pending afterwards.
            radio.submit(() -> { }).get();
        }

        ShadowBluetoothGatt client() {
            return Shadow.extract(gatt);
        }

        ShadowBluetoothGattServer host() {
            return Shadow.extract(server);
        }
    }

    @Implements(BluetoothGatt.class)
    public static class AirGatt extends ShadowBluetoothGatt {
        @RealObject BluetoothGatt real;

        @Implementation
        protected boolean writeCharacteristic(final BluetoothGattCharacteristic ch) {
            // Copied at once because the caller may refill the characteristic for the next chunk
            // before the radio thread delivers this one.
            final byte[] value = ch.getValue().clone();
            air.log("write", ch.getUuid(), value);
            air.radio.execute(() -> {
                // Delivered against the server's own characteristic of the same UUID, as a write
                // from air.central with request id 1, not prepared, response needed, offset 0.
                air.host().notifyOnCharacteristicWriteRequest(air.central, 1,
                        air.server.getService(SERVICE).getCharacteristic(ch.getUuid()),
                        false, true, 0, value);
                // The ack is logged and reported only after the server has had the data, so a
                // sender waiting for onCharacteristicWrite sends one chunk at a time.
                air.log.add("ack");
                getGattCallback().onCharacteristicWrite(real, ch, BluetoothGatt.GATT_SUCCESS);
            });
            return true;
        }

        @Implementation
        protected void disconnect() {
            air.log.add("gatt disconnect");
            super.disconnect();
            // Queued behind any earlier transfers, so the server receives pending data before the
            // disconnection.
            air.radio.execute(() -> air.host().notifyDisconnection(air.central));
        }
    }

    @Implements(BluetoothGattServer.class)
    public static class AirGattServer extends ShadowBluetoothGattServer {
        @RealObject BluetoothGattServer real;
        BluetoothGattService service;

        @Implementation
        protected boolean addService(final BluetoothGattService service) {
            this.service = service;
            // This is how join() reaches the peripheral's server; before addService() runs,
            // air.server stays null.
            air.server = real;
            air.radio.execute(() -> getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service));
            return true;
        }

        @Implementation
        protected BluetoothGattService getService(UUID uuid) {
            // Ignores the UUID and returns the one service added, or null before any.
            return service;
        }

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device,
                BluetoothGattCharacteristic ch, boolean confirm) {
            final byte[] value = ch.getValue().clone();
            air.log("notify", ch.getUuid(), value);
            air.radio.execute(() -> {
                // The central gets a fresh characteristic holding a copy of the value, not the
                // server's object, with properties and permissions of 0.
                BluetoothGattCharacteristic received = new BluetoothGattCharacteristic(ch.getUuid(), 0, 0);
                received.setValue(value);
                air.client().getGattCallback().onCharacteristicChanged(air.gatt, received);
                air.log.add("ack");
                // confirm is ignored; onNotificationSent follows the central's callback, so, as
                // with writes, each notification is acknowledged before the next.
                getGattServerCallback().onNotificationSent(device, BluetoothGatt.GATT_SUCCESS);
            });
            return true;
        }

        @Implementation
        protected void cancelConnection(BluetoothDevice device) {
            air.log.add("cancel connection");
            super.cancelConnection(device);
            // The central hears of the cancellation on the radio thread, after any notifications
            // already queued.
            air.radio.execute(() -> air.client().notifyDisconnection(device.getAddress()));
        }
    }

    @Implements(BluetoothLeAdvertiser.class)
    public static class AirAdvertiser extends ShadowBluetoothLeAdvertiser {
        /**
         * Only records the data: settings and scan response are dropped and the callback is never
         * called, so join() detects advertising by air.advertised turning non-null.
         */
        @Implementation
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data,
                AdvertiseData scanResponse, AdvertiseCallback callback) {
            air.advertised = data;
        }
    }

    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        air = new Air();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setAddress(ADDRESS);
        shadowOf(adapter).setEnabled(true);
        air.central = adapter.getRemoteDevice(ADDRESS);
    }

    @After
    public void tearDown() {
        // shutdownNow() drops any delivery still queued and interrupts the radio thread.
        air.radio.shutdownNow();
    }

    /** The advertisement as it goes over the air: flags, 16-bit service uuids, service data. */
    static byte[] advertisement(AdvertiseData data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        for (ParcelUuid uuid : data.getServiceUuids()) {
            out.write(3);
            out.write(0x03);
            writeShortUuid(out, uuid.getUuid());
        }
        for (Map.Entry<ParcelUuid, byte[]> entry : data.getServiceData().entrySet()) {
            out.write(3 + entry.getValue().length);
            out.write(0x16);
            writeShortUuid(out, entry.getKey().getUuid());
            out.write(entry.getValue(), 0, entry.getValue().length);
        }
        return out.toByteArray();
    }

    private static void writeShortUuid(ByteArrayOutputStream out, UUID uuid) {
        // The short id sits in the top 32 bits of the most significant half; only its low 16 bits
        // are written, low byte first, so 0000180d gives 0x0d then 0x18.
        int value = (int) (uuid.getMostSignificantBits() >>> 32);
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    // Gives the central its own service with characteristics of the same UUIDs, properties and
    // permissions but no values, so data can pass between the sides only through the shadows.
    private static BluetoothGattService mirror(BluetoothGattService service) {
        BluetoothGattService copy = new BluetoothGattService(service.getUuid(), service.getType());
        for (BluetoothGattCharacteristic ch : service.getCharacteristics())
            copy.addCharacteristic(new BluetoothGattCharacteristic(ch.getUuid(), ch.getProperties(), ch.getPermissions()));
        return copy;
    }

    // Passes link.read() the number of bytes still missing until count have arrived or it returns
    // a negative value; a closed link therefore yields a shorter array, which the array assertion
    // rejects.
    private static byte[] read(BleConnection link, int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[count];
        while (out.size() < count) {
            int n = link.read(buffer, count - out.size());
            if (n < 0)
                break;
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Connects the central and the peripheral through the air. */
    private void connect(BleConnection central, BleConnection peripheral) throws Exception {
        // Each connect() blocks until its link is up, so both run on their own threads while this
        // thread plays the radio through join().
        ExecutorService threads = Executors.newCachedThreadPool();
        Future<Boolean> peripheralUp = threads.submit(peripheral::connect);
        Future<Boolean> centralUp = threads.submit(central::connect);
        join();
        assertTrue(centralUp.get(15, TimeUnit.SECONDS));
        assertTrue(peripheralUp.get(15, TimeUnit.SECONDS));
        // Lets the handshake traffic drain before callers clear or read the log.
        air.settle();
    }

    /** Plays the air while the peripheral advertises and the central scans and connects. */
    private void join() throws Exception {
        Await.until("advertising", () -> air.advertised != null);
        assertEquals(ADDRESS, new String(air.advertised.getServiceData().get(new ParcelUuid(SERVICE))));
        BluetoothDevice device = scan();
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The last gatt is the central's newest connection to the device; reconnecting adds
        // another to the list.
        air.gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = mirror(air.server.getService(SERVICE));
        for (BluetoothGattCharacteristic ch : service.getCharacteristics())
            air.client().allowCharacteristicNotification(ch);
        air.client().addDiscoverableService(service);

        // Cleared so that a later join() waits for a fresh advertisement instead of reusing this
        // one.
        air.advertised = null;
        // Both sides hear of the connection only once the service and notifications are in place.
        air.host().notifyConnection(air.central);
        air.client().notifyConnection(ADDRESS);
    }

    /** The central's scan for 180d finds the peripheral's advertisement. */
    private BluetoothDevice scan() {
        Await.until("the scan", () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // Delivered as device ADDRESS at signal strength -40, carrying the raw bytes built by
        // advertisement().
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, advertisement(air.advertised));
        return device;
    }

    private static byte[] frame(int size, int seed) {
        // Bytes seed, seed+1, and so on, wrapping past 127; e.g. frame(3, 7) is 7, 8, 9. Different
        // seeds tell the two directions apart.
        byte[] frame = new byte[size];
        for (int i = 0; i < size; i++)
            frame[i] = (byte) (seed + i);
        return frame;
    }

    @Test
    public void centralAndPeripheralConnectAndCarryData() throws Exception {
        // The flag picks the side: with true the connection writes on 2a37 as the central, with
        // false it notifies on 2a38 as the peripheral.
        BleConnection central = new BleConnection(RuntimeEnvironment.getApplication(), true);
        BleConnection peripheral = new BleConnection(RuntimeEnvironment.getApplication(), false);
        central.setTargetName(ADDRESS);
        connect(central, peripheral);
        // The handshake opens with the central writing its target address on 2a39; the peripheral
        // answers by notifying the address back.
        assertEquals("write 2a39 " + ADDRESS, air.log.get(0));
        assertTrue(air.log.contains("notify 2a39 " + ADDRESS));

        // A frame of 160 bytes and its 4-byte length: chunks of 158 from the central, of 154 from
        // the peripheral, each acknowledged before the next.
        air.log.clear();
        assertTrue(central.write(frame(160, 1), 160));
        assertArrayEquals(frame(160, 1), read(peripheral, 160));
        assertTrue(peripheral.write(frame(160, 7), 160));
        assertArrayEquals(frame(160, 7), read(central, 160));
        air.settle();
        // Each side sends 164 bytes, the central as 158 plus 6 and the peripheral as 154 plus 10,
        // with an ack between every two chunks.
        assertEquals(Arrays.asList("write 2a37 158", "ack", "write 2a37 6", "ack",
                "notify 2a38 154", "ack", "notify 2a38 10", "ack"), air.log);

        // The central's STOP closes both sides; the next connection carries data again.
        central.disconnect();
        air.settle();
        // The log was not cleared here, so only the presence of the STOP write and the gatt
        // disconnect is checked.
        assertTrue(air.log.containsAll(Arrays.asList("write 2a39 STOP", "gatt disconnect")));
        assertEquals(-1, peripheral.read(new byte[8], 8));
        connect(central, peripheral);
        assertTrue(central.write(frame(20, 3), 20));
        assertArrayEquals(frame(20, 3), read(peripheral, 20));

        // The peripheral's STOP closes the central.
        air.log.clear();
        peripheral.disconnect();
        // Logged on the calling thread, so it is first in the log as soon as disconnect() returns,
        // with no settle().
        assertEquals("notify 2a39 STOP", air.log.get(0));
        assertEquals(-1, central.read(new byte[8], 8));
        assertFalse(central.write(frame(20, 3), 20));
    }

    @Test
    public void linksOnTheBleChannelJoinAsCentralAndPeripheral() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Adapter ble = AdapterManager.getInstance(context).getAdapter(Adapter.TAG_BLE_DATA_CHANNEL);
        // The two descriptors differ only in their third argument; both links bond the shared
        // address, and join() then connects them.
        final Link watch = ble.createLink(new DeviceDescriptor(ADDRESS, ble.getLinkTag(), 1, 1));
        final Link phone = ble.createLink(new DeviceDescriptor(ADDRESS, ble.getLinkTag(), 2, 1));
        assertTrue(watch.bondAddress(ADDRESS));
        assertTrue(phone.bondAddress(ADDRESS));
        join();
        Await.until("both links", () -> watch.getState() == 1 && phone.getState() == 1);

        final List<LocaleInfo> received = new ArrayList<LocaleInfo>();
        // Both ends run in this process, so the one list gathers what each side receives.
        LocaleInfoTransactionModel model = new LocaleInfoTransactionModel(context, received::add, "ble-locale");
        model.start();
        LocaleInfo info = new LocaleInfo();
        info.Language = "zh";
        assertTrue(model.send(info));
        Await.until("the locale on both sides", () -> received.size() == 2);
        assertEquals(info.toString(), received.get(1).toString());
        model.stop();
        phone.unbond();
        watch.unbond();
    }

    @Test
    public void theCentralScansPastOtherAdvertisersToItsTarget() throws Exception {
        BleConnection central = new BleConnection(RuntimeEnvironment.getApplication(), true);
        central.setTargetName(ADDRESS);
        Future<Boolean> centralUp = Executors.newSingleThreadExecutor().submit(central::connect);
        Await.until("the scan", () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:AA:BB:DD");
        // Another device advertising 180d with its own address as service data and no service UUID
        // list.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(other, -40, advertisement(new AdvertiseData.Builder()
                .addServiceData(new ParcelUuid(SERVICE), other.getAddress().getBytes()).build()));
        // The central opens no GATT connection to an advertiser whose service data is not its
        // target address.
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());

        // Only now starts a peripheral, whose advertisement join() hands to the same scan.
        Executors.newSingleThreadExecutor().submit(new BleConnection(RuntimeEnvironment.getApplication(), false)::connect);
        join();
        assertTrue(centralUp.get(15, TimeUnit.SECONDS));
    }
}
