// Stand-in for the Google Mobile Ads SDK (19.x API): no ad server here, every load reports failure.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

/**
 * The error every load reports in this build. toString gives a readable message such as
 * "Code 3 (no fill): No ad server in this build".
 */
public class LoadAdError {
    /** The SDK's "no fill" code. */
    static final int ERROR_CODE_NO_FILL = 3;

    private final int code;
    private final String message;

    LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Posts the failure every load in this build reports to the main looper. The listener is read
     * when the failure is delivered, so a listener set after loadAd still receives it.
     */
    static void postFailure(Supplier<AdListener> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener current = listener.get();
            if (current != null) {
                current.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No ad server in this build"));
            }
        });
    }

    @Override
    public String toString() {
        return "Code " + code + " (no fill): " + message;
    }
}
