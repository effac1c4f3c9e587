/*
 * Defines a callback that delivers DeviceStatus values across processes through Binder. A receiver
 * subclasses Stub and implements onStateChanged. A caller turns the IBinder it holds into this
 * interface with Stub.asInterface, which gives either the local Stub or a Proxy. The Proxy writes
 * the interface token, a presence int and the parcelled status, then makes a blocking transact.
 * Stub.onTransact reads the same fields in the same order and calls onStateChanged on the
 * implementation.
 */
package com.welvavex.android.trimbleleap.framework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * An interface to listen for changes of the receiver's connection state.
 */
public interface IDeviceStatusChangeListener extends IInterface
{
    void onStateChanged(DeviceStatus status) throws RemoteException;

    public static abstract class Stub extends Binder implements IDeviceStatusChangeListener
    {
        /**
         * This is the token the Proxy writes and enforceInterface checks, and it is also returned
         * for INTERFACE_TRANSACTION, so both ends must carry exactly the same string.
         */
        private static final String DESCRIPTOR = "com.welvavex.android.trimbleleap.framework.IDeviceStatusChangeListener";
        /**
         * Transaction code shared by Stub and Proxy; both sides must use the same value for this
         * call to be dispatched.
         */
        static final int TRANSACTION_onStateChanged = IBinder.FIRST_CALL_TRANSACTION;

        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can find it when caller and listener share a process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IDeviceStatusChangeListener asInterface(IBinder obj)
        {
            if (obj == null)
            {
                // A null binder maps to a null listener rather than to a Proxy that wraps nothing.
                return null;
            }
            // A binder in the same process returns the local Stub, so calls go to it directly
            // without parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDeviceStatusChangeListener)
            {
                return (IDeviceStatusChangeListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
            case TRANSACTION_onStateChanged:
                // Checks the token written by writeInterfaceToken in the Proxy and throws if the
                // descriptor differs.
                data.enforceInterface(DESCRIPTOR);
                DeviceStatus status;
                // A leading int marks presence: 0 means the sender passed null, anything else
                // means the value follows. This must mirror the writes in
                // Proxy.onStateChanged.
                if (data.readInt() != 0)
                {
                    status = DeviceStatus.CREATOR.createFromParcel(data);
                }
                else
                {
                    status = null;
                }
                this.onStateChanged(status);
                // Tells the caller no exception occurred; the Proxy reads this with readException,
                // which rethrows any exception written there.
                reply.writeNoException();
                return true;
            // Answers the framework's query for the interface name with the same token the Proxy
            // sends.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Any other code goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDeviceStatusChangeListener
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                this.mRemote = remote;
            }

            public IBinder asBinder()
            {
                // Returns the wrapped remote binder, which is what every transact below goes
                // through.
                return this.mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void onStateChanged(DeviceStatus status) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (status != null)
                    {
                        _data.writeInt(1);
                        // The status appends its fields directly after the presence int, which is
                        // where CREATOR in onTransact starts reading.
                        status.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    // Flags 0 makes this a two-way call that waits for the reply.
                    this.mRemote.transact(TRANSACTION_onStateChanged, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    // Recycled in finally so both pooled parcels are returned even when transact
                    // or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
