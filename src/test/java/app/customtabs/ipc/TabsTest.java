/*
 * Checks the binder plumbing of TabsService and TabsCallback without a second process. It covers
 * the proxy path through BrowserTabsService, the callback stub's dispatch of raw codes to methods,
 * asInterface's choice of null, local object or proxy, rethrown exceptions, the default
 * implementation, and refusal of wrong tokens and unknown codes. Recorder logs each callback as a
 * string, so one list comparison checks both order and arguments. transact writes parcels the way
 * the generated proxy does, so the stub can be driven code by code.
 */
package app.customtabs.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BrowserTabsService;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * The descriptor of the service interface. Used as a token on a callback code, it must be
     * refused.
     */
    private static final String SERVICE = "android.support.customtabs.ICustomTabsService";
    private static final String CALLBACK = "android.support.customtabs.ICustomTabsCallback";

    /** Records each callback with its arguments; a Bundle shows as its "k" value. */
    static class Recorder extends TabsCallback.CallbackStub {
        /**
         * Kept in arrival order, so the expected list also checks which code reached which method.
         */
        final List<String> calls = new ArrayList<>();

        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            calls.add("navigation " + navigationEvent + " " + k(extras));
        }

        public void onExtraCallback(String callbackName, Bundle args) {
            calls.add("extra " + callbackName + " " + k(args));
        }

        public void onChannelReady(Bundle extras) {
            calls.add("ready " + k(extras));
        }

        public void onPostMessage(String message, Bundle extras) {
            calls.add("message " + message + " " + k(extras));
        }

        public Bundle runCallbackWithResult(String callbackName, Bundle args) {
            calls.add("run " + callbackName + " " + k(args));
            // Returned so the code 7 test can read it back from the reply as "job done".
            return bundle(callbackName + " done");
        }

        public void onRelationshipValidation(int relation, Uri origin, boolean valid, Bundle extras) {
            calls.add("relation " + relation + " " + origin + " " + valid + " " + k(extras));
        }
    }

    /** A service in this process, found by its descriptor. */
    static class Local extends TabsService.ServiceStub {
        Local() {
            // Registers this object under the descriptor, so queryLocalInterface finds it and
            // asInterface returns it unwrapped instead of a proxy.
            attachInterface(this, SERVICE);
        }

        public boolean warmup(long flags) {
            // True only for 7. The default-implementation test can then tell this answer apart
            // from BrowserTabsService, which accepts only 0.
            return flags == 7;
        }

        public boolean newSession(TabsCallback callback) {
            return false;
        }

        public boolean mayLaunchUrl(TabsCallback callback, Bundle extras) {
            return false;
        }

        public IBinder asBinder() {
            return this;
        }
    }

    static Bundle bundle(String k) {
        Bundle bundle = new Bundle();
        bundle.putString("k", k);
        return bundle;
    }

    static String k(Bundle bundle) {
        // A missing Bundle shows as the text "null", as in "ready null".
        return bundle == null ? "null" : bundle.getString("k");
    }

    /** Sends the code with the interface token and the arguments as the proxy writes them; null when not handled. */
    static Parcel transact(IBinder binder, int code, String token, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(token);
        // Picks the encoding from each argument's runtime type: a String as a string, an Integer
        // as an int, null as presence flag 0, anything else as flag 1 and its Parcelable form. A
        // boolean therefore has to be passed as an int, like the 1 in the relation call.
        for (Object arg : args) {
            if (arg instanceof String) {
                data.writeString((String) arg);
            } else if (arg instanceof Integer) {
                data.writeInt((Integer) arg);
            } else if (arg == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                ((Parcelable) arg).writeToParcel(data, 0);
            }
        }
        // Data and reply come from Parcel.obtain and are never recycled here.
        return binder.transact(code, data, reply, 0) ? reply : null;
    }

    @Test
    public void proxyCallsReachTheServiceAndReturnItsAnswer() throws RemoteException {
        BrowserTabsService browser = new BrowserTabsService();
        TabsService service = TabsService.ServiceStub.asInterface(browser);
        Recorder callback = new Recorder();
        assertTrue(service.warmup(0));
        assertFalse(service.warmup(1));
        assertTrue(service.newSession(callback));
        // Across one process the strong binder that the proxy sends comes back as the very
        // Recorder object.
        assertSame(callback, browser.sessions.get(0));
        assertTrue(service.mayLaunchUrl(callback, bundle("https://example.com/")));
        assertEquals("https://example.com/", k(browser.lastExtras));
        // This fresh Recorder never went through newSession, so it is not a kept session and the
        // answer is false. The null Bundle travels as flag 0.
        assertFalse(service.mayLaunchUrl(new Recorder(), null));
    }

    @Test
    public void callbackStubHandsEachCodeToItsMethod() throws RemoteException {
        Recorder callback = new Recorder();
        // Codes 2 to 7 are expected to reach, in order: navigation, extra callback, channel ready,
        // post message, relationship validation and run with result.
        transact(callback, 2, CALLBACK, 5, bundle("a"));
        transact(callback, 3, CALLBACK, "name", bundle("b"));
        // The cast passes one null argument rather than a null varargs array, so flag 0 is written
        // for the absent Bundle.
        transact(callback, 4, CALLBACK, (Object) null);
        transact(callback, 5, CALLBACK, "hello", bundle("c"));
        // Argument order for relationship validation: int 2, flag 1 and the Uri, 1 for valid, then
        // the Bundle. The Recorder logs the 1 as true.
        transact(callback, 6, CALLBACK, 2, Uri.parse("https://example.com"), 1, bundle("d"));
        Parcel reply = transact(callback, 7, CALLBACK, "job", bundle("e"));
        assertEquals(List.of("navigation 5 a", "extra name b", "ready null", "message hello c",
                "relation 2 https://example.com true d", "run job e"), callback.calls);
        // The reply layout is exception header, presence flag 1, then the Bundle that
        // runCallbackWithResult returned.
        reply.readException();
        assertEquals(1, reply.readInt());
        assertEquals("job done", k(Bundle.CREATOR.createFromParcel(reply)));
    }

    @Test
    public void asInterfaceGivesNullTheLocalObjectOrAProxy() {
        assertNull(TabsService.ServiceStub.asInterface(null));
        Local local = new Local();
        assertSame(local, TabsService.ServiceStub.asInterface(local));
        BrowserTabsService remote = new BrowserTabsService();
        TabsService proxy = TabsService.ServiceStub.asInterface(remote);
        assertFalse(proxy instanceof Local);
        // The proxy wraps the remote binder without copying it, so asBinder gives back the same
        // object.
        assertSame(remote, proxy.asBinder());
    }

    @Test
    public void proxyRethrowsTheServiceException() {
        Binder failing = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The exception is written into the reply, and the proxy's readException rethrows
                // it on the caller's side. IllegalStateException is one of the types a Parcel
                // carries.
                reply.writeException(new IllegalStateException("busy"));
                return true;
            }
        };
        assertThrows(IllegalStateException.class, () -> TabsService.ServiceStub.asInterface(failing).warmup(0));
    }

    @Test
    public void codeTheServiceLacksGoesToTheDefaultImplementation() throws RemoteException {
        // The default implementation is static and shared. The finally clears it so that later
        // tests do not see it.
        TabsService.ServiceStub.setDefaultImpl(new Local());
        try {
            // A plain Binder handles no call code, so transact returns false and the proxy falls
            // back to the default Local, whose warmup(7) is true.
            assertTrue(TabsService.ServiceStub.asInterface(new Binder()).warmup(7));
        } finally {
            TabsService.ServiceStub.setDefaultImpl(null);
        }
    }

    @Test
    public void callbackStubAnswersTheDescriptorAndRefusesWrongTokensAndUnknownCodes() throws RemoteException {
        Recorder callback = new Recorder();
        // INTERFACE_TRANSACTION is answered with the descriptor string and needs no arguments.
        assertEquals(CALLBACK, transact(callback, IBinder.INTERFACE_TRANSACTION, CALLBACK).readString());
        // transact runs when the method reference is made, before assertThrows; only readException
        // runs inside it. The SecurityException from the wrong token must therefore arrive through
        // the reply, not be thrown by transact.
        assertThrows(SecurityException.class, transact(callback, 2, SERVICE, 1, null)::readException);
        // Code 8 is not handled, so transact returns false and the helper gives null.
        assertNull(transact(callback, 8, CALLBACK));
        // Neither the refused token nor the unknown code may reach a callback method.
        assertTrue(callback.calls.isEmpty());
    }
}
