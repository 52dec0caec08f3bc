// Stand-in for the consent SDK's ConsentDebugSettings (not served by any registry).
package com.google.android.ump;

import android.content.Context;

public final class ConsentDebugSettings {
    private ConsentDebugSettings() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        /**
         * Ignored here; the SDK stores it.
         */
        public Builder addTestDeviceHashedId(String hashedId) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}
