/*
 * Checks the two launch paths. On a first run the splash screen sends the user through the
 * four-page intro to Home. On a later run it opens Home directly, and Home counts the run. Started
 * intents are read with next, which takes them one at a time from the application's queue.
 */
package bible.commentary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Relies on Robolectric giving each test fresh preferences: the first test sets no numRun and gets
 * the intro, while the second sets 4 and skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstRunGoesThroughTheIntroToTheBooks() {
        // Only coarse location is granted, so the intro receives Perm_Location true and Perm_State
        // false.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent intro = next();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals(true, intro.getBooleanExtra("Perm_Location", false));
        assertEquals(false, intro.getBooleanExtra("Perm_State", true));

        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        ViewPager pager = introActivity.findViewById(R.id.pagerIntroSlider);
        Button button = introActivity.findViewById(R.id.button);
        int pages = pager.getAdapter().getCount();
        assertEquals(4, pages);
        // Starting on page 0, three clicks reach the last of the four pages, where the button
        // reads finish; one more click leaves the intro.
        for (int i = 1; i < pages; i++) button.performClick();
        assertEquals(pages - 1, pager.getCurrentItem());
        assertEquals(introActivity.getString(R.string.finish), button.getText().toString());
        button.performClick();

        Intent home = next();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("IntroActivity", home.getStringExtra("Ref"));
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // The 66 books are counted after posted work has run.
        shadowOf(Looper.getMainLooper()).idle();
        GridView books = homeActivity.findViewById(R.id.librosList);
        assertEquals(66, books.getAdapter().getCount());
    }

    @Test
    public void laterRunOpensHomeDirectlyAndCountsTheRun() {
        // numRun 4 skips the intro, and creating Home raises it to 5.
        AppHelper.INSTANCE.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("numRun", 4).apply();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent home = next();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Splash", home.getStringExtra("Ref"));
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        assertEquals(5, AppHelper.INSTANCE.getPreferences(RuntimeEnvironment.getApplication()).getInt("numRun", 0));
    }
}
