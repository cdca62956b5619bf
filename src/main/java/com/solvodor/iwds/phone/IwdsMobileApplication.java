/*
 * Starts the phone-side services when the application process starts, but only on devices that
 * report Bluetooth support. On such devices it calls initialize, starts IwdsMobileService, and
 * binds to the watch manager's service in its own package by explicit component. The binding is
 * re-established whenever that service disconnects.
 */
package com.solvodor.iwds.phone;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.solvodor.iwds.IwdsApplication;
import com.solvodor.iwds.utils.IwdsLog;

public class IwdsMobileApplication extends IwdsApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Without the Bluetooth feature, only a warning is logged, and neither service is started
		// nor bound.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			IwdsLog.w(this, "Device does not support Buletooth!");
		} else {
			initialize(2, 1);

			startService(new Intent(this, IwdsMobileService.class));
			
			bindWatchManagerService();
		}
	}
	
	private void bindWatchManagerService() {
		Intent intent = new Intent();
		intent.setAction("com.solvodor.watchmanager.WatchManagerService");
		// The explicit component makes the intent resolve only to that class in the watch manager
		// package.
		intent.setComponent(new ComponentName("com.solvodor.watchmanager", "com.solvodor.watchmanager.WatchManagerService"));
		
		// BIND_AUTO_CREATE makes the system create the watch manager service if it is not already
		// running while this binding exists.
		bindService(intent, new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				IwdsLog.i(this, "Service Disconnected : " + name);
				// Every time the watch manager service drops, this binding is released and a new
				// one is made with a new connection object.
				unbindService(this);
				bindWatchManagerService();
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The binder passed in is not kept; the binding only keeps the service alive and
				// logs its state.
				IwdsLog.i(this, "Service Connected : " + name);
			}
		}, BIND_AUTO_CREATE);
	}
}
