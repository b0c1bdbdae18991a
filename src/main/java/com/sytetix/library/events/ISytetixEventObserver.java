/*
 * Binder interface carrying a single call, notifyEvent, from an event source to an observer that
 * may live in another process. Stub is the receiving side: an observer subclasses it, and
 * onTransact turns incoming parcels into notifyEvent calls. asInterface gives callers either the
 * local Stub itself or a Proxy that packs the event into a parcel and sends it through the remote
 * binder. Both sides must agree on the descriptor, the transaction code and the parcel layout.
 */
package com.sytetix.library.events;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which events are delivered to an observer
 */
public interface ISytetixEventObserver extends IInterface {

    public abstract class Stub extends Binder implements ISytetixEventObserver {
        private static final String DESCRIPTOR = "com.sytetix.library.events.ISytetixEventObserver";
        /**
         * Proxy sends this code and onTransact matches it; changing it on one side only stops
         * delivery.
         */
        static final int TRANSACTION_notifyEvent = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISytetixEventObserver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // In the same process queryLocalInterface returns the Stub attached in the
                // constructor, so calls skip parceling; otherwise a Proxy wraps the binder.
                if (iin != null && iin instanceof ISytetixEventObserver) {
                    return (ISytetixEventObserver) iin;
                } else {
                    return new Proxy(obj);
                }
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_notifyEvent:
                    // Checks the token written by writeInterfaceToken; a parcel meant for another
                    // interface throws here.
                    data.enforceInterface(DESCRIPTOR);
                    SytetixEvent _arg0;
                    // Reads the marker the Proxy writes first: 1 means an event follows, 0 means
                    // null was sent.
                    if (0 != data.readInt()) {
                        _arg0 = SytetixEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.notifyEvent(_arg0);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISytetixEventObserver {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void notifyEvent(SytetixEvent event) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (null != event) {
                        _data.writeInt(1);
                        event.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY with a null reply makes the call return without waiting, so
                    // exceptions thrown in the observer's notifyEvent are not reported back.
                    mRemote.transact(TRANSACTION_notifyEvent, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    public void notifyEvent(SytetixEvent event) throws RemoteException;

}
