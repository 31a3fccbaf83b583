// Stand-in for the Google Mobile Ads SDK (19.x API): no ad server here, every load reports failure.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A banner size in dp. Nothing is ever shown, so the adaptive size is simply the given width by
 * the standard 50 dp banner height.
 */
public class AdSize {
    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Fixed 50 here; the SDK sizes the height per device.
        return new AdSize(width, 50);
    }
}
