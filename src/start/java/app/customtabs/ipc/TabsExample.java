/*
 * Drives the custom tabs binder path in one process. A TabsService proxy built by asInterface over
 * BrowserTabsService calls warmup, newSession and mayLaunchUrl. The code then plays the browser's
 * side and transacts directly on the session binder that the service kept, printing each hop. The
 * order matters: newSession must run before mayLaunchUrl, which the service accepts only for a
 * kept session, and before sessions.get(0) is read.
 */
package app.customtabs.ipc;

import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BrowserTabsService;

/**
 * Example of the custom tabs client against the browser stand-in, under Robolectric:
 * mvn -q test -Dtest=TabsExample
 */
@RunWith(RobolectricTestRunner.class)
public class TabsExample {
    /**
     * The interface token that the callback stub checks on each call code; the tests expect a
     * different token to be refused with a SecurityException.
     */
    private static final String CALLBACK = "android.support.customtabs.ICustomTabsCallback";

    @Test
    public void run() throws RemoteException {
        BrowserTabsService browser = new BrowserTabsService();
        // BrowserTabsService never calls attachInterface, so asInterface gives a proxy that turns
        // each call into a transact on it.
        TabsService service = TabsService.ServiceStub.asInterface(browser);
        TabsCallback.CallbackStub callback = new TabsCallback.CallbackStub() {
            public void onNavigationEvent(int navigationEvent, Bundle extras) {
                System.out.println("callback: navigation event " + navigationEvent + ", extras " + show(extras));
            }

            public void onExtraCallback(String callbackName, Bundle args) {
                System.out.println("callback: extra " + callbackName + ", args " + show(args));
            }

            public void onChannelReady(Bundle extras) {
                System.out.println("callback: channel ready, extras " + show(extras));
            }

            public void onPostMessage(String message, Bundle extras) {
                System.out.println("callback: message " + message + ", extras " + show(extras));
            }

            public Bundle runCallbackWithResult(String callbackName, Bundle args) {
                System.out.println("callback: run " + callbackName + ", args " + show(args));
                Bundle result = new Bundle();
                result.putString("ran", callbackName);
                return result;
            }

            public void onRelationshipValidation(int relation, Uri origin, boolean valid, Bundle extras) {
                System.out.println("callback: relation " + relation + " with " + origin + " valid " + valid);
            }
        };
        // Prints true, because the service accepts only flags equal to 0.
        System.out.println("warmup(0): " + service.warmup(0));
        // True on the first call, because the callback binder is new and is kept; a second
        // newSession with the same callback would print false.
        System.out.println("newSession: " + service.newSession(callback));
        Bundle extras = new Bundle();
        extras.putString("url", "https://example.com/");
        // lastExtras is the Bundle as the service unparcelled it, so it should show the url key
        // that was sent.
        System.out.println("mayLaunchUrl: " + service.mayLaunchUrl(callback, extras) + ", the browser got " + show(browser.lastExtras));

        // The browser's part: callbacks through the session binder that it kept.
        IBinder session = browser.sessions.get(0);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Writes the arguments in the order the callback proxy uses: the token, navigationEvent 1,
        // then 0 for a null extras Bundle. Code 2 reaches onNavigationEvent(1, null).
        data.writeInterfaceToken(CALLBACK);
        data.writeInt(1);
        data.writeInt(0);
        session.transact(2, data, reply, 0);
        // Rewinds the parcel so the second call is written from its start, over the first call's
        // bytes.
        data.setDataPosition(0);
        data.writeInterfaceToken(CALLBACK);
        data.writeString("prefetch");
        // Flag 1 marks the Bundle as present; its parcel form follows.
        data.writeInt(1);
        extras.writeToParcel(data, 0);
        // Code 7 is runCallbackWithResult. The callback above returns a Bundle with ran=prefetch.
        session.transact(7, data, reply, 0);
        // The reply holds an exception header, a presence flag and the Bundle, and must be read in
        // that order.
        reply.readException();
        System.out.println("result of code 7: " + show(reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null));
        data.recycle();
        reply.recycle();
    }

    private static String show(Bundle bundle) {
        if (bundle != null) {
            bundle.size(); // unparcels it, so that it prints its keys and values
        }
        return String.valueOf(bundle);
    }
}
