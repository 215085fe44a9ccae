// Stand-in for the Google consent library's ConsentInformation (the library cannot run here): the status lives in
// SharedPreferences ("consent", key "status"); no server is asked, so the device counts as in the EEA or unknown.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.WeakHashMap;

public class ConsentInformation {
    private static final String PREFS = "consent";
    private static final String KEY_STATUS = "status";
    private static final Map<Context, ConsentInformation> INSTANCES = new WeakHashMap<>();

    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ConsentInformation info = INSTANCES.get(app);
        if (info == null) {
            info = new ConsentInformation(app);
            INSTANCES.put(app, info);
        }
        return info;
    }

    /**
     * publisherIds are ignored and onFailedToUpdateConsentInfo is never called; the library
     * reports network or ID errors through it.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(getConsentStatus()));
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs().getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs().edit().putString(KEY_STATUS, status.name()).commit();
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
