/*
 * Stand-in for the device's advertising id service (a system service that can't be had under
 * Robolectric): a plain binder that answers transaction 1 with the id and 2 with the limit flag
 * it was given. Bind it with Robolectric's bind-service shadow.
 */
package devices;

import android.os.Binder;
import android.os.Parcel;

public class AdIdService extends Binder {
    static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    final String id;
    final boolean limited;

    public AdIdService(String id, boolean limited) {
        this.id = id;
        this.limited = limited;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        if (code == 1) {
            reply.writeString(id);
        } else {
            reply.writeInt(limited ? 1 : 0);
        }
        return true;
    }
}
