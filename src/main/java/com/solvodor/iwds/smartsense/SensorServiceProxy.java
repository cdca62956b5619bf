/*
 * Inherits the whole life cycle; getInstance passes no context to instanceOf.
 */
package com.solvodor.iwds.smartsense;

import com.solvodor.iwds.ServiceProxy;

public class SensorServiceProxy extends ServiceProxy {

	public static SensorServiceProxy getInstance() {
		return instanceOf(SensorServiceProxy.class, null);
	}
}
