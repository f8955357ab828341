// Stand-in for the Play billing AIDL interface com.android.vending.billing.IInAppBillingService
// (the app's copy of the .aidl file is not in the sources): written as the AIDL compiler would
// write it, for the one method the app calls. Stub is what a billing service implements;
// Stub.asInterface gives the local object, or a Proxy that calls through the binder.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		/**
		 * Keeps getBuyIntent at its place as the third method of Play's billing interface, after
		 * isBillingSupported and getSkuDetails. Those methods, and the ones after it such as
		 * getPurchases, have no transaction in this stub, so their codes fall through to
		 * Binder.onTransact.
		 */
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IInAppBillingService) {
				return (IInAppBillingService) iin;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_getBuyIntent: {
					data.enforceInterface(DESCRIPTOR);
					int apiVersion = data.readInt();
					String packageName = data.readString();
					String sku = data.readString();
					String type = data.readString();
					String developerPayload = data.readString();
					Bundle result = getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
					reply.writeNoException();
					if (result != null) {
						reply.writeInt(1);
						result.writeToParcel(reply, 0);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IInAppBillingService {

			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(apiVersion);
					data.writeString(packageName);
					data.writeString(sku);
					data.writeString(type);
					data.writeString(developerPayload);
					remote.transact(TRANSACTION_getBuyIntent, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
