// Stand-in for the ads SDK's RequestConfiguration (not served by any registry).
package com.google.android.gms.ads;

public final class RequestConfiguration {
    private RequestConfiguration() {
    }

    public static final class Builder {
        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
