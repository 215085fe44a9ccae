// Stand-in for the Mobile Ads SDK's AdMobAdapter (the SDK cannot run here): its Class object keys the network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
