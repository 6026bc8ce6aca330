package standin;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a browser's custom tabs service in another process. Like a remote binder it
 * attaches no local interface, so ServiceStub.asInterface wraps it in the proxy. It reads codes
 * 2 (warmup), 3 (newSession) and 10 (mayLaunchUrl) as the proxy writes them and answers from
 * what it was sent: warmup accepts only the reserved flags 0, newSession accepts each new
 * callback binder and keeps it, mayLaunchUrl accepts a kept session and keeps its extras.
 */
public class BrowserTabsService extends Binder {
    public final List<IBinder> sessions = new ArrayList<>();
    public Bundle lastExtras;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 2 && code != 3 && code != 10) {
            // Every other code gets only Binder's default answer, while a browser's real service
            // also serves the interface's other methods.
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface("android.support.customtabs.ICustomTabsService");
        boolean answer;
        if (code == 2) {
            answer = data.readLong() == 0;
        } else {
            IBinder session = data.readStrongBinder();
            if (code == 3) {
                answer = session != null && !sessions.contains(session) && sessions.add(session);
            } else {
                answer = sessions.contains(session);
                lastExtras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            }
        }
        reply.writeNoException();
        reply.writeInt(answer ? 1 : 0);
        return true;
    }
}
