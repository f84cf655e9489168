// Stands in for the Consent SDK's ConsentInformation: keeps nothing and sends nothing.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private static final ConsentInformation INSTANCE = new ConsentInformation();

    public static ConsentInformation getInstance(Context context) {
        return INSTANCE;
    }

    public void setConsentStatus(ConsentStatus status) {
    }
}
