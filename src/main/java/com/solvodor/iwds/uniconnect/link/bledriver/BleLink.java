/*
 * Runs one BLE link as a state machine (initial, connecting, connected, disconnecting,
 * disconnected), with blocking connect, disconnect, read and write calls built on wait/notifyAll
 * on this object's monitor. Subclasses supply the transport through the abstract hooks: scanning,
 * GATT writes, the payload size and how to recognise handshake and data characteristics. Outgoing
 * data is framed with a 4-byte little-endian length and sent in payload-size pieces, each of which
 * waits for its write completion. Incoming pieces pass through onPacketReceived into a ring buffer
 * that read drains. A STOP text on the disconnect characteristic ends the link, and so does the
 * adapter turning off.
 */
package com.solvodor.iwds.uniconnect.link.bledriver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solvodor.iwds.utils.IwdsAssert;
import com.solvodor.iwds.utils.IwdsLog;

import java.util.Arrays;
import java.util.UUID;

public abstract class BleLink {
	BluetoothAdapter adapter;
	BluetoothGattCharacteristic writeCharacteristic, notifyCharacteristic, disconnectCharacteristic;
	/**
	 * Always true, so a remote STOP reaches onLinkClosed with shouldCloseGatt false; the handshake
	 * path passes true, which applyLinkState does not use when connecting.
	 */
	private final boolean isServer = true;

	static final int STATE_INITIAL = 0;
	static final int STATE_CONNECTING = 1;
	static final int STATE_CONNECTED = 2;
	static final int STATE_DISCONNECTING = 3;
	static final int STATE_DISCONNECTED = 4;
	private int state;

	static final int MASTER_RESPONSE_PACKET_SIZE = 158;

	/**
	 * Set by onWriteComplete for the piece that write is waiting on; write clears responseReceived
	 * before each send and clears writeSucceeded after reading it.
	 */
	private boolean responseReceived = false;
	private boolean writeSucceeded = false;

	/**
	 * Marks that the next write completion belongs to the STOP sent by notifyRemoteDisconnect, so
	 * onWriteComplete tears down GATT instead of waking a writer.
	 */
	private boolean disconnectRequested = false;

	private static final String TAG = "IWDS---BleLink";

	/**
	 * Milliseconds for each wait in waitForDisconnect; that loop also checks its own nanosecond
	 * deadline after every wake-up.
	 */
	private static final int DISCONNECTING_TIMEOUT = 705;

	private static final String STOP = "STOP";

	private ReceiveRingBuffer receiveBuffer;

	String targetName = null;
	String serviceUuid = null;

	/**
	 * Starts in STATE_INITIAL with the receive buffer sized from responsePktSize and listens for
	 * adapter state broadcasts; subclasses must set adapter before any adapter call.
	 */
	BleLink(Context context, int responsePktSize) {
		setState(STATE_INITIAL);
		serviceUuid = "0000180d-0000-1000-8000-00805f9b34fb";
		receiveBuffer = new ReceiveRingBuffer(responsePktSize);

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(new AdapterStateReceiver(), filter);
	}

	boolean enableAdapter() {
		return adapter.enable();
	}

	boolean disableAdapter() {
		return adapter.disable();
	}

	boolean isAdapterEnabled() {
		return adapter.isEnabled();
	}

	/**
	 * Blocks until the link is connected or disconnected. A scan starts only from initial or
	 * disconnected; later states come from the scan, GATT and handshake callbacks through
	 * applyLinkState, whose notifyAll wakes this loop. It returns false at once while
	 * disconnecting or if startScan fails.
	 */
	synchronized boolean connect() {
		switch (getState()) {
		case STATE_INITIAL:
		case STATE_DISCONNECTED:
			IwdsLog.i(TAG, "Previous status: " + getStateName());
			setState(STATE_CONNECTING);
			// A STOP whose completion never came must not close the new connection.
			disconnectRequested = false;
			break;
		case STATE_DISCONNECTING:
			IwdsLog.i(TAG, "Ble link is disconnecting, to connect later.");
			return false;
		case STATE_CONNECTED:
			IwdsLog.i(TAG, "Already connected");
			return true;
		default:
			IwdsAssert.dieIf(this, true, "Wrong link status");
			break;
		}

		if (!startScan())
			return false;

		// Interrupts are swallowed and the state is rechecked, so only a state change ends the
		// wait.
		while (true) {
			if (!isConnected() && !isDisconnected()) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			} else
				break;
		}
		return isConnected();
	}

	synchronized void disconnect() {
		waitForDisconnect();
	}

	/**
	 * The disconnect characteristic also carries the handshake, so a packet counts as a disconnect
	 * only if its bytes, decoded with the platform charset, spell STOP.
	 */
	boolean isDisconnectPacket(BluetoothGattCharacteristic characteristic,
			byte[] value) {
		return characteristic.getUuid().equals(
				UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb"))
				&& new String(value).equals(STOP);
	}

	private void notifyRemoteDisconnect() {
		IwdsLog.i(TAG, "Notify remote to disconnect.");

		disconnectRequested = true;
		writeToCharacteristic(disconnectCharacteristic, STOP.getBytes());
	}

	/**
	 * Both values are in nanoseconds; comparing a difference of nanoTime readings stays correct if
	 * the counter wraps.
	 */
	private boolean isTimedOut(long base, long timeOut) {
		long diff = System.nanoTime() - base;
		return diff >= timeOut;
	}

	/**
	 * Connected with wait only sends STOP and returns, leaving disconnectGatt to onWriteComplete
	 * once that write finishes; connecting, or connected without wait, calls disconnectGatt at
	 * once. A waiting request that finds the state still disconnecting forces it to disconnected.
	 */
	private void requestDisconnect(boolean wait) {
		switch (getState()) {
		case STATE_INITIAL:
		case STATE_DISCONNECTED:
			IwdsLog.i(TAG, "Already disconnected");
			notifyAll();
			return;
		case STATE_CONNECTING:
			IwdsLog.i(TAG, "Previous state: " + getStateName());
			setState(STATE_DISCONNECTING);
			break;
		case STATE_CONNECTED:
			setState(STATE_DISCONNECTING);
			if (wait)
				notifyRemoteDisconnect();
			else
				break;
			return;
		case STATE_DISCONNECTING:
			if (wait) {
				IwdsLog.w(TAG,
						"Ble disconnecting timeout in last time, set to disconnected forcibly.");
				setState(STATE_DISCONNECTED);
				notifyAll();
				return;
			}
			IwdsLog.i(TAG, "Requests to disconnect again, just ignore.");
			return;
		default:
			IwdsAssert.dieIf(this, true, "Wrong link status");
			break;
		}

		disconnectGatt();
	}

	/**
	 * Runs with the monitor held by disconnect; the timed wait releases it so callbacks can change
	 * the state. The link always ends disconnected with all waiters woken, even when nothing
	 * confirmed the disconnection before the deadline.
	 */
	private void waitForDisconnect() {
		IwdsLog.d(TAG, "Disconnect..");

		requestDisconnect(true);

		/* timeout in nanoseconds */
		final long timeoutNano = 705032704L;
		final long waitedNanoBase = System.nanoTime();
		while (true) {
			if (!isDisconnected()
					&& !isTimedOut(waitedNanoBase, timeoutNano)) {
				try {
					wait(DISCONNECTING_TIMEOUT);
				} catch (InterruptedException e) {
				}
			} else
				break;
		}

		if (isTimedOut(waitedNanoBase, timeoutNano))
			IwdsLog.d(TAG,
					"Disconnecting might been timeout, just ignore it.");
		setState(STATE_DISCONNECTED);
		notifyAll();

		IwdsLog.d(TAG, "Disconnected");
	}

	/**
	 * Blocks until the receive buffer holds data, then copies at most readCnt bytes into buf,
	 * which must hold that many, and returns the count. Returns -1 if not connected on entry or if
	 * the link drops during a wait.
	 */
	synchronized int read(byte[] buf, int readCnt) {
		IwdsLog.d(TAG, " to read " + readCnt);
		int size = -1;

		if (isConnected()) {
			while (true) {
				if (receiveBuffer.available() == 0) {
					try {
						wait();
					} catch (InterruptedException e) {
					}

					if (!isConnected())
						break;
				} else {
					byte[] bufferReceived = receiveBuffer.readBytes(readCnt);
					IwdsLog.d(TAG, " get buffer: "
							+ bytesToHex(bufferReceived));
					size = bufferReceived.length;
					System.arraycopy(bufferReceived, 0, buf, 0,
							bufferReceived.length);
					return size;
				}
			}
		}
		return size;
	}

	/**
	 * Little-endian: 300 (0x12C) gives {0x2C, 0x01, 0x00, 0x00}, the order parseSizeHeader reads.
	 */
	private byte[] intToBytes(int i) {
		byte[] result = new byte[4];
		result[0] = (byte) (i & 0xFF);
		result[1] = (byte) ((i >> 8) & 0xFF);
		result[2] = (byte) ((i >> 16) & 0xFF);
		result[3] = (byte) ((i >> 24) & 0xFF);
		return result;
	}

	/**
	 * Sends the first writeCnt bytes as one framed message and blocks until each piece is
	 * acknowledged. With payload 158 and writeCnt 300 the frame is 304 bytes, lastPartSize = 304 %
	 * 158 = 146 and partCount = 1 + 1 = 2, so pieces of 158 and 146 bytes go out. A zero-length
	 * write still sends the 4-byte header alone.
	 */
	synchronized boolean write(byte[] bytes, int writeCnt) {
		boolean success = false;
		if (!isConnected()) {
			IwdsLog.e(TAG, "Ble isn't connected");
			return success;
		}

		if (notifyCharacteristic == null || writeCharacteristic == null) {
			IwdsLog.e(TAG, "No charateristic found on remote device");
			return success;
		}

		/* int to byte[] */
		byte[] sizeOfBuffer = intToBytes(writeCnt);

		/* concat size with buffer */
		byte[] bytesTmp = concat(sizeOfBuffer, bytes, writeCnt);

		/* gen part num to send */
		final int lastPartSize = bytesTmp.length % getPayloadSize();
		final int partCount = (bytesTmp.length / getPayloadSize())
				+ (lastPartSize == 0 ? 0 : 1);
		int thisOffset = 0;
		int thisSize = getPayloadSize();
		for (int i = 0; i < partCount; i++) {
			if (i == (partCount - 1) && lastPartSize != 0)
				thisSize = lastPartSize;

			byte[] thisValue = Arrays.copyOfRange(bytesTmp, thisOffset,
					thisOffset + thisSize);
			IwdsLog.d(TAG, " thisOffset " + thisOffset + " thisSize "
					+ thisSize + " this value: " + bytesToHex(thisValue));

			// Cleared before each send so an earlier completion cannot end this piece's wait.
			responseReceived = false;
			if (!sendData(thisValue))
				return success;

			// Ends on the completion or when the link leaves connected; in the latter case
			// writeSucceeded is still false, so the write fails.
			while (true) {
				if (!responseReceived && isConnected()) {
					try {
						this.wait();
					} catch (InterruptedException ignored) {
					}
				} else
					break;
			}
			success = writeSucceeded;
			writeSucceeded = false;
			if (!success) {
				IwdsLog.e(this, "on write error");
				return success;
			}
			thisOffset += thisSize;
		}

		return success;
	}

	synchronized String getTargetName() {
		return targetName;
	}

	synchronized void setTargetName(String name) {
		targetName = name;
	}

	/**
	 * Sends the address as a data write; MasterBleLink overrides this to use the disconnect
	 * characteristic.
	 */
	boolean sendLocalAddress() {
		final String address = adapter.getAddress();
		IwdsLog.d(TAG, " send local address: " + address);
		return sendData(address.getBytes());
	}

	/**
	 * Runs for each finished characteristic write. While a STOP is pending this completion is the
	 * STOP's and triggers disconnectGatt; otherwise the result is recorded and write is woken.
	 * Completions that arrive while not connected are dropped.
	 */
	synchronized void onWriteComplete(boolean success) {
		if (disconnectRequested) {
			disconnectRequested = false;
			disconnectGatt();
			return;
		}

		if (!isConnected()) {
			IwdsLog.w(TAG, "Ble isn't connected, ignore the signal.");
			return;
		}

		responseReceived = true;
		writeSucceeded = success;
		notifyAll();
	}

	/**
	 * Only the adapter turning off is handled: it closes the link, and GATT too, through
	 * updateLinkState.
	 */
	private class AdapterStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						-1);

				IwdsLog.d(TAG, "BluetoothAdapter state:" + state);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					updateLinkState(false);
					break;
				}
			}
		}
	}

	/**
	 * Circular byte buffer that also reassembles framed messages: the first piece of each message
	 * carries the 4-byte length header, which push strips. readPos and writePos wrap at
	 * buffer.length, and validSize counts unread bytes.
	 */
	private class ReceiveRingBuffer {
		private byte[] buffer = null;
		private int readPos = 0;
		private int writePos = 0;
		private int validSize = 0;

		private int expectedSize = 0;
		private int receivedSize = 0;

		/**
		 * 0 expects a header piece; 1 collects body pieces until receivedSize equals expectedSize.
		 */
		private int receiveState = 0;

		public ReceiveRingBuffer(int responsePktSize) {
			final int size = responsePktSize + 10;
			IwdsLog.d(TAG, "ReceiveRingBuffer size: "+ size);
			buffer = new byte[size];
		}

		/**
		 * Borrows the UINT32 decoding of BluetoothGattCharacteristic, which reads the first four
		 * bytes little-endian.
		 */
		private int parseSizeHeader(byte[] header) {
			BluetoothGattCharacteristic temp = new BluetoothGattCharacteristic(null, 0, 0);
			temp.setValue(header);
			return temp.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
		}

		/**
		 * With a header announcing 300, a first piece of 158 bytes stores 154 body bytes; a second
		 * of 146 brings receivedSize to 300 and resets the state, so the next piece is read as a
		 * new header.
		 */
		public void push(byte[] value) {
			switch (receiveState) {
			case 0:
				expectedSize = parseSizeHeader(value);
				receivedSize = value.length - 4;
				receiveState = 1;
				value = Arrays.copyOfRange(value, 4, value.length);
				break;
			case 1:
				receivedSize += value.length;
				break;
			default:
				value = null;
				break;
			}

			IwdsLog.d(TAG, " mSizeOfBufferToReceive " + expectedSize
					+ " mSizeOfBufferReceiving " + receivedSize
					+ " bufferReceiving " + bytesToHex(value));
			writeBytes(value);

			if (receivedSize == expectedSize)
				receiveState = 0;
		}

		/**
		 * Readers are woken only once half the buffer is filled or the current message is whole.
		 */
		public boolean isReadReady() {
			return isHalfFull() || isMessageComplete();
		}

		private boolean isHalfFull() {
			return validSize >= (buffer.length / 2);
		}

		private boolean isMessageComplete() {
			return expectedSize != 0 && receivedSize == expectedSize;
		}

		/**
		 * A piece that does not fit, or a message announced larger than the buffer, stores nothing
		 * and disconnects the link. When the piece fits but crosses the end, it is split: with
		 * length 20, writePos 15 and 8 bytes, 5 go to the end, 3 to the front, and writePos
		 * becomes 3.
		 */
		private void writeBytes(byte[] msg) {
			if (msg.length > (buffer.length - validSize)
					|| expectedSize > buffer.length) {
				IwdsLog.e(TAG, "Input buffer size is too large! "
						+ "(data.length " + msg.length + " mValidSize "
						+ validSize + " mSizeOfBufferToReceive "
						+ expectedSize + ")");
				requestDisconnect(true);
				return;
			}

			validSize += msg.length;
			if ((msg.length + writePos) <= buffer.length) {
				System.arraycopy(msg, 0, buffer, writePos, msg.length);
				writePos += msg.length;
				if (writePos == buffer.length)
					writePos = 0;
			} else {
				int temp = buffer.length - writePos;
				System.arraycopy(msg, 0, buffer, writePos, temp);
				System.arraycopy(msg, temp, buffer, 0, msg.length - temp);
				writePos = msg.length - temp;
			}
		}

		/**
		 * Returns fewer bytes than asked when fewer are stored, and an empty array when none are.
		 */
		public byte[] readBytes(int readCount) {
			if (readCount > validSize)
				readCount = validSize;
			validSize -= readCount;

			byte[] msg = new byte[readCount];
			if ((readPos + readCount) <= buffer.length) {
				System.arraycopy(buffer, readPos, msg, 0, readCount);
				readPos += readCount;
				if (readPos == buffer.length)
					readPos = 0;
			} else {
				int temp = buffer.length - readPos;
				System.arraycopy(buffer, readPos, msg, 0, temp);
				System.arraycopy(buffer, 0, msg, temp, readCount - temp);
				readPos = readCount - temp;
			}
			return msg;
		}

		public int available() {
			return validSize;
		}

		public void clear() {
			Arrays.fill(buffer, (byte) 0);
			readPos = 0;
			writePos = 0;
			validSize = 0;
			receiveState = 0;
		}
	}

	abstract void onRemoteDataReceived(BluetoothDevice device, byte[] packet);

	/**
	 * shouldCloseGatt is true from updateLinkState and false after a remote STOP.
	 */
	abstract void onLinkClosed(boolean shouldCloseGatt);

	abstract int getPayloadSize();

	abstract boolean isDataCharacteristic(
			BluetoothGattCharacteristic characteristic);

	/**
	 * True means the write was started; its result arrives later through onWriteComplete.
	 */
	abstract boolean sendData(byte[] data);

	abstract boolean isHandshakeSignal(BluetoothGattCharacteristic ch,
			byte[] packet);

	abstract boolean writeToCharacteristic(BluetoothGattCharacteristic characteristic,
			byte[] data);

	abstract boolean startScan();

	abstract void disconnectGatt();

	/**
	 * Copies only the first len bytes of data, so callers may pass a larger array.
	 */
	static byte[] concat(byte[] header, byte[] data, int len) {
		byte[] result = new byte[header.length + len];
		System.arraycopy(header, 0, result, 0, header.length);
		System.arraycopy(data, 0, result, header.length, len);
		return result;
	}

	/**
	 * Two lowercase hex digits per byte with a space after every fourth, so {0x0a, 0xff, 0x01,
	 * 0x02, 0x03} gives "0aff0102 03".
	 */
	static String bytesToHex(byte[] bytes) {
		if (bytes == null || bytes.length < 1) {
			throw new IllegalArgumentException(
					"this byteArray must not be null or empty");
		}
		final StringBuilder hexString = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if ((bytes[i] & 0xFF) < 0x10)
				hexString.append("0");
			hexString.append(Integer.toHexString(0xFF & bytes[i]));

			if (i % 4 == 3)
				hexString.append(" ");
		}
		return hexString.toString().toLowerCase();
	}

	synchronized void updateLinkState(boolean connected) {
		applyLinkState(connected, true, null, null);
	}

	/**
	 * Disconnecting also empties the receive buffer; the final notifyAll wakes threads waiting in
	 * connect, read, write and waitForDisconnect.
	 */
	private void applyLinkState(boolean connected, boolean shouldCloseGatt, BluetoothDevice device, byte[] packet) {
		setState(connected ? STATE_CONNECTED : STATE_DISCONNECTED);

		if (isConnected())
			onRemoteDataReceived(device, packet);
		else {
			onLinkClosed(shouldCloseGatt);
			receiveBuffer.clear();
		}
		notifyAll();
	}

	/**
	 * Checks run in order: a STOP is honoured in any state, a handshake only while connecting, and
	 * other packets only when connected and on the data characteristic.
	 */
	synchronized void onPacketReceived(BluetoothDevice device, BluetoothGattCharacteristic characteristic,byte[] value) {
		if (isDisconnectPacket(characteristic, value)) {
			IwdsLog.i(TAG, "Remote device requests to disconnect in software's view.");
			applyLinkState(false, !isServer, device, value);
			return;
		} else if (isConnecting() && isHandshakeSignal(characteristic, value)) {
			applyLinkState(true, isServer, device, value);
			return;
		} else if (!isConnected()) {
			IwdsLog.w(TAG, "Ble isn't connected, ignore the package.");
			return;
		}

		if (isDataCharacteristic(characteristic)) {
			receiveBuffer.push(value);
			if (receiveBuffer.isReadReady())
				notifyAll();
		} else
			IwdsLog.w(TAG, "It isn't data package, just ignore.");
	}

	void setState(int s) {
		IwdsLog.d(TAG, "Link state " + getStateName() + " to "
				+ stateName(s));
		state = s;
	}

	int getState() {
		return state;
	}

	boolean isConnected() {
		return state == STATE_CONNECTED;
	}

	boolean isConnecting() {
		return state == STATE_CONNECTING;
	}

	boolean isDisconnected() {
		return state == STATE_DISCONNECTED;
	}

	private String stateName(int s) {
		String name = null;

		switch (s) {
		case STATE_INITIAL:
			name = "Initial";
			break;
		case STATE_CONNECTING:
			name = "Connecting";
			break;
		case STATE_CONNECTED:
			name = "Connected";
			break;
		case STATE_DISCONNECTING:
			name = "Disconnecting";
			break;
		case STATE_DISCONNECTED:
			name = "Disconnected";
			break;
		default:
			break;
		}

		return name;
	}

	String getStateName() {
		return stateName(state);
	}
}
