/*
 * Defines the callbacks a tabs service uses to report events back to its client, plus a Binder
 * stub that turns incoming transactions into calls on them. Each transaction code maps to one
 * method. The stub checks the interface token, reads the arguments in the fixed order the sender
 * wrote them, calls the abstract method, and then writes a reply that starts with the no-exception
 * marker. Subclasses supply the event methods themselves.
 */
package app.customtabs.ipc;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface TabsCallback extends IInterface {

    /**
     * Reports a navigation event code. extras arrives as null when the sender marked the bundle as
     * absent.
     */
    void onNavigationEvent(int navigationEvent, Bundle extras);

    void onExtraCallback(String callbackName, Bundle args);

    void onChannelReady(Bundle extras);

    void onPostMessage(String message, Bundle extras);

    /**
     * This is the only callback that returns data. A null return is sent back to the caller as a
     * zero presence flag.
     */
    Bundle runCallbackWithResult(String callbackName, Bundle args);

    void onRelationshipValidation(int relation, Uri originOrWebOrigin, boolean valid, Bundle extras);

    /**
     * Receiving side of the callback interface. Being a Binder itself, an instance can be handed
     * across processes and invoked remotely.
     */
    abstract class CallbackStub extends Binder implements TabsCallback {

        public CallbackStub() {
            // Registering this object under the descriptor lets queryLocalInterface return the
            // object itself to a caller in the same process, so those calls skip parceling.
            attachInterface(this, "android.support.customtabs.ICustomTabsCallback");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the system's descriptor query and is answered in the else
            // branch. Every other code goes through the switch.
            if (code != IBinder.INTERFACE_TRANSACTION) {
                // Starts as null for each transaction, so a bundle that was not sent reaches the
                // method as null.
                Bundle callbackExtra = null;
                switch (code) {
                    case 2:
                        // enforceInterface reads the token the sender wrote first and throws
                        // SecurityException if it does not match this descriptor.
                        data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                        int navigationEvent = data.readInt();
                        // Each optional Parcelable is preceded by an int flag. A value of 0 means
                        // null and nothing follows; any other value means the object's bytes come
                        // next.
                        if (data.readInt() != 0) {
                            callbackExtra = Bundle.CREATOR.createFromParcel(data);
                        }
                        onNavigationEvent(navigationEvent, callbackExtra);
                        // Writes the no-exception marker that the caller's readException expects
                        // before it reads any result.
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                        String callbackName = data.readString();
                        if (data.readInt() != 0) {
                            callbackExtra = Bundle.CREATOR.createFromParcel(data);
                        }
                        onExtraCallback(callbackName, callbackExtra);
                        reply.writeNoException();
                        return true;
                    case 4:
                        data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                        if (data.readInt() != 0) {
                            callbackExtra = Bundle.CREATOR.createFromParcel(data);
                        }
                        onChannelReady(callbackExtra);
                        reply.writeNoException();
                        return true;
                    case 5:
                        data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                        String message = data.readString();
                        if (data.readInt() != 0) {
                            callbackExtra = Bundle.CREATOR.createFromParcel(data);
                        }
                        onPostMessage(message, callbackExtra);
                        reply.writeNoException();
                        return true;
                    case 6:
                        data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                        // Wire order is: relation, a flag with an optional Uri, the boolean sent
                        // as an int, then a flag with an optional Bundle. Reading out of this
                        // order would misread every later field.
                        int relation = data.readInt();
                        Uri originOrWebOrigin = null;
                        if (data.readInt() != 0) {
                            originOrWebOrigin = Uri.CREATOR.createFromParcel(data);
                        }
                        boolean valid = false;
                        // Any non-zero int is taken as true.
                        if (data.readInt() != 0) {
                            valid = true;
                        }
                        if (data.readInt() != 0) {
                            callbackExtra = Bundle.CREATOR.createFromParcel(data);
                        }
                        onRelationshipValidation(relation, originOrWebOrigin, valid, callbackExtra);
                        reply.writeNoException();
                        return true;
                    case 7: {
                        data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                        String resultCallbackName = data.readString();
                        if (data.readInt() != 0) {
                            callbackExtra = Bundle.CREATOR.createFromParcel(data);
                        }
                        Bundle result = runCallbackWithResult(resultCallbackName, callbackExtra);
                        reply.writeNoException();
                        // The result uses the same flag-then-bundle layout as the arguments,
                        // placed after the no-exception marker. Example: a null result leaves only
                        // the marker and a 0 in the reply.
                        if (result != null) {
                            reply.writeInt(1);
                            result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    }
                }
            } else {
                // Replying with the descriptor lets the other side confirm which interface this
                // binder implements.
                reply.writeString("android.support.customtabs.ICustomTabsCallback");
                return true;
            }
            // Codes that no case matches fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so it returns itself.
            return this;
        }
    }
}
