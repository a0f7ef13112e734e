/*
 * Defines a two-method callback that can be invoked across processes through Binder. It reports
 * success with a list of Permission objects, or failure with an optional Bundle and an int code.
 * Stub is the receiving side: it unpacks each incoming transaction and calls the matching method.
 * Proxy is the calling side: it packs the arguments into a Parcel and sends them to the remote
 * binder. Both sides must use the same transaction codes and argument order, because values are
 * read back in the order they were written. Default does nothing.
 */
package com.lorvivel.sdk.callbacks;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.lorvivel.sdk.object.Permission;

import java.util.List;

public interface GetPermissionsRequestCallbacks extends IInterface {
    void onFailure(final Bundle requestCallback, final int requestCallbackCode) throws RemoteException;

    void onSuccess(final List<Permission> requestCallback) throws RemoteException;

    public abstract static class Stub extends Binder implements GetPermissionsRequestCallbacks {
        /**
         * onTransact switches on these same values as literals, so changing a code here alone
         * would route calls to the wrong method.
         */
        public static final int TRANSACTION_onFailure = 2;
        public static final int TRANSACTION_onSuccess = 1;
        private static final String DESCRIPTOR = "com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks";

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can return it directly within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. When the binder lives in this process, it returns the
         * local implementation. Otherwise it returns a Proxy that forwards each call over the
         * binder.
         */
        public static GetPermissionsRequestCallbacks asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && queryLocalInterface instanceof GetPermissionsRequestCallbacks) {
                return (GetPermissionsRequestCallbacks) queryLocalInterface;
            }
            return new Proxy(binder);
        }

        public static GetPermissionsRequestCallbacks getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Registration happens once. A null argument returns false and changes nothing, the first
         * non-null argument is stored and returns true, and any call after that throws
         * IllegalStateException.
         */
        public static boolean setDefaultImpl(final GetPermissionsRequestCallbacks sDefaultImpl) {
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
         * Dispatches on code: 1 goes to onSuccess and 2 goes to onFailure. 1598968902, the value
         * of IBinder.INTERFACE_TRANSACTION, is answered with the descriptor. Any other code falls
         * through to Binder's own handling.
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
                    // Checks the descriptor token written by the caller before any argument is
                    // read.
                    parcel.enforceInterface(DESCRIPTOR);
                    Bundle bundle;
                    // A leading int tells whether a Bundle follows: nonzero means one was written,
                    // and 0 means the caller passed null.
                    if (parcel.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(parcel);
                    } else {
                        bundle = null;
                    }
                    // The code is read after the Bundle because Proxy.onFailure writes it last.
                    this.onFailure(bundle, parcel.readInt());
                    // Marks the reply as successful, so the caller's readException returns without
                    // throwing.
                    reply.writeNoException();
                    return true;
                }
            } else {
                parcel.enforceInterface(DESCRIPTOR);
                this.onSuccess(parcel.createTypedArrayList(Permission.CREATOR));
                reply.writeNoException();
                return true;
            }
        }

        public static class Proxy implements GetPermissionsRequestCallbacks {
            /**
             * Shared by every Proxy of this interface and used only when transact returns false.
             */
            public static GetPermissionsRequestCallbacks sDefaultImpl;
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
                // Both parcels are taken from the pool and returned in the finally block, even
                // when transact throws.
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
                    // Flag 0 makes this a blocking call that waits for the reply. If transact
                    // returns false and a default implementation is registered, the call runs
                    // locally on that implementation instead and the reply is never read.
                    if (!this.mRemote.transact(Stub.TRANSACTION_onFailure, data, reply, 0) && GetPermissionsRequestCallbacks.Stub.getDefaultImpl() != null) {
                        GetPermissionsRequestCallbacks.Stub.getDefaultImpl().onFailure(bundle, i);
                        return;
                    }
                    // Rethrows any exception the receiving side recorded in the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSuccess(final List<Permission> list) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written as a typed list so that onTransact can rebuild it with
                    // Permission.CREATOR.
                    data.writeTypedList(list);
                    if (!this.mRemote.transact(Stub.TRANSACTION_onSuccess, data, reply, 0) && GetPermissionsRequestCallbacks.Stub.getDefaultImpl() != null) {
                        GetPermissionsRequestCallbacks.Stub.getDefaultImpl().onSuccess(list);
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
     * A no-op implementation with no binder. As a member of an interface, this class is implicitly
     * public and static.
     */
    class Default implements GetPermissionsRequestCallbacks {
        public IBinder asBinder() {
            return null;
        }

        public void onFailure(final Bundle bundle, final int code) throws RemoteException {
        }

        public void onSuccess(final List<Permission> list) throws RemoteException {
        }
    }
}
