/*
 * Thin facade: it builds a MasterBleLink when central is true, or a BlePeripheralLink otherwise,
 * both with BleLink.MASTER_RESPONSE_PACKET_SIZE. It forwards target name, connect, read, write and
 * disconnect to that link unchanged.
 */
package com.solvodor.iwds.uniconnect.link.bledriver;

import android.content.Context;

/**
 * The public entry to the BLE driver: a central (MasterBleLink) or a peripheral
 * (BlePeripheralLink) link, driven by BleLink's state machine.
 */
public class BleConnection {
	private final BleLink link;

	public BleConnection(Context context, boolean central) {
		link = central ? new MasterBleLink(context, BleLink.MASTER_RESPONSE_PACKET_SIZE)
				: new BlePeripheralLink(context, BleLink.MASTER_RESPONSE_PACKET_SIZE);
	}

	/**
	 * The central connects only to the peripheral that advertises this name as its service data.
	 */
	public void setTargetName(String name) {
		link.setTargetName(name);
	}

	/**
	 * Blocks until the link is connected (true) or has failed (false).
	 */
	public boolean connect() {
		return link.connect();
	}

	/**
	 * Returns the link's read count as is.
	 */
	public int read(byte[] buf, int readCnt) {
		return link.read(buf, readCnt);
	}

	public boolean write(byte[] bytes, int writeCnt) {
		return link.write(bytes, writeCnt);
	}

	public void disconnect() {
		link.disconnect();
	}
}
