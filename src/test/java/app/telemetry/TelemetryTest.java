/*
 * Checks that the proxy TelemetryClient builds around a binder sends logTelemetryData as a one-way
 * transaction with code 1. The client gets default settings, empty connection callbacks and a
 * no-op failure listener, since it is never connected. A fake Binder records what the proxy sends.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    @Test
    public void theClientLogsThroughTheTelemetryService() throws Exception {
        TelemetryClient client = new TelemetryClient(RuntimeEnvironment.getApplication(), Looper.getMainLooper(),
                ClientSettings.createDefault(RuntimeEnvironment.getApplication()), TelemetryLoggingOptions.zaa, new ConnectionCallbacks() {
                    @Override
                    public void onConnected(android.os.Bundle bundle) {
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                }, result -> { });
        // Slot 0 receives the transaction code and slot 1 the flags. An array lets the anonymous
        // Binder write values that the test reads afterward.
        int[] call = new int[2];
        IBinder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                call[0] = code;
                call[1] = flags;
                // Returning true reports the transaction as handled.
                return true;
            }
        };
        ITelemetryService proxy = (ITelemetryService) client.createServiceInterface(service);
        proxy.logTelemetryData(new TelemetryData(1, new ArrayList<>()));
        assertEquals(1, call[0]);
        // FLAG_ONEWAY means the caller does not wait for the service to reply.
        assertTrue((call[1] & IBinder.FLAG_ONEWAY) != 0);
    }
}
