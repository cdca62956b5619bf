/*
 * The base for a data channel: subclasses supply enabling, discovery and the local address, while
 * this class keeps the shared state. Devices found by discovery go through addRemoteDevice into an
 * insertion-ordered map. Bonded addresses are read and rewritten as a whole set in per-tag
 * preferences named iwds_ plus the tag. Links are created here and handed back to destroyLink.
 */
package com.solvodor.iwds.uniconnect.link;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvodor.iwds.DeviceDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * One data channel. It keeps the devices that its discovery found, one per address, and the
 * addresses bonded on this channel, in SharedPreferences so that they outlive the service.
 */
public abstract class Adapter {
    public static final String TAG_ANDROID_BT_DATA_CHANNEL = "AndroidBtDataChannel";
    public static final String TAG_BLE_DATA_CHANNEL = "BleDataChannel";

    private static final String BONDED_ADDRESSES = "bonded_addresses";

    private final Context context;
    private final String linkTag;
    /**
     * Keyed by address, so a device found twice replaces the earlier entry while keeping its
     * first-seen position.
     */
    private final Map<String, AndroidBtDevice> remoteDevices =
            new LinkedHashMap<String, AndroidBtDevice>();
    private final SharedPreferences bondedStorage;

    public Adapter(Context context, AdapterManager adapterManager, String linkTag) {
        this.context = context;
        this.linkTag = linkTag;
        // A private preferences file per tag keeps the bonded sets of the two channels apart.
        bondedStorage = context.getSharedPreferences("iwds_" + linkTag, Context.MODE_PRIVATE);
    }

    public abstract boolean isEnabled();

    public abstract int startDiscovery(DeviceDiscoveryCallbacks callbacks);

    public abstract void cancelDiscovery();

    public abstract String getLocalAddress();

    public abstract boolean enable();

    public abstract void disable();

    public String getLinkTag() {
        return linkTag;
    }

    Context getContext() {
        return context;
    }

    void addRemoteDevice(AndroidBtDevice device) {
        synchronized (remoteDevices) {
            remoteDevices.put(device.getAddress(), device);
        }
    }

    public List<AndroidBtDevice> getRemoteDevices() {
        synchronized (remoteDevices) {
            // Returns a copy, so callers may iterate while discovery keeps adding devices.
            return new ArrayList<AndroidBtDevice>(remoteDevices.values());
        }
    }

    public Link createLink(DeviceDescriptor local) {
        return new Link(this, local);
    }

    /**
     * Closes the link and lets the bonded address go.
     */
    public void destroyLink(Link link) {
        link.unbond();
    }

    public synchronized List<String> getBondedAddressStorage() {
        return new ArrayList<String>(bondedAddresses());
    }

    private Set<String> bondedAddresses() {
        // Copied into a new TreeSet because the set that SharedPreferences returns must not be
        // modified; the copy also sorts the addresses.
        return new TreeSet<String>(bondedStorage.getStringSet(BONDED_ADDRESSES,
                new TreeSet<String>()));
    }

    synchronized void storeBondedAddress(String address, boolean bonded) {
        Set<String> addresses = bondedAddresses();
        if (bonded)
            addresses.add(address);
        else
            addresses.remove(address);
        // commit writes synchronously and the method is synchronized, so two concurrent updates
        // cannot lose each other's change.
        bondedStorage.edit().putStringSet(BONDED_ADDRESSES, addresses).commit();
    }
}
