/*
 * A growable byte buffer with one cursor used for both writing and reading, where size marks the
 * end of valid data. After writing, marshall returns the bytes. To read, call unmarshall and then
 * setDataPosition(0) before readString, since unmarshall leaves the cursor at the end.
 */
package com.solvodor.iwds.os;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A parcel in plain Java, so that its bytes mean the same on every device: an int is four bytes,
 * big-endian; a string is its UTF-8 length (-1 for null) and then its bytes.
 */
public final class SafeParcel {
	private byte[] data = new byte[64];
	private int size = 0;
	private int position = 0;

	public static SafeParcel obtain() {
		return new SafeParcel();
	}

	/**
	 * Resets the cursor and size but keeps the buffer's capacity.
	 */
	public void recycle() {
		size = 0;
		position = 0;
	}

	public byte[] marshall() {
		return Arrays.copyOf(data, size);
	}

	public void unmarshall(byte[] bytes, int offset, int length) {
		data = Arrays.copyOfRange(bytes, offset, offset + length);
		size = length;
		// The cursor is left at the end, so a read straight after this throws until
		// setDataPosition moves it back.
		position = length;
	}

	public void setDataPosition(int pos) {
		position = pos;
	}

	private void writeInt(int value) {
		writeBytes(new byte[] { (byte) (value >> 24), (byte) (value >> 16),
				(byte) (value >> 8), (byte) value });
	}

	private int readInt() {
		byte[] b = readBytes(4);
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8)
				| (b[3] & 0xff);
	}

	public void writeString(String value) {
		if (value == null) {
			writeInt(-1);
			return;
		}
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		writeInt(bytes.length);
		writeBytes(bytes);
	}

	public String readString() {
		int length = readInt();
		return length < 0 ? null : new String(readBytes(length), StandardCharsets.UTF_8);
	}

	private void writeBytes(byte[] bytes) {
		if (position + bytes.length > data.length)
			data = Arrays.copyOf(data, Math.max(data.length * 2, position + bytes.length));
		System.arraycopy(bytes, 0, data, position, bytes.length);
		position += bytes.length;
		size = Math.max(size, position);
	}

	private byte[] readBytes(int count) {
		// Written as count > size - position so that a large count cannot overflow the sum.
		if (count > size - position)
			throw new IllegalStateException("Read past the end of the parcel");
		byte[] bytes = Arrays.copyOfRange(data, position, position + count);
		position += count;
		return bytes;
	}
}
