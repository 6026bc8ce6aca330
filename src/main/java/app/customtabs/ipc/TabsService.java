/*
 * Lets a client reach a tabs service through a Binder, with asInterface as the entry point. When
 * the binder lives in the same process, asInterface returns the local object directly; otherwise
 * it returns a proxy. The proxy packs each call's arguments into a Parcel behind the interface
 * token, sends it with a fixed transaction code, and reads back an exception marker followed by an
 * int result. A process-wide default implementation can be registered to serve any call the remote
 * side reports it did not handle.
 */
package app.customtabs.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TabsService extends IInterface {

    boolean warmup(long flags) throws RemoteException;

    boolean newSession(TabsCallback callback) throws RemoteException;

    boolean mayLaunchUrl(TabsCallback callback, Bundle extras) throws RemoteException;


    abstract class ServiceStub extends Binder implements TabsService {
        /**
         * Stores into a static field shared by every proxy. Proxies fall back to it only when
         * transact returns false.
         */
        public static void setDefaultImpl(TabsService impl) {
            ServiceProxy.defaultImpl = impl;
        }

        public static TabsService getDefaultImpl() {
            return ServiceProxy.defaultImpl;
        }

        /**
         * Returns null for a null binder.
         */
        public static TabsService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface yields an object only when the binder was attached under this
            // descriptor in this process. Calls then go directly to that object without parceling.
            IInterface iface = binder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
            if (iface != null && iface instanceof TabsService) {
                return (TabsService) iface;
            }
            return new ServiceProxy(binder);
        }

        private static class ServiceProxy implements TabsService {
            private IBinder remote;

            /**
             * Static, so one default serves every proxy instance.
             */
            public static TabsService defaultImpl;

            ServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public boolean warmup(long flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeLong(flags);
                    // transact returns false when the remote binder did not handle the code. Only
                    // then, and only if a default implementation is set, is the call redirected to
                    // it with the same arguments.
                    boolean success = remote.transact(2, data, reply, 0);
                    if (!success && ServiceStub.getDefaultImpl() != null) {
                        return ServiceStub.getDefaultImpl().warmup(flags);
                    }
                    // readException rethrows any exception the remote side reported, before the
                    // result is read.
                    reply.readException();
                    // The boolean is sent as an int, where any non-zero value means true.
                    return (reply.readInt() != 0);
                } finally {
                    // Both parcels go back to the pool on every path, including the early return
                    // and any thrown exception.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean newSession(TabsCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // The callback crosses as its binder so the service can call back into it. A
                    // null callback is written as a null binder.
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    boolean success = remote.transact(3, data, reply, 0);
                    if (!success && ServiceStub.getDefaultImpl() != null) {
                        return ServiceStub.getDefaultImpl().newSession(callback);
                    }
                    reply.readException();
                    return (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, not a local object.
                return remote;
            }

            @Override
            public boolean mayLaunchUrl(TabsCallback callback, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // Uses the same presence-flag layout the callback stub reads: 1 followed by
                    // the bundle's bytes, or just 0 for null.
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean success = remote.transact(10, data, reply, 0);
                    if (!success && ServiceStub.getDefaultImpl() != null) {
                        return ServiceStub.getDefaultImpl().mayLaunchUrl(callback, extras);
                    }
                    reply.readException();
                    return (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
