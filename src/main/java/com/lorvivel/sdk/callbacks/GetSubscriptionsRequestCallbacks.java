/*
 * Defines a cross-process callback that delivers either a list of AppSubscription objects on
 * success, or an optional Bundle and an int code on failure. Stub receives Binder transactions,
 * decodes the arguments and calls the matching method on the subclass that implements it. Proxy
 * turns each method call into a transaction on a remote binder. The two sides agree only through
 * the shared codes and the order of fields in the Parcel, so both must change together. Default is
 * an implementation that does nothing.
 */
package com.lorvivel.sdk.callbacks;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.lorvivel.sdk.object.AppSubscription;

import java.util.List;

public interface GetSubscriptionsRequestCallbacks extends IInterface {
    void onFailure(final Bundle requestCallback, final int requestCallbackCode) throws RemoteException;

    void onSuccess(final List<AppSubscription> requestCallback) throws RemoteException;

    public abstract static class Stub extends Binder implements GetSubscriptionsRequestCallbacks {
        /**
         * onTransact compares against the same numbers written as literals, so these must stay in
         * step with it.
         */
        public static final int TRANSACTION_onFailure = 2;
        public static final int TRANSACTION_onSuccess = 1;
        private static final String DESCRIPTOR = "com.lorvivel.sdk.callbacks.GetSubscriptionsRequestCallbacks";

        public Stub() {
            // Attaching the interface lets asInterface skip the Proxy when caller and
            // implementation share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. A local object registered under DESCRIPTOR is cast and
         * returned as is. Any other binder is wrapped in a new Proxy.
         */
        public static GetSubscriptionsRequestCallbacks asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && queryLocalInterface instanceof GetSubscriptionsRequestCallbacks) {
                return (GetSubscriptionsRequestCallbacks) queryLocalInterface;
            }
            return new Proxy(binder);
        }

        public static GetSubscriptionsRequestCallbacks getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * A null argument returns false without storing anything. The first non-null argument is
         * kept and returns true, and a second call throws.
         */
        public static boolean setDefaultImpl(final GetSubscriptionsRequestCallbacks sDefaultImpl) {
            if (Proxy.sDefaultImpl == null) {
                if (sDefaultImpl != null) {
                    Proxy.sDefaultImpl = sDefaultImpl;
                    return true;
                }
                return false;
            } else {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Code 1 decodes a typed list for onSuccess, and code 2 decodes a Bundle and an int for
         * onFailure. 1598968902, IBinder.INTERFACE_TRANSACTION, writes the descriptor back. Any
         * other code goes to the Binder superclass.
         */
        public boolean onTransact(final int code, final Parcel parcel, final Parcel reply, final int flags) throws RemoteException {
            if (code != 1) {
                if (code != 2) {
                    if (code != 1598968902) {
                        return super.onTransact(code, parcel, reply, flags);
                    }
                    reply.writeString(DESCRIPTOR);
                    return true;
                } else {
                    // Rejects a parcel whose interface token does not match DESCRIPTOR before any
                    // argument is read.
                    parcel.enforceInterface(DESCRIPTOR);
                    Bundle bundle;
                    // A nonzero flag means a Bundle was written after it, and 0 means null was
                    // sent.
                    if (parcel.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(parcel);
                    } else {
                        bundle = null;
                    }
                    // The Bundle and the code must be read in the order Proxy.onFailure writes
                    // them: flag, optional Bundle, then code.
                    this.onFailure(bundle, parcel.readInt());
                    // Tells the caller that no exception occurred, so its readException completes
                    // normally.
                    reply.writeNoException();
                    return true;
                }
            } else {
                parcel.enforceInterface(DESCRIPTOR);
                this.onSuccess(parcel.createTypedArrayList(AppSubscription.CREATOR));
                reply.writeNoException();
                return true;
            }
        }

        public static class Proxy implements GetSubscriptionsRequestCallbacks {
            /**
             * One static fallback shared by all proxies of this interface, set through
             * Stub.setDefaultImpl.
             */
            public static GetSubscriptionsRequestCallbacks sDefaultImpl;
            private IBinder mRemote;

            public Proxy(final IBinder mRemote) {
                this.mRemote = mRemote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onFailure(final Bundle bundle, final int i) throws RemoteException {
                // Parcels come from a pool. The finally block recycles both, whichever way the
                // method exits.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(i);
                    // Flag 0 means a synchronous call. When transact returns false and a default
                    // implementation exists, the call is handed to that implementation and the
                    // reply is skipped.
                    if (!this.mRemote.transact(Stub.TRANSACTION_onFailure, data, reply, 0) && GetSubscriptionsRequestCallbacks.Stub.getDefaultImpl() != null) {
                        GetSubscriptionsRequestCallbacks.Stub.getDefaultImpl().onFailure(bundle, i);
                        return;
                    }
                    // Surfaces any exception the receiving side wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSuccess(final List<AppSubscription> list) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written as a typed list so that onTransact can rebuild it with
                    // AppSubscription.CREATOR.
                    data.writeTypedList(list);
                    if (!this.mRemote.transact(Stub.TRANSACTION_onSuccess, data, reply, 0) && GetSubscriptionsRequestCallbacks.Stub.getDefaultImpl() != null) {
                        GetSubscriptionsRequestCallbacks.Stub.getDefaultImpl().onSuccess(list);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Both methods of this implementation do nothing, and asBinder returns null. A class declared
     * inside an interface is implicitly public and static.
     */
    class Default implements GetSubscriptionsRequestCallbacks {
        public IBinder asBinder() {
            return null;
        }

        public void onFailure(final Bundle bundle, final int code) throws RemoteException {
        }

        public void onSuccess(final List<AppSubscription> list) throws RemoteException {
        }
    }
}
