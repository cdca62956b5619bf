/*
 * Defines a Binder interface with four calls: bond an address, list bonded addresses, report
 * whether a connection exists, and unbond. Stub is the receiving side; a subclass supplies the
 * four methods, and onTransact unpacks each incoming call and runs the matching one. Proxy is the
 * calling side; each method packs its arguments, sends them with a numeric code and reads back the
 * result. The codes 1 to 4 and the descriptor string must match between Proxy and onTransact, or
 * calls reach the wrong method or are rejected.
 */
package com.solvodor.iwds;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IIwdsMobileService extends IInterface {
    public static abstract class Stub extends Binder implements IIwdsMobileService {
        /**
         * Client-side wrapper around a remote binder; it keeps no state of its own beyond that
         * binder.
         */
        private static class Proxy implements IIwdsMobileService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Sent as code 2, and the call waits for the reply because flags is 0; a boolean comes
             * back as an int where any nonzero value means true.
             */
            public boolean bondAddress(String address) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.solvodor.iwds.IIwdsMobileService");
                    data.writeString(address);
                    this.remote.transact(2, data, reply, 0);
                    // This must come before reading the result, because the stub writes an
                    // exception header first; it rethrows an exception raised on the service side.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public List<String> getBondedAddresses() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.solvodor.iwds.IIwdsMobileService");
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    // This pairs with writeStringList in onTransact, so the list arrives in the
                    // order the service wrote it.
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean isConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.solvodor.iwds.IIwdsMobileService");
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean unbond() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.solvodor.iwds.IIwdsMobileService");
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Registers this object under the descriptor so that queryLocalInterface in asInterface
         * finds it when caller and service share a process.
         */
        public Stub() {
            attachInterface(this, "com.solvodor.iwds.IIwdsMobileService");
        }

        /**
         * A null binder gives null. A binder local to this process returns the Stub itself, so
         * calls run directly with no parceling. Anything else is wrapped in a new Proxy.
         */
        public static IIwdsMobileService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.solvodor.iwds.IIwdsMobileService");
            return (iin == null || !(iin instanceof IIwdsMobileService)) ? new Proxy(obj) : (IIwdsMobileService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case first checks that the caller wrote the same descriptor token, rejecting the
         * parcel if it did not. It then reads the arguments in the order the proxy wrote them,
         * calls the implementation, and writes a no-exception header before the result.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.solvodor.iwds.IIwdsMobileService");
                    List<String> bondedAddresses = getBondedAddresses();
                    reply.writeNoException();
                    reply.writeStringList(bondedAddresses);
                    return true;
                case 2:
                    data.enforceInterface("com.solvodor.iwds.IIwdsMobileService");
                    boolean bonded = bondAddress(data.readString());
                    reply.writeNoException();
                    // Encodes the boolean as 1 or 0 to match the proxy's readInt() != 0 check.
                    reply.writeInt(bonded ? 1 : 0);
                    return true;
                case 3:
                    data.enforceInterface("com.solvodor.iwds.IIwdsMobileService");
                    boolean connected = isConnected();
                    reply.writeNoException();
                    reply.writeInt(connected ? 1 : 0);
                    return true;
                case 4:
                    data.enforceInterface("com.solvodor.iwds.IIwdsMobileService");
                    boolean unbonded = unbond();
                    reply.writeNoException();
                    reply.writeInt(unbonded ? 1 : 0);
                    return true;
                // The reply carries only the descriptor, with no exception header before it.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.solvodor.iwds.IIwdsMobileService");
                    return true;
                // Codes not handled here go to Binder's own handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    boolean bondAddress(String address) throws RemoteException;

    List<String> getBondedAddresses() throws RemoteException;

    boolean isConnected() throws RemoteException;

    boolean unbond() throws RemoteException;
}
