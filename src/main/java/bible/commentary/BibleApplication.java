package bible.commentary;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has no context of its own, such as BibleProvider.
 */
public class BibleApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set when the application starts; code run before that sees null.
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The number of sessions ended so far, counted by AppHelper.updateSession.
     */
    public int getSessionCount() {
        // Must use the same file name as AppHelper.getPreferences.
        return getSharedPreferences("BiblePreferences", MODE_PRIVATE).getInt("sessions", 0);
    }
}
