/*
 * Runs the phone-side link service that owns the Bluetooth data-channel adapter and the list of
 * links bonded to remote addresses. On creation it enables the adapter, makes one link for each
 * stored bonded address, and listens for package removals. Remote clients reach bondAddress,
 * unbond, isConnected and getBondedAddresses through the binder stub. Those three methods are
 * synchronized on the service, so binder threads and the main-thread handler take turns on mLinks.
 * When the watch manager package is removed, the receiver posts a message, and the handler then
 * calls unbond.
 */
package com.solvodor.iwds.phone;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.solvodor.iwds.DeviceDescriptor;
import com.solvodor.iwds.IIwdsMobileService;
import com.solvodor.iwds.uniconnect.link.Adapter;
import com.solvodor.iwds.uniconnect.link.AdapterManager;
import com.solvodor.iwds.uniconnect.link.Link;
import com.solvodor.iwds.utils.IwdsLog;

import java.util.ArrayList;
import java.util.List;

public class IwdsMobileService extends Service
{
    /**
     * Compared case-insensitively with the name of each removed package.
     */
    private static final String WATCH_MANAGER_PACKAGE_NAME = "com.solvodor.watchmanager";

    private IwdsMobileServiceStub mService = new IwdsMobileServiceStub();

    private AdapterManager mAdapterManager;
    private Adapter mAdapter;
    /**
     * Filled by onCreate and by successful bondAddress calls; emptied by unbond.
     */
    private List<Link> mLinks = new ArrayList<Link>();
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                // Package broadcasts carry a "package:<name>" URI, and getSchemeSpecificPart
                // returns just the name.
                String packageName = intent.getData().getSchemeSpecificPart();

                IwdsLog.i(
                    this,
                    "ACTION_PACKAGE_REMOVED " + packageName + " - "
                    + WATCH_MANAGER_PACKAGE_NAME + " - " + context.getPackageName());

                if (WATCH_MANAGER_PACKAGE_NAME.equalsIgnoreCase(packageName)) {
                    // The unbond is posted as message 0 rather than called inline, so it runs
                    // later through mHandler's handleMessage.
                    mHandler.obtainMessage(0).sendToTarget();
                }
            }
        }
    };

    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg) {
            // Only what 0 is handled; other messages are ignored.
            if (msg.what == 0) {
                unbond();
            }
    	}
    };

    @Override
    public void onCreate()
    {
        super.onCreate();

        IwdsLog.d(this, "IwdsMobileService is created!");

        mAdapterManager = AdapterManager.getInstance(getApplicationContext());
        mAdapter = mAdapterManager.getAdapter(Adapter.TAG_ANDROID_BT_DATA_CHANNEL);

        // The adapter is enabled before its local address and link tag are read for the
        // descriptors below.
        mAdapter.enable();

        List<String> addressList = getBondedAddresses();
        IwdsLog.d(this, String.valueOf(addressList));
        // A null list, for example from empty bonded-address storage returning null, skips link
        // creation.
        if (addressList != null) {
            // One descriptor is shared by every link created here; bondAddress builds a fresh one
            // with the same values for each call.
            DeviceDescriptor deviceDes = new DeviceDescriptor(mAdapter.getLocalAddress(),
                                                              mAdapter.getLinkTag(),
                                                              2,
                                                              1);

            for (String address : addressList) {
                Link link = mAdapter.createLink(deviceDes);
                // The result of bondAddress is not checked here, so each stored address gets a
                // link in mLinks, whereas bondAddress() below keeps only successful links.
                link.bondAddress(address);
                mLinks.add(link);
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts use the "package" data scheme; without it, this filter would not
        // match them.
        filter.addDataScheme("package");
        registerReceiver(mReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mService;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This balances the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
    }

    /**
     * Each remote call is forwarded to the outer method of the same name. Binder calls arrive on
     * binder threads, so it is the outer synchronized methods that order access to mLinks.
     */
    private class IwdsMobileServiceStub extends IIwdsMobileService.Stub {
        @Override
        public List<String> getBondedAddresses() throws RemoteException {
            return IwdsMobileService.this.getBondedAddresses();
        }

        @Override
        public boolean bondAddress(String address) throws RemoteException {
            return IwdsMobileService.this.bondAddress(address);
        }

        @Override
        public boolean isConnected() throws RemoteException {
            return IwdsMobileService.this.isConnected();
        }

        @Override
        public boolean unbond() throws RemoteException {
            return IwdsMobileService.this.unbond();
        }
    }

    /**
     * Returns null only when no adapter has been obtained; otherwise it passes back the adapter's
     * stored list as is.
     */
    List<String> getBondedAddresses() {
        if (mAdapter == null) {
            return null;
        } else {
            return mAdapter.getBondedAddressStorage();
        }
    }

    /**
     * A malformed address returns false without creating a link. checkBluetoothAddress accepts
     * "00:11:22:AA:BB:CC" but rejects "00:11:22:aa:bb:cc", because letters must be uppercase.
     */
    synchronized boolean bondAddress(String address) {
        boolean success = true;

        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            success = false;
        } else {
            Link link = mAdapter.createLink(new DeviceDescriptor(mAdapter.getLocalAddress(),
                                                                 mAdapter.getLinkTag(),
                                                                 2,
                                                                 1));
            success = link.bondAddress(address);

            IwdsLog.i(
                this,
                "bind address<" + address + "> " +
                    ((success) ? "successfully!" : "failed!"));

            // Only a successfully bonded link is added, so isConnected and unbond never see failed
            // attempts.
            if (success) {
                mLinks.add(link);
            }
        }

        return success;
    }

    /**
     * Unbonds and destroys each bonded link, then clears the whole list, including unbonded links.
     * For links [bonded, not bonded], the first is unbonded and destroyed, the list ends empty,
     * and the result is true. The result is false when no link was bonded, including for an empty
     * list.
     */
    synchronized boolean unbond() {
        boolean success = false;

        for (Link link : mLinks) {
            if (link.isBonded()) {
                link.unbond();
                mAdapter.destroyLink(link);
                success = true;
            }
        }

        mLinks.clear();

        return success;
    }

    /**
     * Returns true at the first link whose state equals 1; an empty list gives false.
     */
    synchronized boolean isConnected() {
        for (Link link : mLinks) {
            if (link.getState() == 1)
                return true;
        }

        return false;
    }
}
