/*
 * A process-wide singleton holding one descriptor. getLocalDeviceDescriptor returns null until
 * initialize is called, and a later initialize replaces the earlier value; all access locks the
 * instance.
 */
package com.solvodor.iwds;

/**
 * Keeps the local device descriptor that the application was initialized with.
 */
public class IwdsInitializer {
	private static IwdsInitializer instance;
	private DeviceDescriptor localDescriptor;

	public static synchronized IwdsInitializer getInstance() {
		if (instance == null)
			instance = new IwdsInitializer();
		return instance;
	}

	public synchronized void initialize(DeviceDescriptor descriptor) {
		localDescriptor = descriptor;
	}

	public synchronized DeviceDescriptor getLocalDeviceDescriptor() {
		return localDescriptor;
	}
}
