/*
 * Binder interface for the watch manager service that declares no calls of its own. Stub is the
 * service-side base, and asInterface hands clients either the local Stub or a Proxy around the
 * remote binder. The only transaction Stub answers itself is INTERFACE_TRANSACTION; every other
 * code goes to Binder's default handling.
 */
package com.solvodor.iwds.phone;

public interface IWatchManagerService extends android.os.IInterface {
	public static abstract class Stub extends android.os.Binder implements
			com.solvodor.iwds.phone.IWatchManagerService {
		private static final java.lang.String DESCRIPTOR = "com.solvodor.iwds.phone.IWatchManagerService";

		public Stub() {
			// Registering under DESCRIPTOR lets queryLocalInterface in asInterface find this
			// object when the caller is in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. A same-process Stub is returned directly, so there is no
		 * parcelling. Any other binder is wrapped in a new Proxy that forwards to it.
		 */
		public static com.solvodor.iwds.phone.IWatchManagerService asInterface(
				android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = (android.os.IInterface) obj
					.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.solvodor.iwds.phone.IWatchManagerService))) {
				return ((com.solvodor.iwds.phone.IWatchManagerService) iin);
			}
			return new com.solvodor.iwds.phone.IWatchManagerService.Stub.Proxy(
					obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
                                  android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			// The reply carries the descriptor string, so a caller can check which interface the
			// binder implements.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}

			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements
				com.solvodor.iwds.phone.IWatchManagerService {
			/**
			 * The remote binder that asBinder returns; the Proxy adds no calls of its own.
			 */
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
		}
	}
}
