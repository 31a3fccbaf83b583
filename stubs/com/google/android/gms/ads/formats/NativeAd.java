// Stand-in for the Google Mobile Ads SDK (19.x API): no ad server here, every load reports failure.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

/** Holds the Image type of native ad assets; no native ad ever loads in this build. */
public abstract class NativeAd {

    public abstract static class Image {

        public abstract Drawable getDrawable();
    }
}
