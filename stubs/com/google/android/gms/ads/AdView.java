// Stand-in for the Mobile Ads SDK's AdView (the SDK cannot run here): keeps the loaded request and paused state;
// draws nothing but a light grey background so its place shows.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdRequest loadedRequest;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Only keeps the request; the SDK fetches and shows an ad.
     */
    public void loadAd(AdRequest request) {
        loadedRequest = request;
    }

    // No ad refreshes here, so pausing and resuming change nothing.
    public void pause() {
    }

    public void resume() {
    }

    // For tests.
    public AdRequest getLoadedRequest() {
        return loadedRequest;
    }
}
