/*
 * Base Application that a subclass starts by calling initialize once with a device type and style.
 * It stores the application context in a static field and builds a local DeviceDescriptor, which
 * it hands to IwdsInitializer. It then starts one of two sets of service proxies, chosen by the
 * descriptor's devClass, and finally starts three remote proxies that run on every device.
 * getAppContext and getLocalDeviceDescriptor return null until initialize has run.
 */
package com.solvodor.iwds;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.solvodor.iwds.cloud.CloudServiceProxy;
import com.solvodor.iwds.contactssync.PhoneBookServiceProxy;
import com.solvodor.iwds.remotebroadcast.RemoteBroadcastProxy;
import com.solvodor.iwds.remoteconfig.RemoteConfigProxy;
import com.solvodor.iwds.remotedevice.DeviceManagerProxy;
import com.solvodor.iwds.remotewakelock.RemoteWakeLockProxy;
import com.solvodor.iwds.smartlocation.LocationServiceProxy;
import com.solvodor.iwds.smartlocation.search.SearchServiceProxy;
import com.solvodor.iwds.smartsense.SensorServiceProxy;
import com.solvodor.iwds.smartspeech.SpeechServiceProxy;

public class IwdsApplication extends Application {
	/**
	 * Static so that code without an Application reference can reach the context; it is set only
	 * by initialize.
	 */
	private static Context appContext;
	private DeviceDescriptor localDescriptor = null;

	/**
	 * Assigns appContext before anything else because every proxy below is initialized with it;
	 * the method returns true on every path.
	 */
	protected final boolean initialize(int type, int style){
		appContext = getApplicationContext();

		localDescriptor = new DeviceDescriptor("any", "any", type, style);
		IwdsInitializer.getInstance().initialize(this.localDescriptor);

		// The branch tests devClass as set by DeviceDescriptor, not the type argument directly. A
		// value of 2 starts the location, search, cloud, speech and phone book proxies. Any other
		// value starts IwdsService and the sensor and device manager proxies.
		if (localDescriptor.devClass == 2) {
			LocationServiceProxy locationServiceProxy =
					LocationServiceProxy.getInstance();
			locationServiceProxy.initialize(appContext);
			locationServiceProxy.start();

			SearchServiceProxy searchServiceProxy = SearchServiceProxy.getInstance();
			searchServiceProxy.initialize(appContext);
			searchServiceProxy.start();

			CloudServiceProxy cloudServiceProxy = CloudServiceProxy.getInstance();
			cloudServiceProxy.initialize(appContext);
			cloudServiceProxy.start();

			SpeechServiceProxy speechServiceProxy = SpeechServiceProxy.getInstance();
			speechServiceProxy.initialize(appContext);
			speechServiceProxy.start();

			PhoneBookServiceProxy contactsServiceProxy = PhoneBookServiceProxy.getInstance();
			contactsServiceProxy.initialize(appContext);
			contactsServiceProxy.start();
		} else {
			Intent startIntent = new Intent("com.solvodor.iwds.IwdsService");
			// Setting the class makes the intent explicit, so it always targets IwdsService in
			// this package whatever the action string.
			startIntent.setClass(this, IwdsService.class);
			startService(startIntent);

			SensorServiceProxy sensorServiceProxy = SensorServiceProxy
					.getInstance();
			sensorServiceProxy.initialize(appContext);
			sensorServiceProxy.start();

			DeviceManagerProxy deviceManagerProxy = DeviceManagerProxy
					.getInstance();
			deviceManagerProxy.initialize(appContext);
			deviceManagerProxy.start();
		}

		// These run after either branch, using the Application itself as the context.
		RemoteBroadcastProxy.getInstance(this).startTransaction();
		RemoteWakeLockProxy.getInstance(this).startTransaction();
		RemoteConfigProxy.getInstance(this).startTransaction();

		return true;
	}

	public DeviceDescriptor getLocalDeviceDescriptor() {
		return localDescriptor;
	}

	public static Context getAppContext(){
	    return appContext;
	}
}
