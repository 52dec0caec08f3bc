/*
 * Binds to the client telemetry service through the GMS client base class and supplies what that
 * class needs to connect: the service descriptor, the start action, a minimum service version, the
 * API features and request extras built from the logging options. Once connected,
 * createServiceInterface turns the returned binder into the ITelemetryService that
 * TelemetryCallback calls.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import features.ApiFeatures;

public final class TelemetryClient extends GmsClient {

    private final TelemetryLoggingOptions options;

    public TelemetryClient(Context context, Looper looper, ClientSettings clientSettings, TelemetryLoggingOptions clientTelemetryConfiguration, ConnectionCallbacks listener, OnConnectionFailedListener onConnectionFailedListener) {
        super(
            context,
            looper,
            270,
            clientSettings,
            listener,
            onConnectionFailedListener
        );
        // Kept for getGetServiceRequestExtraArgs, which returns the bundle built from these options.
        this.options = clientTelemetryConfiguration;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        IInterface iInterface;
        if (iBinder == null) {
            // A null binder gives no interface.
            return null;
        }
        // This is the same descriptor string that getServiceDescriptor returns. A binder from the same process yields
        // its local ITelemetryService. Otherwise a new ITelemetryService wraps the binder.
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (localInterface instanceof ITelemetryService) {
            iInterface = localInterface;
        }
        else {
            iInterface = new ITelemetryService(iBinder);
        }
        return iInterface;
    }
    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        // The extras are built by the options' own method from the options given to the
        // constructor.
        return this.options.zaa();
    }

    @Override
    public final int getMinApkVersion() {
        // The base class compares the installed service version against this value.
        return 203400000;
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final Feature[] getApiFeatures() {
        return ApiFeatures.clientTelemetry;
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }
}
