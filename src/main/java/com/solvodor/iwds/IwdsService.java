/*
 * A minimal started service: START_STICKY asks the system to recreate it after it is killed, and
 * onBind returning null refuses clients that try to bind.
 */
package com.solvodor.iwds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that a device other than the phone starts; it stays running and offers no binding.
 */
public class IwdsService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
