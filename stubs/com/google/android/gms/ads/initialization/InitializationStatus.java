// Stand-in for the ads SDK's initialisation status (not served by any registry).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
