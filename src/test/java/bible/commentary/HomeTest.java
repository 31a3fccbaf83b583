/*
 * Robolectric tests that drive the app's screens as a user would: the intro pager, the Home book
 * grid and its tabs, the book and chapter lists, the exit dialog, the options menu, night mode,
 * reader shortcuts, the daily verse alarm and notification, and the settings. Most tests start
 * Home through launch(), which runs SplashActivity and then opens the intent it started. next()
 * consumes the shadow application's queue of started intents, and assertions read that queue
 * together with the app preferences from AppHelper. Each activity built through setup() is
 * recorded in open, so closeScreens destroys it and resets the process-wide night mode before the
 * next test.
 */
package bible.commentary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** Screens are closed after each test, so a later night-mode change recreates none of them. */
    private final List<ActivityController<?>> open = new ArrayList<>();
    /**
     * A reader intent for John 3, reused to open ChapterActivity in the shortcut, night-mode and
     * speech tests.
     */
    private final Intent john3 = new Intent().putExtra("Book", 43).putExtra("Chap", 3).putExtra("BookName", "John");

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : open) controller.destroy();
        // The default night mode is static for the whole process, so a mode set by one test would
        // otherwise carry into the next one.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return AppHelper.INSTANCE.getPreferences(app());
    }

    /**
     * Removes and returns the oldest intent started since the last call, or null if none was
     * started, so an assertNull here proves that nothing else was opened.
     */
    private static Intent next() {
        return shadowOf(app()).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> type, Intent intent) {
        // The intent must be explicit, because an implicit intent has no component and the call
        // fails before comparing.
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    /** Lets loaders finish their background query, then runs the work posted in the next 0.5 s. */
    private static void idle() {
        // Each round parks the real test thread for 10 ms so that background loader threads can
        // deliver their results, then advances the main looper by 50 ms. Ten rounds give 500 ms of
        // looper time for about 100 ms of wall time.
        for (int i = 0; i < 10; i++) {
            LockSupport.parkNanos(10_000_000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static String extras(Intent intent, String... keys) {
        List<String> values = new ArrayList<>();
        // String.valueOf turns a missing key into the text "null" instead of throwing, but the
        // intent itself must carry extras.
        for (String key : keys) values.add(String.valueOf(intent.getExtras().get(key)));
        return String.join(" ", values);
    }

    private static int minuteOfDay(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // Reads the trigger time in the default time zone, so an alarm at 21:05 gives 21 * 60 + 5
        // = 1265.
        return at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private <T extends Activity> ActivityController<T> setup(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible.
        // Registering the controller in open lets closeScreens destroy it, and idle lets its
        // loaders fill its lists before the test looks at them.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        open.add(controller);
        idle();
        return controller;
    }

    /** Starts the app from its launcher (the intro already done) and opens the Home it leads to. */
    private HomeActivity launch(Intent splash) {
        // Math.max keeps any higher run count already stored: 0 becomes 1, while 3 stays 3.
        prefs().edit().putInt("numRun", Math.max(1, prefs().getInt("numRun", 0))).apply();
        // The splash is destroyed at once and is not added to open. Only the intent it started is
        // used.
        Robolectric.buildActivity(SplashActivity.class, splash).setup().destroy();
        // This takes the intent the splash started and expects it to be a HomeActivity intent,
        // because the cast in get() needs one.
        return setup(HomeActivity.class, next()).get();
    }

    private HomeActivity launch() {
        return launch(null);
    }

    private static GridView grid(HomeActivity home) {
        return home.findViewById(R.id.librosList);
    }

    /** Down, move and up along x within 20 ms. */
    private static void fling(View view, float dx) {
        touch(view, 200, 100, dx);
    }

    /** A finger put down at x, y of the view and lifted dx further along x; dx 0 is a tap. */
    private static void touch(View view, float x, float y, float dx) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The x positions are x, x + dx/2 and x + dx at times t, t + 10 and t + 20. For fling with
        // dx -200 this gives 200, 100 and 0.
        for (int i = 0; i < 3; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], x + dx * i / 2, y, 0));
        idle();
    }

    private static void tapItem(GridView grid, int position) {
        // GridView numbers its children from the first visible row, so the position is shifted by
        // getFirstVisiblePosition. An item that is off screen gives a null child view.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, grid.getItemIdAtPosition(position));
    }

    private IntroActivity intro(String... grantedFlags) {
        Bundle extras = new Bundle();
        // Each name passed in becomes a true boolean extra, and names left out are simply absent.
        for (String flag : grantedFlags) extras.putBoolean(flag, true);
        return setup(IntroActivity.class, new Intent().putExtras(extras)).get();
    }

    private static Fragment page(IntroActivity intro, int position) {
        ((ViewPager) intro.findViewById(R.id.pagerIntroSlider)).setCurrentItem(position, false);
        idle();
        // Pages are found by the "android:switcher:<pager id>:<position>" tag that
        // FragmentPagerAdapter gives to the fragments it adds.
        return intro.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerIntroSlider + ":" + position);
    }

    private static List<Integer> pages(IntroActivity intro) {
        List<Integer> ids = new ArrayList<>();
        int count = ((ViewPager) intro.findViewById(R.id.pagerIntroSlider)).getAdapter().getCount();
        // Each page's "page" argument gives its id, so hidden pages leave gaps in the list, as in
        // [0, 5].
        for (int i = 0; i < count; i++) ids.add(page(intro, i).requireArguments().getInt("page"));
        return ids;
    }

    @Test
    public void introShowsTheMissingPermissionPagesAndFinishOpensHome() {
        IntroActivity intro = intro("Perm_Location", "Is_Chinese");
        ViewPager pager = intro.findViewById(R.id.pagerIntroSlider);
        Button button = intro.findViewById(R.id.button);
        List<String> titles = new ArrayList<>();
        // The button reads "next" on the first four pages and "finish" on the fifth. Only four
        // clicks happen in the loop, so the click after the loop is the one that finishes.
        for (int i = 0; i < 5; i++) {
            assertEquals(intro.getString(i < 4 ? R.string.next : R.string.finish), button.getText().toString());
            titles.add(((TextView) page(intro, pager.getCurrentItem()).requireView().findViewById(R.id.intro_title)).getText().toString());
            if (i < 4) button.performClick();
        }
        assertEquals(List.of("Welcome", "Phone state", "Display over other apps", "Auto-start", "Ready"), titles);
        // Nothing may start before "finish", so the Next clicks only turn pages.
        assertNull(next());
        button.performClick();
        Intent home = next();
        assertOpens(HomeActivity.class, home);
        assertEquals("IntroActivity", home.getStringExtra("Ref"));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void introPagesFollowPermissionsAndSettingsAndEachPageAsksForItsPermission() {
        IntroActivity intro = intro("Is_Chinese");
        // With no permission flags, all six pages are shown.
        assertEquals(List.of(0, 1, 2, 3, 4, 5), pages(intro));
        String[] asks = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " package:bible.commentary",
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:bible.commentary"};
        // Pages 1 and 2 ask for runtime permissions, which are read from the shadow activity.
        // Pages 3 and 4 start settings screens for this package, which are read from the started
        // intent. asks[i - 1] lists them in page order.
        for (int i = 1; i <= 4; i++) {
            View button = page(intro, i).requireView().findViewById(R.id.intro_button);
            assertEquals(View.VISIBLE, button.getVisibility());
            button.performClick();
            idle();
            // This is called on every page to drain the queue, even on pages that only request a
            // permission.
            Intent started = next();
            assertEquals(asks[i - 1], i < 3 ? shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]
                    : started.getAction() + " " + started.getDataString());
        }
        // With every flag granted, only the welcome page and the closing page remain.
        assertEquals(List.of(0, 5), pages(intro("Perm_Location", "Perm_State", "Perm_Overlay", "Perm_Chinese", "Is_Chinese")));
        // The test expects the stored "find" and "state" preferences, both set to 0, to hide the
        // same pages even without any flags.
        prefs().edit().putInt("find", 0).putInt("state", 0).apply();
        assertEquals(List.of(0, 5), pages(intro()));
    }

    @Test
    public void introPagerMovesUnderAFingerAndATapOnAllowAsksForThePermission() {
        IntroActivity intro = intro();
        ViewPager pager = intro.findViewById(R.id.pagerIntroSlider);
        // A 200-pixel swipe to the left turns to the next page.
        fling(pager, -200);
        assertEquals(1, pager.getCurrentItem());
        View allow = page(intro, 1).requireView().findViewById(R.id.intro_button);
        int[] button = new int[2], origin = new int[2];
        allow.getLocationInWindow(button);
        pager.getLocationInWindow(origin);
        // Converts the centre of the button from window coordinates to coordinates in the pager,
        // then taps there with dx 0. This way the touch travels through the pager to the button.
        touch(pager, button[0] - origin[0] + allow.getWidth() / 2f, button[1] - origin[1] + allow.getHeight() / 2f, 0);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void booksTabsFollowTapsAndSwipesAndAreRestoredWithTheLastBook() {
        HomeActivity home = launch();
        GridView grid = grid(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.topMenu).getVisibility());
        // The "all" tab holds 66 books and the "old" tab holds 39, which leaves 27 for the "new"
        // tab.
        assertEquals(66, grid.getAdapter().getCount());
        home.findViewById(R.id.oldBooks).performClick();
        idle();
        assertEquals(39, grid.getAdapter().getCount());
        // A swipe left moves old -> new -> all -> old, a swipe right the other way round.
        int[] counts = {27, 66, 39, 66, 27, 39};
        for (int i = 0; i < counts.length; i++) {
            fling(grid, i < 3 ? -200 : 200);
            assertEquals(counts[i], grid.getAdapter().getCount());
        }
        home.findViewById(R.id.newBooks).performClick();
        idle();
        // In the new tab, position 3 holds book 39 + 3 + 1 = 43, which is John.
        tapItem(grid, 3);
        Intent book = next();
        assertOpens(BookActivity.class, book);
        assertEquals("43 John", extras(book, "Book", "BookName"));

        // A fresh launch is expected to reopen the new tab with the last book, at position 3,
        // still checked.
        grid = grid(launch());
        assertEquals(27, grid.getAdapter().getCount());
        assertEquals(3, grid.getCheckedItemPosition());
    }

    @Test
    public void theLastBookIsCheckedOnlyInATabThatHoldsIt() {
        // Book numbers start at 1 and the new books start at 40. The checked position is therefore
        // book - 1 in the old and all tabs and book - 40 in the new tab, and a book outside the
        // tab checks nothing: 45 in old, 39 in new.
        String[] tabs = {"oldBooks", "allBooks", "oldBooks", "newBooks", "newBooks"};
        int[] books = {39, 45, 45, 39, 40};
        int[] checked = {38, 44, GridView.INVALID_POSITION, GridView.INVALID_POSITION, 0};
        for (int i = 0; i < tabs.length; i++) {
            prefs().edit().putString("lastTab", tabs[i]).putInt("lastBook", books[i]).apply();
            // The tab name serves as the assertion message, so a failure shows which case broke.
            assertEquals(tabs[i], checked[i], grid(launch()).getCheckedItemPosition());
        }
    }

    @Test
    public void aBookOpensItsChaptersWithTheLastReadCheckedAndAChapterOpensTheReader() {
        // Stored chapter "3" is expected to be checked at position 2, because positions start at
        // 0.
        prefs().edit().putString("lastGenesis", "3").apply();
        tapItem(grid(launch()), 0);
        BookActivity book = setup(BookActivity.class, next()).get();
        // The chapter grid is taken as the first child of the content view.
        GridView chapters = (GridView) ((ViewGroup) book.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(50, chapters.getAdapter().getCount());
        assertEquals(2, chapters.getCheckedItemPosition());
        tapItem(chapters, 1);
        Intent chapter = next();
        assertOpens(ChapterActivity.class, chapter);
        // A tap at position 1 opens chapter 2 of book 1, which has 50 chapters, with Ver 0 and
        // Daily 0.
        assertEquals("Genesis 2 1 0 50 0", extras(chapter, "BookName", "Chap", "Book", "Ver", "ChapQuant", "Daily"));
        // Opening a chapter stores it as the last one read for that book.
        assertEquals("2", prefs().getString("lastGenesis", ""));
    }

    private static Dialog back(HomeActivity home) {
        // getLatestDialog returns the most recently shown dialog, which is the exit prompt this
        // back press opens.
        home.onBackPressed();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void backAsksBeforeLeavingAndMoreOpensTheExitPage() {
        HomeActivity home = launch();
        Dialog dialog = back(home);
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());
        back(home).findViewById(R.id.yes).performClick();
        assertTrue(home.isFinishing());

        home = launch();
        // The third button opens exit_url in a browser and also closes Home.
        back(home).findViewById(R.id.more).performClick();
        Intent page = next();
        assertEquals(Intent.ACTION_VIEW + " " + home.getString(R.string.exit_url), page.getAction() + " " + page.getDataString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void yesSpendsAnExitAdOnlyWhenAllowedAndStillClosesWithoutOne() {
        // With sessions at 2 and no stored exits, the test expects "exits" to read 2 after "yes"
        // and the app not to be blocked.
        prefs().edit().putInt("sessions", 2).apply();
        HomeActivity home = launch();
        back(home).findViewById(R.id.yes).performClick();
        assertTrue(home.isFinishing());
        assertEquals(2, prefs().getInt("exits", 0));
        assertFalse(AppHelper.INSTANCE.isAppBlocked(home));

        // No exits left, a first session, a purchase: each closes at once and spends nothing.
        int[][] cases = {{0, 2, 0}, {2, 1, 0}, {2, 2, 1}};
        for (int[] c : cases) {
            prefs().edit().putInt("exits", c[0]).putInt("sessions", c[1]).putBoolean("isPurchased", c[2] == 1).apply();
            home = launch();
            back(home).findViewById(R.id.yes).performClick();
            assertTrue(home.isFinishing());
            // A default of -1 makes the assertion fail if the key had been removed instead of
            // kept.
            assertEquals(c[0], prefs().getInt("exits", -1));
        }
    }

    private static RoboMenu menu(HomeActivity home) {
        RoboMenu menu = new RoboMenu(home);
        // Filling a RoboMenu directly shows the visibility the activity gives each item, without
        // an action bar.
        home.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void menuItemsOpenTheirScreensAndNightModeIsKept() {
        HomeActivity home = launch();
        RoboMenu menu = menu(home);
        assertFalse(menu.findItem(R.id.menu_store).isVisible());
        assertFalse(menu.findItem(R.id.menu_video).isVisible());
        assertTrue(menu.findItem(R.id.menu_ads).isVisible());
        // Items are clicked in this order, and each click is expected to start exactly one intent.
        int[] items = {R.id.menu_fav, R.id.menu_high, R.id.menu_notes, R.id.menu_settings, R.id.menu_ads,
                R.id.menu_rateus, R.id.menu_more, R.id.menu_share, R.id.menu_feedback};
        List<String> opened = new ArrayList<>();
        for (int item : items) {
            shadowOf(home).clickMenuItem(item);
            Intent started = next();
            Intent chosen = started.getParcelableExtra(Intent.EXTRA_INTENT);
            // Screens are named by their component. Share and feedback go through a chooser, so
            // they are named by the wrapped intent's type and action. Links have neither of these
            // and are named by their data.
            opened.add(started.getComponent() != null ? started.getComponent().getShortClassName()
                    : chosen != null ? chosen.getType() + " " + chosen.getAction() : started.getDataString());
        }
        assertEquals(List.of(".GatheredSamaria", ".HighlightedActivity", ".NotesActivity", ".SettingsActivity", ".RemoveAdsActivity",
                "https://play.google.com/store/apps/details?id=bible.commentary", home.getString(R.string.exit_url),
                "text/plain " + Intent.ACTION_SEND, "message/rfc822 " + Intent.ACTION_SEND), opened);

        shadowOf(home).clickMenuItem(R.id.menu_night);
        idle();
        // Night mode stores modType 2, and turning it back to day stores 1.
        assertEquals(2, prefs().getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        home = launch();
        // After a relaunch in night mode, the toggle item offers the day mode.
        assertEquals(home.getString(R.string.menu_day), menu(home).findItem(R.id.menu_night).getTitle().toString());
        shadowOf(home).clickMenuItem(R.id.menu_night);
        idle();
        assertEquals(1, prefs().getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    /** The plain colour painted behind a view: its own background or its nearest parent's. */
    private static int behind(View view) {
        while (!(view.getBackground() != null && view.getBackground().getCurrent() instanceof ColorDrawable)) view = (View) view.getParent();
        return ((ColorDrawable) view.getBackground().getCurrent()).getColor();
    }

    private static void assertReadable(View view) {
        // Hidden views are skipped together with everything inside them.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).length() > 0) {
            // ColorUtils.calculateContrast rejects a translucent background, so the alpha is
            // forced to opaque. Buttons and empty texts are left out, and text must reach a ratio
            // of 3:1.
            double contrast = ColorUtils.calculateContrast(((TextView) view).getCurrentTextColor(), behind(view) | 0xFF000000);
            assertTrue(((TextView) view).getText() + ": contrast " + contrast, contrast >= 3);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) assertReadable(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void nightModeDarkensTheWindowsAndKeepsEveryTextReadable() {
        shadowOf(launch()).clickMenuItem(R.id.menu_night);
        idle();
        // A stored note, favourite, mark and last chapter give the list screens rows to check.
        prefs().edit().putString("lastGenesis", "1").apply();
        BibleDatabase database = new BibleDatabase(app());
        database.open();
        database.saveNote(1, "Light first");
        database.toggleFavorite("1");
        database.setMark("2", 1);
        List<Activity> screens = List.of(launch(), setup(BookActivity.class, new Intent().putExtra("Book", 1).putExtra("BookName", "Genesis")).get(),
                setup(ChapterActivity.class, john3).get(), setup(GatheredSamaria.class, null).get(), setup(HighlightedActivity.class, null).get(),
                setup(NotesActivity.class, null).get(), setup(SettingsActivity.class, null).get(), intro());
        for (Activity screen : screens) {
            View window = screen.getWindow().getDecorView();
            // A window counts as dark when the relative luminance of the colour behind it is below
            // 0.1.
            assertTrue(screen.getLocalClassName(), ColorUtils.calculateLuminance(behind(window)) < 0.1);
            assertReadable(window);
        }
    }

    @Test
    public void shortcutsFromTheReaderRunTheirCommandOnce() {
        // Resetting the counter makes the first reader start count from zero. The test expects
        // shortcuts to appear only after the second start.
        AppState.launchCount = 0;
        setup(ChapterActivity.class, john3);
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(app()).isEmpty());
        setup(ChapterActivity.class, john3);
        List<ShortcutInfoCompat> shortcuts = ShortcutManagerCompat.getDynamicShortcuts(app());
        // Daily, Random, Favorites, Notes, Settings
        Class<?>[] screens = {ChildrenCarrying.class, ChildrenCarrying.class, GatheredSamaria.class, NotesActivity.class, SettingsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Each shortcut carries its own id as its ExtraData extra.
            assertEquals(shortcuts.get(i).getId(), shortcuts.get(i).getIntent().getStringExtra("ExtraData"));
            // Starting through the splash with the shortcut intent makes Home start the command's
            // screen. Only the Daily command is expected to pass extras.
            launch(shortcuts.get(i).getIntent());
            Intent command = next();
            assertOpens(screens[i], command);
            assertEquals(i == 0, command.getExtras() != null);
            // The stored command is cleared to an empty string once it has run.
            assertEquals("", prefs().getString("ExtraData", null));
            // The last controller in open is the Home just launched. Pausing and resuming it must
            // not start the command a second time.
            open.get(open.size() - 1).pause().resume();
            assertNull(next());
        }
    }

    @Test
    public void theDailyVerseIsScheduledOnceNotifiedAndOpenedFromTheNotification() {
        launch();
        // The first launch is expected to set a repeating alarm for 08:00 local time, once a day.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(8 * 60, minuteOfDay(alarm));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        launch();
        // getNextScheduledAlarm removes the alarm it returns from the shadow's list, so null here
        // means the second launch scheduled nothing.
        assertNull(alarms().getNextScheduledAlarm());

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertOpens(ProsperDaughters.class, fired);
        // The receiver is called directly with the intent that the alarm would deliver.
        new ProsperDaughters().onReceive(app(), fired);
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3010);
        // The daily list is read by index: 1 is the verse text, 2 the book id, 3 the book name, 4
        // the verse number, 5 the chapter, 0 is passed as ChapQuant and 7 as imgBg.
        ArrayList<String> daily = AppHelper.INSTANCE.getDailyVerse(app());
        assertEquals("Verse of the day: " + daily.get(3) + " " + daily.get(5) + ":" + daily.get(4) + " " + daily.get(1),
                notification.extras.getString(Notification.EXTRA_TITLE) + " " + notification.extras.getString(Notification.EXTRA_TEXT));
        // The verse of the day is the text stored at its reference.
        BibleDatabase database = new BibleDatabase(app());
        database.open();
        Cursor verses = database.getVerses(Integer.parseInt(daily.get(2)), Integer.parseInt(daily.get(5)));
        // Verse numbers start at 1 but cursor rows start at 0, so verse 16 is at row 15. Column 2
        // holds the text.
        verses.moveToPosition(Integer.parseInt(daily.get(4)) - 1);
        assertEquals(daily.get(3) + " " + daily.get(1), database.getBookName(Integer.parseInt(daily.get(2))) + " " + verses.getString(2));

        // Opening the notification goes through the splash, just as a shortcut does, and Home then
        // opens the verse screen.
        launch(shadowOf(notification.contentIntent).getSavedIntent());
        Intent verse = next();
        assertOpens(ChildrenCarrying.class, verse);
        assertEquals(String.join(" ", daily.get(1), daily.get(3), daily.get(2), daily.get(5), daily.get(4), daily.get(0), daily.get(7)),
                extras(verse, "v_text", "b_name", "b_id", "c_number", "v_number", "ChapQuant", "imgBg"));
        assertEquals("", prefs().getString("ExtraData", null));
    }

    @Test
    public void settingsRescheduleTheVerseAndReachTheReadersSpeech() {
        SettingsActivity settings = setup(SettingsActivity.class, null).get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The screen is expected to hold 8 preferences.
        assertEquals(8, fragment.getPreferenceScreen().getPreferenceCount());
        fragment.findPreference("verTime").performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 6, 6);
        idle();
        assertEquals("21:00", PreferenceManager.getDefaultSharedPreferences(app()).getString("verTime", ""));
        assertEquals(21 * 60, minuteOfDay(alarms().getNextScheduledAlarm()));

        ((ListPreference) fragment.findPreference("pref_audio_lang")).setValue("es");
        ((SeekBarPreference) fragment.findPreference("pref_audio_speed")).setValue(15);
        ((SeekBarPreference) fragment.findPreference("pref_audio_voice")).setValue(12);
        setup(ChapterActivity.class, john3);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The listener is called by hand with SUCCESS so that the reader applies its language,
        // rate and pitch.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(new Locale("es"), shadowOf(tts).getCurrentLanguage());
        // mParams is a private field of TextToSpeech and is read by reflection. Speed 15 becomes
        // rate 150 and voice 12 becomes pitch 120, ten times each setting.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(150 + " " + 120, params.getInt("rate") + " " + params.getInt("pitch"));
    }
}
