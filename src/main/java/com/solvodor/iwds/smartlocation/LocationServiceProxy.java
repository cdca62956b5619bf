/*
 * A singleton made reflectively by instanceOf with a null context; it adds no behaviour.
 */
package com.solvodor.iwds.smartlocation;

import com.solvodor.iwds.ServiceProxy;

public class LocationServiceProxy extends ServiceProxy {

	public static LocationServiceProxy getInstance() {
		return instanceOf(LocationServiceProxy.class, null);
	}
}
