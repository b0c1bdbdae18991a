/*
 * Binder interface through which a client subscribes an observer to an event category and later
 * unsubscribes it by the key the service returned. Stub is the service side, decoding subscribe
 * and unsubscribe parcels in onTransact; Proxy is the client side, writing the same fields in the
 * same order and blocking on the reply. subscribe passes the observer as a binder, which the
 * service turns back into an ISytetixEventObserver so it can call notifyEvent across processes.
 * Callers must keep the returned key to unsubscribe.
 */
package com.sytetix.library.events;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Both methods are two-way transactions, unlike the observer's one-way notifyEvent.
 */
public interface ISytetixEventService extends IInterface {

    public abstract class Stub extends Binder implements ISytetixEventService {
        private static final String DESCRIPTOR = "com.sytetix.library.events.ISytetixEventService";
        /**
         * These codes are shared by Proxy and onTransact and must match on both sides.
         */
        static final int TRANSACTION_subscribe = 1;
        static final int TRANSACTION_unsubscribe = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISytetixEventService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && iin instanceof ISytetixEventService) {
                    return (ISytetixEventService) iin;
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
                case TRANSACTION_subscribe: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // An observer from another process arrives as a remote binder and is wrapped
                    // in an observer Proxy; a null binder gives a null observer.
                    ISytetixEventObserver _arg1 = ISytetixEventObserver.Stub.asInterface(data.readStrongBinder());
                    int _result = this.subscribe(_arg0, _arg1);
                    // Writes the no-exception header that the Proxy's readException consumes
                    // before it reads the result.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_unsubscribe: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    this.unsubscribe(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISytetixEventService {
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

            public int subscribe(int category, ISytetixEventObserver observer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The order here, category then binder, must match the reads in onTransact.
                    _data.writeInt(category);
                    _data.writeStrongBinder((observer != null ? observer.asBinder() : null));
                    // Flag 0 makes the call block until the service replies.
                    mRemote.transact(TRANSACTION_subscribe, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply; otherwise the next
                    // int is the subscription key.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void unsubscribe(int category, int ObserverKey) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(category);
                    // This is the key subscribe returned for the observer, not the observer
                    // itself.
                    _data.writeInt(ObserverKey);
                    mRemote.transact(TRANSACTION_unsubscribe, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public int subscribe(int category, ISytetixEventObserver observer) throws RemoteException;

    public void unsubscribe(int category, int ObserverKey) throws RemoteException;

}
