// Stand-in for the Google Mobile Ads SDK (19.x API): no ad server here, every load reports failure.
package com.google.android.gms.ads.formats;

/** Options for a native ad request. No request is sent, so they are accepted and not used. */
public class NativeAdOptions {
    public static final int ORIENTATION_PORTRAIT = 1;

    private NativeAdOptions() {
    }

    public static class Builder {

        public Builder setImageOrientation(int orientation) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
