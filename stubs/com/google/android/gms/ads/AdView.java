package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad SDK's banner view: no ad service is rebuilt here. It shows an empty banner
 * and only keeps the last call it was given, so a screen's ad lifecycle can be seen.
 */
public class AdView extends View {
    public String state = "new";

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fetches no ad, unlike the SDK's banner; it only records the call.
     */
    public void loadAd(AdRequest adRequest) {
        state = "loaded";
    }

    public void pause() {
        state = "paused";
    }

    public void resume() {
        state = "resumed";
    }

    public void destroy() {
        state = "destroyed";
    }
}
