// Stands in for the Consent SDK's ConsentStatus.
package com.google.ads.consent;

public enum ConsentStatus {
    /**
     * There is no UNKNOWN here, unlike the SDK.
     */
    NON_PERSONALIZED, PERSONALIZED
}
