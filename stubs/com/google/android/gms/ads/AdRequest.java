// Stand-in for the Google Mobile Ads SDK (19.x API): no ad server here, every load reports failure.
package com.google.android.gms.ads;

import android.location.Location;

/**
 * An ad request. No request is ever sent in this build, so the location is accepted and not
 * used.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder setLocation(Location location) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
