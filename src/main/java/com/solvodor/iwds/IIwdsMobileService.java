package com.solvodor.iwds;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface with four calls. Each transaction code (1 to 4) must be the same in Proxy and
 * in onTransact, or calls reach the wrong method.
 */
public interface IIwdsMobileService extends IInterface {
    public static abstract class Stub extends Binder implements IIwdsMobileService {
        private static class Proxy implements IIwdsMobileService {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public boolean bondAddress(String address) throws RemoteException {
                boolean z = false;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.solvodor.iwds.IIwdsMobileService");
                    obtain.writeString(address);
                    // Flags 0 make this a blocking call that waits for the reply parcel.
                    this.remote.transact(2, obtain, obtain2, 0);
                    // The reply must begin with an exception header, which onTransact writes with
                    // writeNoException. This rethrows a remote exception before any result is
                    // read.
                    obtain2.readException();
                    // Booleans travel as an int: any nonzero value is true, matching the 1 or 0
                    // written by onTransact.
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    // Recycling in finally returns both parcels to the pool even if transact
                    // throws. They must not be touched afterwards.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public List<String> getBondedAddresses() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.solvodor.iwds.IIwdsMobileService");
                    this.remote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                    // Yields null if the service wrote a null list.
                    List<String> createStringArrayList = obtain2.createStringArrayList();
                    return createStringArrayList;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public boolean isConnected() throws RemoteException {
                boolean z = false;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.solvodor.iwds.IIwdsMobileService");
                    this.remote.transact(3, obtain, obtain2, 0);
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public boolean unbond() throws RemoteException {
                boolean z = false;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.solvodor.iwds.IIwdsMobileService");
                    this.remote.transact(4, obtain, obtain2, 0);
                    obtain2.readException();
                    if (obtain2.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "com.solvodor.iwds.IIwdsMobileService");
        }

        /**
         * In the same process the local object is returned directly and no parceling happens.
         * Otherwise calls go through a Proxy. A null binder gives null.
         */
        public static IIwdsMobileService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.solvodor.iwds.IIwdsMobileService");
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IIwdsMobileService)) ? new Proxy(iBinder) : (IIwdsMobileService) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            switch (i) {
                case 1:
                    // Rejects a caller whose token differs from this descriptor, so the token
                    // string in Proxy must stay identical.
                    parcel.enforceInterface("com.solvodor.iwds.IIwdsMobileService");
                    List<String> bondedAddresses = getBondedAddresses();
                    parcel2.writeNoException();
                    parcel2.writeStringList(bondedAddresses);
                    return true;
                case 2:
                    parcel.enforceInterface("com.solvodor.iwds.IIwdsMobileService");
                    // The address may arrive as null if the caller wrote null.
                    boolean bondAddress = bondAddress(parcel.readString());
                    parcel2.writeNoException();
                    parcel2.writeInt(bondAddress ? 1 : 0);
                    return true;
                case 3:
                    parcel.enforceInterface("com.solvodor.iwds.IIwdsMobileService");
                    boolean connected = isConnected();
                    parcel2.writeNoException();
                    parcel2.writeInt(connected ? 1 : 0);
                    return true;
                case 4:
                    parcel.enforceInterface("com.solvodor.iwds.IIwdsMobileService");
                    boolean unbond = unbond();
                    parcel2.writeNoException();
                    parcel2.writeInt(unbond ? 1 : 0);
                    return true;
                // Binder's INTERFACE_TRANSACTION code. The reply carries only the descriptor, with
                // no exception header before it.
                case 1598968902:
                    parcel2.writeString("com.solvodor.iwds.IIwdsMobileService");
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }
    }

    boolean bondAddress(String str) throws RemoteException;

    List<String> getBondedAddresses() throws RemoteException;

    boolean isConnected() throws RemoteException;

    boolean unbond() throws RemoteException;
}
