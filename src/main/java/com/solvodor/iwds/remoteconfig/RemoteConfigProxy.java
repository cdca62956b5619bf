/*
 * The same shape as the broadcast proxy: the context comes from the first getInstance, and
 * startTransaction delegates to start.
 */
package com.solvodor.iwds.remoteconfig;

import android.content.Context;

import com.solvodor.iwds.ServiceProxy;

public class RemoteConfigProxy extends ServiceProxy {

	public static RemoteConfigProxy getInstance(Context context) {
		return instanceOf(RemoteConfigProxy.class, context);
	}

	public void startTransaction() {
		start();
	}
}
