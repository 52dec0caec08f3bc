package features;

import com.google.android.gms.common.Feature;

/**
 * The API features that the telemetry client declares.
 */
public final class ApiFeatures {
    /**
     * Declares the CLIENT_TELEMETRY feature at version 1.
     */
    public static final Feature[] clientTelemetry = { new Feature("CLIENT_TELEMETRY", 1L) };
}
