/*
 * Immutable record of a device: its address, the tag of the link it is reached through, and two
 * integer kinds, all set once at construction.
 */
package com.solvodor.iwds;

/**
 * Describes a device on a link. devClass 2 is the phone.
 */
public class DeviceDescriptor {
	public final String devAddress;
	public final String linkTag;
	public final int devClass;
	public final int devStyle;

	public DeviceDescriptor(String address, String linkTag, int devClass, int devStyle) {
		this.devAddress = address;
		this.linkTag = linkTag;
		this.devClass = devClass;
		this.devStyle = devStyle;
	}
}
