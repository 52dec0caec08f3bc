package app.telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Remote call that sends one TelemetryData through the telemetry service.
 */
public final class TelemetryCallback implements RemoteCall {

    public final TelemetryData client;

    public TelemetryCallback(TelemetryData client) {
        this.client = client;
    }

    @Override
    public final void accept(Object gmsClient, Object completionSource) throws RemoteException {
        TelemetryData telemetryData = this.client;
        // The GMS client passed in must be a TelemetryClient; any other type fails this cast.
        BaseGmsClient binder = (TelemetryClient) gmsClient;
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) completionSource;
        // reads a static field of the API class; the value itself is unused
        int initMarker = TelemetryLoggingApi.initMarker;
        ((ITelemetryService) binder.getService()).logTelemetryData(telemetryData);
        // The task completes only after the log call returns. A RemoteException skips this line
        // and propagates.
        taskCompletionSource.setResult(null);
    }
}
