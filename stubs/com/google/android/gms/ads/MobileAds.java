// Stand-in for the Google Mobile Ads SDK, which no registry here serves: not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;

/** Entry point of the ads SDK: keeps the request configuration, contacts nothing. */
public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration(0);

    public static void initialize(Context context, String applicationId) {}

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
