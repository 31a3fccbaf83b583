// Stand-in for the Facebook Audience Network SDK: no ad server here, every load reports failure.
package com.facebook.ads;

/** Any Audience Network ad. */
public interface Ad {

    void destroy();
}
