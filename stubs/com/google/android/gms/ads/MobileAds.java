// Stand-in for the Mobile Ads SDK's MobileAds (the SDK cannot run here): initialising does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
    }
}
