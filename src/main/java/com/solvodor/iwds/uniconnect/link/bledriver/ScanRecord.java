/*
 * Holds the service UUIDs, local name and matching service data parsed from one advertisement;
 * only the service data has a getter, and it is null when none matched.
 */
package com.solvodor.iwds.uniconnect.link.bledriver;

import java.util.List;
import java.util.UUID;

class ScanRecord {
	private List<UUID> serviceUuids;
	private String localName;
	private byte[] serviceData;

	public ScanRecord(List<UUID> serviceUuids, String localName) {
		this(serviceUuids, localName, null);
	}

	public ScanRecord(List<UUID> serviceUuids, String localName, byte[] serviceData) {
		this.serviceUuids = serviceUuids;
		this.localName = localName;
		this.serviceData = serviceData;
	}

	public byte[] getServiceData() {
		return serviceData;
	}

}
