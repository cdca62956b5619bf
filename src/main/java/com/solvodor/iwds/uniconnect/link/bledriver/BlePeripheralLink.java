/*
 * Runs the peripheral side of a BLE link as a GATT server. startScan opens the server and adds one
 * primary service with three characteristics; when onServiceAdded reports success, advertising
 * starts, and disconnectGatt later stops it. Writes from the central arrive in
 * onCharacteristicWriteRequest, are answered, and go to onPacketReceived, while outgoing data
 * leaves as confirmed notifications whose result comes back through onNotificationSent and
 * onWriteComplete. The server, advertiser and remoteDevice are shared between callers and the GATT
 * and advertise callbacks, so they are read and replaced under one lock. The connectable flag
 * blocks startScan from the time handshake data is received until onLinkClosed(true) resets it.
 */
package com.solvodor.iwds.uniconnect.link.bledriver;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import com.solvodor.iwds.utils.IwdsLog;

import java.util.UUID;

class BlePeripheralLink extends BleLink {

    private static final String TAG = "IWDS---SlaveBleLink";

    private final boolean isSlave = true;
    private final int linkId = 154;

    private Context context;
    private BluetoothManager bluetoothManager;
    private BluetoothGattServer gattServer;
    private BluetoothLeAdvertiser advertiser;

    private BluetoothDevice remoteDevice;

    /**
     * Cleared by onRemoteDataReceived and set again only by onLinkClosed(true); while false,
     * startScan does nothing and still returns true.
     */
    private boolean connectable = true;
    /**
     * Guards gattServer, advertiser, remoteDevice and the building of the characteristics, all of
     * which callback threads and callers both touch.
     */
    private final Object lock = new Object();

    BlePeripheralLink(Context context, int responsePktSize) {
        super(context, responsePktSize);
        this.context = context;
        bluetoothManager = (BluetoothManager) this.context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        // The advertiser in startScan and the address sent in advertising both come from this
        // adapter.
        this.adapter = bluetoothManager.getAdapter();
    }

    @Override
    int getPayloadSize() {
        // Fixed at 154 whatever responsePktSize the constructor was given.
        return 154;
    }

    @Override
    boolean startScan() {
        boolean result = true;
        synchronized (lock) {
            if (!connectable) {
                IwdsLog.i(TAG,
                        "Previos disconnection is not physically,"
                                + "it's connected actually, so do nothing for connection.");
            } else {

                // Closing a leftover server first keeps at most one server open, so the old
                // server's callbacks cannot act on the new link.
                if (gattServer != null) {
                    IwdsLog.e(TAG, "There is a gatt server has not closed yet.");
                    gattServer.close();
                    gattServer = null;
                }

                // Opening the server only starts the setup; advertising begins later, from
                // onServiceAdded.
                gattServer = bluetoothManager.openGattServer(context, gattServerCallback);
                if (gattServer == null) {
                    IwdsLog.e(TAG, "mGattServer is null");
                    setState(STATE_DISCONNECTED);
                    result = false;
                } else {
                    advertiser = adapter.getBluetoothLeAdvertiser();
                    if (advertiser == null) {
                        IwdsLog.e(TAG, "mAdvertiser is null");
                        setState(STATE_DISCONNECTED);
                        result = false;
                    } else {
                        // The added service is confirmed later in onServiceAdded, which starts
                        // advertising only when the status is GATT_SUCCESS.
                        if (!gattServer.addService(createService())) {
                            IwdsLog.e(TAG, "addService failed");
                            setState(STATE_DISCONNECTED);
                            result = false;
                        }
                    }

                    // A failed start closes the server it opened.
                    if (!result) {
                        gattServer.close();
                        gattServer = null;
                    }
                }
            }
        }

        // True means the server and service were set up, not that a central has connected.
        return result;
    }

    /**
     * Blocks the calling thread for about 1.5 seconds after the broadcast, and an interrupt only
     * ends the wait early.
     */
    private void broadcastAndWaitStopBle() {
        IwdsLog.i(TAG, "broadcastAndWaitStopBle");

        Intent stopBle =
                new Intent("com.solvodor.iwds.uniconnect.link.stopBle");
        context.sendBroadcast(stopBle);

        try {
            // Give the receivers time to stop BLE.
            Thread.sleep(1500);
        } catch (Exception e) {
        }

    }

    /**
     * Stops advertising before cancelling the connection so no new central can connect meanwhile;
     * the final state then arrives through onConnectionStateChange, and it is set here directly
     * only when there is no advertiser, server or peer.
     */
    @Override
    void disconnectGatt() {
        IwdsLog.d(TAG, "Do stopAdvertising, disconnection.");

        synchronized (lock) {
            if (advertiser == null) {
                setState(STATE_DISCONNECTED);
                return;
            }
        }

        advertiser.stopAdvertising(advertiseCallback);

        // Runs outside the lock because it sleeps, so callbacks that need the lock are not held
        // up.
        broadcastAndWaitStopBle();

        synchronized (lock) {
            if (gattServer == null || remoteDevice == null || advertiser == null) {
                setState(STATE_DISCONNECTED);
                return;
            }

            gattServer.cancelConnection(remoteDevice);
        }
    }

    @Override
    boolean sendData(byte[] data) {
        // Outgoing payloads always use the notify characteristic; handshake replies use the
        // disconnect characteristic instead.
        return writeToCharacteristic(notifyCharacteristic, data);
    }

    @Override
    boolean writeToCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {

        synchronized (lock) {
            // Without a peer, a server or a characteristic nothing can be sent, so these cases
            // return false before the link state is checked.
            if (remoteDevice == null) {
                IwdsLog.e(TAG, "No remote bluetooth device found.");
                return false;
            } else if (gattServer == null) {
                IwdsLog.e(TAG, "No mGattServer.");
                return false;
            } else if (characteristic == null) {
                return false;
            }

            boolean result = false;

            if (isDisconnected()) {
                IwdsLog.e(TAG, "Ble link is disconnected.");
                result = false;
            } else if (!characteristic.setValue(data)) {
                IwdsLog.e(TAG, "Error occurred when setting data to characteristic.");
                result = false;
            } else {
                //The last param of notifyCharacteristicChanged is "confirm".
                result = gattServer.notifyCharacteristicChanged(remoteDevice, characteristic, true);
            }

            return result;
        }
    }

    /**
     * Builds the service from serviceUuid with three characteristics that have the same properties
     * and permissions, and keeps each one in a field that writeToCharacteristic and
     * isDataCharacteristic use later.
     */
    private BluetoothGattService createService() {
        BluetoothGattService service =
                new BluetoothGattService(UUID.fromString(serviceUuid),
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);

        synchronized (lock) {
            writeCharacteristic = new BluetoothGattCharacteristic(
                    UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"),
                    (BluetoothGattCharacteristic.PROPERTY_INDICATE |
                            BluetoothGattCharacteristic.PROPERTY_WRITE |
                            BluetoothGattCharacteristic.PERMISSION_WRITE |
                            BluetoothGattCharacteristic.PROPERTY_READ |
                            BluetoothGattCharacteristic.PERMISSION_READ),
                    BluetoothGattCharacteristic.PERMISSION_WRITE |
                            BluetoothGattCharacteristic.PERMISSION_READ);

            // Each characteristic starts with an empty value until data is written to it.
            writeCharacteristic.setValue("");
            service.addCharacteristic(writeCharacteristic);

            disconnectCharacteristic = new BluetoothGattCharacteristic(
                    UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb"),
                    (BluetoothGattCharacteristic.PROPERTY_INDICATE |
                            BluetoothGattCharacteristic.PROPERTY_WRITE |
                            BluetoothGattCharacteristic.PERMISSION_WRITE |
                            BluetoothGattCharacteristic.PROPERTY_READ |
                            BluetoothGattCharacteristic.PERMISSION_READ),
                    BluetoothGattCharacteristic.PERMISSION_WRITE |
                            BluetoothGattCharacteristic.PERMISSION_READ);

            disconnectCharacteristic.setValue("");
            service.addCharacteristic(disconnectCharacteristic);

            notifyCharacteristic = new BluetoothGattCharacteristic(
                    UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb"),
                    (BluetoothGattCharacteristic.PROPERTY_INDICATE |
                            BluetoothGattCharacteristic.PROPERTY_WRITE |
                            BluetoothGattCharacteristic.PERMISSION_WRITE |
                            BluetoothGattCharacteristic.PROPERTY_READ |
                            BluetoothGattCharacteristic.PERMISSION_READ),
                    BluetoothGattCharacteristic.PERMISSION_WRITE |
                            BluetoothGattCharacteristic.PERMISSION_READ);

            notifyCharacteristic.setValue("");
            service.addCharacteristic(notifyCharacteristic);

        }

        return service;

    }

    /**
     * Hands the connected peer to receivers of the startBle action through the bt_device extra.
     */
    private void broadcastStartBle(BluetoothDevice bluetoothDevice) {

        IwdsLog.d(TAG, "Notify ANCS to start.");

        Intent startBle =
                new Intent("com.solvodor.iwds.uniconnect.link.startBle");
        startBle.putExtra("bt_device", bluetoothDevice);
        context.sendBroadcast(startBle);

    }

    @Override
    void onRemoteDataReceived(BluetoothDevice device, byte[] name) {
        writeToCharacteristic(disconnectCharacteristic, name);
        setTargetName(new String(name));
        broadcastStartBle(device);
        connectable = false;
    }

    @Override
    void onLinkClosed(boolean shouldCloseGatt) {
        IwdsLog.d(TAG, "onDisconnected");
        // Only a close that asks for it resets state; otherwise the server and remoteDevice stay
        // as they are.
        if (shouldCloseGatt) {
            // Lets the next startScan set up a new server again.
            connectable = true;

            synchronized (lock) {
                if (gattServer != null) {
                    gattServer.close();
                    gattServer = null;
                }

                // With no peer stored, writeToCharacteristic returns false until
                // onConnectionStateChange records a new one.
                remoteDevice = null;
            }
        }
    }

    private BluetoothGattServerCallback gattServerCallback =
            new BluetoothGattServerCallback() {
                @Override
                public void onNotificationSent(BluetoothDevice device, int status) {
                    IwdsLog.d(TAG, "onNotificationSent device: " + device +
                            " status: " + status);

                    // Any status other than GATT_SUCCESS counts as a failed write.
                    final boolean success = status == BluetoothGatt.GATT_SUCCESS;
                    onWriteComplete(success);
                }

                @Override
                public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                         BluetoothGattCharacteristic characteristic,
                                                         boolean preparedWrite, boolean responseNeeded,
                                                         int offset, byte[] value) {
                    super.onCharacteristicWriteRequest(device, requestId, characteristic,
                            preparedWrite, responseNeeded, offset, value);

                    synchronized (lock) {
                        // After onLinkClosed has closed the server, late writes get no response
                        // and are not passed on.
                        if (gattServer == null) {
                            IwdsLog.d(TAG, "onCharacteristicWriteRequest return " +
                                    "cause of disconnected");
                            return;
                        } else {
                            // Answers every write with success and sends the received bytes back,
                            // whatever characteristic was written.
                            boolean result = gattServer.sendResponse(device, requestId,
                                    BluetoothGatt.GATT_SUCCESS, offset, value);
                            IwdsLog.d(TAG, "sendResponse success? " + result);
                        }
                    }

                    IwdsLog.d(TAG,
                            " onCharacteristicWriteRequest device: " + device +
                                    " requestId: " + requestId + " offset " + offset +
                                    " characteristic: " +
                                    characteristic + " preparedWrite " + preparedWrite +
                                    " responseNeeded " + responseNeeded + " value: " +
                                    BleLink.bytesToHex(value) + " uuid: " + characteristic.getUuid());

                    // The packet is passed on only after the response has been sent.
                    onPacketReceived(device, characteristic, value);

                }

                @Override
                public void onConnectionStateChange(BluetoothDevice device, int status,
                                                    int newState) {
                    IwdsLog.d(TAG, "onConnectionStateChange device: " + device +
                            " status: " + status + " newState: " + newState);

                    // Any state other than disconnected, including connecting, stores the device
                    // as the peer for later writes.
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        updateLinkState(false);
                    } else {
                        synchronized (lock) {
                            remoteDevice = device;
                        }
                    }
                }

                @Override
                public void onServiceAdded(int status, BluetoothGattService service) {
                    IwdsLog.d(TAG,
                            "onServiceAdded status: " + status + " service: " + service);

                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        updateLinkState(false);
                    } else {

                        // A timeout of 0 keeps advertising running until stopAdvertising is
                        // called.
                        final AdvertiseSettings settings = new AdvertiseSettings.Builder()
                                .setConnectable(true).setTimeout(0)
                                .build();

                        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();

                        dataBuilder.addServiceUuid(ParcelUuid.
                                fromString(serviceUuid));

                        // The address string is sent as its character bytes, so a colon-separated
                        // address of 17 characters becomes 17 bytes of service data.
                        byte[] addressBytes = adapter.getAddress().getBytes();
                        dataBuilder.addServiceData(ParcelUuid.
                                fromString(serviceUuid), addressBytes);

                        dataBuilder.setIncludeDeviceName(false);

                        // The scan response carries a separate service UUID, apart from the one in
                        // the main advertising data.
                        final AdvertiseData scanData = new AdvertiseData.Builder()
                                .addServiceUuid(new ParcelUuid(UUID
                                        .fromString("7905F431-B5CE-4E99-A40F-4B1E122D00D0"))).build();

                        synchronized (lock) {
                            // Checked under the lock because disconnectGatt and startScan may
                            // replace the advertiser while this callback runs.
                            if (advertiser == null) {
                                IwdsLog.e(TAG, "mAdvertiser is null");
                                return;
                            }

                            advertiser.startAdvertising(settings, dataBuilder.build(),
                                    scanData, advertiseCallback);
                        }
                    }

                }

                @Override
                public void onMtuChanged(BluetoothDevice device, int mtu) {
                    // Only the low 12 bits are logged as the MTU, and the bits above them as the
                    // bonded flag: 4343 (0x10F7) logs mtu 247 and isPeerBonded 1.
                    IwdsLog.d(TAG, "onMtuChanged device: " + device +
                            ", mtu: " + (mtu & 0xfff) + " isPeerBonded " + (mtu >> 12) +
                            " name:" + device.getName() + " type:" + device.getType() +
                            " bclass:" + device.getBluetoothClass() +
                            " class:" + device.getClass());
                }

            };

    AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            IwdsLog.d(TAG, "Advertise:onStart Success");
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            // A second start leaves the advertising that is already running untouched, so the link
            // stays up.
            if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                //only log and don't set ERROR state.
                IwdsLog.d(TAG, "Advertise already started.");
            } else {
                IwdsLog.d(TAG, "Advertise:onStart Failure, errorCode: "
                        + errorCode);

                // Any other failure means no central can find the device, so the link is reported
                // as down.
                updateLinkState(false);
            }
        }

    };

    private static boolean isValidMacAddress(String mac) {
        if (mac == null) {
            return false;
        }
        // Requires six two-digit hex groups joined by colons, 17 characters in all, in either
        // case.
        boolean ret = mac.matches("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}$");
        IwdsLog.d(TAG, " IWDS: isValidMacAddress ? " + ret);
        return ret;
    }

    private static boolean isValidDeviceUuid(String uuid) {
        if (uuid == null) {
            return false;
        }
        // Requires hex groups of 8, 4, 4, 4 and 12 digits joined by hyphens, 36 characters in all.
        boolean ret = uuid.matches("[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}$");
        IwdsLog.d(TAG, " IWDS: isValidDeviceUuid ? " + ret);
        return ret;
    }

    /**
     * Only a value on the 00002a39 characteristic that decodes, with the default charset, to an
     * address or UUID string counts as a handshake signal.
     */
    @Override
    boolean isHandshakeSignal(BluetoothGattCharacteristic characteristic, byte[] value) {

        if (characteristic.getUuid().equals(
                UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb"))) {
            String signal = new String(value);
            if (isValidMacAddress(signal) || isValidDeviceUuid(signal))
                return true;
        }

        return false;
    }

    @Override
    boolean isDataCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Only writes to the 00002a37 characteristic count as data; the other two characteristics
        // are used for handshake and replies.
        if (characteristic.getUuid().equals(
                UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"))) {
            return true;
        }

        return false;
    }

}
