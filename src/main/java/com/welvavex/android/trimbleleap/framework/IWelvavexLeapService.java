/*
 * Defines the receiver service's remote API along with its Binder plumbing. A client calls
 * registerApplication with its package name and receives a byte array. The other calls take a long
 * handle, and the subscription calls also pass a callback object whose binder the service uses to
 * reach the client through ILocationListener, ISatelliteListener or IDeviceStatusChangeListener.
 * Stub.onTransact turns each transaction code into a call on the service implementation. Proxy
 * packs the same arguments in the same order on the client side. Every call is a blocking two-way
 * transact, and an exception written by the service is rethrown in the client by readException.
 */
package com.welvavex.android.trimbleleap.framework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Leap receiver service. An app registers to get a handle (encrypted for the app), then asks
 * with that handle for positions, satellite info and connection state changes, and closes it.
 * The service is bound with this interface's name as the intent action.
 */
public interface IWelvavexLeapService extends IInterface
{
    byte[] registerApplication(String packageName) throws RemoteException;

    void close(long handle) throws RemoteException;

    boolean checkDeviceStatusById(long handle, int deviceId) throws RemoteException;

    void requestLocationUpdates(long handle, long minTime, long minDistance, ILocationListener listener) throws RemoteException;

    void requestSatelliteInfo(long handle, long interval, ISatelliteListener listener) throws RemoteException;

    void registerDeviceStatusChanges(long handle, IDeviceStatusChangeListener listener) throws RemoteException;

    public static abstract class Stub extends Binder implements IWelvavexLeapService
    {
        /**
         * Every case in onTransact checks this token, and it is returned for
         * INTERFACE_TRANSACTION, so client and service must carry the same string.
         */
        private static final String DESCRIPTOR = "com.welvavex.android.trimbleleap.framework.IWelvavexLeapService";
        /**
         * Transaction codes shared by Stub and Proxy, in the order of the interface's methods.
         */
        static final int TRANSACTION_registerApplication = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * The codes are positions. Reordering or inserting a method shifts every later code, and a
         * peer built with a different numbering would land in the wrong case.
         */
        static final int TRANSACTION_close = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_checkDeviceStatusById = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_requestLocationUpdates = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_requestSatelliteInfo = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_registerDeviceStatusChanges = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWelvavexLeapService asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            // In-process callers get the Stub itself and skip parceling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IWelvavexLeapService)
            {
                return (IWelvavexLeapService) iin;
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
            case TRANSACTION_registerApplication:
                // Each case begins with enforceInterface, so a parcel carrying another token
                // throws before any argument is read.
                data.enforceInterface(DESCRIPTOR);
                byte[] handle = this.registerApplication(data.readString());
                // The reply carries the exception status before the payload, matching
                // Proxy.registerApplication, which calls readException and then createByteArray.
                reply.writeNoException();
                reply.writeByteArray(handle);
                return true;
            case TRANSACTION_close:
                data.enforceInterface(DESCRIPTOR);
                this.close(data.readLong());
                reply.writeNoException();
                return true;
            case TRANSACTION_checkDeviceStatusById:
                data.enforceInterface(DESCRIPTOR);
                // Arguments are read in the Proxy's write order, the long handle before the int
                // device id. Reading them in the other order would misparse both values.
                long statusHandle = data.readLong();
                boolean connected = this.checkDeviceStatusById(statusHandle, data.readInt());
                reply.writeNoException();
                // The boolean travels as an int, 1 for true and 0 for false, and the Proxy decodes
                // it by testing for nonzero.
                reply.writeInt(connected ? 1 : 0);
                return true;
            case TRANSACTION_requestLocationUpdates:
                data.enforceInterface(DESCRIPTOR);
                long locationHandle = data.readLong();
                long minTime = data.readLong();
                long minDistance = data.readLong();
                // readStrongBinder returns the callback's binder, and asInterface wraps it in a
                // Proxy when it is remote, so the service calls back into the client's process. A
                // null binder becomes a null listener.
                this.requestLocationUpdates(locationHandle, minTime, minDistance, ILocationListener.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case TRANSACTION_requestSatelliteInfo:
                data.enforceInterface(DESCRIPTOR);
                long satelliteHandle = data.readLong();
                long interval = data.readLong();
                // The satellite callback is unwrapped the same way as the location listener above.
                this.requestSatelliteInfo(satelliteHandle, interval, ISatelliteListener.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case TRANSACTION_registerDeviceStatusChanges:
                data.enforceInterface(DESCRIPTOR);
                long deviceHandle = data.readLong();
                // The device-status callback is unwrapped the same way, from the binder that
                // follows the handle.
                this.registerDeviceStatusChanges(deviceHandle, IDeviceStatusChangeListener.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case INTERFACE_TRANSACTION:
                // Answers the framework's interface-name query with DESCRIPTOR.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IWelvavexLeapService
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                this.mRemote = remote;
            }

            public IBinder asBinder()
            {
                return this.mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public byte[] registerApplication(String packageName) throws RemoteException
            {
                // Both parcels come from the framework's pool and must be recycled exactly once.
                // Every method here does that in its finally block, even when transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    this.mRemote.transact(TRANSACTION_registerApplication, _data, _reply, 0);
                    // readException must run before the result is read. It consumes the status the
                    // Stub wrote first and rethrows an exception raised on the service side.
                    _reply.readException();
                    // createByteArray builds a new array from the reply, so the result stays
                    // usable after _reply is recycled.
                    return _reply.createByteArray();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void close(long handle) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(handle);
                    this.mRemote.transact(TRANSACTION_close, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean checkDeviceStatusById(long handle, int deviceId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(handle);
                    _data.writeInt(deviceId);
                    this.mRemote.transact(TRANSACTION_checkDeviceStatusById, _data, _reply, 0);
                    _reply.readException();
                    // Decodes the int written by the Stub, where any nonzero value reads as true.
                    return _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void requestLocationUpdates(long handle, long minTime, long minDistance, ILocationListener listener) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(handle);
                    _data.writeLong(minTime);
                    _data.writeLong(minDistance);
                    // A null listener is sent as a null binder, which the Stub turns back into a
                    // null listener through asInterface.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_requestLocationUpdates, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void requestSatelliteInfo(long handle, long interval, ISatelliteListener listener) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(handle);
                    _data.writeLong(interval);
                    // The null handling is the same as in requestLocationUpdates.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_requestSatelliteInfo, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void registerDeviceStatusChanges(long handle, IDeviceStatusChangeListener listener) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(handle);
                    // The listener goes after the handle, in the order the Stub reads them.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_registerDeviceStatusChanges, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
