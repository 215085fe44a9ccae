/*
 * Runs the ad consent flow, then loads a banner into the given AdView. The constructor initializes
 * Mobile Ads and asks the consent SDK for the user's status. It acts only when the request
 * location is in the EEA or unknown: it loads personalised or non-personalised ads, or shows the
 * consent form if the status is unknown. When the form closes, the code either sends the user to
 * the ad-free app's store page, loads ads for the chosen status, or shows a dialog that finishes
 * the activity. The context must be an Activity, because several paths cast it to finish it.
 */
package com.obrerio.cellmap;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.net.MalformedURLException;
import java.net.URL;

class ConsentAds {

    private final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
    private final Context context;
    private final AdView adView;
    /**
     * The form is held in a field so the load callback can show it; build() assigns it before
     * load() is called.
     */
    private ConsentForm consentForm;

    ConsentAds(final Context context, AdView adView) {
        this.context = context;
        this.adView = adView;

        // The Mobile Ads SDK is initialized with the app id before any ad request is made.
        MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
        String[] publisherIds = {"pub-0000000000000000"};

        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // When the location is known to be outside the EEA, no branch runs and no ad is
                // requested here.
                if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                    switch (consentStatus) {
                        case PERSONALIZED:
                            loadAds(true);
                            break;
                        case NON_PERSONALIZED:
                            loadAds(false);
                            break;
                        case UNKNOWN:
                            showConsentForm();
                            break;
                    }
                }
            }

            // A failed update is ignored, so no ads load and no form appears.
            @Override
            public void onFailedToUpdateConsentInfo(String s) {
            }
        });
    }

    private void showConsentForm() {
        // If the URL does not parse, null is passed on to the builder.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://developer.example/privacy");
        } catch (MalformedURLException ignored) {
        }

        consentForm = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // The form can only be shown after it has loaded, so show() waits for this
                        // callback.
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Choosing the ad-free option opens the store listing and finishes the
                        // activity instead of loading ads.
                        if (userPrefersAdFree) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.obrerio.cellmap.adfree"));
                            context.startActivity(intent);
                            ((Activity) context).finish();
                        } else {
                            switch (consentStatus) {
                                case PERSONALIZED:
                                    loadAds(true);
                                    break;
                                case NON_PERSONALIZED:
                                    loadAds(false);
                                    break;
                                case UNKNOWN:
                                    // If the status is still unknown after the form closes, the
                                    // dialog ends the activity whether the user taps OK or
                                    // dismisses it.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage("Without consent this app will not run")
                                            .setTitle("Consent")
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface di, int i) {
                                                    ((Activity) context).finish();
                                                }
                                            })
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface di) {
                                                    ((Activity) context).finish();
                                                }
                                            });
                                    builder.create().show();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onConsentFormError(String s) {
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        consentForm.load();
    }

    /**
     * A consent value of true requests personalised ads; false adds the non-personalised flag
     * first.
     */
    private void loadAds(boolean consent) {
        if (!consent) {
            // Request non-personalised ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            // The extras are added to the shared builder field, so they stay on every request
            // built from it afterwards.
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        AdRequest adRequest = adRequestBuilder.build();
        adView.loadAd(adRequest);
    }
}
