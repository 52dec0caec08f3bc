/*
 * Wraps a remote binder and marshals one telemetry call into a Parcel, sent with transaction code
 * 1 without waiting for a reply.
 */
package app.telemetry;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

/**
 * Proxy for the client telemetry service: one one-way call that logs a TelemetryData.
 */
public class ITelemetryService implements IInterface {
    private final IBinder binder;

    public ITelemetryService(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    public void logTelemetryData(TelemetryData telemetryData) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.google.android.gms.common.internal.service.IClientTelemetryService");
            // A leading 0 or 1 tells the receiver whether a TelemetryData follows, so null can be
            // sent.
            if (telemetryData == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                telemetryData.writeToParcel(data, 0);
            }
            // FLAG_ONEWAY returns at once, so no reply parcel is passed and a remote failure is
            // not reported here.
            binder.transact(1, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            // The request parcel goes back to the pool even when transact throws.
            data.recycle();
        }
    }
}
