// Stand-in for the Google consent library's ConsentForm (the library cannot run here): shows a plain AlertDialog
// listing the options that were asked for and reports the choice to the listener.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {
    private static final int PERSONALIZED = 0;
    private static final int NON_PERSONALIZED = 1;
    private static final int AD_FREE = 2;

    private final Context context;
    private final ConsentFormListener listener;
    private final List<Integer> options;
    private boolean reported;

    private ConsentForm(Builder b) {
        context = b.context;
        listener = b.listener;
        options = new ArrayList<>();
        if (b.personalized) {
            options.add(PERSONALIZED);
        }
        if (b.nonPersonalized) {
            options.add(NON_PERSONALIZED);
        }
        if (b.adFree) {
            options.add(AD_FREE);
        }
    }

    /**
     * Fetches nothing: it only posts onConsentFormLoaded to the main looper, whereas the library
     * downloads the consent form first.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(listener::onConsentFormLoaded);
    }

    /**
     * Works without load() and never calls onConsentFormError; the library reports an error there
     * when the form has not loaded.
     */
    public void show() {
        reported = false;
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) {
            int option = options.get(i);
            labels[i] = option == PERSONALIZED ? "Personalised ads"
                    : option == NON_PERSONALIZED ? "Non-personalised ads" : "Ad-free version";
        }
        new AlertDialog.Builder(context)
                .setTitle("Consent")
                .setItems(labels, (dialog, which) -> choose(options.get(which)))
                .setOnCancelListener(dialog -> report(ConsentStatus.UNKNOWN, false))
                .show();
        listener.onConsentFormOpened();
    }

    private void choose(int option) {
        ConsentInformation info = ConsentInformation.getInstance(context);
        if (option == AD_FREE) {
            report(info.getConsentStatus(), true);
            return;
        }
        ConsentStatus status = option == PERSONALIZED ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED;
        if (!reported) {
            info.setConsentStatus(status);
        }
        report(status, false);
    }

    private void report(ConsentStatus status, boolean adFree) {
        if (reported) {
            return;
        }
        reported = true;
        listener.onConsentFormClosed(status, adFree);
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private boolean personalized;
        private boolean nonPersonalized;
        private boolean adFree;

        /**
         * privacyUrl is ignored here; the library's form links to that privacy policy.
         */
        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
