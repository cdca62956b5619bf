/*
 * Test helper that returns a forwarding Binder around a stub.
 */
package com.solvodor.iwds;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A binder as another process sees it: it holds no local interface, so asInterface gives the
 * Proxy, and every call is parceled and reaches the stub through onTransact.
 */
public final class RemoteBinder {

    public static IBinder of(final Binder stub) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                // The stub's transact runs its onTransact, which unparcels the call and writes any
                // reply.
                return stub.transact(code, data, reply, flags);
            }
        };
    }
}
