// Stand-in for the Google Mobile Ads SDK (19.x API): no ad server here, every load reports failure.
package com.google.android.gms.ads;

/** The media of a native ad. No native ad ever loads, so nothing implements this here. */
public interface MediaContent {
}
