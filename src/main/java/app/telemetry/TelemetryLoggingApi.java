package app.telemetry;

/**
 * Holds the telemetry API's initialisation marker.
 */
public final class TelemetryLoggingApi {
    /**
     * Not final: starts at 0 and any class may set it.
     */
    public static int initMarker;
}
