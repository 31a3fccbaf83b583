package bible.commentary;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Records screens and events in the log. No analytics server is called.
 */
public enum AnalyticsTracker {
    /**
     * The single instance. As an enum, it gives one tracker per process without any locking.
     */
    INSTANCE;

    private static final String TAG = "Analytics";

    public void logScreenView(Activity activity, String screen) {
        // The activity only supplies its class name to the log line.
        Log.i(TAG, "Screen: " + screen + " (" + activity.getClass().getSimpleName() + ")");
    }

    public void logEvent(Context context, String category, String action, String label) {
        Log.i(TAG, "Event: " + category + " / " + action + " / " + label);
    }
}
