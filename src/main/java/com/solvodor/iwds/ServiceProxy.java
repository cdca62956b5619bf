/*
 * instanceOf keeps one instance per concrete class in a static map, built reflectively on first
 * request; every method is synchronized, so concurrent callers share one instance and one started
 * flag.
 */
package com.solvodor.iwds;

import android.content.Context;

import com.solvodor.iwds.utils.IwdsLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Life cycle shared by the proxies, one singleton per class: each keeps its context and knows that
 * it was started; starting it again changes nothing.
 */
public abstract class ServiceProxy {
	private static final Map<Class<?>, ServiceProxy> instances = new HashMap<Class<?>, ServiceProxy>();

	private Context context;
	private boolean started = false;

	protected static synchronized <T extends ServiceProxy> T instanceOf(Class<T> type,
			Context context) {
		ServiceProxy proxy = instances.get(type);
		if (proxy == null) {
			try {
				// Each subclass needs an accessible no-argument constructor, or this ends in
				// IllegalStateException.
				proxy = type.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			// The context is set only on creation; later calls keep the first one, whatever they
			// pass.
			proxy.context = context;
			instances.put(type, proxy);
		}
		return type.cast(proxy);
	}

	public synchronized void initialize(Context context) {
		this.context = context;
	}

	public synchronized void start() {
		if (started)
			return;
		started = true;
		IwdsLog.i(this, "started");
	}

	public synchronized boolean isStarted() {
		return started;
	}
}
