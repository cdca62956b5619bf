/*
 * Central-role link: it scans for an advertiser whose service data equals the target name,
 * connects GATT, finds the service and three characteristics, enables notifications on two of them
 * and writes its own adapter address to start the handshake. GATT callbacks feed BleLink through
 * onWriteComplete, onPacketReceived and updateLinkState, and a failure at any step of this path
 * closes the link. gattLock guards gatt and the characteristic setup between caller threads and
 * Bluetooth callback threads.
 */
package com.solvodor.iwds.uniconnect.link.bledriver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.solvodor.iwds.utils.IwdsLog;

import java.util.Arrays;
import java.util.UUID;

class MasterBleLink extends BleLink {
	private static final String TAG = "IWDS---MasterBleLink";

	private BluetoothGatt gatt;

	private Context context;

	private final Object gattLock = new Object();

	/**
	 * Passed as connectGatt's autoConnect argument.
	 */
	private final boolean autoConnect = false;

	MasterBleLink(Context context, int responsePktSize) {
		super(context, responsePktSize);

		this.context = context;

		adapter = ((BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE))
				.getAdapter();
	}

	@Override
	int getPayloadSize() {
		return BleLink.MASTER_RESPONSE_PACKET_SIZE;
	}

	/**
	 * On failure the state goes straight to disconnected and connect returns false without
	 * waiting.
	 */
	@Override
	boolean startScan() {
		boolean result = false;

		if (serviceUuid == null) {
			IwdsLog.e(TAG, "Service uuid must be set before connecting.");
			setState(STATE_DISCONNECTED);
		} else {
			result = adapter.startLeScan(new UUID[] { UUID
					.fromString(serviceUuid) }, scanCallback);

			if (!result)
				setState(STATE_DISCONNECTED);
		}

		return result;
	}

	/**
	 * With no GATT object nothing will report a disconnection, so the state is set here; otherwise
	 * it arrives through onConnectionStateChange.
	 */
	@Override
	void disconnectGatt() {
		synchronized (gattLock) {
			if (gatt == null) {
				IwdsLog.e(TAG, "mBluetoothGatt == null");
				setState(STATE_DISCONNECTED);
			} else {
				IwdsLog.d(TAG, "Do disconnection.");
				gatt.disconnect();
			}
		}
	}

	@Override
	boolean sendData(byte[] data) {
		return writeToCharacteristic(writeCharacteristic, data);
	}

	/**
	 * True only when the write was queued; it fails if GATT or the characteristic is missing,
	 * setValue fails or the link is disconnected.
	 */
	@Override
	boolean writeToCharacteristic(
			BluetoothGattCharacteristic characteristic, byte[] data) {
		boolean success = false;
		synchronized (gattLock) {
			if (gatt != null && characteristic != null) {
				if (!characteristic.setValue(data))
					IwdsLog.e(TAG,
							"Error occurred when setting data to characteristic.");
				else if (isDisconnected())
					IwdsLog.e(this, "Ble link is disconnected.");
				else
					success = gatt.writeCharacteristic(characteristic);
			}
		}

		return success;
	}

	/**
	 * Uses the disconnect characteristic, the same one on which isHandshakeSignal expects the
	 * address back.
	 */
	@Override
	boolean sendLocalAddress() {
		return writeToCharacteristic(disconnectCharacteristic, adapter.getAddress().getBytes());
	}

	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			IwdsLog.d(TAG, "onLeScan " + scanRecord + " address "
					+ device.getAddress());

			if (!isScanMatch(scanRecord)) {
				IwdsLog.i(TAG,
						"The remote device is not the one to be connected!");
				return;
			}

			// Scanning goes on past other advertisers and stops at the first that matches.
			adapter.stopLeScan(scanCallback);

			synchronized (gattLock) {
				// A null result means no connection attempt, so the link is closed at once, which
				// releases the caller blocked in connect.
				gatt = device.connectGatt(context, autoConnect, gattCallback);
				if (gatt == null) {
					updateLinkState(false);
				}
			}
		}
	};

	/**
	 * Adverts without service data for the configured service never match; the data is read as
	 * text with the platform charset.
	 */
	private boolean isScanMatch(byte[] scanRecord) {
		final ScanRecord record = ScanRecordParser.parse(scanRecord);
		final byte[] data = record.getServiceData();
		if (data == null)
			return false;
		final String testName = new String(data);
		return testName.equals(getTargetName());
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// Any state other than disconnected counts as connected and starts service discovery;
			// status is not examined.
			if (newState == BluetoothGatt.STATE_DISCONNECTED) {
				IwdsLog.i(TAG, "Disconnected from remote device.");
				updateLinkState(false);
			} else {
				IwdsLog.i(TAG, "Connected to remote device" +
                        " and begin to discoverServices.");
				if (!gatt.discoverServices())
					updateLinkState(false);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			final BluetoothGattService service = gatt
					.getService(UUID.fromString(serviceUuid));
			if (service == null) {
				IwdsLog.e(TAG, "no service found");
				updateLinkState(false);
			} else {

				synchronized (gattLock) {
					writeCharacteristic = service
							.getCharacteristic(UUID
									.fromString("00002a37-0000-1000-8000-00805f9b34fb"));
					if (writeCharacteristic == null) {
						IwdsLog.e(TAG,
								"characteristic MASTER_WRITE_CHAR_UUID not found");
						updateLinkState(false);
						return;
					}
					writeCharacteristic
							.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

					notifyCharacteristic = service
							.getCharacteristic(UUID
									.fromString("00002a38-0000-1000-8000-00805f9b34fb"));
					if (notifyCharacteristic == null
							|| !gatt.setCharacteristicNotification(
									notifyCharacteristic, true)) {
						updateLinkState(false);
						return;
					}

					// 各校验，一旦失败则退出连接
					disconnectCharacteristic = service
							.getCharacteristic(UUID
									.fromString("00002a39-0000-1000-8000-00805f9b34fb"));
					if (disconnectCharacteristic == null) {
						IwdsLog.e(TAG,
								"characteristic DISCONNECT_CHAR_UUID not found");
						updateLinkState(false);
						return;
					}
					disconnectCharacteristic
							.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

					if (!gatt.setCharacteristicNotification(
							disconnectCharacteristic, true)) {
						updateLinkState(false);
						return;
					}
				}

				// This write completes while still connecting, so onWriteComplete drops its
				// result; only the matching notification completes the handshake.
				if (!sendLocalAddress()) {
					updateLinkState(false);
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			boolean success = status == BluetoothGatt.GATT_SUCCESS;
			if (!success) {
				IwdsLog.e(TAG, "onCharacteristicWrite status: " + status);
			}
			onWriteComplete(success);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			final byte[] value = characteristic.getValue();
			// The device is passed as null, which this class's onRemoteDataReceived ignores.
			onPacketReceived(null, characteristic, value);
		}
	};

	@Override
	void onRemoteDataReceived(BluetoothDevice device, byte[] packet) {
	}

	@Override
	void onLinkClosed(boolean shouldCloseGatt) {
		IwdsLog.i(TAG, "onDisconnected");

		// A remote STOP passes false, so gatt is kept open in that case.
		if (shouldCloseGatt) {
			synchronized (gattLock) {
				if (gatt != null) {
					gatt.close();
					gatt = null;
				}
			}
		}
	}

	@Override
	boolean isHandshakeSignal(BluetoothGattCharacteristic ch, byte[] packet) {
		// The handshake succeeds when a notification on the disconnect characteristic carries
		// exactly this adapter's own address bytes.
		return ch.getUuid().equals(
				UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb"))
				&& Arrays.equals(packet, adapter.getAddress().getBytes());
	}

	@Override
	boolean isDataCharacteristic(BluetoothGattCharacteristic ch) {
		return ch.getUuid().equals(UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb"));
	}
}
