/*
 * A process-level registry that maps a link tag to its adapter, creating the classic Bluetooth or
 * BLE one lazily and caching it under that tag for later calls.
 */
package com.solvodor.iwds.uniconnect.link;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * One adapter per link tag, made on first use, for the application's context.
 */
public class AdapterManager {
    private static AdapterManager instance;

    private final Context context;
    private final Map<String, Adapter> adapters = new HashMap<String, Adapter>();

    private AdapterManager(Context context) {
        this.context = context;
    }

    public static synchronized AdapterManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Always normalizes to the application context; a different application context replaces
        // the singleton and, with it, all cached adapters.
        if (instance == null || instance.context != appContext)
            instance = new AdapterManager(appContext);
        return instance;
    }

    /**
     * Returns null for a tag that no adapter serves.
     */
    public synchronized Adapter getAdapter(String tag) {
        Adapter adapter = adapters.get(tag);
        if (adapter == null) {
            if (Adapter.TAG_ANDROID_BT_DATA_CHANNEL.equals(tag))
                adapter = new AndroidBtAdapter(context, this);
            else if (Adapter.TAG_BLE_DATA_CHANNEL.equals(tag))
                adapter = new BleAdapter(context, this);
            else
                return null;
            // Only known tags reach this point, so an unknown tag builds and caches nothing.
            adapters.put(tag, adapter);
        }
        return adapter;
    }
}
