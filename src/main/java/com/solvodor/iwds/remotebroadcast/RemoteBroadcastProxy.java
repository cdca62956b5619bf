/*
 * A singleton whose first getInstance call fixes its context; startTransaction only runs the
 * inherited once-only start.
 */
package com.solvodor.iwds.remotebroadcast;

import android.content.Context;

import com.solvodor.iwds.ServiceProxy;

public class RemoteBroadcastProxy extends ServiceProxy {

	public static RemoteBroadcastProxy getInstance(Context context) {
		return instanceOf(RemoteBroadcastProxy.class, context);
	}

	public void startTransaction() {
		start();
	}
}
