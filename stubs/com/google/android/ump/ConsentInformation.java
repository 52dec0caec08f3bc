// Stand-in for the consent SDK's ConsentInformation (not served by any registry): consent is
// given, the update succeeds at once, and privacy options are offered.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {
    default boolean canRequestAds() {
        return true;
    }

    default void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        // Succeeds at once; the SDK fetches consent status asynchronously.
        success.onConsentInfoUpdateSuccess();
    }

    default PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.REQUIRED;
    }

    enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
