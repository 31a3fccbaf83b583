package bible.commentary;

import android.location.Location;

/**
 * Process-wide state shared by the screens. No ad network is set up in this build, so both ad
 * flags stay false and the screens fall back to the web banner.
 */
public class AppState {

    public static boolean admobEnabled = false;
    public static boolean facebookEnabled = false;
    public static Location lastLocation = null;
    /**
     * Never assigned here, so it starts at 0 in each process.
     */
    public static int launchCount;
}
