package bible.commentary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;

/**
 * The start: passes a shortcut's or notification's command on to Home, stores the number of
 * books, and opens the intro on the first run or Home after it.
 */
public class SplashActivity extends BaseActivity {

    private final AppHelper appHelper = AppHelper.INSTANCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appHelper.saveExitState(this, false);
        SharedPreferences preferences = appHelper.getPreferences(this);
        String extraData = getIntent().getStringExtra("ExtraData");
        if (extraData != null) preferences.edit().putString("ExtraData", extraData).apply();

        BibleDatabase database = new BibleDatabase(this);
        database.open();
        try (Cursor books = database.getBooks(0, 100)) {
            preferences.edit().putInt("bookTotal", books.getCount()).apply();
        }
        database.close();

        if (preferences.getInt("numRun", 0) == 0) {
            startActivity(new Intent(this, IntroActivity.class));
        } else {
            startActivity(new Intent(this, HomeActivity.class).putExtra("Ref", "Splash"));
        }
        finish();
    }
}
