package com.selmelor.lite.sdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id and the limit-ad-tracking choice from Google Play services'
 * advertising-id service. Blocks while it waits for the service, so it runs off the main thread.
 */
public class AdvertisingIdClient {

    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int TRANSACTION_GET_ID = 1;
    private static final int TRANSACTION_IS_LIMIT_AD_TRACKING_ENABLED = 2;
    private static final long CONNECT_TIMEOUT_SECONDS = 10;

    /**
     * The service's answer, kept as a CSAdvertisingIdInfo.
     */
    public static final class AdInfo extends CSAdvertisingIdInfo {

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            super(id, limitAdTrackingEnabled);
        }

        public String getId() {
            return getAdvertisingId();
        }
    }

    /**
     * Throws when the service can't be bound, doesn't connect in time or fails to answer.
     */
    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.offer(service);
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services' advertising-id service is not available");
        }
        try {
            IBinder binder = binders.poll(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("Google Play services' advertising-id service did not connect");
            }
            Parcel idReply = transact(binder, TRANSACTION_GET_ID);
            Parcel limitReply = transact(binder, TRANSACTION_IS_LIMIT_AD_TRACKING_ENABLED);
            try {
                return new AdInfo(idReply.readString(), limitReply.readInt() != 0);
            } finally {
                idReply.recycle();
                limitReply.recycle();
            }
        } finally {
            context.unbindService(connection);
        }
    }

    /**
     * Returns the reply positioned at its result, for the caller to read and recycle. The
     * limit-ad-tracking call takes the service's one boolean argument as true.
     */
    private static Parcel transact(IBinder binder, int code) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE_INTERFACE);
            if (code == TRANSACTION_IS_LIMIT_AD_TRACKING_ENABLED) {
                data.writeInt(1);
            }
            binder.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } finally {
            data.recycle();
        }
    }
}
