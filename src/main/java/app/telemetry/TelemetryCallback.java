/*
 * Performs one telemetry upload as a remote call. Given a connected TelemetryClient and a task
 * completion source, it sends the held TelemetryData through the client's ITelemetryService and
 * then completes the task with a null result. A RemoteException from the send propagates before
 * the task is completed.
 */
package app.telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetryCallback implements RemoteCall {

    public final TelemetryData telemetryData;

    public TelemetryCallback(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

    @Override
    public final void accept(Object gmsClient, Object completionSource) throws RemoteException {
        BaseGmsClient client = (TelemetryClient) gmsClient;
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) completionSource;
        ((ITelemetryService) client.getService()).logTelemetryData(telemetryData);
        taskCompletionSource.setResult(null);
    }
}
