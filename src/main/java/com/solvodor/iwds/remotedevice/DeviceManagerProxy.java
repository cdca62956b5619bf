/*
 * A context-free singleton from instanceOf, with nothing beyond the inherited life cycle.
 */
package com.solvodor.iwds.remotedevice;

import com.solvodor.iwds.ServiceProxy;

public class DeviceManagerProxy extends ServiceProxy {

	public static DeviceManagerProxy getInstance() {
		return instanceOf(DeviceManagerProxy.class, null);
	}
}
