/*
 * Stand-in for Google Play services' advertising-id service (not the real one): a Binder that
 * answers AdvertisingIdClient's two transactions with the id and the limit-ad-tracking flag it was
 * built with. Register it with Robolectric's
 * shadowOf(application).setComponentNameAndServiceForBindService(ComponentName, IBinder).
 */
package stubs;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public class AdvertisingIdServiceStub extends Binder {

    private static final String SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final String mId;
    private final boolean mLimitAdTrackingEnabled;

    public AdvertisingIdServiceStub(String id, boolean limitAdTrackingEnabled) {
        mId = id;
        mLimitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 2) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(SERVICE_INTERFACE);
        reply.writeNoException();
        if (code == 1) {
            reply.writeString(mId);
        } else {
            reply.writeInt(mLimitAdTrackingEnabled ? 1 : 0);
        }
        return true;
    }
}
