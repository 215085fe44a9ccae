// Stand-in for the Mobile Ads SDK's MobileAds (the SDK cannot run here): only remembers that it was initialised.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static boolean initialized;

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        initialized = true;
    }
}
