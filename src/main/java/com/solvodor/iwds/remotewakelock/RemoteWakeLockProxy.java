/*
 * A singleton with the context of its first getInstance; startTransaction marks it started once,
 * and later calls do nothing.
 */
package com.solvodor.iwds.remotewakelock;

import android.content.Context;

import com.solvodor.iwds.ServiceProxy;

public class RemoteWakeLockProxy extends ServiceProxy {

	public static RemoteWakeLockProxy getInstance(Context context) {
		return instanceOf(RemoteWakeLockProxy.class, context);
	}

	public void startTransaction() {
		start();
	}
}
