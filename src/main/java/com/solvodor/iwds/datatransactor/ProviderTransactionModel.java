/*
 * Pairs a channel uuid with a creator and a callback. Outgoing objects are marshalled and pushed
 * to every connected link, and incoming frames are routed by uuid through the static registry to
 * the started model. There they are unmarshalled and handed to the callback through a Handler on
 * the main looper. Only one model per uuid receives, so starting a second one replaces the first.
 */
package com.solvodor.iwds.datatransactor;

import android.content.Context;
import android.os.Handler;

import com.solvodor.iwds.os.SafeParcelable;
import com.solvodor.iwds.uniconnect.link.Link;
import com.solvodor.iwds.utils.serializable.SafeParcelableUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends objects to the peer device over the connected links on its uuid, and rebuilds what arrives
 * on that uuid with its creator for its callback, on the context's main thread. It receives while
 * started.
 */
public class ProviderTransactionModel<T extends SafeParcelable> {

	public interface ProviderTransactionModelCallback<T> {
		void onObjectArrived(T object);
	}

	/**
	 * Guarded by its own monitor, since links call onDataArrived from their own threads.
	 */
	private static final Map<String, ProviderTransactionModel<?>> startedModels =
			new HashMap<String, ProviderTransactionModel<?>>();

	private final SafeParcelable.Creator<T> creator;
	private final ProviderTransactionModelCallback<T> callback;
	private final String uuid;
	private final Handler handler;

	public ProviderTransactionModel(Context context, SafeParcelable.Creator<T> creator,
			ProviderTransactionModelCallback<T> callback, String uuid) {
		this.creator = creator;
		this.callback = callback;
		this.uuid = uuid;
		handler = new Handler(context.getMainLooper());
	}

	public void start() {
		synchronized (startedModels) {
			startedModels.put(uuid, this);
		}
	}

	public void stop() {
		synchronized (startedModels) {
			// remove(key, value) removes the entry only if this model is still the one registered,
			// so stopping a replaced model leaves its successor in place.
			startedModels.remove(uuid, this);
		}
	}

	/**
	 * Returns false when no connected link took the object.
	 */
	public boolean send(T object) {
		return Link.sendAll(uuid, SafeParcelableUtils.marshall(object)) > 0;
	}

	/**
	 * Called by a link for each frame that arrives on a channel uuid.
	 */
	public static void onDataArrived(String uuid, byte[] data) {
		ProviderTransactionModel<?> model;
		synchronized (startedModels) {
			model = startedModels.get(uuid);
		}
		if (model != null)
			model.deliver(data);
	}

	private void deliver(byte[] data) {
		// Unmarshalling happens on the link's thread; only the callback runs on the main thread.
		final T object = SafeParcelableUtils.unmarshall(data, creator);
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onObjectArrived(object);
			}
		});
	}
}
