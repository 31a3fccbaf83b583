// Stand-in for the Google Mobile Ads SDK (19.x API): no ad server here, every load reports failure.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A banner view that stays empty. loadAd posts a failure to the main looper; the listener is read
 * when the failure is delivered, so a listener set after loadAd still receives it.
 */
public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Needs no ad size or unit ID here; the SDK throws without them.
     */
    public void loadAd(AdRequest request) {
        LoadAdError.postFailure(() -> adListener);
    }

    public void pause() {
    }

    public void resume() {
    }

    /** Drops the listener, so a failure still pending after destroy reaches no one. */
    public void destroy() {
        adListener = null;
    }
}
