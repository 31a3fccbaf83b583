package bible.commentary;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import pub.devrel.easypermissions.EasyPermissions;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The start: passes a shortcut's or notification's command on to Home, stores the number of
 * books, and opens the intro on the first run or Home after it.
 */
public class SplashActivity extends BaseActivity {

    /** Makers whose phones stop apps from starting on their own until the user allows it. */
    private static final List<String> AUTO_START_MAKERS = Arrays.asList("xiaomi", "huawei", "honor", "oppo", "vivo", "letv", "meizu");
    private final AppHelper appHelper = AppHelper.INSTANCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appHelper.saveExitState(this, false);
        SharedPreferences preferences = appHelper.getPreferences(this);
        String extraData = getIntent().getStringExtra("ExtraData");
        // Stored only when present, so an earlier command stays until something replaces it.
        if (extraData != null) preferences.edit().putString("ExtraData", extraData).apply();

        BibleDatabase database = new BibleDatabase(this);
        database.open();
        // A limit of 100 is above the 66 books, so the count covers them all. The try closes the
        // cursor before the database is closed.
        try (Cursor books = database.getBooks(0, 100)) {
            preferences.edit().putInt("bookTotal", books.getCount()).apply();
        }
        database.close();

        // Nothing here raises "numRun", so this branch repeats until it is changed elsewhere.
        if (preferences.getInt("numRun", 0) == 0) {
            // The intro shows a permission page only while that permission is missing.
            startActivity(new Intent(this, IntroActivity.class)
                    .putExtra("Perm_Location", EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    .putExtra("Perm_State", EasyPermissions.hasPermissions(this, Manifest.permission.READ_PHONE_STATE))
                    .putExtra("Perm_Overlay", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this))
                    .putExtra("Is_Chinese", AUTO_START_MAKERS.contains(Build.MANUFACTURER.toLowerCase(Locale.ROOT))));
        } else {
            startActivity(new Intent(this, HomeActivity.class).putExtra("Ref", "Splash"));
        }
        // Finished so Back does not return to this screen.
        finish();
    }
}
