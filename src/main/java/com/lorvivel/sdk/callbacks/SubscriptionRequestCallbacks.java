/*
 * Defines a cross-process callback whose two methods each carry a name string and an optional
 * Bundle. Success adds a value string, and failure adds an int code. Stub is the receiving end:
 * onTransact decodes the Parcel in the same field order that Proxy wrote it and then calls the
 * implemented method. Proxy is the sending end and forwards each call to a remote binder, or to a
 * registered default implementation when the transaction is not delivered. Any change to arguments
 * or codes must be made in both Stub and Proxy.
 */
package com.lorvivel.sdk.callbacks;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SubscriptionRequestCallbacks extends IInterface {
    void onFailure(final String name, final Bundle bundle, final int code) throws RemoteException;

    void onSuccess(final String name, final Bundle bundle, final String value) throws RemoteException;

    public abstract static class Stub extends Binder implements SubscriptionRequestCallbacks {
        /**
         * These codes appear as literals in onTransact, so both places must change together.
         */
        public static final int TRANSACTION_onFailure = 2;
        public static final int TRANSACTION_onSuccess = 1;
        private static final String DESCRIPTOR = "com.lorvivel.sdk.callbacks.SubscriptionRequestCallbacks";

        public Stub() {
            // Registers this object under DESCRIPTOR, letting asInterface return it directly when
            // the caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when queryLocalInterface finds one of
         * this type, and otherwise a Proxy around the binder.
         */
        public static SubscriptionRequestCallbacks asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && queryLocalInterface instanceof SubscriptionRequestCallbacks) {
                return (SubscriptionRequestCallbacks) queryLocalInterface;
            }
            return new Proxy(binder);
        }

        public static SubscriptionRequestCallbacks getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Allows a single registration. A null argument returns false and leaves the field unset,
         * a non-null argument is stored and returns true, and a second call throws
         * IllegalStateException.
         */
        public static boolean setDefaultImpl(final SubscriptionRequestCallbacks sDefaultImpl) {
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
         * Routes code 1 to onSuccess and code 2 to onFailure. 1598968902 is
         * IBinder.INTERFACE_TRANSACTION and is answered with the descriptor. Other codes are
         * passed to Binder.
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
                    // Checks the caller's interface token before reading any argument.
                    parcel.enforceInterface(DESCRIPTOR);
                    // Both branches read the name first, then the Bundle flag, matching the order
                    // Proxy writes them.
                    final String name = parcel.readString();
                    Bundle bundle;
                    // Nonzero means a Bundle follows, and 0 means the caller passed null.
                    if (parcel.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(parcel);
                    } else {
                        bundle = null;
                    }
                    // The int code is read last because it is the last field Proxy.onFailure
                    // writes.
                    this.onFailure(name, bundle, parcel.readInt());
                    reply.writeNoException();
                    return true;
                }
            } else {
                parcel.enforceInterface(DESCRIPTOR);
                final String name = parcel.readString();
                Bundle bundle;
                if (parcel.readInt() != 0) {
                    bundle = Bundle.CREATOR.createFromParcel(parcel);
                } else {
                    bundle = null;
                }
                // The value string is read last, after the optional Bundle, as Proxy.onSuccess
                // writes it.
                this.onSuccess(name, bundle, parcel.readString());
                // Records success in the reply so that the caller's readException does not throw.
                reply.writeNoException();
                return true;
            }
        }

        public static class Proxy implements SubscriptionRequestCallbacks {
            /**
             * A fallback shared by all proxies of this interface, used only when transact returns
             * false.
             */
            public static SubscriptionRequestCallbacks sDefaultImpl;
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
            public void onFailure(final String name, final Bundle bundle, final int i) throws RemoteException {
                // Both parcels are recycled in the finally block, even if writing or transact
                // throws.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    // The 1/0 flag lets the receiver tell a null Bundle from an empty one.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(i);
                    // Flag 0 makes the call wait for the reply. If transact returns false and a
                    // default implementation is set, the same arguments are passed to it locally
                    // and the reply is not read.
                    if (!this.mRemote.transact(Stub.TRANSACTION_onFailure, data, reply, 0) && SubscriptionRequestCallbacks.Stub.getDefaultImpl() != null) {
                        SubscriptionRequestCallbacks.Stub.getDefaultImpl().onFailure(name, bundle, i);
                        return;
                    }
                    // Rethrows any exception that the receiving side recorded in the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSuccess(final String name, final Bundle bundle, final String value) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Sent after the Bundle, which is where onTransact expects it.
                    data.writeString(value);
                    // Uses the same fallback rule as onFailure: a false result from transact plus
                    // a registered default sends the call to that default.
                    if (!this.mRemote.transact(Stub.TRANSACTION_onSuccess, data, reply, 0) && SubscriptionRequestCallbacks.Stub.getDefaultImpl() != null) {
                        SubscriptionRequestCallbacks.Stub.getDefaultImpl().onSuccess(name, bundle, value);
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
     * A do-nothing implementation whose asBinder returns null. As an interface member, this class
     * is implicitly public and static.
     */
    class Default implements SubscriptionRequestCallbacks {
        public IBinder asBinder() {
            return null;
        }

        public void onFailure(final String name, final Bundle bundle, final int code) throws RemoteException {
        }

        public void onSuccess(final String name, final Bundle bundle, final String value) throws RemoteException {
        }
    }
}
