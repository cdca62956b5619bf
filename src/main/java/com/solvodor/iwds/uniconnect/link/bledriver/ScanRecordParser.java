/*
 * Parses raw advertising data as a chain of Bluetooth AD structures, each a length byte counting
 * the type byte and data, then the type and data, read little-endian. It gathers 16-, 32- and
 * 128-bit service UUIDs, the complete local name, and service data for one fixed service, then
 * packs them into a ScanRecord.
 */
package com.solvodor.iwds.uniconnect.link.bledriver;

import com.solvodor.iwds.utils.IwdsLog;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class ScanRecordParser {
	public static ScanRecord parse(byte[] scanRecord) {
		List<UUID> serviceUuids = new ArrayList<UUID>();
		byte[] serviceData = null;
		String localName = null;
		if (scanRecord == null) {
			return new ScanRecord(serviceUuids, null);
		}
		ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(
				ByteOrder.LITTLE_ENDIAN);
		// Stops at a zero length or one longer than what remains.
		while (buffer.remaining() > 2) {
			byte length = buffer.get();
			if (length <= 0 || length > buffer.remaining())
				break;
			byte type = buffer.get();
			// The length includes the type byte already read: a length of 5 with the type leaving
			// position 2 gives end 6, so data spans positions 2 to 5.
			final int end = buffer.position() + length - 1;
			switch (type) {
			case 0x02:
			case 0x03:
				while (end - buffer.position() >= 2) {
					serviceUuids.add(UUID.fromString(String.format(
							"%08x-0000-1000-8000-00805f9b34fb",
							buffer.getShort())));
				}
				break;
			case 0x09: {
				byte[] nameBytes = new byte[end - buffer.position()];
				buffer.get(nameBytes);
				try {
					localName = new String(nameBytes, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;
			}
			case 0x05:
				while (end - buffer.position() >= 4) {
					serviceUuids.add(UUID.fromString(String.format(
							"%08x-0000-1000-8000-00805f9b34fb", buffer.getInt())));
				}
				break;
			case 0x06:
			case 0x07:
				while (end - buffer.position() >= 16) {
					// 128-bit UUIDs are stored least significant half first, hence lsb is read
					// before msb.
					long lsb = buffer.getLong();
					long msb = buffer.getLong();
					serviceUuids.add(new UUID(msb, lsb));
				}
				break;
			case 0x16:
				if (end - buffer.position() < 2)
					break;
				// Read as a signed short, matching the sign of shortUuid's result.
				final short serviceUuidRaw = buffer.getShort();
				if (shortUuid("0000180d-0000-1000-8000-00805f9b34fb") != serviceUuidRaw) {
					IwdsLog.d("IWDS---MasterBleLink", "don't care the service data");
					break;
				}
				serviceData = new byte[end - buffer.position()];
				buffer.get(serviceData);
				break;
			default:
				break;
			}
			// Skips any bytes a case left unread, keeping the next length byte aligned.
			buffer.position(end);
		}
		return new ScanRecord(serviceUuids, localName, serviceData);
	}

	/**
	 * For "0000abcd-..." characters 4 to 7 give 0xabcd = 43981, which narrows to -21555, the value
	 * getShort returns for bytes cd ab.
	 */
	private static short shortUuid(String serviceUuid) {
		return Integer.decode("0x" + serviceUuid.substring(4, 8)).shortValue();
	}
}
