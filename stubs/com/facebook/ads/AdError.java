// Stand-in for the Facebook Audience Network SDK: no ad server here, every load reports failure.
package com.facebook.ads;

/** The error an ad load reports. */
public class AdError {
    /** The SDK's "no fill" code. */
    static final int NO_FILL_ERROR_CODE = 1001;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
